/*
 * Chooses one ad network per ad type from a Models.AdConfig and starts the SDKs it needs.
 * applyConfig stores the config and fills the banner, reward and interstitial state fields. It
 * then initializes AdMob through initMobileAds and the Audience Network when each network is
 * enabled. The states and adConfig are fields that other classes in the package can read.
 */
package com.fenveno.dpframes;

import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

public class AdsManager {
    public Models.AdConfig adConfig;
    /**
     * For each ad type, 0 means no network is chosen, 1 means AdMob and 2 means Facebook.
     * interstitialState and rewardState use the same values.
     */
    int bannerState = 0;
    Context context;
    int interstitialState = 0;
    int rewardState = 0;

    public AdsManager(Context context) {
        this.context = context;
        new Models.NetworkChecker(context);
    }

    public void applyConfig(Models.AdConfig adConfig) {
        this.adConfig = adConfig;
        // A null config is still stored in adConfig, but the states keep their old values and no
        // SDK is started.
        if (adConfig != null) {
            // AdMob is tried first, so it wins when both networks are enabled. A non-zero state is
            // never changed, so later configs cannot switch networks or turn an ad type off.
            this.bannerState = (this.bannerState != 0 || !this.adConfig.isAdmobBannerEnabled() || !this.adConfig.isAdmobEnabled()) ? this.bannerState : 1;
            this.rewardState = (this.rewardState != 0 || !this.adConfig.isAdmobRewardEnabled() || !this.adConfig.isAdmobEnabled()) ? this.rewardState : 1;
            this.interstitialState = (this.interstitialState != 0 || !this.adConfig.isAdmobInterstitialEnabled() || !this.adConfig.isAdmobEnabled()) ? this.interstitialState : 1;
            // Example: AdMob is on with its banner off, and Facebook is on with its banner on. The
            // AdMob line leaves bannerState at 0, so this line sets it to 2.
            this.bannerState = (this.bannerState != 0 || !this.adConfig.isFacebookBannerEnabled() || !this.adConfig.isFacebookEnabled()) ? this.bannerState : 2;
            this.rewardState = (this.rewardState != 0 || !this.adConfig.isFacebookRewardEnabled() || !this.adConfig.isFacebookEnabled()) ? this.rewardState : 2;
            this.interstitialState = (this.interstitialState != 0 || !this.adConfig.isFacebookInterstitialEnabled() || !this.adConfig.isFacebookEnabled()) ? this.interstitialState : 2;
            if (this.adConfig.isAdmobEnabled()) {
                initMobileAds();
            }
            // Initialization is skipped when the code runs inside the Audience Network's own ads
            // process.
            if (this.adConfig.isFacebookEnabled() && !AudienceNetworkAds.isInAdsProcess(this.context)) {
                AudienceNetworkAds.initialize(this.context);
            }
        }
    }

    private void initMobileAds() {
        // The completion callback does nothing, so nothing here waits for AdMob to finish
        // initializing.
        MobileAds.initialize(this.context, new OnInitializationCompleteListener() {

            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Requests from the devices in this list get test ads: one ID is fixed and one comes from
        // string resources. The configuration applies to all later AdMob requests.
        List<String> testDevices = new ArrayList<>();
        testDevices.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDevices.add(this.context.getResources().getString(R.string.a_TestDeviceID));
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(testDevices).build());
    }
}
