package com.fenveno.dpframes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import com.fenveno.dpframes.server.CatalogServer;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the replacement server on the sample data at the base_url port, and runs the paused main
 * looper while Volley, Ion and AsyncTask answer on their own threads.
 */
public final class AppTestSupport {
    public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET};

    /** Runs the replacement server on the sample data around a test class. */
    public static ExternalResource serverRule() {
        return new ExternalResource() {
            CatalogServer server;

            @Override
            protected void before() throws Throwable {
                server = CatalogServer.start(new File("stubs/data"), 18473);
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    /** Measures and lays a view out on a 1080 x 1920 screen, so its items are bound and can be tapped. */
    public static <T extends View> T laidOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** Idles the main looper until done answers true, for at most ten seconds. */
    public static boolean idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Grants the storage permissions and fetches the ad settings, packages and apps as the splash does. */
    public static void fetchCatalog() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Global.lastFetchTime = "";
        Global.fetchAdsIfDue("com.fenveno.dpframes");
        idleUntil(() -> Global.dataStore.getOtherPackages() != null && Global.dataStore.loadAdConfig() != null);
        Global.adConfig = Global.dataStore.loadAdConfig();
        Global.getAppSettings().applyConfig(Global.adConfig);
    }
}
