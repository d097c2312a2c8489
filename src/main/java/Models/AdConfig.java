package Models;

/**
 * The ad settings last stored by StickerRepository.saveSettings, with the time of that fetch and
 * the refresh interval in minutes. A new AdConfig has every network and ad type off, no fetch time
 * (""), and a refresh interval and banner retry limit of 0.
 */
public class AdConfig {
    boolean admobEnabled, facebookEnabled;
    boolean admobBanner, admobInterstitial, admobReward;
    boolean facebookBanner, facebookInterstitial, facebookReward;
    String appId = "", lastFetchTime = "";
    int refreshMinutes, bannerRetryLimit;

    public boolean isAdmobEnabled() {
        return admobEnabled;
    }

    public void setAdMobEnabled(boolean enabled) {
        admobEnabled = enabled;
    }

    public boolean isFacebookEnabled() {
        return facebookEnabled;
    }

    public void setFacebookEnabled(boolean enabled) {
        facebookEnabled = enabled;
    }

    public boolean isAdmobBannerEnabled() {
        return admobBanner;
    }

    public boolean isAdmobInterstitialEnabled() {
        return admobInterstitial;
    }

    public boolean isAdmobRewardEnabled() {
        return admobReward;
    }

    public boolean isFacebookBannerEnabled() {
        return facebookBanner;
    }

    public boolean isFacebookInterstitialEnabled() {
        return facebookInterstitial;
    }

    public boolean isFacebookRewardEnabled() {
        return facebookReward;
    }

    // Turns interstitials on or off for both networks.
    public void setInterstitialEnabled(boolean enabled) {
        admobInterstitial = facebookInterstitial = enabled;
    }

    // Turns rewarded ads on or off for both networks.
    public void setRewardEnabled(boolean enabled) {
        admobReward = facebookReward = enabled;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    // How many banner failures a screen allows before it stops retrying (max_failed_ads).
    public int getBannerRetryLimit() {
        return bannerRetryLimit;
    }

    // "yyyy-MM-dd HH:mm:ss" of the fetch that stored these settings.
    public String getLastFetchTime() {
        return lastFetchTime;
    }

    public int getRefreshMinutes() {
        return refreshMinutes;
    }
}
