/*
 * Shows an exit confirmation screen with a three-column grid of promoted apps, and reports the
 * choice as a "code" string extra on a RESULT_OK result: "11" from the OK button, "12" from cancel
 * or Back. The promotions come from the shared Global.cachedItems list, filled from
 * Global.dataStore on first use and shown only when online. One more button opens the developer's
 * page on the Play Store.
 */
package com.fenveno.dpframes;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class ExitActivity extends Activity {

    private RecyclerView appList;
    private RecyclerView.Adapter appAdapter;
    int thumbSize;
    Models.NetworkChecker networkChecker;

    /**
     * Builds the promotion grid from Global.cachedItems with tiles of screen width / 3.5; an
     * exception is only printed and leaves the grid empty.
     */
    public void setupAppGrid() {
        try {
            double width = AppConfig.screenWidth / 3.5;
            thumbSize = (int) width;
            appList = (RecyclerView) findViewById(R.id.recycler_view_our_apps);
            appList.setHasFixedSize(true);
            appList.setItemAnimator(new DefaultItemAnimator());
            GridLayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
            appList.setLayoutManager(mLayoutManager);
            appAdapter = new OurAppsAdapter(Global.cachedItems, this, thumbSize);
            appList.setAdapter(appAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Return to calling activity
        Intent intent = new Intent();
        // Back returns the same "12" code as the cancel button.
        intent.putExtra("code", "12");
        setResult(RESULT_OK, intent);
        finish();
        // The fade is applied right after finish so it plays as this activity closes.
        try {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);
        networkChecker = new Models.NetworkChecker(this);
        // Offline, no grid is built, but the buttons still work. cachedItems is static, so a list
        // loaded once is reused by later exits without asking the store again; a null from
        // getAppPromos skips the grid.
        if (networkChecker.isConnected()) {
            if (Global.cachedItems == null) {
                Global.cachedItems = new ArrayList<>();
            }
            if (Global.cachedItems != null && Global.cachedItems.size() <= 0) {
                Global.cachedItems = Global.dataStore.getAppPromos();
            }
            if (Global.cachedItems != null && Global.cachedItems.size() > 0) {
                setupAppGrid();
            }
        }
        final View exit = findViewById(R.id.txtOk);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("code", "11");
                setResult(RESULT_OK, intent);
                finish();
                try {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });
        final View cancel = findViewById(R.id.txtCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("code", "12");
                setResult(RESULT_OK, intent);
                finish();
                try {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });

        View moreapp = findViewById(R.id.moreapp);
        moreapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The developer id comes from the account_name string resource; if the intent
                    // cannot be started, the exception is logged instead of crashing.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + getResources().getString(R.string.account_name)));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });
    }
}
