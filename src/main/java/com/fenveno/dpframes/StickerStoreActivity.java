package com.fenveno.dpframes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every sticker pack the server offers, shown with StickerStoreAdapter. The stored packs are shown
 * at once; online, the list is fetched again, stored and shown anew. Started for a result
 * (ChooseStickerPackActivity, code 9) it uses mode 0: a tap marks the pack downloaded, so the
 * chooser lists it, and returns RESULT_OK. From the home screen it uses mode 1: a tap fetches the
 * pack's stickers and opens StickerPackDetailActivity.
 */
public class StickerStoreActivity extends Activity {

    /**
     * Static because StickerStoreAdapter reads the packs and the item click listener from here.
     */
    public static ArrayList<Models.StickerPack2> stickerPacks = new ArrayList<>();
    public static View.OnClickListener packClickListener;
    private RecyclerView packList;
    Models.NetworkChecker networkChecker = null;
    RequestQueue requestQueue;
    ProgressDialog progressDialog;
    int itemSize;
    int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_store);
        networkChecker = new Models.NetworkChecker(this);
        mode = getCallingActivity() != null ? 0 : 1;
        // Two columns, e.g. 1080 px gives 490 px items, as on the home screen.
        itemSize = (int) (AppConfig.screenWidth / 2.2);
        packClickListener = new PackClickListener();
        packList = (RecyclerView) findViewById(R.id.rvStickerPacks);
        packList.setHasFixedSize(true);
        packList.setItemAnimator(new DefaultItemAnimator());
        packList.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
        showPacks();

        if (networkChecker.isConnected()) {
            showProgress();
            fetchPacks();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows every stored pack; nothing stored shows an empty list.
     */
    void showPacks() {
        stickerPacks = Global.dataStore.getAllStickerPacks();
        if (stickerPacks == null) {
            stickerPacks = new ArrayList<>();
        }
        packList.setAdapter(new StickerStoreAdapter(this, itemSize, mode));
    }

    /**
     * The dialog cannot be cancelled; every answer of the requests below closes it.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.wait_msg));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgress() {
        if (!isFinishing() && progressDialog != null)
            progressDialog.dismiss();
    }

    private void addRequest(StringRequest request) {
        // The queue is created on first use and reused for later requests.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);
    }

    /**
     * POSTs app_package to Global.stickerPackUrl. On {"success":1,"result":[...]} each pack is
     * stored (a stored pack keeps its downloaded flag) and the list is shown again. Any other
     * answer or a network error only closes the dialog.
     */
    public void fetchPacks() {
        addRequest(new StringRequest(Request.Method.POST, Global.stickerPackUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Models.ResponseHolder responseHolder = new Models.ResponseHolder();
                responseHolder.setBody(response);
                dismissProgress();
                try {
                    JSONObject json = new JSONObject(responseHolder.getBody());
                    if (json.getInt("success") == 1) {
                        JSONArray packs = json.getJSONArray("result");
                        for (int i = 0; i < packs.length(); i++) {
                            Global.dataStore.saveStickerPack(packs.getJSONObject(i));
                        }
                        showPacks();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("app_package", getPackageName());
                return params;
            }
        });
    }

    /**
     * Fetches the current pack's stickers with the same form as
     * ChooseStickerPackActivity.fetchStickers and stores each under AppConfig.stickerPkgId. Whatever
     * the answer, the pack's screen opens afterwards with what is stored.
     */
    public void fetchStickers() {
        addRequest(new StringRequest(Request.Method.POST, Global.stickerFramesUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Models.ResponseHolder responseHolder = new Models.ResponseHolder();
                responseHolder.setBody(response);
                dismissProgress();
                try {
                    JSONObject json = new JSONObject(responseHolder.getBody());
                    if (json.getInt("success") == 1) {
                        JSONArray stickers = json.getJSONArray("result");
                        for (int i = 0; i < stickers.length(); i++) {
                            Global.dataStore.addStickersFromJson(stickers.getJSONObject(i), Integer.valueOf(AppConfig.stickerPkgId));
                        }
                    } else {
                        Toast.makeText(StickerStoreActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                openPackDetail();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                openPackDetail();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("tot_sticker", AppConfig.totalStickers);
                params.put("sticker_package", AppConfig.stickerPkg);
                params.put("app_package", getPackageName());
                return params;
            }
        });
    }

    private void openPackDetail() {
        startActivity(new Intent(this, StickerPackDetailActivity.class));
    }

    private class PackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                Models.StickerPack2 pack = stickerPacks.get(packList.getChildAdapterPosition(view));
                if (mode == 0) {
                    Global.dataStore.setPackDownloaded(pack.getId());
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                // The pack becomes the current one for StickerPackDetailActivity and
                // StickerGridAdapter, whose stickers live in stickersFolder + "/." + the pack id.
                AppConfig.stickerPkg = pack.getPackageName();
                AppConfig.stickerPkgId = String.valueOf(pack.getId());
                AppConfig.stickerPkgName = pack.getName();
                AppConfig.packStickerCount = pack.getStickerCount();
                File packDir = new File(Global.stickersFolder + "/." + AppConfig.stickerPkgId);
                if (!packDir.isDirectory()) {
                    packDir.mkdirs();
                }
                if (networkChecker.isConnected()) {
                    showProgress();
                    fetchStickers();
                } else {
                    Toast.makeText(StickerStoreActivity.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    openPackDetail();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }
}
