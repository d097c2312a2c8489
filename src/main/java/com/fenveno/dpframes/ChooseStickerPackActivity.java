/*
 * Lets the user pick a sticker from locally stored packs and returns its file path to the caller.
 * loadStickerPacks fills a horizontal pack strip from Global.dataStore and makes the first pack
 * current. Tapping a pack, or finishing a download, rebuilds the three-column sticker grid, and
 * tapping a sticker sets a RESULT_OK result with an "imgPath" extra and finishes. The current pack
 * lives in AppConfig static fields and packFolder, which the pack taps, fetchStickers and sticker
 * selection all read. The floating button posts a Volley request for the current pack and stores
 * the returned stickers, while a bottom banner alternates between AdMob and Facebook and retries
 * through loadNextBanner.
 */
package com.fenveno.dpframes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class ChooseStickerPackActivity extends Activity {


    /**
     * Reassigned on every loadStickerPacks call; each PackAdapter keeps the list it was built
     * with.
     */
    public static ArrayList<Models.StickerPack2> stickerPacks;
    /**
     * Directory of the current pack's sticker files, Global.stickersFolder + "/." + pack id; null
     * until a pack is made current, and the prefix of the path a sticker tap returns.
     */
    public static String packFolder;
    Context context;
    /**
     * Pixel width of pack cards and sticker tiles, derived from the screen width in onCreate and
     * refreshStickerList.
     */
    int thumbSize;
    private RecyclerView packList, stickerList;
    FloatingActionButton newStickersButton;
    RequestQueue requestQueue;
    ProgressDialog progressDialog;
    TextView noPhotoText;
    private FirebaseAnalytics analytics;
    /**
     * Sticker count captured before a download's results are stored; refreshStickerList subtracts
     * it to report how many were added.
     */
    int previousStickerCount;
    /**
     * Static so code outside this class can attach it to sticker views; set in onCreate and bound
     * to this instance's stickerList.
     */
    public static View.OnClickListener stickerClickListener;
    Models.NetworkChecker networkChecker = null;
    private PackAdapter packAdapter;
    StickerGridAdapter stickerAdapter;
    /**
     * Suffix appended to the banner id resource strings before Models.AdIdResolver.resolveAdId is
     * called.
     */
    String bannerTag = "ChooseBackgroundsActivity";
    String admobBannerId;
    String fbBannerId;
    private AdView admobBanner = null;
    private com.facebook.ads.AdView fbBanner = null;
    /**
     * Failures counted by the banner listeners; loadNextBanner stops retrying and resets it to 0
     * once it reaches Global.adConfig.getBannerRetryLimit().
     */
    int bannerFailCount = 0;
    /**
     * Stickers of the current pack as last read from Global.dataStore; null until a pack is
     * loaded, and stays null if the store returns null.
     */
    ArrayList<Models.Sticker> stickers = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emoji);
        context = this;
        networkChecker = new Models.NetworkChecker(this);
        analytics = FirebaseAnalytics.getInstance(context);
        // Truncated to whole pixels, e.g. a screen width of 1080 gives 1080 / 3.5 = 308.57, so
        // tiles are 308 px wide.
        double width = AppConfig.screenWidth / 3.5;
        thumbSize = (int) width;
        packList = (RecyclerView) findViewById(R.id.rvStickerPacks);
        stickerList = (RecyclerView) findViewById(R.id.rvStickers);
        noPhotoText = (TextView) findViewById(R.id.txtNoPhoto);
        // Created before loadStickerPacks builds any sticker adapter.
        stickerClickListener = new StickerClickListener(this.context);
        newStickersButton = (FloatingActionButton) findViewById(R.id.getNew_Stickers);
        newStickersButton.show();
        // Downloads the current pack's stickers; any exception is only printed.
        newStickersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    downloadSelectedPack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        this.findViewById(R.id.btn_sticker_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChooseStickerPackActivity.this, StickerStoreActivity.class);
                // Request code 9 is matched in onActivityResult, which reloads the packs when the
                // store closes with RESULT_OK.
                startActivityForResult(intent, 9);
            }
        });

        final LinearLayout llAds = (LinearLayout) findViewById(R.id.llAds);
        // Banners load only when online and the ad config is present; offline, the whole banner
        // container is hidden. Online but with no config, nothing loads and the container stays
        // visible.
        if (networkChecker.isConnected()) {
            if (Global.adConfig != null) {
                loadBanner(llAds);
            }
        } else {
            LinearLayout llShowBanner = (LinearLayout) findViewById(R.id.llShowBanner);
            llShowBanner.setVisibility(View.GONE);
        }
        stickerList.setHasFixedSize(true);
        stickerList.setItemAnimator(new DefaultItemAnimator());
        // Three columns; set before loadStickerPacks so the adapter that refreshStickerList
        // attaches has a layout manager to lay out with.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
        stickerList.setLayoutManager(mLayoutManager);
        loadStickerPacks();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloading rebuilds the pack adapter and makes the first pack current again, so a pack
        // chosen before opening the store is replaced.
        if (requestCode == 9) {
            if (resultCode == RESULT_OK) {
                try {
                    loadStickerPacks();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Alternates between the AdMob and Facebook banner using the shared bannerState. Mode 1 loads
     * AdMob and then switches to 2. Mode 2 loads Facebook and then switches to 1. A switch only
     * happens when both networks pass the checks, so with only one network available the mode
     * stays put. Any other mode value loads nothing.
     */
    public void loadBanner(LinearLayout llAds) {
        try {
            if (networkChecker.isConnected()) {
                // Mode 1 is entered on isAdmobEnabled/isFacebookEnabled but leaves on the
                // banner-specific flags, which are exactly mode 2's entry checks; mode 2 mirrors
                // this, so the mode only flips when the other branch could run next time.
                if ((Global.getAppSettings().bannerState == 1) && Global.adConfig.isAdmobEnabled() && Global.adConfig.isFacebookEnabled()) {
                    admobBannerId = Models.AdIdResolver.resolveAdId(getResources().getString(R.string.admob_banner) + bannerTag);
                    if (admobBannerId != "") {
                        loadAdMobBanner(llAds);
                    }
                    // The mode switches whether or not a banner was loaded above.
                    Global.getAppSettings().bannerState = ((Global.getAppSettings().bannerState == 1) && Global.adConfig.isAdmobBannerEnabled() && Global.adConfig.isFacebookBannerEnabled()) ? 2 : Global.getAppSettings().bannerState;
                } else if ((Global.getAppSettings().bannerState == 2) && Global.adConfig.isAdmobBannerEnabled() && Global.adConfig.isFacebookBannerEnabled()) {
                    fbBannerId = Models.AdIdResolver.resolveAdId(getResources().getString(R.string.fb_banner) + bannerTag);
                    if (fbBannerId != "") {
                        loadFacebookBanner(llAds);
                    }
                    Global.getAppSettings().bannerState = ((Global.getAppSettings().bannerState == 2) && Global.adConfig.isAdmobEnabled() && Global.adConfig.isFacebookEnabled()) ? 1 : Global.getAppSettings().bannerState;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Both banners and the request queue's threads are torn down before super.onDestroy().
        // fbBanner is also cleared.
        if (admobBanner != null) {
            admobBanner.destroy();
        }
        if (fbBanner != null) {
            fbBanner.destroy();
            fbBanner = null;
        }
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only the AdMob banner is paused and resumed with the activity.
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

    /**
     * Rebuilds the pack strip from Global.dataStore and makes the first pack current; called from
     * onCreate and after the store returns RESULT_OK.
     */
    void loadStickerPacks() {
        stickerPacks = new ArrayList<Models.StickerPack2>();
        if (Global.dataStore != null) {
            stickerPacks = Global.dataStore.getStickerPacks();
        }
        // A null result becomes an empty list and shows the no-photo text; an empty list from the
        // store leaves the text as it is.
        if (stickerPacks == null) {
            stickerPacks = new ArrayList<>();
            if (noPhotoText != null)
                noPhotoText.setVisibility(View.VISIBLE);
        }
        // A new adapter and a new horizontal layout manager replace the previous ones on every
        // call.
        packAdapter = new PackAdapter(stickerPacks, this, thumbSize);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        packList.setLayoutManager(linearLayoutManager);
        packList.setAdapter(packAdapter);

        // With no packs nothing below runs, so AppConfig, packFolder and the sticker grid keep
        // what they held. For a first pack with id 7, packFolder becomes Global.stickersFolder +
        // "/.7".
        if (stickerPacks != null && stickerPacks.size() > 0) {
            AppConfig.stickerPkg = stickerPacks.get(0).getPackageName();
            AppConfig.stickerPkgId = String.valueOf(stickerPacks.get(0).getId());
            AppConfig.packStickerCount = stickerPacks.get(0).getStickerCount();
            packFolder = Global.stickersFolder + "/." + AppConfig.stickerPkgId;
            // false: a plain load shows no added-stickers toast.
            refreshStickerList(false);
        }
    }

    /**
     * Binds each pack to a card of width thumbSize with a square thumbnail; tapping the thumbnail
     * makes that pack current and loads its stickers into the grid.
     */
    public class PackAdapter extends RecyclerView.Adapter<PackAdapter.PackViewHolder> {
        private List<Models.StickerPack2> packs;
        int thumbSize;

        public PackAdapter(List<Models.StickerPack2> packs, Context context, int thumbSize) {
            // Holds the list passed in; loadStickerPacks builds a new adapter whenever it replaces
            // stickerPacks.
            this.packs = packs;
            this.thumbSize = thumbSize;

        }

        @Override
        public PackAdapter.PackViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cards_layout_stickerpack, viewGroup, false);
            return new PackAdapter.PackViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final PackViewHolder holder, final int position) {
            TextView titleView = holder.titleView;
            TextView idView = holder.idView;
            TextView totalView = holder.totalView;
            ImageView thumbView = holder.thumbView;
            CardView cardView = holder.cardView;

            titleView.setText(packs.get(position).getName());
            // Package name, id and sticker count are kept as view tags so the click handler reads
            // them from the holder rather than from the list.
            titleView.setTag(packs.get(position).getPackageName());
            idView.setTag(packs.get(position).getId());
            totalView.setTag(packs.get(position).getStickerCount());
            // The layout params are changed in place, so requestLayout is needed for the new size
            // to take effect.
            cardView.getLayoutParams().width = thumbSize;
            cardView.requestLayout();
            thumbView.getLayoutParams().width = thumbSize;
            thumbView.getLayoutParams().height = thumbSize;
            thumbView.requestLayout();
            // Ion shows icon_preview while loading and icon_error if the pack's file under
            // Global.accountFolder cannot be loaded.
            Ion.with(thumbView)
                    .placeholder(R.drawable.icon_preview)
                    .error(R.drawable.icon_error)
                    .load(Global.accountFolder + "/" + packs.get(position).getFileName());

            thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        String pack = (String) holder.titleView.getTag();
                        String pkgId = String.valueOf(holder.idView.getTag());
                        // A null package tag makes the tap do nothing.
                        if (pack != null) {
                            AppConfig.stickerPkg = pack;
                            AppConfig.stickerPkgId = pkgId;
                            // The count tag is turned back into text and parsed; a non-numeric tag
                            // throws NumberFormatException, which the generic catch prints.
                            String stickerCount = String.valueOf(holder.totalView.getTag());
                            AppConfig.packStickerCount = Integer.parseInt(stickerCount);
                            packFolder = Global.stickersFolder + "/." + AppConfig.stickerPkgId;
                            // Unlike refreshStickerList, this path shows no toast and keeps the
                            // current thumbSize.
                            stickers = Global.dataStore.getStickers(Integer.valueOf(AppConfig.stickerPkgId));
                            stickerAdapter = new StickerGridAdapter(stickers, context, ChooseStickerPackActivity.this.thumbSize);
                            stickerList.setAdapter(stickerAdapter);
                            // The download button is hidden once the local sticker count equals
                            // the pack's declared count, e.g. 20 of 20; 18 of 20, or a null list,
                            // shows it.
                            if (stickers != null && AppConfig.packStickerCount == stickers.size()) {
                                newStickersButton.hide();
                            } else {
                                newStickersButton.show();
                            }
                        }
                    } catch (ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return packs.size();
        }

        public class PackViewHolder extends RecyclerView.ViewHolder {
            TextView titleView, idView, totalView;
            ImageView thumbView;
            CardView cardView;

            public PackViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.txt_category_name);
                idView = (TextView) itemView.findViewById(R.id.txt_category_id);
                totalView = (TextView) itemView.findViewById(R.id.txt_sticker_total);
                thumbView = (ImageView) itemView.findViewById(R.id.img_frame_type);
                cardView = (CardView) itemView.findViewById(R.id.llCategoryCards);
            }
        }
    }


    /**
     * Posts the current pack's request to the sticker endpoint and stores each returned sticker
     * under the current pack id. The progress dialog opened by downloadSelectedPack is dismissed
     * on a JSON error, on a network error, and on every success value.
     */
    public void fetchStickers() {
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, Global.stickerFramesUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Models.ResponseHolder responseHolder = new Models.ResponseHolder();
                            responseHolder.setBody(response);
                            try {
                                // Captured before new stickers are stored so
                                // refreshStickerList(true) can report the difference.
                                if (stickers != null)
                                    previousStickerCount = stickers.size();
                                JSONObject jObj = new JSONObject(responseHolder.getBody());
                                int success = jObj.getInt("success");
                                if (success == 1) {
                                    if (!isFinishing() && progressDialog != null)
                                        progressDialog.dismiss();
                                    JSONArray jsonStickers = jObj.getJSONArray("result");
                                    // An empty result array leaves the grid unchanged and shows no
                                    // toast; a missing "result" key throws JSONException and ends
                                    // in the catch below.
                                    if (jsonStickers != null && jsonStickers.length() != 0) {
                                        // Replaced by the store's contents when refreshStickerList
                                        // runs.
                                        stickers = new ArrayList<>();
                                        for (int i = 0; i < jsonStickers.length(); i++) {
                                            JSONObject jsonSticker = jsonStickers.getJSONObject(i);
                                            // Each sticker is stored under the pack id read from
                                            // AppConfig when the response arrives, not when the
                                            // request was sent.
                                            Global.dataStore.addStickersFromJson(jsonSticker, Integer.valueOf(AppConfig.stickerPkgId));
                                        }
                                        refreshStickerList(true);

                                    }
                                } else {
                                    if (!isFinishing() && progressDialog != null)
                                        progressDialog.dismiss();
                                    // Only success 0 shows the server's "msg"; other values just
                                    // close the dialog.
                                    if (success == 0) {
                                        String errorMsg = jObj.getString("msg");
                                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (JSONException ex) {
                                if (!isFinishing() && progressDialog != null)
                                    progressDialog.dismiss();
                                ex.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!isFinishing() && progressDialog != null)
                        progressDialog.dismiss();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> parameters = new HashMap<String, String>();
                    // Form fields: AppConfig.totalStickers, the current pack's package name and
                    // this app's package name.
                    parameters.put("tot_sticker", AppConfig.totalStickers);
                    parameters.put("sticker_package", AppConfig.stickerPkg);
                    String packageName = getPackageName();
                    parameters.put("app_package", packageName);
                    return parameters;
                }
            };
            // The queue is created on first use and reused; onDestroy stops it. Offline, nothing
            // is sent.
            if (networkChecker.isConnected()) {
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(context);
                }
                requestQueue.add(stringRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Ensures the current pack folder exists and logs a selected_type analytics event. Online, it
     * shows a progress dialog and starts fetchStickers; offline, it shows a no-internet toast.
     */
    private void downloadSelectedPack() {
        try {
            // Before any pack is current, packFolder is null, so new File throws
            // NullPointerException, which is logged to Crashlytics and nothing else happens.
            File packDir = new File(packFolder);
            if (!packDir.isDirectory()) {
                packDir.mkdirs();
            }
            Bundle params = new Bundle();
            params.putString("sticker_pkg_name", AppConfig.stickerPkgName);
            params.putString("sticker_pkg_id", AppConfig.stickerPkgId);
            params.putString("sticker_pkg", AppConfig.stickerPkg);
            analytics.logEvent("selected_type", params);
            if (networkChecker.isConnected()) {
                progressDialog = new ProgressDialog(this.context);
                progressDialog.setMessage(this.getResources().getString(R.string.wait_msg));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so the dialog stays until one of fetchStickers' callbacks
                // dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
                fetchStickers();
            } else {
                Toast toast = Toast.makeText(this.context, this.getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT);
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Retry step called from every banner failure listener: the same alternation as loadBanner,
     * except mode 1 loads the fixed-size AdMob fallback. Once bannerFailCount reaches the retry
     * limit, the count resets to 0 and nothing loads, which ends the chain. With a limit of 2: a
     * failure makes the count 1 and loads again, a second makes it 2, and the next call resets to
     * 0 and stops.
     */
    public void loadNextBanner(LinearLayout llAds) {
        try {
            if (networkChecker.isConnected()) {
                if (bannerFailCount >= Global.adConfig.getBannerRetryLimit()) {
                    bannerFailCount = 0;
                } else {
                    if ((Global.getAppSettings().bannerState == 1) && Global.adConfig.isAdmobEnabled() && Global.adConfig.isFacebookEnabled()) {
                        admobBannerId = Models.AdIdResolver.resolveAdId(getResources().getString(R.string.admob_banner) + bannerTag);
                        if (admobBannerId != "") {
                            loadFallbackAdMobBanner(llAds);
                        }
                        Global.getAppSettings().bannerState = ((Global.getAppSettings().bannerState == 1) && Global.adConfig.isAdmobBannerEnabled() && Global.adConfig.isFacebookBannerEnabled()) ? 2 : Global.getAppSettings().bannerState;
                    } else if ((Global.getAppSettings().bannerState == 2) && Global.adConfig.isAdmobBannerEnabled() && Global.adConfig.isFacebookBannerEnabled()) {
                        fbBannerId = Models.AdIdResolver.resolveAdId(getResources().getString(R.string.fb_banner) + bannerTag);
                        if (fbBannerId != "") {
                            loadFacebookBanner(llAds);
                        }
                        Global.getAppSettings().bannerState = ((Global.getAppSettings().bannerState == 2) && Global.adConfig.isAdmobEnabled() && Global.adConfig.isFacebookEnabled()) ? 1 : Global.getAppSettings().bannerState;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared click listener for sticker tiles; returns the tapped sticker's path to the caller and
     * finishes the activity.
     */
    private class StickerClickListener implements View.OnClickListener {

        private StickerClickListener(Context context) {

        }

        @Override
        public void onClick(final View view) {
            selectSticker(view);
        }

        private void selectSticker(final View view) {
            // The view must be an item view of stickerList; its adapter position finds the holder
            // whose txt_frames_id tag holds the sticker's file name.
            int idx = stickerList.getChildPosition(view);
            RecyclerView.ViewHolder vh = stickerList.findViewHolderForPosition(idx);
            TextView tv = (TextView) vh.itemView.findViewById(R.id.txt_frames_id);
            String fileName = (String) tv.getTag();
            // A tile with no file-name tag ignores the tap, and the activity stays open.
            if (fileName != null) {
                // Kept in AppConfig and also returned as the "imgPath" extra of the RESULT_OK
                // result.
                AppConfig.selectedStickerPath = packFolder + "/" + fileName;
                Intent intent = new Intent();
                intent.putExtra("imgPath", AppConfig.selectedStickerPath);
                setResult(RESULT_OK, intent);
                finish();
            }

        }
    }

    /**
     * Reloads the current pack's stickers from Global.dataStore into a new grid adapter and
     * updates the download button; with stickersAdded true it also toasts how many stickers the
     * download added.
     */
    private void refreshStickerList(boolean stickersAdded) {
        stickers = Global.dataStore.getStickers(Integer.valueOf(AppConfig.stickerPkgId));
        if (stickersAdded && stickers != null) {
            int stickersAfterAdd = stickers.size();
            // E.g. 10 stickers before the download and 15 after gives "5 " + sticker_added; a
            // difference of 0 shows sticker_remain instead.
            int stickersAdded_count = stickersAfterAdd - previousStickerCount;
            if (stickersAdded_count == 0) {
                Toast.makeText(context, context.getResources().getString(R.string.sticker_remain), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, stickersAdded_count + " " + context.getResources().getString(R.string.sticker_added), Toast.LENGTH_SHORT).show();
            }
        }
        // Recomputed the same way as in onCreate.
        double width = AppConfig.screenWidth / 3.5;
        thumbSize = (int) width;
        stickerAdapter = new StickerGridAdapter(stickers, context, thumbSize);
        stickerList.setAdapter(stickerAdapter);
        if (stickers != null && AppConfig.packStickerCount == stickers.size()) {
            newStickersButton.hide();
        } else {
            newStickersButton.show();
        }
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Pixels to density-independent pixels, e.g. 1080 px at density 2.625 gives 411.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Replaces whatever is in llAds with an adaptive AdMob banner for admobBannerId, which the
     * caller resolves first; the previous AdMob banner is destroyed before the new one is made.
     */
    public void loadAdMobBanner(final LinearLayout llAds) {
        llAds.removeAllViews();
        if (admobBanner != null)
            admobBanner.destroy();
        admobBanner = new AdView(this.context);
        final AdSize adSize = getAdSize();
        admobBanner.setAdSize(adSize);
        admobBanner.setAdUnitId(admobBannerId);
        llAds.addView(admobBanner);
        AdRequest adRequest;
        // Global.buildNpaBundle() is attached as AdMob network extras only when
        // Global.nonPersonalized is set; the fallback banner builds its request the same way.
        if (Global.nonPersonalized) {
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, Global.buildNpaBundle()).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        admobBanner.loadAd(adRequest);
        admobBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                //loaded
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Error code 3 moves to the fixed-size fallback chain, which is limited by
                // bannerFailCount. Any other code is counted first and goes there too.
                if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                    loadNextBanner(llAds);
                } else {
                    bannerFailCount++;
                    loadNextBanner(llAds);
                }
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    /**
     * Fixed 320x50 AdMob banner used by loadNextBanner; unlike the adaptive banner, every failure,
     * no-fill included, counts toward the retry limit.
     */
    public void loadFallbackAdMobBanner(LinearLayout llAds) {
        llAds.removeAllViews();
        if (admobBanner != null)
            admobBanner.destroy();
        admobBanner = new AdView(this);
        AdSize adSize = new AdSize(320, 50);
        admobBanner.setAdSize(adSize);
        admobBanner.setAdUnitId(admobBannerId);
        llAds.addView(admobBanner);

        final AdRequest adRequest;
        if (Global.nonPersonalized) {
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, Global.buildNpaBundle()).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        admobBanner.loadAd(adRequest);
        admobBanner.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                //loaded
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                bannerFailCount++;
                loadNextBanner(llAds);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }


    /**
     * Replaces llAds' content with a Facebook banner for fbBannerId, sized BANNER_HEIGHT_90 or
     * BANNER_HEIGHT_50 by Global.largeFbBanner; the old Facebook banner is destroyed first.
     */
    public void loadFacebookBanner(LinearLayout llAds) {
        llAds.removeAllViews();
        if (fbBanner != null)
            fbBanner.destroy();
        if (Global.largeFbBanner) {
            fbBanner = new com.facebook.ads.AdView(this.context, fbBannerId, com.facebook.ads.AdSize.BANNER_HEIGHT_90);
        } else {
            fbBanner = new com.facebook.ads.AdView(this.context, fbBannerId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        }
        llAds.addView(fbBanner);

        com.facebook.ads.AdListener adListener = new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // The failure is counted, and the retry goes through loadNextBanner, which checks
                // bannerFailCount.
                bannerFailCount++;
                loadNextBanner(llAds);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                //loaded
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };
        // The listener reaches the view only through this load config.
        com.facebook.ads.AdView.AdViewLoadConfig loadAdConfig = fbBanner.buildLoadAdConfig().withAdListener(adListener).build();
        fbBanner.loadAd(loadAdConfig);
    }
}
