/*
 * Runs the sticker flow end to end under Robolectric. A tap on the first pack of the store screen
 * opens the detail screen. The add button there first waits for the stickers to be saved, then
 * refuses while no WhatsApp is installed, and finally starts a chooser that wraps the enable-pack
 * intent. The test then plays WhatsApp's part: it queries the provider named in the intent for the
 * pack's metadata and sticker list and opens each file through that provider. Installation state
 * is set on Robolectric's shadow PackageManager, and WhitelistCheck answers the added-check query
 * that PackInstallChecker makes.
 */
package com.fenveno.dpframes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;


import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddToWhatsAppTest {
    /**
     * The action the enable intent must carry; the intent filter below registers the fake WhatsApp
     * activity for it.
     */
    static final String ACTION = "com.whatsapp.intent.action.ENABLE_STICKER_PACK";
    @ClassRule
    public static final ExternalResource server = AppTestSupport.serverRule();

    /** Stand-in for WhatsApp's whitelist check: no pack is added yet. */
    public static class WhitelistCheck extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with one row whose result is 0, which PackInstallChecker.isAdded
         * reads as not added.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"result"});
            cursor.addRow(new Object[]{0});
            return cursor;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }


    /** Store pack tap, stickers saved, then the add button hands the pack to WhatsApp, which reads it back. */
    @Test
    public void addPackToWhatsApp() throws Exception {
        Global.adConfig = null;
        AppConfig.screenWidth = 1080;
        AppConfig.totalStickers = "0";
        StickerStoreActivity store = Robolectric.buildActivity(StickerStoreActivity.class).setup().get();
        RecyclerView packs = store.findViewById(R.id.rvStickerPacks);
        // idleUntil's result is asserted, so a store list that never reaches two packs fails here.
        assertTrue(AppTestSupport.idleUntil(() -> packs.getAdapter().getItemCount() == 2));
        // Laying the list out first gives it child views; a RecyclerView that has not been laid
        // out has none for getChildAt to return.
        AppTestSupport.laidOut(packs);
        packs.getChildAt(0).performClick();
        // A one-slot array lets the lambda below store the started intent, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        assertTrue(AppTestSupport.idleUntil(() -> (next[0] = shadowOf(store).getNextStartedActivity()) != null));
        // Tapping the first pack sets the shared pack id to 1, which the intent extras and the
        // provider URIs below rely on.
        assertEquals("1", AppConfig.stickerPkgId);

        // Before the screen is shown no sticker is saved, so the add button waits.
        ActivityController<StickerPackDetailActivity> controller = Robolectric.buildActivity(StickerPackDetailActivity.class, next[0]).create();
        StickerPackDetailActivity detail = controller.get();
        View add = detail.findViewById(R.id.btnAddToWp);
        add.performClick();
        assertEquals(detail.getString(R.string.please_wait_while_downloading), ShadowToast.getTextOfLatestToast());
        // downloadComplete becomes true only after the screen is started, resumed and shown and
        // its grid is laid out; the wait below checks this.
        controller.start().resume().visible();
        AppTestSupport.laidOut(detail.findViewById(R.id.rvStickers));
        assertTrue(AppTestSupport.idleUntil(() -> StickerPackDetailActivity.downloadComplete));

        // Neither WhatsApp is installed.
        add.performClick();
        // With neither package installed, the button shows the update-WhatsApp toast and starts
        // nothing.
        assertEquals(detail.getString(R.string.add_pack_fail_prompt_update_whatsapp), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        whatsApp.applicationInfo = new ApplicationInfo();
        whatsApp.applicationInfo.packageName = "com.whatsapp";
        // enabled must be true: PackInstallChecker reads ApplicationInfo.enabled and counts a
        // disabled app as not installed.
        whatsApp.applicationInfo.enabled = true;
        shadowOf(detail.getPackageManager()).installPackage(whatsApp);
        ComponentName enable = new ComponentName("com.whatsapp", "com.whatsapp.StickerActivity");
        shadowOf(detail.getPackageManager()).addActivityIfNotPresent(enable);
        IntentFilter filter = new IntentFilter(ACTION);
        // CATEGORY_DEFAULT is needed because an implicit intent passed to startActivity resolves
        // only to activities whose filter has that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(detail.getPackageManager()).addIntentFilterForActivity(enable, filter);
        ProviderInfo check = new ProviderInfo();
        check.authority = "com.whatsapp.provider.sticker_whitelist_check";
        // Registers WhitelistCheck under com.whatsapp's check authority, so the added-check query
        // gets a cursor instead of null.
        Robolectric.buildContentProvider(WhitelistCheck.class).create(check);

        add.performClick();
        // The add button starts a chooser for a result, and the enable intent sits inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ACTION, intent.getAction());
        // The wrapped intent resolves to the fake WhatsApp activity registered above.
        assertEquals(enable, intent.resolveActivity(detail.getPackageManager()));
        assertEquals("1", intent.getStringExtra("sticker_pack_id"));
        assertEquals("Cats", intent.getStringExtra("sticker_pack_name"));
        String authority = intent.getStringExtra("sticker_pack_authority");
        // The authority extra equals StickerContentProvider.AUTHORITY, so the reads below reach
        // that provider.
        assertEquals("com.fenveno.dpframes.stickercontentprovider", authority);

        // WhatsApp reads the pack through the provider the intent names.
        String app = "content://" + authority + "/";
        ContentResolver resolver = detail.getContentResolver();
        // metadata/1 matches the single-pack route, which returns one row for pack 1.
        try (Cursor meta = resolver.query(Uri.parse(app + "metadata/1"), null, null, null, null)) {
            assertTrue(meta.moveToFirst());
            assertEquals("Cats", meta.getString(meta.getColumnIndexOrThrow("sticker_pack_name")));
            String tray = meta.getString(meta.getColumnIndexOrThrow("sticker_pack_icon"));
            // The icon column holds the tray file name; opening that name through stickers_asset
            // shows that the provider finds the file in the account folder.
            assertTrue(resolver.openAssetFileDescriptor(Uri.parse(app + "stickers_asset/1/" + tray), "r").getFileDescriptor().valid());
        }
        try (Cursor stickers = resolver.query(Uri.parse(app + "stickers/1"), null, null, null, null)) {
            // The cursor has one row per stored sticker of pack 1, three in this case.
            assertEquals(3, stickers.getCount());
            while (stickers.moveToNext()) {
                String name = stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name"));
                InputStream in = resolver.openAssetFileDescriptor(Uri.parse(app + "stickers_asset/1/" + name), "r").createInputStream();
                // Each served file must equal, byte for byte, the matching file under
                // stubs/data/stickers/cats, so the provider returns the stored sticker unchanged.
                assertArrayEquals(name, Files.readAllBytes(Paths.get("stubs/data/stickers/cats", name)), in.readAllBytes());
            }
        }
    }
}
