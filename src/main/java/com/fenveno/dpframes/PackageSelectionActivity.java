/*
 * Shows the frame packages from Global.dataStore in two views and opens the one the user taps.
 * Special packages sit in a single horizontal row. Other packages sit in a two-column grid that
 * the see-more button reveals. A tap copies the package's name, id and title from the item's view
 * tags into AppConfig. openSelectedPackage then either starts FramesSelectionActivity directly or,
 * when few local frames exist and the device is online, posts to Global.framesUrl, saves the
 * returned frames and then starts it. A bottom banner alternates between AdMob and Facebook
 * through the shared Global.getAppSettings().bannerState, with failures counted in failedAdCount
 * and retried through loadNextBanner.
 */
package com.fenveno.dpframes;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import Models.AdIdResolver;
import Models.NetworkChecker;
import Models.Category;
import Models.ResponseHolder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageSelectionActivity extends Activity {
    /**
     * Set in onCreate to the app_name folder at the external storage root; the My Work button
     * creates it if it is missing.
     */
    public static File appDirectory;
    /**
     * Rebuilt on every package selection from Global.primaryFolder and the selected package id, so
     * it always points at the last package opened.
     */
    public static String packageDirPath;
    /**
     * Both click listeners are created in onCreate and replaced each time the activity is created.
     */
    public static View.OnClickListener otherPackageClickListener;
    public static View.OnClickListener specialPackageClickListener;
    /**
     * The lists, recyclers and adapters are static and assigned in onCreate; the click listener
     * classes find the tapped item through the two recyclers.
     */
    private static ArrayList<Category> otherPackages;
    private static ArrayList<Category> specialPackages;
    private static RecyclerView otherPackagesRecycler;
    private static RecyclerView specialPackagesRecycler;
    private static RecyclerView.Adapter otherPackagesAdapter;
    private static RecyclerView.Adapter specialPackagesAdapter;
    Context context;
    RequestQueue requestQueue;
    NetworkChecker connectionChecker = null;
    String logTag = "PackageSelectionActivity";
    /**
     * Half-width-style item size computed in onCreate as screenWidth / 2.2, for example 1080 / 2.2
     * = 490 px.
     */
    int itemWidth; //list item's width
    ProgressDialog progressDialog;
    private FirebaseAnalytics analytics;
    /**
     * True while the other-packages grid is showing; onBackPressed reads it to decide between
     * switching views and asking to exit.
     */
    private boolean seeMoreShown = false;
    private AdView admobBanner = null;
    private com.facebook.ads.AdView facebookBanner = null;
    /**
     * Banner load failures since the last reset; loadNextBanner sets it back to 0 once it reaches
     * the configured retry limit.
     */
    int failedAdCount = 0;
    /**
     * Resolved just before each load in loadBanner or loadNextBanner, then read by the load
     * methods.
     */
    String facebookBannerId, admobBannerId;

    /**
     * Expects AppConfig.packageName, packageId and packageTitle to be set already, as the click
     * listeners do before calling it.
     */
    private void openSelectedPackage() {
        try {
            // The package's frames live in a dot-prefixed folder named after the package id, for
            // example id "12" gives primaryFolder + "/.12".
            packageDirPath = Global.primaryFolder + "/." + AppConfig.packageId;

            File dir = new File(packageDirPath);
            // The folder is created first so a new package lists as empty rather than missing; if
            // creation fails, exists() is false, fileList stays null and the package opens without
            // a fetch.
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }

            File[] fileList = null;
            if (dir.exists()) {
                // Only .webp files count as frames already on the device.
                fileList = dir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".webp");
                    }
                });
            }

            // Records the selection in Firebase Analytics; both the id and the title are sent with
            // an "Id" prefix.
            Bundle params = new Bundle();
            params.putString("pkg_name", AppConfig.packageName);
            params.putString("pkg_id", "Id" + AppConfig.packageId);
            params.putString("pkg_title", "Id" + AppConfig.packageTitle);
            analytics.logEvent("selected_data", params);

            // Fetches only when the folder exists, holds fewer than 10 .webp files and the device
            // is online. For example, 4 files online shows the dialog and fetches, while 10 files,
            // or any count offline, opens the frames screen at once.
            if (fileList != null && fileList.length < 10 && connectionChecker.isConnected()) {
                // The dialog cannot be cancelled by the user; only the fetchFrames callbacks
                // dismiss it.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Please wait...");
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The request is asynchronous, so the frames screen is opened from its success
                // callback, not here.
                fetchFrames();
            } else {
                openFramesSelection();
            }
        } catch (Exception e) {
            // Any failure is logged to Crashlytics and no screen opens.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Determine the banner size to be shown
     */
    private AdSize getAdaptiveBannerSize(){
        // Converts the display width from pixels to dp for the adaptive size. For example, 1080 px
        // at density 2.75 gives 392 dp, truncated by the int cast.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);

    }

    /**
     * Show default special packages
     */
    private void showSpecialPackages() {
        // Reverses showOtherPackages: the special row and options card come back and the grid is
        // hidden.
        LinearLayout llSpecialPackages = (LinearLayout) findViewById(R.id.llSpecialPackages);
        llSpecialPackages.setVisibility(View.VISIBLE);

        CardView cardOptions = (CardView) findViewById(R.id.cardOptions);
        cardOptions.setVisibility(View.VISIBLE);

        LinearLayout llPackages = (LinearLayout) findViewById(R.id.llPackages);
        llPackages.setVisibility(View.GONE);

        // With the flag cleared, the next back press opens ExitActivity instead of switching
        // views.
        seeMoreShown = false;
    }

    /**
     * On clicking see more button - display other packages
     */
    private void showOtherPackages() {
        // Hides the special row and options card so the grid fills the screen.
        LinearLayout llSpecialPackages = (LinearLayout) findViewById(R.id.llSpecialPackages);
        llSpecialPackages.setVisibility(View.GONE);

        CardView cardOptions = (CardView) findViewById(R.id.cardOptions);
        cardOptions.setVisibility(View.GONE);

        LinearLayout llPackages = (LinearLayout) findViewById(R.id.llPackages);
        llPackages.setVisibility(View.VISIBLE);

        // Set so the next back press returns to the special packages instead of exiting.
        seeMoreShown = true;
    }

    /**
     * On click of back button - return to special packages if other packages are visible
     */
    @Override
    public void onBackPressed() {
        // While other packages are shown, the first back press only switches views; the next one
        // asks on the exit screen.
        if(seeMoreShown){
            showSpecialPackages();
        }else{
            // Request code 11 is the one onActivityResult checks; this activity stays open until
            // that result arrives.
            startActivityForResult(new Intent(this, ExitActivity.class), 11);
        }
    }

    /**
     * ExitActivity answers code "11" to leave the app and "12" to stay.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaves only when both the request code is 11 and the returned "code" extra equals "11";
        // a null intent, a missing extra or "12" keeps the activity open.
        if (requestCode == 11 && data != null && "11".equals(data.getStringExtra("code"))) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // All setup runs in one try, so an exception stops the remaining steps, including later
        // listener setup, and is logged to Crashlytics.
        try {

            setContentView(R.layout.activity_select_package);

            context = this;

            // Obtain the FirebaseAnalytics instance.
            analytics = FirebaseAnalytics.getInstance(this);

            //Network connectivity checker
            connectionChecker = new NetworkChecker(this);

            appDirectory = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name));

            // Notification channels exist only from API 26; creating one with the same id again
            // does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("FFSNotifications", "FFSNotifications", NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager manager = getSystemService(NotificationManager.class);
                manager.createNotificationChannel(channel);
            }

            FirebaseMessaging.getInstance().subscribeToTopic("ffs_dp").addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    task.isSuccessful();
                }
            });

            View btnMyWork = findViewById(R.id.btn_my_work);
            btnMyWork.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent( PackageSelectionActivity.this , ViewFilesActivity.class);

                    // The app folder is created here if missing, just before the files screen
                    // opens.
                    if(!appDirectory.isDirectory()) {
                        appDirectory.mkdir();
                    }

                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });

            View btnStickerStore = findViewById(R.id.btn_sticker_store);
            btnStickerStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent( PackageSelectionActivity.this , StickerStoreActivity.class);

                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });

            LinearLayout llAds = (LinearLayout) findViewById(R.id.llAds);

            // The empty list is replaced at once by the data store's list, which may be null;
            // every later use checks for null and size.
            otherPackages = new ArrayList<>();
            otherPackages = Global.dataStore.getOtherPackages();

            specialPackages = new ArrayList<>();
            specialPackages = Global.dataStore.getSpecialPackages();

            // The same queue serves fetchFrames and is stopped in onDestroy.
            requestQueue = Volley.newRequestQueue(getApplicationContext());

            // Created after the lists are loaded; the listeners read the static recyclers assigned
            // just below.
            otherPackageClickListener = new OtherPackageClickListener(this);
            specialPackageClickListener = new SpecialPackageClickListener(this);

            // One width is used for both adapters, for example screen width 720 gives 327 px per
            // item.
            int width = (int) (AppConfig.screenWidth / 2.2);
            itemWidth = width;

            /*special packages*/
            if (specialPackages != null && specialPackages.size() > 0) {
                LinearLayout llSpecialPackages = (LinearLayout) findViewById(R.id.llSpecialPackages);
                llSpecialPackages.setVisibility(View.VISIBLE);

                specialPackagesRecycler = (RecyclerView) findViewById(R.id.recycler_view_special_package);
                specialPackagesRecycler.setHasFixedSize(true);
                specialPackagesRecycler.setItemAnimator(new DefaultItemAnimator());
                specialPackagesRecycler.setVisibility(View.VISIBLE);

                // A grid with one span set to horizontal lays the special packages out as a single
                // scrolling row.
                specialPackagesAdapter = new TrendingCategoryAdapter(specialPackages, this, width);
                androidx.recyclerview.widget.GridLayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 1);
                mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                specialPackagesRecycler.setLayoutManager(mLayoutManager);
                specialPackagesRecycler.setAdapter(specialPackagesAdapter);
            } else {
                LinearLayout llSpecialPackages = (LinearLayout) findViewById(R.id.llSpecialPackages);
                // INVISIBLE rather than GONE keeps the row's space in the layout when there are no
                // special packages.
                llSpecialPackages.setVisibility(View.INVISIBLE);
            }

            /*other packages*/
            if (otherPackages != null && otherPackages.size() > 0) {
                // The see-more control is shown only when there are other packages to reveal.
                LinearLayout llSeeMore = (LinearLayout) findViewById(R.id.llSeeMore);
                llSeeMore.setVisibility(View.VISIBLE);

                otherPackagesRecycler = (RecyclerView) findViewById(R.id.recycler_view_other_packages);
                otherPackagesRecycler.setHasFixedSize(true);
                otherPackagesRecycler.setItemAnimator(new DefaultItemAnimator());

                // Two columns; with items 1/2.2 of the screen wide, two items take about 91% of
                // the width.
                androidx.recyclerview.widget.GridLayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
                otherPackagesRecycler.setLayoutManager(mLayoutManager);

                otherPackagesAdapter = new CategoryAdapter(otherPackages, context, width);
                otherPackagesRecycler.setAdapter(otherPackagesAdapter);

            } else {
                // With no other packages, both the grid and its see-more control are removed from
                // the layout.
                LinearLayout llPackages = (LinearLayout) findViewById(R.id.llPackages);
                llPackages.setVisibility(View.GONE);

                LinearLayout llSeeMore = (LinearLayout) findViewById(R.id.llSeeMore);
                llSeeMore.setVisibility(View.GONE);
            }

            // A banner is considered only when at least one list has packages. Offline hides the
            // banner area; online with no Global.adConfig loads nothing but leaves the area
            // visible.
            if ((otherPackages != null && otherPackages.size() > 0) ||
                (specialPackages != null && specialPackages.size() > 0)) {

                if (connectionChecker.isConnected()) {

                    if (Global.adConfig != null) {
                        loadBanner(llAds);
                    }

                } else {
                    LinearLayout llShowAd = (LinearLayout) findViewById(R.id.llShowBanner);
                    llShowAd.setVisibility(View.GONE);
                }
            }

            View btnSeeMore = findViewById(R.id.btn_see_more);
            btnSeeMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showOtherPackages();
                }
            });

            // The in-layout back control only switches views; it never opens the exit screen.
            View btnBack = findViewById(R.id.llBack);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSpecialPackages();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onDestroy() {

        // Ad views are destroyed before the activity goes so they stop loading and refreshing.
        if (admobBanner != null) {
            admobBanner.destroy();
        }

        if (facebookBanner != null) {
            facebookBanner.destroy();
            facebookBanner = null;
        }

        // Stopping the queue halts its dispatchers, so no further queued request is processed
        // after the activity is gone.
        if (requestQueue != null) {
            requestQueue.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The AdMob banner is paused and resumed with the activity lifecycle.
        if (admobBanner != null) {
            admobBanner.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        if (admobBanner != null) {
            admobBanner.resume();
        }

        super.onResume();
    }

    private void openFramesSelection() {
        // This activity stays on the back stack under the frames screen.
        Intent intent = new Intent( this , FramesSelectionActivity.class);
        startActivity(intent);
    }

    public void fetchFrames() {
        try {

            // POSTs the form fields from getParams and expects JSON carrying an int "success", a
            // "frames" array on success and a "msg" string otherwise.
            StringRequest request = new StringRequest(Request.Method.POST, Global.framesUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    ResponseHolder holder = new ResponseHolder();
                    holder.setBody(response);

                    try {
                        JSONObject responseObject = new JSONObject(holder.getBody());
                        // Only success == 1 saves frames; any other value shows the server's msg
                        // as a toast.
                        int success = responseObject.getInt("success");
                        if (success == 1) {
                            JSONArray frames = responseObject.getJSONArray("frames");

                            if (frames != null && frames.length() != 0) {
                                for (int i = 0; i < frames.length(); i++) {
                                    JSONObject frame = frames.getJSONObject(i);
                                    // Each frame is stored under the package id parsed as an int
                                    // from AppConfig.packageId.
                                    Global.dataStore.saveFrame(frame, 0, Integer.valueOf(AppConfig.packageId));
                                }
                            }

                            // The dialog is dismissed only while the activity is not finishing;
                            // the frames screen then opens even if the array was empty.
                            if (!isFinishing() && progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            openFramesSelection();
                        } else {
                            if (!isFinishing() && progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            // A missing "msg" throws JSONException, handled below, so the dialog
                            // closes and no toast appears.
                            String msg = responseObject.getString("msg");
                            Toast.makeText(PackageSelectionActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // Unparseable responses close the dialog and leave the user on the package
                        // list.
                        if (!isFinishing()) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }

                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or server errors close the dialog without a message and without
                    // opening the frames screen.
                    if (!isFinishing()) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("pub_name", getResources().getString(R.string.account_name));
                    params.put("package_name", AppConfig.packageName);
                    params.put("total_frame", AppConfig.totalFrames);
                    return params;
                }
            };

            // Connectivity is checked again, and the queue is recreated with the activity context
            // if it is null.
            if (connectionChecker.isConnected()) {
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(context);
                }

                requestQueue.add(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    /**
     * Turns a tap on a grid item into a package selection by reading the tags on that item's text
     * views.
     */
    private class OtherPackageClickListener implements View.OnClickListener {

        private OtherPackageClickListener(Context context) {
        }

        @Override
        public void onClick(View v) {
            openPackage(v);
        }

        private void openPackage(View v) {
            // getChildPosition expects v to be a direct child of the recycler, so the listener
            // must be on each item's root view; the position then finds the holder.
            int selectedItemPosition = otherPackagesRecycler.getChildPosition(v);
            RecyclerView.ViewHolder viewHolder = otherPackagesRecycler.findViewHolderForPosition(selectedItemPosition);
            TextView textCategoryName = (TextView) viewHolder.itemView.findViewById(R.id.txt_category_name);
            TextView textCategoryId = (TextView) viewHolder.itemView.findViewById(R.id.txt_category_id);

            // The name tag must be a String, while the id tag can be any object turned into text;
            // for example Integer 7 becomes "7".
            String packageName = (String) textCategoryName.getTag();
            String packageId = String.valueOf(textCategoryId.getTag());
            // Items without a name tag are ignored and AppConfig is left unchanged.
            if (packageName != null) {
                AppConfig.packageName = packageName;
                AppConfig.packageId = packageId;
                AppConfig.packageTitle = textCategoryName.getText().toString();
                openSelectedPackage();
            }
        }
    }

    /**
     * Same lookup as OtherPackageClickListener, but against the special packages row.
     */
    private class SpecialPackageClickListener implements View.OnClickListener {

        private SpecialPackageClickListener(Context context) {
        }

        @Override
        public void onClick(View v) {
            openPackage(v);
        }

        private void openPackage(View v) {
            int selectedItemPosition = specialPackagesRecycler.getChildPosition(v);
            RecyclerView.ViewHolder viewHolder = specialPackagesRecycler.findViewHolderForPosition(selectedItemPosition);
            TextView textCategoryName = (TextView) viewHolder.itemView.findViewById(R.id.txt_category_name);
            TextView textCategoryId = (TextView) viewHolder.itemView.findViewById(R.id.txt_category_id);

            String packageName = (String) textCategoryName.getTag();
            String packageId = String.valueOf(textCategoryId.getTag());
            if (packageName != null) {
                AppConfig.packageName = packageName;
                AppConfig.packageId = packageId;
                AppConfig.packageTitle = textCategoryName.getText().toString();
                openSelectedPackage();
            }
        }
    }

    /**
     * Load Facebook banner ad
     */
    public void loadFacebookBanner(final LinearLayout llAds) {
        // Clears the ad container and destroys the previous Facebook view so only one banner is
        // attached.
        llAds.removeAllViews();
        if (facebookBanner != null)
            facebookBanner.destroy();
        // Global.largeFbBanner comes from the isTablet resource read in SplashActivity, so tablets
        // get the 90-high size and phones the 50-high size.
        if(Global.largeFbBanner) {
            facebookBanner = new com.facebook.ads.AdView(context, facebookBannerId, com.facebook.ads.AdSize.BANNER_HEIGHT_90);
        }else{
            facebookBanner = new com.facebook.ads.AdView(context, facebookBannerId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        }
        llAds.addView(facebookBanner);

        // Set a listener to get notified on changes or when the user interact with the ad.
        AdListener listener = new AdListener() {
            // The failure is counted, and loadNextBanner picks the next network from the bannerState
            // already switched before this load, until the failure cap.
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                failedAdCount++;

                //Check for next banner
                loadNextBanner(llAds);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };

        // The listener is passed through the load config, so errors from this load reach onError.
        com.facebook.ads.AdView.AdViewLoadConfig loadAdConfig = facebookBanner.buildLoadAdConfig()
                .withAdListener(listener)
                .build();
        // Initiate a request to load an ad.
        facebookBanner.loadAd(loadAdConfig);
    }

    /**
     * Show next banner on ad load failure
     */
    public void loadNextBanner(final LinearLayout llAds) {

        // Same rotation as loadBanner, plus a cap. Once failedAdCount reaches
        // Global.adConfig.getBannerRetryLimit(), the counter is reset and no banner is loaded on this
        // call. bannerState 1 loads the AdMob fallback banner and 2 the Facebook banner. After
        // each load, the state switches to the other network only when that network and its
        // fallback are enabled, so the next failure tries the other side. The cap is checked only
        // here, not in loadBanner.
        try {
            // When offline, nothing loads and failedAdCount keeps its value.
            if (connectionChecker.isConnected()) {

                // For example, with a retry limit of 3, the third failure makes the count 3, so
                // this call resets it to 0 and loads nothing, leaving the failed view in place.
                if (failedAdCount >= Global.adConfig.getBannerRetryLimit()) {
                    //reset error counter
                    failedAdCount = 0;

                } else {

                    if (Global.getAppSettings().bannerState == 1 &&
                        Global.adConfig.isAdmobEnabled() &&
                        Global.adConfig.isAdmobBannerEnabled()) {

                        // An empty resolved id skips the load, yet bannerState is still switched
                        // below.
                        admobBannerId = AdIdResolver.resolveAdId(getResources().getString(R.string.admob_banner) + logTag);
                        if (admobBannerId != "") {
                            loadAdMobFallbackBanner(llAds);
                        }
                        //set flag to show facebook in next attempt
                        Global.getAppSettings().bannerState = (Global.getAppSettings().bannerState == 1 &&
                                Global.adConfig.isFacebookEnabled() &&
                                Global.adConfig.isFacebookBannerEnabled()) ? 2 : Global.getAppSettings().bannerState;

                    }else if (Global.getAppSettings().bannerState == 2 &&
                            Global.adConfig.isFacebookEnabled() &&
                            Global.adConfig.isFacebookBannerEnabled()) {

                        // Same as the AdMob branch: an empty id skips the Facebook load, but the
                        // state still flips back toward AdMob.
                        facebookBannerId = AdIdResolver.resolveAdId(getResources().getString(R.string.fb_banner) + logTag);
                        if (facebookBannerId != "") {
                            loadFacebookBanner(llAds);
                        }

                        //set flag to show again admob banner in next attempt
                        Global.getAppSettings().bannerState = (Global.getAppSettings().bannerState == 2 &&
                                Global.adConfig.isAdmobEnabled() &&
                                Global.adConfig.isAdmobBannerEnabled()) ? 1 : Global.getAppSettings().bannerState;
                    }
                }
            }
        } catch (Exception e) {
            // Errors here are only printed, not sent to Crashlytics.
            e.printStackTrace();
        }
    }

    /**
     * The first AdMob load, reached from loadBanner, sized to the screen width; retries use the
     * fixed-size fallback instead.
     */
    public void loadAdMobBanner(final LinearLayout llAds) {
        llAds.removeAllViews();
        if (admobBanner != null)
            admobBanner.destroy();
        //Create a banner ad
        admobBanner = new AdView(context);

        //Get banner size according to screen
        AdSize adSize = getAdaptiveBannerSize();
        // AdMob needs the size and ad unit id set before loadAd is called.
        admobBanner.setAdSize(adSize);

        admobBanner.setAdUnitId(admobBannerId);

        llAds.addView(admobBanner);

        AdRequest adRequest;

        /*Check for non-personalized ads*/
        if (Global.nonPersonalized) {
            // With Global.nonPersonalized set, the request carries the extras bundle for
            // non-personalized ads.
            Bundle extras = Global.buildNpaBundle();
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        admobBanner.loadAd(adRequest);

        admobBanner.setAdListener(new com.google.android.gms.ads.AdListener() {
            // Error code 3 is AdMob's no-fill code. That case goes through loadNextBanner and its
            // failure cap; any other error is counted first and goes there too.
            @Override
            public void onAdFailedToLoad(int errorCode){
                if(errorCode == AdRequest.ERROR_CODE_NO_FILL){
                    loadNextBanner(llAds); // Try the next banner
                }else {
                    failedAdCount++;
                    loadNextBanner(llAds);
                }
            }
            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }
            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
            @Override
            public void onAdClicked() {
                // Code to be executed when the user tap on an ad.
            }
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad load successfully.
            }
            @Override
            public void onAdOpened() {
                // Code to be executed when the user open an ad.
            }
        });
    }

    /**
     * Load the admob fallback banner ad
     */
    public void loadAdMobFallbackBanner(final LinearLayout llAds) {
        // The retry banner loaded from loadNextBanner, with a fixed 320x50 dp size instead of the
        // adaptive one.
        llAds.removeAllViews();
        if (admobBanner != null)
            admobBanner.destroy();
        //Create a banner ad
        admobBanner = new AdView(this);

        //Fixed standard banner size
        AdSize adSize = new AdSize(320,50);
        admobBanner.setAdSize(adSize);

        admobBanner.setAdUnitId(admobBannerId);

        llAds.addView(admobBanner);

        AdRequest adRequest;

        /*Check for non-personalized ads*/
        if (Global.nonPersonalized) {
            Bundle extras = Global.buildNpaBundle();
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        admobBanner.loadAd(adRequest);

        admobBanner.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode){
                // Unlike the first banner, every failure here counts toward the retry limit.
                failedAdCount++;
                loadNextBanner(llAds); // Try the next banner
            }
            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }
            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
            @Override
            public void onAdClicked() {
                // Code to be executed when the user tap on an ad.
            }
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad load successfully.
            }
            @Override
            public void onAdOpened() {
                // Code to be executed when the user open an ad.
            }
        });
    }

    /**
     * Display first banner
     */
    public void loadBanner(final LinearLayout llAds) {
        // Runs once from onCreate and has no failure cap. For example, state 1 with both networks
        // enabled loads AdMob and stores 2, so the next failure or the next screen tries Facebook.
        // State 1 with AdMob disabled matches neither branch and loads nothing.
        try {
            if (connectionChecker.isConnected()) {

                if (Global.getAppSettings().bannerState == 1 &&
                    Global.adConfig.isAdmobEnabled() &&
                    Global.adConfig.isAdmobBannerEnabled()) {

                    admobBannerId = AdIdResolver.resolveAdId(getResources().getString(R.string.admob_banner) + logTag);
                    if (admobBannerId != "") {
                        loadAdMobBanner(llAds);
                    }
                    //set flag to show facebook in next attempt
                    Global.getAppSettings().bannerState = (Global.getAppSettings().bannerState == 1 &&
                            Global.adConfig.isFacebookEnabled() &&
                            Global.adConfig.isFacebookBannerEnabled()) ? 2 : Global.getAppSettings().bannerState;

                } else if (Global.getAppSettings().bannerState == 2 &&
                        Global.adConfig.isFacebookEnabled() &&
                        Global.adConfig.isFacebookBannerEnabled()) {

                    facebookBannerId = AdIdResolver.resolveAdId(getResources().getString(R.string.fb_banner) + logTag);
                    if (facebookBannerId != "") {
                        loadFacebookBanner(llAds);
                    }

                    //set flag to show again admob banner in next attempt
                    Global.getAppSettings().bannerState = (Global.getAppSettings().bannerState == 2 &&
                            Global.adConfig.isAdmobEnabled() &&
                            Global.adConfig.isAdmobBannerEnabled()) ? 1 : Global.getAppSettings().bannerState;
                }
            }
        } catch (Exception e) {
            // Errors are only printed; the screen keeps working without a banner.
            e.printStackTrace();
        }
    }
}
