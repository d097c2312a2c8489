package com.fenveno.dpframes;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * "My work": a grid of the pictures saved in the app folder (external storage / app_name), where
 * FramesActivity and WallpapersActivity write. A tap shows the pictures in a pager starting at the
 * tapped one, and back returns from the pager to the grid.
 */
public class ViewFilesActivity extends Activity {

    /**
     * Paths of the saved pictures, sorted by file name. Static because FileGridAdapter reads and
     * fills it; ImagePagerAdapter is given the same list.
     */
    public static ArrayList<String> filePaths = new ArrayList<>();
    GridView fileGrid;
    TextView noPhotoText;
    ViewPager imagePager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_files);
        fileGrid = (GridView) findViewById(R.id.gridFiles);
        noPhotoText = (TextView) findViewById(R.id.txtNoPhoto);
        imagePager = (ViewPager) findViewById(R.id.viewPager);

        FileGridAdapter gridAdapter = new FileGridAdapter(this);
        gridAdapter.clear();
        try {
            // Every visible file of the folder is listed; a missing folder lists nothing.
            File[] files = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name)).listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    if (file.isFile() && !file.getName().startsWith(".")) {
                        gridAdapter.addFile(file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        fileGrid.setAdapter(gridAdapter);
        if (filePaths.isEmpty()) {
            noPhotoText.setVisibility(View.VISIBLE);
        }

        fileGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                imagePager.setAdapter(new ImagePagerAdapter(ViewFilesActivity.this, filePaths));
                imagePager.setCurrentItem(position);
                imagePager.setVisibility(View.VISIBLE);
                fileGrid.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While a picture is shown, back only returns to the grid; the next back leaves.
        if (imagePager.getVisibility() == View.VISIBLE) {
            imagePager.setVisibility(View.GONE);
            fileGrid.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }
}
