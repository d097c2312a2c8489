package com.fenveno.dpframes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FetchAdsTest {
    @ClassRule
    public static final ExternalResource server = AppTestSupport.serverRule();


    // Stores settings fetched minutesAgo minutes ago with the given interval, calls fetchAdsIfDue
    // and answers whether a fetch replaced the stored fetch time.
    private static boolean fetches(int minutesAgo, int refreshMinutes) throws Exception {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        Global.dataStore.saveSettings(new JSONObject().put("refresh_minutes", refreshMinutes), time);
        Global.fetchAdsIfDue("com.fenveno.dpframes");
        return AppTestSupport.idleUntil(() -> !time.equals(Global.dataStore.loadAdConfig().getLastFetchTime()));
    }

    /** fetchAdsIfDue fetches when never fetched, when due or with a negative interval, and not before or from a future time. */
    @Test
    public void fetchesOnlyWhenDue() throws Exception {
        Global.lastFetchTime = "";
        Global.fetchAdsIfDue("com.fenveno.dpframes");
        assertTrue(AppTestSupport.idleUntil(() -> Global.dataStore.getOtherPackages() != null));
        assertTrue(fetches(31, 31));
        assertTrue(fetches(1, -5));
        assertFalse(fetches(30, 31));
        assertFalse(fetches(-60, 0));
    }
}
