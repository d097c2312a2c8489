/*
 * Checks storage and internet permissions, and asks for them if any are missing. Once they are
 * granted, a background task loads ad settings into Global, creates the app's folders and stores
 * the screen size in AppConfig. After a two-second pause it opens AgreementActivity and closes
 * itself. The two path fields must be set before InitTask runs, because createDirectories reads
 * them; both onCreate and onRequestPermissionsResult set them first.
 */
package com.fenveno.dpframes;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;

import Models.AdConfig;
import Models.NetworkChecker;

import java.io.File;

public class SplashActivity extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * Filled in onCreate or after permission is granted, always before InitTask starts.
	 */
	public String packageDataPath, appDirPath;
	NetworkChecker connectionChecker = null;

    private void createDirectories() {

		// Creates three folders: the package data root, a hidden folder under it named after the
		// account_name resource, and the app folder. mkdirs also creates any missing parents.
		File dir = new File(packageDataPath);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}

        dir = new File(packageDataPath + "/." + getResources().getString(R.string.account_name));
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}

        dir = new File(appDirPath);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
	}

    private void requestPermissions() {
        // Request code 1 is the one onRequestPermissionsResult checks; results come back in this
        // order: read, write, internet.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, 1);
    }

    public boolean hasPermissions() {
    	int res1 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
    	int res2 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int res3 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET);

    	// All three must be granted. INTERNET is a normal permission, so its check passes whenever
    	// the manifest declares it.
    	return res1 == PackageManager.PERMISSION_GRANTED && res2 == PackageManager.PERMISSION_GRANTED && res3 == PackageManager.PERMISSION_GRANTED;
    }

    private class InitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Ad settings are loaded only when online; offline, Global.adConfig keeps whatever
                // value it already had.
                if (connectionChecker.isConnected()) {
                    Global.fetchAdsIfDue(getPackageName());

                    if(Global.dataStore != null) {
                        Global.adConfig = Global.dataStore.loadAdConfig();
                    }

                    if (Global.adConfig != null) {
                        Global.getAppSettings().applyConfig(Global.adConfig);
                    } else {
                        // With no stored config, defaults turn on AdMob, Facebook, interstitial
                        // and rewarded ads with the app id from resources.
                        AdConfig adConfig = new AdConfig();
                        adConfig.setAdMobEnabled(true);
                        adConfig.setAppId(getString(R.string.app_id));
                        adConfig.setFacebookEnabled(true);
                        adConfig.setInterstitialEnabled(true);
                        adConfig.setRewardEnabled(true);

                        Global.adConfig = adConfig;
                        Global.getAppSettings().applyConfig(adConfig);
                    }
                }

                // Folders and screen size are set up whether or not the device is online.
                createDirectories();

                DisplayMetrics outMetrics = new DisplayMetrics();
                //get device dimensions
                getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

                // The stored width sizes the package items in PackageSelectionActivity as
                // screenWidth / 2.2.
                AppConfig.screenHeight = outMetrics.heightPixels;
                AppConfig.screenWidth = outMetrics.widthPixels;

            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // onPostExecute runs on the main thread, so this holds the splash for 2000 ms
                // before moving on.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            //Fetch display type
            Global.largeFbBanner = getResources().getBoolean(R.bool.isTablet);

            //Show agreement activity
            Intent intent = new Intent(SplashActivity.this, AgreementActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Finishing keeps the splash off the back stack, so back from the agreement screen
            // does not return here.
            finish();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Created before the permission check because InitTask uses it on either path.
        connectionChecker = new NetworkChecker(this);

        try {
            if(hasPermissions()) {
            	// The package data path joins the storage root, the folder_path resource and the
            	// app's package name.
            	appDirPath = Environment.getExternalStorageDirectory().toString() + "/" + getResources().getString(R.string.app_name);
            	packageDataPath = Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.folder_path) + getPackageName();
                new InitTask() .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                requestPermissions();
            }
        } catch (Exception e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // An empty result array means the request was cancelled, and it is ignored. A denial asks
      // again straight away while the system can still ask the user; denied for good, the
      // request would be refused at once without end, so the splash closes instead.
      if(requestCode == 1 && grantResults.length > 0) {
          // Entries are read in the order requestPermissions asked for them.
          boolean result1 = grantResults[0] == PackageManager.PERMISSION_GRANTED;
          boolean result2 = grantResults[1] == PackageManager.PERMISSION_GRANTED;
          boolean result3 = grantResults[2] == PackageManager.PERMISSION_GRANTED;

          appDirPath = Environment.getExternalStorageDirectory().toString() + "/" + getResources().getString(R.string.app_name);
          packageDataPath = Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.folder_path) + getPackageName();

          if(result1 && result2 && result3) {
              new InitTask() .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])) {
              requestPermissions();
          } else {
              finish();
          }
      }
    }
}
