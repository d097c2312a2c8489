/*
 * Checks how AdsManager chooses between AdMob and Facebook, and how the screens' banner rows load,
 * fall back and give up. The class rule runs the catalog server for the whole class. setUp fetches
 * the ad settings from it into the shared AdsManager and Global.adConfig. tearDown clears the load
 * failures that both AdView classes are told to force. Tests force failures with failNextLoads,
 * build activities with Robolectric, and count banners added to the llAds row through a hierarchy
 * listener. They then idle the main looper so that queued retries run.
 */
package com.fenveno.dpframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import Models.AdConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @ClassRule
    public static final ExternalResource server = AppTestSupport.serverRule();


    @Before
    public void setUp() throws Exception {
        // Set before the fetch and before any screen is built, so every test starts from the same
        // screen width.
        AppConfig.screenWidth = 1080;
        AppTestSupport.fetchCatalog();
    }

    @After
    public void tearDown() {
        // failNextLoads is called statically, so a leftover failure count would make the next
        // test's first banners fail; zero clears it for both networks.
        AdView.failNextLoads(0);
        com.facebook.ads.AdView.failNextLoads(0);
    }

    /** Home screen: the push channel exists, the fetched settings pick AdMob and its banner loads from the placement; offline the banner row is gone. */
    @Test
    public void homeCreatesChannelAndLoadsBannerFromFetchedSettings() {
        // This is the shared manager to which fetchCatalog applied the fetched settings, so its
        // states show what the sample data selects.
        AdsManager ads = Global.getAppSettings();
        assertEquals(1, ads.bannerState);
        assertEquals(1, ads.interstitialState);
        assertEquals(1, ads.rewardState);
        // setup() runs create, start and resume, which is where the home screen creates the
        // notification channel and adds its first banner.
        PackageSelectionActivity home = Robolectric.buildActivity(PackageSelectionActivity.class).setup().get();
        assertNotNull(home.getSystemService(NotificationManager.class).getNotificationChannel("FFSNotifications"));
        AdView banner = (AdView) ((LinearLayout) home.findViewById(R.id.llAds)).getChildAt(0);
        assertEquals("ca-app-pub-0000000000000000/0000000001", banner.getAdUnitId());
        // The next banner comes from Facebook.
        assertEquals(2, ads.bannerState);
        // With no active network, a home screen built after this line skips the banner entirely
        // instead of adding one that would fail.
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        PackageSelectionActivity offline = Robolectric.buildActivity(PackageSelectionActivity.class).setup().get();
        assertEquals(View.GONE, offline.findViewById(R.id.llShowBanner).getVisibility());
        assertEquals(0, ((LinearLayout) offline.findViewById(R.id.llAds)).getChildCount());
    }

    /** AdsManager picks AdMob before Facebook and keeps a chosen network when later configs differ. */
    @Test
    public void adsManagerPrefersAdMobAndKeepsItsChoice() {
        // A config that enables both networks and both full-screen formats shows which network
        // wins when both are allowed.
        AdConfig both = new AdConfig();
        both.setAdMobEnabled(true);
        both.setFacebookEnabled(true);
        both.setInterstitialEnabled(true);
        both.setRewardEnabled(true);
        // A new manager built on the application keeps the shared one from the setUp fetch
        // untouched.
        AdsManager fresh = new AdsManager(RuntimeEnvironment.getApplication());
        fresh.applyConfig(both);
        assertEquals(1, fresh.interstitialState);
        assertEquals(1, fresh.rewardState);
        AdConfig facebookOnly = new AdConfig();
        facebookOnly.setFacebookEnabled(true);
        facebookOnly.setInterstitialEnabled(true);
        // With only Facebook enabled, interstitials pick state 2, and rewards stay 0 because
        // rewards are not enabled.
        AdsManager kept = new AdsManager(RuntimeEnvironment.getApplication());
        kept.applyConfig(facebookOnly);
        assertEquals(2, kept.interstitialState);
        assertEquals(0, kept.rewardState);
        // Traced: reapplying the both-networks config leaves interstitialState at 2 because a
        // choice was already made, while rewardState moves from 0 to 1 because it had none.
        kept.applyConfig(both);
        assertEquals(2, kept.interstitialState);
        assertEquals(1, kept.rewardState);
    }

    /** Home banner: AdMob's no fill falls back to Facebook, and the retries stop after max_failed_ads (3) failures, also with Facebook alone. */
    @Test
    public void homeBannerFallsBackAndStopsAtFailureCap() {
        // Only the first AdMob load fails, so the row's first child is the Facebook banner instead
        // of an AdMob one.
        AdView.failNextLoads(1);
        PackageSelectionActivity home = Robolectric.buildActivity(PackageSelectionActivity.class).setup().get();
        LinearLayout llAds = home.findViewById(R.id.llAds);
        assertEquals("000000000000000_000000000000001", ((com.facebook.ads.AdView) llAds.getChildAt(0)).getPlacementId());
        List<View> loaded = new ArrayList<>();
        // The listener is attached after the first banner, so only banners added by the following
        // loadBanner call are recorded.
        llAds.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                loaded.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // Ten failures per network are more than the retries use, so the failure cap, not running
        // out of failures, is what ends the chain.
        AdView.failNextLoads(10);
        com.facebook.ads.AdView.failNextLoads(10);
        home.loadBanner(llAds);
        // The retries are queued on the paused main looper; idling runs all of them before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // AdMob, then the fallback banners take turns until three of them have failed.
        assertEquals(4, loaded.size());
        assertTrue(loaded.get(3) instanceof com.facebook.ads.AdView);

        loaded.clear();
        // AdMob is disabled in the shared config, and the state is forced to 2, so the next load
        // starts with Facebook and has nothing to fall back to.
        Global.adConfig.setAdMobEnabled(false);
        Global.getAppSettings().bannerState = 2;
        home.loadBanner(llAds);
        shadowOf(Looper.getMainLooper()).idle();
        // With Facebook alone, three banners are added, the last again a Facebook one.
        assertEquals(3, loaded.size());
        assertTrue(loaded.get(2) instanceof com.facebook.ads.AdView);
    }

    /** Banners the screen's load adds while AdMob, alone, answers its next ten loads with a network error. */
    private static <T extends Activity> int loadsOnNetworkErrors(Class<T> screen, BiConsumer<T, LinearLayout> load) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        LinearLayout llAds = activity.findViewById(R.id.llAds);
        // A one-element array lets the anonymous listener increment a count that the method then
        // returns.
        int[] loads = {0};
        llAds.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                loads[0]++;
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // Earlier loads may have moved the shared state to Facebook; resetting it to 1 makes each
        // screen start with an AdMob banner.
        Global.getAppSettings().bannerState = 1;
        AdView.failNextLoads(10, 2);
        // Each screen uses its own banner method, passed as a method reference, on the same llAds
        // row.
        load.accept(activity, llAds);
        shadowOf(Looper.getMainLooper()).idle();
        return loads[0];
    }

    /** A network error on the first, adaptive AdMob banner counts toward max_failed_ads (3) too, on each screen. */
    @Test
    public void networkErrorsStopAtFailureCap() {
        // With Facebook off, AdMob has no fallback, so each retry is another AdMob banner that
        // fails.
        Global.adConfig.setFacebookEnabled(false);
        // The frames and sticker screens read these package ids when they are built, so both must
        // be set before those activities are set up.
        AppConfig.packageId = "1";
        AppConfig.stickerPkgId = "1";
        assertEquals(3, loadsOnNetworkErrors(PackageSelectionActivity.class, PackageSelectionActivity::loadBanner));
        assertEquals(3, loadsOnNetworkErrors(FramesSelectionActivity.class, FramesSelectionActivity::loadBanner));
        assertEquals(3, loadsOnNetworkErrors(StickerPackDetailActivity.class, StickerPackDetailActivity::showAdaptiveBannerAd));
    }
}
