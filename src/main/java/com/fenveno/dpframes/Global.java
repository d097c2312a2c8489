/*
 * Application class whose onCreate fills the app-wide static state that screens such as
 * FramesSelectionActivity read: a connectivity checker, the AdsManager settings, the sticker data
 * store, storage folder paths, server URLs built from a base URL and decrypted path strings, and a
 * shared Volley queue. fetchAdsIfDue compares the stored last fetch time with a refresh interval
 * and calls fetchAds, which POSTs for the app's ad settings and saves settings, placements, apps
 * and packages to the data store. Both rely on onCreate having run first, since they use
 * dataStore, cipher, appContext and baseUrl.
 */
package com.fenveno.dpframes;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import androidx.multidex.MultiDexApplication;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import Models.AdConfig;
import Models.AppPromo;
import Models.NetworkChecker;
import Models.ResponseHolder;
import Models.StickerRepository;
import Models.StringCipher;

public class Global extends MultiDexApplication {
    /**
     * Key and IV handed to StringCipher in onCreate, which decrypts the endpoint path strings kept
     * in resources.
     */
    private String cipherKey = "YOUR_CIPHER_KEY", cipherIv = "YOUR_CIPHER_IV";
    public static StringCipher cipher;
    public static String framesUrl, stickerPackUrl, stickerFramesUrl, folderName, accountFolder, baseUrl;
    private static  AdsManager appSettings;
    private static RequestQueue volleyQueue;
    private static Context appContext;
    private static NetworkChecker connectivityChecker = null;
    public static StickerRepository dataStore;
    public static boolean nonPersonalized, largeFbBanner;
    String rootPath;
    private String encryptedBaseUrl = "65b7269524aa187f47a5c1e060db6c24915b472d43195be2dd083ab3a0687ab2" ;
    public static String primaryFolder, secondaryFolder, stickersFolder;
    /**
     * Starts as an empty AdConfig; fetchAdsIfDue replaces it with the stored config, which may be
     * null, and fetchAds resets it to a new empty one before each request.
     */
    public static AdConfig adConfig = new AdConfig();
    /**
     * currentTime is the fetch timestamp in yyyy-MM-dd HH:mm:ss form, saved with the settings;
     * lastFetchTime is read from the stored config. Both start empty, which forces a first fetch.
     */
    public static String currentTime = "", lastFetchTime = "";
    public static int refreshIntervalMinutes = 0;
    public static AdsManager getAppSettings() {
        return appSettings;
    }
    public static ArrayList<AppPromo> cachedItems = new ArrayList<AppPromo>();

