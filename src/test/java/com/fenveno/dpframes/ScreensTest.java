/*
 * Drives whole screens under Robolectric: the home screen opening my work, the frame editor taking
 * a sticker through an activity result and saving, the wallpaper save, and the exit question. The
 * tests share state through static fields (AppConfig.packageId and selectedFrameId,
 * ViewFilesActivity.filePaths) and through files under external storage, so each test sets those
 * fields and writes its files before it builds the activity that reads them. Screens are linked by
 * hand: the test takes the intent a screen started from its shadow and builds the next activity
 * with it, or answers it with receiveResult.
 */
package com.fenveno.dpframes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @ClassRule
    public static final ExternalResource server = AppTestSupport.serverRule();


    /** The app folder where the editors save and my work reads. */
    static File appFolder() {
        // The folder is external storage plus the app_name string, so renaming that string moves
        // where saves land and where my work looks.
        return new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }

    /** Writes a small real image to path and returns its file. */
    static File image(String path) throws Exception {
        File file = new File(path);
        // Parents such as DCIM or a dot folder may not exist yet, and FileOutputStream would fail
        // without them; the result of mkdirs is ignored because the folder may already be there.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 64 x 48 PNG rather than an empty file, so any screen that decodes it gets a
            // valid image.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** My work lists two saved pictures; a tap pages to the second and back returns to the grid. */
    @Test
    public void myWorkPagesToSecondPicture() throws Exception {
        PackageSelectionActivity home = Robolectric.buildActivity(PackageSelectionActivity.class).setup().get();
        // The pictures must exist before ViewFilesActivity is created at the tap below, because
        // its file list is read at creation.
        image(appFolder() + "/IMG_1.png");
        File second = image(appFolder() + "/IMG_2.png");
        home.findViewById(R.id.btn_my_work).performClick();
        // Created only: measuring the grid runs setImageURI, which Robolectric cannot open on this JDK.
        ViewFilesActivity files = Robolectric.buildActivity(ViewFilesActivity.class, shadowOf(home).getNextStartedActivity()).create().get();
        GridView grid = files.findViewById(R.id.gridFiles);
        ViewPager pager = files.findViewById(R.id.viewPager);
        // Expects exactly the two files written above, so nothing else may sit in the app folder.
        assertEquals(2, grid.getCount());
        shadowOf(grid).performItemClick(1);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(1, pager.getCurrentItem());
        // Position 1 in the grid, pager item 1 and index 1 of the static filePaths must all name
        // IMG_2, so the listing keeps IMG_1 before IMG_2.
        assertEquals(second.getAbsolutePath(), ViewFilesActivity.filePaths.get(pager.getCurrentItem()));
        // Back while the pager shows returns to the grid instead of finishing the activity.
        files.onBackPressed();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, pager.getVisibility());
        assertFalse(files.isFinishing());
    }

    /** The editor shows a chosen sticker over the photo and saves a picture that my work lists. */
    @Test
    public void editorSavesPictureWithStickerIntoMyWork() throws Exception {
        // Package "1" makes the editor look for the frame under the dot folder ".1" of the primary
        // folder, named by selectedFrameId.
        AppConfig.packageId = "1";
        AppConfig.selectedFrameId = "frame.png";
        image(Global.primaryFolder + "/.1/frame.png");
        File photo = image(Environment.getExternalStorageDirectory() + "/DCIM/photo.png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FramesActivity.class).putExtra("pic", photo.getPath()).putExtra("index", 1);
        FramesActivity editor = Robolectric.buildActivity(FramesActivity.class, intent).setup().visible().get();
        editor.findViewById(R.id.btnSticker).performClick();
        // The sticker button starts the chooser for a result; the chooser itself is not run, and
        // the test answers in its place.
        IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(ChooseStickerPackActivity.class.getName(), chooser.intent.getComponent().getClassName());
        // Written only now, after the chooser started but before the answer, since the editor
        // loads the sticker from the imgPath extra it receives.
        File sticker = image(Global.stickersFolder + "/.1/s1.png");
        shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("imgPath", sticker.getPath()));
        ImageView stickerView = editor.findViewById(R.id.imgSticker);
        assertEquals(View.VISIBLE, stickerView.getVisibility());
        assertNotNull(stickerView.getDrawable());
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals(editor.getString(R.string.picture_saved), ShadowToast.getTextOfLatestToast());
        // A fresh ViewFilesActivity refills the static filePaths from the app folder; one
        // non-empty file proves the save went there.
        Robolectric.buildActivity(ViewFilesActivity.class).create();
        assertEquals(1, ViewFilesActivity.filePaths.size());
        assertTrue(new File(ViewFilesActivity.filePaths.get(0)).length() > 0);
    }

    /** The wallpaper screen copies the chosen picture into the app folder. */
    @Test
    public void wallpaperSavesCopyIntoAppFolder() throws Exception {
        // Package "2" places the wallpaper under the ".2" dot folder of the secondary folder.
        AppConfig.packageId = "2";
        AppConfig.selectedFrameId = "w1.png";
        File picture = image(Global.secondaryFolder + "/.2/w1.png");
        WallpapersActivity wallpaper = Robolectric.buildActivity(WallpapersActivity.class).setup().get();
        wallpaper.findViewById(R.id.btnSave).performClick();
        assertEquals(wallpaper.getString(R.string.picture_saved), ShadowToast.getTextOfLatestToast());
        // The saved file keeps the frame's name and matches it byte for byte.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(appFolder(), "w1.png").toPath()));
    }

    /** Back on the home screen asks on the exit screen: cancel stays, OK leaves. */
    @Test
    public void exitScreenLeavesOrStays() throws Exception {
        PackageSelectionActivity home = Robolectric.buildActivity(PackageSelectionActivity.class).setup().get();
        // Cancel runs first on purpose: OK finishes the home activity, so the loop could not
        // continue after it.
        for (int button : new int[]{R.id.txtCancel, R.id.txtOk}) {
            home.onBackPressed();
            IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(ExitActivity.class.getName(), request.intent.getComponent().getClassName());
            ExitActivity exit = Robolectric.buildActivity(ExitActivity.class, request.intent).setup().get();
            exit.findViewById(button).performClick();
            Intent result = shadowOf(exit).getResultIntent();
            // The exit screen answers with a code extra, "11" for OK and "12" for cancel.
            assertEquals(button == R.id.txtOk ? "11" : "12", result.getStringExtra("code"));
            // The exit screen's own result code and intent are fed back, so home decides from what
            // the exit screen set.
            shadowOf(home).receiveResult(request.intent, shadowOf(exit).getResultCode(), result);
            assertEquals(button == R.id.txtOk, home.isFinishing());
        }
    }
}
