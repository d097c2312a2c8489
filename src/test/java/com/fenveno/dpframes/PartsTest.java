package com.fenveno.dpframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    @ClassRule
    public static final ExternalResource server = AppTestSupport.serverRule();


    /** Exit screen: online it shows the promoted apps, and more apps opens the maker's store page. */
    @Test
    public void exitShowsPromotedAppsAndOpensStorePage() throws Exception {
        AppConfig.screenWidth = 1080;
        AppTestSupport.fetchCatalog();
        Global.cachedItems = new ArrayList<>();
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        assertEquals(2, StickersTest.laidOut(exit, R.id.recycler_view_our_apps).getChildCount());
        exit.findViewById(R.id.moreapp).performClick();
        Intent store = shadowOf(exit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=Fenveno", store.getDataString());
    }

    /** A push message is posted with its title and body, or the app name for a missing one or a data-only message. */
    @Test
    public void pushMessagePostsNotification() {
        FFSNotifications service = Robolectric.setupService(FFSNotifications.class);
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        service.onMessageReceived(new RemoteMessage("New frames", "Birthday pack is here"));
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("New frames", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Birthday pack is here", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        service.onMessageReceived(new RemoteMessage(null, null));
        shown = shadowOf(manager).getNotification(0);
        assertEquals("DP Frames", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("DP Frames", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        service.onMessageReceived(new RemoteMessage());
        shown = shadowOf(manager).getNotification(0);
        assertEquals("DP Frames", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** TextListAdapter: a ListView shows its own labels, also in rows recycled by scrolling, after another adapter is made. */
    @Test
    public void textListAdapterShowsEachLabel() {
        String[] labels = new String[30];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = "Label " + i;
        }
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(new TextListAdapter(list.getContext(), labels));
        new TextListAdapter(list.getContext(), new String[]{"Other"});
        AppTestSupport.laidOut(list);
        assertEquals("Label 0", ((TextView) list.getChildAt(0)).getText().toString());
        list.scrollListBy(1500);
        AppTestSupport.laidOut(list);
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);
        assertEquals("Label " + first, ((TextView) list.getChildAt(0)).getText().toString());
    }

    /** Sends a touch event with pointers firstId, firstId + 1, ... at the given x, y pairs. */
    static void touch(View view, int firstId, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = firstId + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Where the view draws the given point of its 20 x 20 bitmap. */
    static float[] drawn(BitmapTransformView view, float x, float y) {
        Matrix matrix = new Matrix();
        view.onDraw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix m, Paint paint) {
                matrix.set(m);
            }
        });
        float[] point = {x, y};
        matrix.mapPoints(point);
        return point;
    }

    /** BitmapTransformView: one finger drags the image, ignoring a jump of 64 px or more; two fingers scale and turn it. */
    @Test
    public void bitmapTransformViewDragsScalesAndTurns() {
        Application app = RuntimeEnvironment.getApplication();
        BitmapTransformView view = new BitmapTransformView(app, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        // The unsized view starts with the image centre at (0, 0).
        assertEquals(0f, drawn(view, 10, 10)[0], 0.01f);
        touch(view, 0, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, 0, MotionEvent.ACTION_MOVE, 180, 100);
        touch(view, 0, MotionEvent.ACTION_MOVE, 110, 100);
        touch(view, 0, MotionEvent.ACTION_MOVE, 120, 105);
        float[] centre = drawn(view, 10, 10);
        assertEquals(20f, centre[0], 0.01f);
        assertEquals(5f, centre[1], 0.01f);

        BitmapTransformView turned = new BitmapTransformView(app, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        drawn(turned, 0, 0);
        touch(turned, 0, MotionEvent.ACTION_DOWN, 0, 0);
        touch(turned, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 40, 0);
        touch(turned, 0, MotionEvent.ACTION_MOVE, 0, 0, 40, 0);
        // The fingers come from 40 px apart along x to 20 px apart along y: half the size, turned 90 degrees.
        touch(turned, 0, MotionEvent.ACTION_MOVE, 0, 0, 0, 20);
        float[] edge = drawn(turned, 20, 10);
        assertEquals(0f, edge[0], 0.01f);
        assertEquals(5f, edge[1], 0.01f);
        // Pointer 0 is lifted; pointer 1, now the only one, drags the picture 10 px to the right.
        touch(turned, 0, MotionEvent.ACTION_POINTER_UP, 0, 0, 0, 20);
        touch(turned, 1, MotionEvent.ACTION_MOVE, 0, 20);
        touch(turned, 1, MotionEvent.ACTION_MOVE, 10, 20);
        assertEquals(10f, drawn(turned, 20, 10)[0], 0.01f);

        // Three fingers, the first lifted: the other two, 100 px apart, spread to 140 px and scale the picture by 1.4.
        BitmapTransformView three = new BitmapTransformView(app, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        drawn(three, 0, 0);
        touch(three, 0, MotionEvent.ACTION_DOWN, 0, 0);
        touch(three, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 100, 0);
        touch(three, 0, MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 100, 0, 200, 0);
        touch(three, 0, MotionEvent.ACTION_POINTER_UP, 0, 0, 100, 0, 200, 0);
        touch(three, 1, MotionEvent.ACTION_MOVE, 100, 0, 200, 0);
        touch(three, 1, MotionEvent.ACTION_MOVE, 100, 0, 240, 0);
        assertEquals(14f, drawn(three, 20, 10)[0] - drawn(three, 10, 10)[0], 0.01f);
    }

    /** decodeSampledBitmap halves the size while both halves still cover the requested size, and closes the file. */
    @Test
    public void decodeSampledBitmapPicksSampleSize() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1300, 700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap decoded = ImagePagerAdapter.decodeSampledBitmap(file.getPath(), 300, 300);
        assertEquals(650, decoded.getWidth());
        assertEquals(350, decoded.getHeight());
        // Both passes close the file they open: no descriptor of this process still points to it.
        int open = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            open += fd.getCanonicalPath().equals(file.getCanonicalPath()) ? 1 : 0;
        }
        assertEquals(0, open);
    }
}