    // Fetches the ad settings when none were stored yet or the refresh interval in minutes has passed.
    public static  void fetchAdsIfDue(String packageName){
        try {
            final Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            currentTime = dateFormat.format(calendar.getTime());
            adConfig = dataStore.loadAdConfig();
            // With no stored config, lastFetchTime keeps its previous static value, empty on first
            // run, so the else branch fetches.
            if(adConfig != null){
                lastFetchTime = adConfig.getLastFetchTime();
                refreshIntervalMinutes = adConfig.getRefreshMinutes();
            }
            if (!lastFetchTime.equalsIgnoreCase("") && lastFetchTime != "") {
                Date currentDate = dateFormat.parse(currentTime);
                Date lastFetchDate = dateFormat.parse(lastFetchTime);
                long difference = currentDate.getTime() - lastFetchDate.getTime();
                // Worked case: last fetch 10:00:00, now 10:30:00 gives 1,800,000 ms, divided to 30
                // minutes; with an interval of 15 a fetch runs, with 60 it does not. A negative
                // difference, after the clock moved back, stays negative and below any interval,
                // so no fetch.
                if (difference > 0) {
                    difference = difference / (1000 * 60);
                }
                // A negative interval counts as 0, so any non-negative difference triggers a
                // fetch.
                if(refreshIntervalMinutes<0)
                    refreshIntervalMinutes = 0;
                if (difference >= refreshIntervalMinutes) {
                    fetchAds(packageName);
                }
            }
            else {
                fetchAds(packageName);
            }

        }
        catch (Exception e){
            // A ParseException from a malformed stored time, or a null dataStore, ends here and
            // skips the fetch.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // These statics, and cipher below, must exist before fetchAdsIfDue, fetchAds or any
            // screen uses them.
            connectivityChecker = new NetworkChecker(getApplicationContext());
            appSettings = new AdsManager(getApplicationContext());
            appContext = getApplicationContext();
            dataStore = new StickerRepository(getApplicationContext());

            // rootPath is external storage plus the folder_path resource plus the package name;
            // each folder below is a dot-prefixed child of it.
            rootPath = Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.folder_path) + getPackageName();
            Global.primaryFolder = rootPath + "/." + getResources().getString(R.string.f_path);
            Global.secondaryFolder = rootPath + "/." + getResources().getString(R.string.w_path);
            Global.stickersFolder = rootPath + "/." + getResources().getString(R.string.s_path);
            Global.accountFolder = rootPath + "/." + getResources().getString(R.string.account_name);
            // mkdir creates only this final level, so it succeeds only if rootPath already exists.
            File accountFolder = new File(Global.accountFolder);
            if (!accountFolder.exists()) {
                accountFolder.mkdir();
            }

            // Each endpoint path is decrypted from a string resource, trimmed and appended to the
            // trimmed base_url. An exception anywhere in this block is only printed and leaves
            // every later field unset.
            cipher = new StringCipher(this.cipherKey, this.cipherIv);
            String framesUrlHandle = new String(cipher.decrypt(getResources().getString(R.string.lsr_frm)));
            String packageFrameUrlHandle = new String(cipher.decrypt(getResources().getString(R.string.stkr_pkg)));
            String stickerFramesUrlHandle = new String(cipher.decrypt(getResources().getString(R.string.stkr_pkg_frm)));
            baseUrl = getResources().getString(R.string.base_url);
            Global.baseUrl = Global.baseUrl.trim();
            Global.framesUrl = Global.baseUrl + framesUrlHandle.trim();
            Global.stickerPackUrl = Global.baseUrl + packageFrameUrlHandle.trim();
            Global.stickerFramesUrl = Global.baseUrl + stickerFramesUrlHandle.trim();
            folderName = getResources().getString(R.string.folder);
            // The shared queue is created only when online at start-up; fetchAds creates it on
            // demand otherwise.
            if (connectivityChecker.isConnected()) {
                volleyQueue = Volley.newRequestQueue(getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public  static void fetchAds(final String packageName){
        try {
            // The URL is base URL, decrypted ads path and packageName, e.g. package
            // com.example.app gives baseUrl + path + "/com.example.app"; packageName is also sent
            // as app_package.
            String apiUrl = new String(cipher.decrypt(appContext.getResources().getString(R.string.ads)));
            String adsUrl =  Global.baseUrl + apiUrl.trim() + "/" + packageName;
            // adConfig is replaced by an empty AdConfig before the request, and the response
            // handler does not reassign it.
            adConfig = new AdConfig();
            StringRequest adRequest = new StringRequest(Method.POST, adsUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    ResponseHolder obj = new ResponseHolder();
                    JSONObject result;
                    obj.setBody(response);
                    try {
                        result = new JSONObject(obj.getBody());
                        int status = result.getInt("success");
                        if(status == 1){
                            JSONObject body = result.getJSONObject("result");
                            // Settings are stamped with Global.currentTime, which fetchAdsIfDue
                            // sets just before calling fetchAds.
                            Global.dataStore.saveSettings(body, Global.currentTime);

                            // placement_list is read inside result, while app_list and
                            // choose_package come from the top level of the reply. A missing array
                            // throws JSONException, which stops the later saves but keeps those
                            // already made.
                            JSONArray placements = body.getJSONArray("placement_list");
                            if(placements != null && placements.length() != 0){
                                for (int i = 0; i < placements.length(); i++) {
                                    JSONObject placement = placements.getJSONObject(i);
                                    Global.dataStore.savePlacement(placement);
                                }
                            }
                            JSONArray apps = result.getJSONArray("app_list");
                            if(apps != null && apps.length() != 0){
                                for (int i = 0; i < apps.length(); i++) {
                                    JSONObject app = apps.getJSONObject(i);
                                    // saveApp also receives the app's position in the array, 0 for
                                    // the first.
                                    Global.dataStore.saveApp(app,i);
                                }
                            }
                            JSONArray packages = result.getJSONArray("choose_package");
                            if(packages != null && packages.length() != 0){
                                for (int i = 0; i < packages.length(); i++) {
                                    JSONObject pack = packages.getJSONObject(i);
                                    Global.dataStore.savePackage(pack);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }, new Response.ErrorListener() {

                // Errors are ignored; adConfig stays the empty one set above.
                @Override
                public void onErrorResponse(VolleyError error) {}
            }) {

                @Override
                protected Map<String, String> getParams() {
                    // Sent as form fields: the package, no_apps as "12" and is_multiple_select as
                    // "true".
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("app_package",packageName);
                    params.put("no_apps","12");
                    params.put("is_multiple_select","true");
                    return params;
                }
            };
            // Offline, the request is not queued, though adConfig has already been reset.
            if (connectivityChecker.isConnected()) {
                if (volleyQueue == null) {
                    volleyQueue = Volley.newRequestQueue(appContext);
                }
                volleyQueue.add(adRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
    /**
     * Extras bundle with npa set to "1", passed to AdMob through addNetworkExtrasBundle to request
     * non-personalized ads.
     */
    public static Bundle buildNpaBundle() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }
}
