/*
 * Shows one image file per page in a ViewPager, building each ImageView on demand and decoding its
 * file downscaled through decodeSampledBitmap. The path list is static, so the latest adapter's
 * list is the one every instance reads. No page state is saved.
 */
package com.fenveno.dpframes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

    Activity activity;
    public static ArrayList<String> paths = null;

    public ImagePagerAdapter(Activity activity, ArrayList<String> imgList) {
        paths = imgList;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        ImageView imgView = new ImageView(activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imgView.setLayoutParams(params);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // When the file is missing, the blank view is returned without being added to the pager.
        if(new File(paths.get(position)).exists()){
            imgView.setImageBitmap(decodeSampledBitmap(paths.get(position),600, 600));
            ((ViewPager) collection).addView(imgView, 0);
        }
        return imgView;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so an identity comparison
        // is enough.
        return view == object;
    }
    /**
     * Reads only the header first to learn the size, then decodes with the largest power-of-two
     * sample size that keeps both sides at or above the requested size; returns null on an I/O
     * error.
     */
    public static Bitmap decodeSampledBitmap(String path,int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            try (FileInputStream in = new FileInputStream(path)) {
                BitmapFactory.decodeStream(in, null, options);
            }

            // Calculate inSampleSize
            int inSampleSize = 1;

            // Example: a 2400x1800 file with 600x600 requested: at 1 the halves are 1200 and 900,
            // so it doubles to 2; at 2 the halves are 600 and 450, the height test fails, and the
            // image decodes at 1200x900.
            while (options.outWidth / inSampleSize / 2 >= reqWidth
                    && options.outHeight / inSampleSize / 2 >= reqHeight) {
                inSampleSize *= 2;
            }

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;

            try (FileInputStream in = new FileInputStream(path)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }

            return bitmap;
        }  catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;
    }
    @Override
    public Parcelable saveState() {
        return null;
    }
}
