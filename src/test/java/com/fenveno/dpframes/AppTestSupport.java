package com.fenveno.dpframes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.fenveno.dpframes.server.CatalogServer;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the replacement server on the sample data at the base_url port, and runs the paused main
 * looper while Volley, Ion and AsyncTask answer on their own threads.
 */
public final class AppTestSupport {
    public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET};

    public static CatalogServer startServer() throws Exception {
        return CatalogServer.start(new File("stubs/data"), 18473);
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
