package com.fenveno.dpframes;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Shows the picture chosen in the second tab, AppConfig.selectedFrameId in the package's folder
 * under Global.secondaryFolder where FrameListAdapter caches it. Save copies that file, under the
 * same name, into the app folder, where ViewFilesActivity lists it.
 */
public class WallpapersActivity extends Activity {

    String picturePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpapers);
        picturePath = Global.secondaryFolder + "/." + AppConfig.packageId + "/" + AppConfig.selectedFrameId;

        ImageView pictureView = (ImageView) findViewById(R.id.imgWallpaper);
        Ion.with(pictureView).placeholder(R.drawable.icon_preview).error(R.drawable.icon_error).load(picturePath);

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePicture();
            }
        });
    }

    /**
     * A picture not downloaded yet cannot be opened, and the failure toast is shown.
     */
    private void savePicture() {
        try {
            File folder = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name));
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }
            FileInputStream in = new FileInputStream(picturePath);
            FileOutputStream out = new FileOutputStream(new File(folder, AppConfig.selectedFrameId));
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            out.close();
            Toast.makeText(this, getResources().getString(R.string.picture_saved), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            Toast.makeText(this, getResources().getString(R.string.picture_not_saved), Toast.LENGTH_SHORT).show();
        }
    }
}
