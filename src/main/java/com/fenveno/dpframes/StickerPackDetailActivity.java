/*
 * Shows one sticker pack in a six-column grid with a button that adds the pack to WhatsApp, plus a
 * banner ad. onCreate finds the pack in StickerPackRegistry by AppConfig.stickerPkgId, loads its
 * stickers from Global.dataStore and starts the adaptive banner. Each onResume starts a background
 * check that hides the button when the pack is already added, and onPause cancels it. Adding uses
 * either a chooser or a specific WhatsApp package, both with request code 200, and cancelled
 * results come back through onActivityResult. Banners alternate between AdMob and Facebook through
 * the shared Global.getAppSettings().bannerState (1 AdMob, 2 Facebook), and failure listeners call
 * showBannerAd again, with failedAdCount tracking the retries.
 */
package com.fenveno.dpframes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import Models.AdIdResolver;
import Models.NetworkChecker;
import Models.Sticker;
import Models.StickerRepository;
import com.fenveno.dpframes.StickerUtils.PackInstallChecker;
import com.fenveno.dpframes.StickerUtils.StickerPack;
import com.fenveno.dpframes.StickerUtils.StickerPackRegistry;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StickerPackDetailActivity extends Activity {
    private FirebaseAnalytics analytics;
    /**
     * Static, so all instances share it; onCreate resets it to false, and while it is false the
     * add button shows the wait toast instead of adding.
     */
    protected static boolean downloadComplete;
    private RecyclerView recyclerView;
    private FloatingActionButton addButton;
    private StickerPack stickerPack;
    TextView titleText, noPhotoText;
    /**
     * Grid cell size in pixels; for example, a screen width of 1080 gives 1080 / 6.2 = 174.
     */
    int itemSize;
    Context context;
    StickerGridAdapter adapter;
    NetworkChecker networkChecker = null;
    String admobBannerKey, fbBannerKey;
    /**
     * Appended to the ad-id resource string before resolving, so this screen resolves its own
     * banner ids.
     */
    String screenTag = "SingleActivity";
    ArrayList<Sticker> stickers = null;
    private AdView admobView = null;
    private com.facebook.ads.AdView facebookView = null;
    /**
     * Banner failures since the last reset; showBannerAd resets it to 0 once it reaches the
     * configured retry limit.
     */
    int failedAdCount = 0;
    private StickerPackDetailActivity.WhatsAppCheckTask loadTask;

    /**
     * Holds the activity weakly so a pending check does not keep a closed activity alive; if the
     * activity is gone, the check returns false and no UI is touched.
     */
    static class WhatsAppCheckTask extends AsyncTask<StickerPack, Void, Boolean> {
        private final WeakReference<StickerPackDetailActivity> activityRef;

        WhatsAppCheckTask(StickerPackDetailActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Boolean doInBackground(StickerPack... params) {
            StickerPack stickerPack = params[0];
            StickerPackDetailActivity activity = this.activityRef.get();
            // Runs on a background thread; the result goes to onPostExecute.
            return activity == null ? false : PackInstallChecker.isAddedToWhatsApp(activity, stickerPack.identifier);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // AsyncTask calls this on the main thread, and does not call it after the task is
            // cancelled in onPause.
            StickerPackDetailActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.updateAddButton(result);
            }
        }
    }

    /**
     * Used when neither WhatsApp app has the pack, so the chooser lets the user pick a target; if
     * no app handles the action, the update prompt toast is shown instead.
     */
    private void startAddToWhatsApp(String identifier, String name) {
        Intent intent = createWhatsAppIntent(identifier, name);

        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.add_to_whatsapp)), 200);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.add_pack_fail_prompt_update_whatsapp, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Fixed-size retry path called by the ad failure listeners. Example with a limit of 3: after
     * the third counted failure this call resets the count to 0 and loads nothing, which ends the
     * chain. Otherwise it loads from the network that bannerState selects. Any exception, such as
     * a null Global.adConfig, is printed and swallowed.
     */
    public void showBannerAd(LinearLayout llAd) {
        try {
            if (networkChecker.isConnected()) {
                if (failedAdCount >= Global.adConfig.getBannerRetryLimit()) {
                    failedAdCount = 0;
                } else {
                    if (Global.getAppSettings().bannerState == 1 && Global.adConfig.isAdmobEnabled() && Global.adConfig.isAdmobBannerEnabled()) {
                        // The resolved id is stored in admobBannerKey before loading because
                        // loadAdmobBanner reads that field.
                        if ((admobBannerKey = AdIdResolver.resolveAdId(getResources().getString(R.string.admob_banner) + screenTag)) != "") {
                            loadAdmobBanner(llAd);
                        }
                        if (Global.getAppSettings().bannerState == 1 && Global.adConfig.isFacebookEnabled() && Global.adConfig.isFacebookBannerEnabled()) {
                            // The flip happens right after the load starts, not after its result,
                            // so a retry from the failure listener targets the other network when
                            // it is enabled.
                            Global.getAppSettings().bannerState = 2;
                        }
                    } else if (Global.getAppSettings().bannerState == 2 && Global.adConfig.isFacebookEnabled() && Global.adConfig.isFacebookBannerEnabled()) {
                        if ((fbBannerKey = AdIdResolver.resolveAdId(getResources().getString(R.string.fb_banner) + screenTag)) != "") {
                            loadFacebookBanner(llAd);
                        }
                        if (Global.getAppSettings().bannerState == 2 && Global.adConfig.isAdmobEnabled() && Global.adConfig.isAdmobBannerEnabled()) {
                            Global.getAppSettings().bannerState = 1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same alternation as showBannerAd but with no retry-limit check, and AdMob uses an adaptive
     * size; onCreate calls it only when connected and Global.adConfig is non-null.
     */
    public void showAdaptiveBannerAd(LinearLayout llAd) {
        try {
            if (networkChecker.isConnected()) {
                if (Global.getAppSettings().bannerState == 1 && Global.adConfig.isAdmobEnabled() && Global.adConfig.isAdmobBannerEnabled()) {
                    if ((admobBannerKey = AdIdResolver.resolveAdId(getResources().getString(R.string.admob_banner) + screenTag)) != "") {
                        loadAdmobAdaptiveBanner(llAd);
                    }
                    if (Global.getAppSettings().bannerState == 1 && Global.adConfig.isFacebookEnabled() && Global.adConfig.isFacebookBannerEnabled()) {
                        Global.getAppSettings().bannerState = 2;
                    }
                } else if (Global.getAppSettings().bannerState == 2 && Global.adConfig.isFacebookEnabled() && Global.adConfig.isFacebookBannerEnabled()) {
                    if ((fbBannerKey = AdIdResolver.resolveAdId(getResources().getString(R.string.fb_banner) + screenTag)) != "") {
                        loadFacebookBanner(llAd);
                    }
                    if (Global.getAppSettings().bannerState == 2 && Global.adConfig.isAdmobEnabled() && Global.adConfig.isAdmobBannerEnabled()) {
                        Global.getAppSettings().bannerState = 1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200 matches both add-pack launches. A validation error
        // in the result data is shown; with no result data, the generic error toast.
        if (requestCode == 200) {
            // Only cancelled results are handled; RESULT_OK is ignored.
            if (resultCode == RESULT_CANCELED) {
                if (data != null) {
                    if (data.getStringExtra("validation_error") != null)
                        Toast.makeText(context, data.getStringExtra("validation_error"), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.error_adding_sticker_pack), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * stickerPack is set here before onResume, which passes it to the background check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_pack_detail);
        context = this;
        // Each pack waits for its own stickers to be saved before it can be added.
        downloadComplete = false;
        networkChecker = new NetworkChecker(this);
        analytics = FirebaseAnalytics.getInstance(context);
        itemSize = (int) (AppConfig.screenWidth / 6.2);
        recyclerView = (RecyclerView) findViewById(R.id.rvStickers);
        titleText = (TextView) findViewById(R.id.txtTitle);
        noPhotoText = (TextView) findViewById(R.id.txtNoPhoto);
        titleText.setText(AppConfig.stickerPkgName);
        StickerPackRegistry.initialize(this);
        this.stickerPack = StickerPackRegistry.findPackById(AppConfig.stickerPkgId);
        addButton = (FloatingActionButton) findViewById(R.id.btnAddToWp);
        addButton.show();
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The analytics event is logged after addStickerPack returns, whatever its
                    // outcome, because addStickerPack catches its own exceptions.
                    if (downloadComplete) {
                        addStickerPack(stickerPack.identifier, stickerPack.name);
                        Bundle analyticsBundle = new Bundle();
                        analyticsBundle.putString("pkg_name", AppConfig.stickerPkg);
                        analyticsBundle.putString("pkg_id", "Id" + AppConfig.stickerPkgId);
                        analyticsBundle.putString("pkg_title", "Id" + AppConfig.stickerPkgName);
                        analyticsBundle.putString("type", "added to wp");
                        analytics.logEvent("selected_data", analyticsBundle);
                    } else {
                        Toast.makeText(context, getString(R.string.please_wait_while_downloading), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        LinearLayout llAd = (LinearLayout) findViewById(R.id.llAds);
        // Offline, the banner container is hidden. Online with a null Global.adConfig, it stays
        // visible but empty.
        if (networkChecker.isConnected()) {
            if (Global.adConfig != null) {
                showAdaptiveBannerAd(llAd);
            }
        } else {
            LinearLayout llBanner = (LinearLayout) findViewById(R.id.llShowBanner);
            llBanner.setVisibility(View.GONE);
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Six columns; the 6.2 divisor used for itemSize makes each cell slightly narrower than a
        // sixth of the screen.
        GridLayoutManager layoutManager = new GridLayoutManager(this.getApplicationContext(), 6);
        recyclerView.setLayoutManager(layoutManager);
        loadStickers();
    }

    /**
     * Both banner views are destroyed; only facebookView is cleared to null.
     */
    @Override
    public void onDestroy() {
        if (admobView != null) {
            admobView.destroy();
        }
        if (facebookView != null) {
            facebookView.destroy();
            facebookView = null;
        }
        super.onDestroy();
    }

    /**
     * Cancelling with interruption stops a pending check from changing the button while the
     * activity is not in the foreground.
     */
    @Override
    public void onPause() {
        if (this.loadTask != null && !this.loadTask.isCancelled()) {
            this.loadTask.cancel(true);
        }
        if (admobView != null) {
            admobView.pause();
        }
        super.onPause();
    }

    /**
     * An AsyncTask runs only once, so each resume creates a new one; this refreshes the button
     * after returning from WhatsApp.
     */
    @Override
    public void onResume() {
        loadTask = new StickerPackDetailActivity.WhatsAppCheckTask(StickerPackDetailActivity.this);
        loadTask.execute(stickerPack);
        if (admobView != null) {
            admobView.resume();
        }
        super.onResume();
    }

    /**
     * The authority extra names the content provider that WhatsApp queries for the pack's data,
     * and the id and name extras identify the pack.
     */
    private Intent createWhatsAppIntent(String identifier, String name) {
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", identifier);
        intent.putExtra("sticker_pack_authority", "com.fenveno.dpframes.stickercontentprovider");
        intent.putExtra("sticker_pack_name", name);
        return intent;
    }

    /**
     * If there is no repository, the list stays empty and the button stays visible. If the
     * repository returns null, the empty-state text is shown, the button is hidden and the adapter
     * receives null.
     */
    void loadStickers() {
        stickers = new ArrayList<>();
        StickerRepository repository = Global.dataStore;
        if (repository != null) {
            stickers = repository.getStickers(Integer.valueOf(AppConfig.stickerPkgId));
        }
        if (stickers == null) {
            if (noPhotoText != null) {
                noPhotoText.setVisibility(View.VISIBLE);
            }
            addButton.hide();
        }
        adapter = new StickerGridAdapter(stickers, context, itemSize, 1);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The container is cleared and the previous view destroyed before a new one is made, so only
     * one Facebook banner exists at a time. The height is 90 or 50 depending on
     * Global.largeFbBanner, and the unit id comes from fbBannerKey, so it must already be
     * resolved.
     */
    public void loadFacebookBanner(LinearLayout llAd) {
        llAd.removeAllViews();
        if (facebookView != null)
            facebookView.destroy();
        if (Global.largeFbBanner)
            facebookView = new com.facebook.ads.AdView(context, fbBannerKey, AdSize.BANNER_HEIGHT_90);
        else
            facebookView = new com.facebook.ads.AdView(context, fbBannerKey, AdSize.BANNER_HEIGHT_50);
        llAd.addView(facebookView);
        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Each failure is counted, then retried through showBannerAd, which stops at the
                // failure cap. bannerState has usually already flipped, so the retry goes to AdMob
                // when AdMob is enabled.
                failedAdCount++;
                showBannerAd(llAd);
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };
        com.facebook.ads.AdView.AdViewLoadConfig loadAdConfig = facebookView.buildLoadAdConfig()
                .withAdListener(adListener)
                .build();
        facebookView.loadAd(loadAdConfig);
    }

    /**
     * AdMob banner code for StickerPackDetailActivity
     */
    private com.google.android.gms.ads.AdSize getAdaptiveAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        // Converts pixel width to dp for the adaptive size; for example, 1080 px at density 2.75
        // gives 392 dp.
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                context,
                adWidth);
    }

    /**
     * True, meaning the pack is already added, hides the button; false shows it.
     */
    private void updateAddButton(Boolean added) {
        if (added) {
            addButton.hide();
        } else {
            addButton.show();
        }
    }

    /**
     * The previous AdMob view is destroyed and replaced. With Global.nonPersonalized set, the
     * request carries the non-personalized extras bundle from Global.buildNpaBundle.
     */
    public void loadAdmobAdaptiveBanner(LinearLayout llAd) {
        llAd.removeAllViews();
        if (admobView != null)
            admobView.destroy();
        admobView = new com.google.android.gms.ads.AdView(context);
        com.google.android.gms.ads.AdSize adSize = getAdaptiveAdSize();
        admobView.setAdSize(adSize);
        admobView.setAdUnitId(admobBannerKey);
        llAd.addView(admobView);
        AdRequest adRequest = null;
        if (Global.nonPersonalized) {
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, Global.buildNpaBundle())
                    .build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        admobView.loadAd(adRequest);
        admobView.setAdListener(new com.google.android.gms.ads.AdListener() {
            /**
             * Called when an ad request failed.
             */
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Error code 3 (no fill) falls back to the fixed-size banner path, which enforces
                // the retry limit. Other errors are counted first and go there too.
                if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                    showBannerAd(llAd);
                } else {
                    failedAdCount++;
                    showBannerAd(llAd);
                }
            }

            /**
             * Called when an ad left the app.
             */
            @Override
            public void onAdLeftApplication() {
            }

            /**
             * Called when an ad is opened.
             */
            @Override
            public void onAdOpened() {
            }

            /**
             * Called when an ad is clicked.
             */
            @Override
            public void onAdClicked() {
            }

            /**
             * Called when the user is about to return to the application after clicking on an ad.
             */
            @Override
            public void onAdClosed() {
            }

            /**
             * Called when an ad is loaded.
             */
            @Override
            public void onAdLoaded() {
            }
        });
    }

    /**
     * Case order: with neither WhatsApp app installed it shows a toast and stops. If the pack is
     * added to neither app, it opens the chooser. If it is added to one, it sends straight to the
     * other; for example, added to the consumer app only, the business check is false, so it
     * targets com.whatsapp.w4b. If it is added to both, it shows the toast.
     */
    protected void addStickerPack(String identifier, String name) {
        try {
            if (!PackInstallChecker.isConsumerAppInstalled(this.getPackageManager()) && !PackInstallChecker.isBusinessAppInstalled(this.getPackageManager())) {
                Toast.makeText(this, R.string.add_pack_fail_prompt_update_whatsapp, Toast.LENGTH_LONG).show();
                return;
            }
            boolean addedToConsumerApp = PackInstallChecker.isAddedToConsumerApp(this, identifier);
            boolean addedToBusinessApp = PackInstallChecker.isAddedToBusinessApp(this, identifier);
            if (addedToConsumerApp || addedToBusinessApp) {
                if (!addedToConsumerApp) {
                    this.sendToWhatsAppPackage(identifier, name, "com.whatsapp");
                    return;
                }

                if (!addedToBusinessApp) {
                    this.sendToWhatsAppPackage(identifier, name, "com.whatsapp.w4b");
                    return;
                }

                // Already added to both
                Toast.makeText(this, R.string.add_pack_fail_prompt_update_whatsapp, Toast.LENGTH_LONG).show();
                return;
            }

            this.startAddToWhatsApp(identifier, name);
        } catch (Exception e) {
            Toast.makeText(this, R.string.add_pack_fail_prompt_update_whatsapp, Toast.LENGTH_LONG).show();
        }
    }

    private void sendToWhatsAppPackage(String identifier, String name, String packageName) {
        Intent intentAddStickers = this.createWhatsAppIntent(identifier, name);
        // Setting the package sends the intent to one app with no chooser; it shares request code
        // 200 with the chooser path.
        intentAddStickers.setPackage(packageName);
        try {
            this.startActivityForResult(intentAddStickers, 200);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.add_pack_fail_prompt_update_whatsapp, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fixed 320 by 50 banner loaded through showBannerAd. Every failure increments failedAdCount
     * before calling showBannerAd again, so repeated failures end at the retry limit.
     */
    public void loadAdmobBanner(LinearLayout llAd) {
        llAd.removeAllViews();
        if (admobView != null)
            admobView.destroy();
        admobView = new com.google.android.gms.ads.AdView(context);
        com.google.android.gms.ads.AdSize adSize = new com.google.android.gms.ads.AdSize(320, 50);
        admobView.setAdSize(adSize);
        admobView.setAdUnitId(admobBannerKey);
        llAd.addView(admobView);
        AdRequest adRequest = null;
        if (Global.nonPersonalized) {
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, Global.buildNpaBundle())
                    .build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        admobView.loadAd(adRequest);
        admobView.setAdListener(new com.google.android.gms.ads.AdListener() {
            /**
             * Called when an ad request failed.
             */
            @Override
            public void onAdFailedToLoad(int errorCode) {
                failedAdCount++;
                showBannerAd(llAd);
            }

            /**
             * Called when an ad left the app.
             */
            @Override
            public void onAdLeftApplication() {
            }

            /**
             * Called when an ad is opened.
             */
            @Override
            public void onAdOpened() {
            }

            /**
             * Called when an ad is clicked.
             */
            @Override
            public void onAdClicked() {
            }

            /**
             * Called when the user is about to return to the application after clicking on an ad.
             */
            @Override
            public void onAdClosed() {
            }

            /**
             * Called when an ad is loaded.
             */
            @Override
            public void onAdLoaded() {
            }
        });
    }
}
