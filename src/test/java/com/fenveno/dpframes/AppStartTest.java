package com.fenveno.dpframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would (README): the manifest's launcher, the permission prompt answered
 * with a grant, the agreement, the home screen and a package's frames, printing each screen and
 * saving a screenshot of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @ClassRule
    public static final ExternalResource server = AppTestSupport.serverRule();


    /** The launcher activity, through the agreement, to the home screen and a package's frames. */
    @Test
    public void startsAsTheManifestDeclares() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.fenveno.dpframes");
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        show(splash, "1-splash");
        // The first started intent is the permission request itself; the user grants it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        shadowOf(splash.getApplication()).grantPermissions(AppTestSupport.STORAGE);
        int granted = PackageManager.PERMISSION_GRANTED;
        splash.onRequestPermissionsResult(1, AppTestSupport.STORAGE, new int[]{granted, granted, granted});
        Intent[] next = new Intent[1];
        assertTrue(AppTestSupport.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null
                && Global.dataStore.getSpecialPackages() != null));
        assertEquals(AgreementActivity.class.getName(), next[0].getComponent().getClassName());

        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, next[0]).setup().get();
        show(agreement, "2-agreement");
        agreement.findViewById(R.id.btnAccept).performClick();
        assertTrue(agreement.isFinishing());

        PackageSelectionActivity home = Robolectric.buildActivity(PackageSelectionActivity.class, shadowOf(agreement).getNextStartedActivity()).setup().get();
        RecyclerView row = home.findViewById(R.id.recycler_view_special_package);
        show(home, "3-home");
        row.getChildAt(0).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null));
        FramesSelectionActivity framesScreen = Robolectric.buildActivity(FramesSelectionActivity.class, next[0]).setup().get();
        show(framesScreen, "4-frames");
        assertEquals(3, Global.dataStore.getFrames(0, 1).size());
    }

    /** Prints the visible texts of a screen and saves its screenshot. */
    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println(name + ": " + activity.getClass().getSimpleName() + texts);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // Ion starts loading a picture when its view is first drawn, and fades it in from the
        // first draw after it loaded.
        root.draw(new Canvas(bitmap));
        assertTrue(AppTestSupport.idleUntil(() -> ionLoaded(root)));
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Whether every Ion drawable in the tree holds its loaded picture, which Ion puts in layer 1. */
    private static boolean ionLoaded(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof LayerDrawable) {
            Drawable picture = ((LayerDrawable) ((ImageView) view).getDrawable()).findDrawableByLayerId(1);
            return picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap() != null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!ionLoaded(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
