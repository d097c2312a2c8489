/*
 * Checks the sticker chooser and the sticker store under Robolectric against a catalog fetched
 * before each test. setUp resets the screen width and sticker count and fetches the catalog;
 * store() opens the store with an optional caller and waits until its two packs are bound. The
 * chooser test follows one path: an empty chooser, a pack taken in the store, the result back in
 * the chooser, a download of the missing stickers, and a tapped sticker returned as a file path.
 */
package com.fenveno.dpframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StickersTest {
    @ClassRule
    public static final ExternalResource server = AppTestSupport.serverRule();


    @Before
    public void setUp() throws Exception {
        // The static settings are set again before every test instead of being left from an
        // earlier one.
        AppConfig.screenWidth = 1080;
        AppConfig.totalStickers = "0";
        AppTestSupport.fetchCatalog();
    }

    /** Lays the list out so its items are bound and can be tapped. */
    static RecyclerView laidOut(Activity activity, int id) {
        // The cast picks the RecyclerView form of AppTestSupport.laidOut; children exist to tap or
        // count only after layout.
        return AppTestSupport.laidOut((RecyclerView) activity.findViewById(id));
    }

    /** Opens the store as the given intent does, with caller as its caller or none, and waits for its packs. */
    static StickerStoreActivity store(Intent intent, Activity caller) throws Exception {
        ActivityController<StickerStoreActivity> controller = Robolectric.buildActivity(StickerStoreActivity.class, intent);
        // Set on the shadow before setup(), so the caller is already in place when the store is
        // created.
        if (caller != null) {
            shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        }
        StickerStoreActivity store = controller.setup().get();
        // The pack list fills asynchronously; the catalog yields two packs.
        AppTestSupport.idleUntil(() -> laidOut(store, R.id.rvStickerPacks).getChildCount() == 2);
        return store;
    }

    /** Chooser: a pack taken in the store is listed, its stickers shown, the rest downloaded with a count, a tap returns imgPath. */
    @Test
    public void chooserListsPackDownloadsRestAndReturnsTappedSticker() throws Exception {
        ChooseStickerPackActivity chooser = Robolectric.buildActivity(ChooseStickerPackActivity.class).setup().get();
        // Before any pack is taken, the chooser lists none.
        assertEquals(0, laidOut(chooser, R.id.rvStickerPacks).getAdapter().getItemCount());
        chooser.findViewById(R.id.btn_sticker_store).performClick();
        ShadowActivity.IntentForResult toStore = shadowOf(chooser).getNextStartedActivityForResult();
        StickerStoreActivity store = store(toStore.intent, chooser);
        laidOut(store, R.id.rvStickerPacks).getChildAt(0).performClick();
        assertTrue(store.isFinishing());
        // One sticker of the pack is already stored; the button fetches the other two.
        Global.dataStore.addStickersFromJson(new JSONObject().put("file_name", "cats_1.webp").put("encoded_url", "stickers/cats/cats_1.webp"), 1);
        // The result carries no intent; only the store's result code is passed back.
        shadowOf(chooser).receiveResult(toStore.intent, shadowOf(store).getResultCode(), null);
        assertEquals(1, laidOut(chooser, R.id.rvStickerPacks).getAdapter().getItemCount());
        assertEquals("cats", AppConfig.stickerPkg);
        RecyclerView grid = laidOut(chooser, R.id.rvStickers);
        assertEquals(1, grid.getAdapter().getItemCount());
        chooser.findViewById(R.id.getNew_Stickers).performClick();
        // The download is asynchronous, so the test idles until all three stickers are listed.
        assertTrue(AppTestSupport.idleUntil(() -> laidOut(chooser, R.id.rvStickers).getAdapter().getItemCount() == 3));
        assertEquals("2 stickers added", ShadowToast.getTextOfLatestToast());
        // With every sticker present, the download button is hidden.
        assertEquals(View.GONE, chooser.findViewById(R.id.getNew_Stickers).getVisibility());
        laidOut(chooser, R.id.rvStickers).getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The path is the stickers folder, the ".1" dot folder of pack 1, then the file name of
        // the second sticker.
        assertEquals(Global.stickersFolder + "/.1/cats_2.webp", shadowOf(chooser).getResultIntent().getStringExtra("imgPath"));
        assertTrue(chooser.isFinishing());
    }
}
