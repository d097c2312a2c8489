package com.fenveno.dpframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveno.dpframes.server.CatalogServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    static CatalogServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = CatalogServer.start(new File("stubs/data"), 18473);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void splashThroughAgreementToHome() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET};
        shadowOf(splash.getApplication()).grantPermissions(perms);
        splash.onRequestPermissionsResult(1, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The first started intent is the permission request itself.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(AgreementActivity.class.getName(), next.getComponent().getClassName());
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, next).setup().get();
        agreement.findViewById(R.id.btnAccept).performClick();
        Intent home = shadowOf(agreement).getNextStartedActivity();
        for (int i = 0; i < 100 && Global.dataStore.getSpecialPackages() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        PackageSelectionActivity homeScreen = Robolectric.buildActivity(PackageSelectionActivity.class, home).setup().get();
        RecyclerView row = homeScreen.findViewById(R.id.recycler_view_special_package);
        assertEquals(1, row.getAdapter().getItemCount());
        assertTrue(agreement.isFinishing());
    }
}
