/*
 * Shows the frames of one package in up to two swipeable tabs, keeps folder paths and counts in
 * public static fields, fetches missing frames from the server and runs a banner ad. onCreate
 * builds the tabs from the package's counts, sets the starting type and folder, creates storage
 * folders and starts the first banner. Selecting a tab rewrites AppConfig.frameType and
 * primaryFolder, and an empty second tab triggers refreshFrames, which shows a blocking dialog and
 * queues requestFrames. Banner loads alternate between AdMob and Facebook through the shared
 * bannerState, and failures loop through retryBanner until bannerFailCount reaches the configured
 * limit.
 */
package com.fenveno.dpframes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import Models.AdIdResolver;
import Models.NetworkChecker;
import Models.Frame;
import Models.ResponseHolder;
import Models.Category;

public class FramesSelectionActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FramesPagerAdapter pagerAdapter;
    NetworkChecker connectivityChecker = null;
    /**
     * Set in onCreate to a folder named after the app at the external storage root; being static,
     * it holds the value from the latest onCreate.
     */
    public static File appFolder;
    RequestQueue volleyQueue;
    TextView titleView, subtitleView;
    ProgressDialog progressDialog;
    /**
     * The tab listener points primaryFolder at the secondary path when position 1 is selected and
     * back at the primary path for position 0, so readers get the folder picked by tab position.
     * secondaryFolder is assigned only when the second tab is built; otherwise it keeps an earlier
     * value or null.
     */
    public static String primaryFolder, secondaryFolder;
    Context context;
    private AdView adMobBanner = null;
    private com.facebook.ads.AdView fbBanner = null;
    String admobAdUnitId,fbPlacementId, tag = "FramesSelectionActivity";
    /**
     * Copied from the package's Category in onCreate; a count above zero is what adds the matching
     * tab.
     */
    public static int primaryCount,secondaryCount;
    /**
     * Failed banner attempts since the last reset; retryBanner compares it with the configured
     * limit and sets it back to 0 once the limit is reached, so a later loadBanner starts a fresh
     * round.
     */
    int bannerFailCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_frames);
        this.viewPager = (ViewPager) findViewById(R.id.view_pager);
        this.tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Falls back to an empty Category when the data store is missing or has no entry for
        // AppConfig.packageId, so the count getters below always run on a non-null object.
        Category item = new Category();
        if (Global.dataStore != null) {
            item = Global.dataStore.findPackage(AppConfig.packageId);
        }
        if (item == null) {
            item = new Category();
        }
        this.pagerAdapter = new FramesPagerAdapter(getSupportFragmentManager());
        primaryCount = item.getPrimaryCount();
        secondaryCount = item.getSecondaryCount();
        // Tabs are added in this order, so the wallpapers tab sits at position 1 only when the
        // first tab exists too.
        if (item.getPrimaryCount() > 0) {
            this.pagerAdapter.addFragment(new FramesFragment(this,this), getResources().getString(R.string.tab_text_1));
        }
        if (item.getSecondaryCount() > 0) {
            this.pagerAdapter.addFragment(new PhotoFramesFragment(this,this), getResources().getString(R.string.tab_text_2));
            FramesSelectionActivity.secondaryFolder = Global.secondaryFolder + "/." + AppConfig.packageId;
        }
        // Starts on the type of the first tab shown, 1 when only the wallpapers tab exists, and on
        // the primary folder; the listener below rewrites both on every selection.
        AppConfig.frameType = item.getPrimaryCount() > 0 ? "0" : "1";
        FramesSelectionActivity.primaryFolder = Global.primaryFolder + "/." + AppConfig.packageId;
        // setupWithViewPager creates one tab per adapter page using the titles given to
        // addFragment; the listener is added afterwards, so the selection made during setup does
        // not run it and the values set above stay in force.
        this.viewPager.setAdapter(this.pagerAdapter);
        this.tabLayout.setupWithViewPager(this.viewPager);
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 switches back to the primary folder and type "0", position 1 to the
                // secondary folder and type "1"; any other position changes nothing.
                switch (tab.getPosition()) {
                    case 0:
                        FramesSelectionActivity.primaryFolder = Global.primaryFolder + "/." + AppConfig.packageId;
                        AppConfig.frameType = "0";
                        return;
                    case 1:
                        // primaryFolder, not secondaryFolder, is rewritten here, so that field
                        // carries the current tab's folder.
                        FramesSelectionActivity.primaryFolder = Global.secondaryFolder+ "/." + AppConfig.packageId;
                        AppConfig.frameType = "1";

                        // Integer.valueOf throws NumberFormatException when packageId is not numeric.
                        // An empty result starts a download, so the second tab fetches its frames
                        // on the first visit.
                        ArrayList<Frame> data = Global.dataStore.getFrames(1,Integer.valueOf(AppConfig.packageId));
                        if (data == null || data.size() == 0) {
                            refreshFrames(1);
                        }
                        return;
                    default:
                        return;
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Used by refreshFrames, requestFrames, loadBanner and retryBanner, so none of them may
        // run before this assignment.
        this.connectivityChecker = new NetworkChecker(this);
        // getAdSize and loadAdMobBanner build their views with this context, so it must be set
        // before loadBanner below.
        this.context = this;
        this.titleView = (TextView) findViewById(R.id.txtTitle);
        this.subtitleView = (TextView) findViewById(R.id.txtSubtitle);
        this.titleView.setText(AppConfig.packageTitle);
        this.subtitleView.setText(getResources().getString(R.string.title_frame_subtitle));
        FramesSelectionActivity.appFolder = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name));
        // mkdir makes only the last path level; when it fails, mkdirs is tried to create missing
        // parents as well.
        if (!FramesSelectionActivity.appFolder.exists() && !FramesSelectionActivity.appFolder.mkdir()) {
            FramesSelectionActivity.appFolder.mkdirs();
        }
        // Global.accountFolder is set in Global.onCreate; mkdir here creates only the final level.
        File accountFolder = new File(Global.accountFolder);
        if (!accountFolder.exists()) {
            accountFolder.mkdir();
        }
        final LinearLayout bannerView = (LinearLayout) findViewById(R.id.llAds);
        // A banner is requested only when online and an ad config is present. Offline, the whole
        // banner row is hidden.
        if (this.connectivityChecker.isConnected()) {
            if (Global.adConfig != null) {
                loadBanner(bannerView);
            }
        } else {
            findViewById(R.id.llShowBanner).setVisibility(View.GONE);
        }
    }

    /**
     * Ensures the folder for the given type exists, then, if online, shows a non-cancelable
     * progress dialog and queues requestFrames; offline it only shows a toast. The frameType
     * argument chooses the folder only, while the request itself sends AppConfig.frameType. The
     * dialog is closed by the response and error handlers in requestFrames.
     */
    private void refreshFrames(int frameType) {
        try {
            File folder = new File(primaryFolder);
            if (frameType == 1) {
                folder = new File(secondaryFolder);
            }
            // isDirectory is false both for a missing path and for a plain file; mkdirs also
            // creates missing parents.
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }
            if (this.connectivityChecker.isConnected()) {
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setMessage(getResources().getString(R.string.wait_msg));
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
                requestFrames();
                return;
            }
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any exception, such as new File throwing on a null secondaryFolder, is printed and
            // logged to Crashlytics.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ad views and the request queue's threads so they do not outlive the activity.
        if (this.adMobBanner != null) {
            this.adMobBanner.destroy();
        }
        if (this.fbBanner != null) {
            this.fbBanner.destroy();
            this.fbBanner = null;
        }
        if (this.volleyQueue != null) {
            this.volleyQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Pauses the AdMob banner while the activity is not visible; onResume resumes it before the
     * activity returns.
     */
    @Override
    public void onPause() {
        if (this.adMobBanner != null) {
            this.adMobBanner.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (this.adMobBanner != null) {
            this.adMobBanner.resume();
        }
        super.onResume();
    }

    /**
     * Converts the screen width from pixels to dp and asks AdMob for an anchored adaptive banner
     * of that width in the current orientation: a 1080 px screen at density 3.0 gives 360 dp. The
     * int cast drops fractions, so 411.43 becomes 411.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.context, (int) (outMetrics.widthPixels / outMetrics.density));
    }

    /**
     * Replaces the layout's content with an adaptive AdMob banner. Error code 3 (no fill) goes to
     * retryBanner; any other error increments bannerFailCount and goes there too.
     */
    public void loadAdMobBanner(final LinearLayout layout) {
        // Empties the container and destroys the previous AdView before adding a new one, so only
        // one banner occupies the layout.
        layout.removeAllViews();
        if (this.adMobBanner != null)
            this.adMobBanner.destroy();
        this.adMobBanner = new AdView(this.context);
        AdSize adSize = getAdSize();
        this.adMobBanner.setAdSize(adSize);
        this.adMobBanner.setAdUnitId(this.admobAdUnitId);
        layout.addView(this.adMobBanner);
        // With Global.nonPersonalized set, the request carries the extras from
        // Global.buildNpaBundle so AdMob serves non-personalized ads; otherwise a plain request is
        // sent.
        AdRequest adRequest = Global.nonPersonalized ? new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, Global.buildNpaBundle()).build() : new AdRequest.Builder().build();
        this.adMobBanner.loadAd(adRequest);
        this.adMobBanner.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if(errorCode == AdRequest.ERROR_CODE_NO_FILL)
                    retryBanner(layout);
                else {
                    bannerFailCount++;
                    retryBanner(layout);
                }
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClicked() {
            }
        });
    }

    /**
     * Replaces the layout's content with a Facebook banner, 90 dp tall when largeFbBanner is set
     * and 50 dp otherwise. Each error increments bannerFailCount and calls retryBanner.
     */
    public void loadFacebookBanner(final LinearLayout layout) {
        // As in the AdMob path, the container is emptied and the previous Facebook view destroyed
        // before a new one is created.
        layout.removeAllViews();
        if (this.fbBanner != null)
            this.fbBanner.destroy();
        if (Global.largeFbBanner) {
            this.fbBanner = new com.facebook.ads.AdView(this.context, this.fbPlacementId, com.facebook.ads.AdSize.BANNER_HEIGHT_90);
        } else {
            this.fbBanner = new com.facebook.ads.AdView(this.context, this.fbPlacementId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        }
        layout.addView(this.fbBanner);
        com.facebook.ads.AdListener fbAdListener = new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                bannerFailCount = bannerFailCount + 1;
                retryBanner(layout);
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
        // The listener is attached through the load config, so errors from this load reach onError
        // and feed the retry loop.
        com.facebook.ads.AdView.AdViewLoadConfig loadAdConfig = this.fbBanner.buildLoadAdConfig().withAdListener(fbAdListener).build();
        this.fbBanner.loadAd(loadAdConfig);
    }

    // Loads a banner from the current network and switches to the other one for the next call when it is enabled.
    public void loadBanner(LinearLayout bannerView) {
        try {
            if (connectivityChecker.isConnected()) {
                // bannerState 1 selects AdMob and 2 selects Facebook; the state lives in the
                // app-wide AdsManager from Global.getAppSettings, so the choice carries over
                // between calls. Any other value, or a network whose switches are off, loads
                // nothing.
                if (Global.getAppSettings().bannerState == 1 && Global.adConfig.isAdmobEnabled() && Global.adConfig.isAdmobBannerEnabled()) {
                    // The id is resolved from the network's string resource joined with this
                    // class's tag, i.e. the admob_banner text followed by
                    // "FramesSelectionActivity".
                    this.admobAdUnitId = AdIdResolver.resolveAdId(getResources().getString(R.string.admob_banner) + this.tag);
                    if (this.admobAdUnitId != "") {
                        loadAdMobBanner(bannerView);
                    }
                    // Worked case: state 1 with Facebook and its banner enabled becomes 2, so the
                    // next call uses Facebook; with Facebook off it stays 1 and AdMob is used
                    // again. The switch happens even when no id was resolved and nothing was
                    // loaded.
                    Global.getAppSettings().bannerState =  Global.getAppSettings().bannerState == 1 && Global.adConfig.isFacebookEnabled() && (Global.adConfig.isFacebookBannerEnabled()) ? 2 :  Global.getAppSettings().bannerState;
                } else if ( Global.getAppSettings().bannerState == 2 && Global.adConfig.isFacebookEnabled() && Global.adConfig.isFacebookBannerEnabled()) {
                    this.fbPlacementId = AdIdResolver.resolveAdId(getResources().getString(R.string.fb_banner) + this.tag);
                    if (this.fbPlacementId != "") {
                        loadFacebookBanner(bannerView);
                    }
                    // Mirror of the step above: state 2 becomes 1 only when AdMob and its banner
                    // are enabled.
                    Global.getAppSettings().bannerState =  Global.getAppSettings().bannerState == 2 && Global.adConfig.isAdmobEnabled() && (Global.adConfig.isAdmobBannerEnabled()) ? 1 :  Global.getAppSettings().bannerState;

                }
            }
        } catch (Exception e) {
            // Exceptions, including a NullPointerException when Global.adConfig is null, are only
            // printed.
            e.printStackTrace();
        }
    }

    /**
     * POSTs the frame query. The frame type is read again when the
     * response arrives, so frames are saved under whichever tab type is current at that moment.
     */
    public void requestFrames() {
        try {
            // Volley posts to Global.framesUrl and delivers both callbacks on the main thread, so
            // the handlers can touch the dialog and show toasts directly.
            StringRequest frameRequest = new StringRequest(Request.Method.POST, Global.framesUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JSONObject result;
                    ResponseHolder obj = new ResponseHolder();
                    obj.setBody(response);
                    try {
                        result = new JSONObject(obj.getBody());
                        // A missing or non-integer success field throws JSONException and lands in
                        // the handler below, which only closes the dialog.
                        int success = result.getInt("success");
                        if (success == 1) {
                            // isFinishing keeps the handler from dismissing a dialog once the
                            // activity has begun to finish.
                            if (!isFinishing() && progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // getJSONArray throws when the frames key is absent, which also ends
                            // in the JSONException handler; an empty array saves nothing and shows
                            // no toast.
                            JSONArray framesArray = result.getJSONArray("frames");
                            if (framesArray != null && framesArray.length() != 0) {
                                int counter = 0;
                                for (int i = 0; i < framesArray.length(); i++) {
                                    JSONObject frame = framesArray.getJSONObject(i);
                                    // Each frame is stored as type 0 when AppConfig.frameType is
                                    // "0" (case ignored) and type 1 for any other value, under
                                    // packageId parsed as an integer.
                                    Global.dataStore.saveFrame(frame,AppConfig.frameType.equalsIgnoreCase("0")?0:1,Integer.valueOf(AppConfig.packageId));
                                    counter++;
                                }
                                // counter ends equal to the array length: 5 frames give a toast of
                                // "5 " plus the dp_added text, then
                                // PhotoFramesFragment.reloadFrames is called with this activity.
                                if (counter>0) {
                                    Toast.makeText(FramesSelectionActivity.this, counter + " " + getResources().getString(R.string.dp_added), Toast.LENGTH_SHORT).show();
                                    PhotoFramesFragment.reloadFrames(FramesSelectionActivity.this);
                                }
                            }
                        } else {
                            if (!isFinishing() && progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // A non-success reply is expected to carry a msg string, shown as is;
                            // without it getString throws and the JSONException path runs.
                            String errorMessage = result.getString("msg");
                            Toast.makeText(FramesSelectionActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        if (!isFinishing() && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                // Network and HTTP errors only close the dialog; nothing is shown or retried.
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (!isFinishing() && progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }) {
                // Volley calls getParams when it builds the form-encoded body, so the values are
                // read at send time, not when this object is created; with the second tab
                // selected, frame_type goes out as "1".
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("pub_name", FramesSelectionActivity.this.getResources().getString(R.string.account_name));
                    params.put("package_name", AppConfig.packageName);
                    params.put("frame_type", AppConfig.frameType);
                    params.put("total_frame", AppConfig.totalFrames);
                    return params;
                }
            };
            // The request is queued only while online; otherwise it is dropped without a message.
            if (this.connectivityChecker.isConnected()) {
                // The queue is created on first use and reused afterwards; onDestroy stops it.
                if (volleyQueue == null) {
                    volleyQueue = Volley.newRequestQueue(this);
                }
                volleyQueue.add(frameRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Variant used by retryBanner: a fixed 320 by 50 dp banner instead of the adaptive size, and
     * every failure, no fill included, raises bannerFailCount before the next retry.
     */
    public void loadFixedAdMobBanner(final LinearLayout layout) {
        layout.removeAllViews();
        if (this.adMobBanner != null)
            this.adMobBanner.destroy();
        this.adMobBanner = new AdView(this);
        AdSize adSize = new AdSize(320, 50);
        this.adMobBanner.setAdSize(adSize);
        this.adMobBanner.setAdUnitId(this.admobAdUnitId);
        layout.addView(this.adMobBanner);
        AdRequest adRequest = Global.nonPersonalized ? new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, Global.buildNpaBundle()).build() : new AdRequest.Builder().build();
        this.adMobBanner.loadAd(adRequest);
        this.adMobBanner.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                bannerFailCount += 1;
                retryBanner(layout);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClicked() {
            }
        });
    }

    // Stops retrying once the configured limit of failed attempts is reached and resets the counter.
    public void retryBanner(LinearLayout layout) {
        try {
            if (connectivityChecker.isConnected()) {
                // Worked case with a limit of 3: failures leaving the count at 1 and 2 trigger
                // another load, the third makes it 3, which resets it to 0 and ends the loop until
                // loadBanner runs again. A limit of 0 or less stops at the first retry.
                if (this.bannerFailCount >= Global.adConfig.getBannerRetryLimit()) {
                    this.bannerFailCount = 0;
                } else {
                    // Alternates networks exactly as loadBanner does, but the AdMob branch loads
                    // the fixed-size banner.
                    if ( Global.getAppSettings().bannerState == 1 && Global.adConfig.isAdmobEnabled() && Global.adConfig.isAdmobBannerEnabled()) {
                        this.admobAdUnitId = AdIdResolver.resolveAdId(getResources().getString(R.string.admob_banner) + this.tag);
                        if (this.admobAdUnitId != "") {
                            loadFixedAdMobBanner(layout);
                        }
                        Global.getAppSettings().bannerState =  Global.getAppSettings().bannerState == 1 && Global.adConfig.isFacebookEnabled() && (Global.adConfig.isFacebookBannerEnabled()) ? 2 :  Global.getAppSettings().bannerState;
                    } else if ( Global.getAppSettings().bannerState == 2 && Global.adConfig.isFacebookEnabled() && Global.adConfig.isFacebookBannerEnabled()) {
                        this.fbPlacementId = AdIdResolver.resolveAdId(getResources().getString(R.string.fb_banner) + this.tag);
                        if (this.fbPlacementId != "") {
                            loadFacebookBanner(layout);
                        }
                        Global.getAppSettings().bannerState =  Global.getAppSettings().bannerState == 2 && Global.adConfig.isAdmobEnabled() && (Global.adConfig.isAdmobBannerEnabled()) ? 1 :  Global.getAppSettings().bannerState;
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are only printed, which ends the retry loop.
            e.printStackTrace();
        }
    }
}
