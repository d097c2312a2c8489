package com.fenveno.dpframes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Frame editor. The photo from the "pic" extra (a file path from the camera or the gallery, which
 * the "index" extra tells apart; both are read the same way) is drawn by a BitmapTransformView, so
 * touch moves, scales and turns it, under the frame AppConfig.selectedFrameId cached by
 * FramesAdapter. A chosen sticker is shown over both. Save writes the square as a PNG into the app
 * folder, where ViewFilesActivity lists it.
 */
public class FramesActivity extends Activity {

    FrameLayout editorLayout;
    ImageView frameView, stickerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frames);
        editorLayout = (FrameLayout) findViewById(R.id.flEditor);
        frameView = (ImageView) findViewById(R.id.imgFrame);
        stickerView = (ImageView) findViewById(R.id.imgSticker);

        // Decoded near 1024x1024 to bound the memory of large camera photos. BitmapTransformView
        // cannot draw a null bitmap, so an unreadable photo closes the editor.
        String photoPath = getIntent().getStringExtra("pic");
        Bitmap photo = photoPath != null ? ImagePagerAdapter.decodeSampledBitmap(photoPath, 1024, 1024) : null;
        if (photo == null) {
            Toast.makeText(this, getResources().getString(R.string.photo_not_loaded), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The editor is a square as wide as the screen; the photo goes under the frame.
        editorLayout.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;
        editorLayout.addView(new BitmapTransformView(this, photo), 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A frame file not downloaded yet decodes to null and leaves the photo unframed.
        frameView.setImageBitmap(BitmapFactory.decodeFile(Global.primaryFolder + "/." + AppConfig.packageId + "/" + AppConfig.selectedFrameId));

        // ChooseStickerPackActivity answers request 1 with the sticker file in "imgPath".
        findViewById(R.id.btnSticker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(FramesActivity.this, ChooseStickerPackActivity.class), 1);
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            stickerView.setImageBitmap(BitmapFactory.decodeFile(data.getStringExtra("imgPath")));
            stickerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws the editor square (photo, frame and sticker as shown) into a bitmap and writes it as
     * a PNG named by the current time into the app folder, creating the folder when missing.
     */
    private void saveImage() {
        try {
            File folder = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name));
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }
            Bitmap picture = Bitmap.createBitmap(editorLayout.getWidth(), editorLayout.getHeight(), Bitmap.Config.ARGB_8888);
            editorLayout.draw(new Canvas(picture));
            FileOutputStream out = new FileOutputStream(new File(folder, "IMG_" + System.currentTimeMillis() + ".png"));
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Toast.makeText(this, getResources().getString(R.string.picture_saved), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            Toast.makeText(this, getResources().getString(R.string.picture_not_saved), Toast.LENGTH_SHORT).show();
        }
    }
}
