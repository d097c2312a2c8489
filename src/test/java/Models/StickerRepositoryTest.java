/*
 * Checks the store behind Global.dataStore under Robolectric: an empty store answers null from its
 * getters, saving a record with the same key again replaces it, packages and frames are filed by
 * their keys, and saved settings come back through loadAdConfig. Each test reads and writes the
 * shared Global.dataStore directly, so the null and size assertions hold only if the store starts
 * empty in every test. AdIdResolver.resolveAdId is checked against the placements saved in the
 * same store.
 */
package Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenveno.dpframes.Global;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerRepositoryTest {

    /**
     * Builds the test records; org.json accepts unquoted keys and single-quoted strings, so the
     * JSON literals below stay short.
     */
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /** An empty store answers null everywhere, and a placement without an id resolves to the literal "". */
    @Test
    public void emptyStoreAnswersNull() {
        StickerRepository store = Global.dataStore;
        assertNull(store.loadAdConfig());
        // A placement name that was never saved gives null here, while resolveAdId below turns the
        // same miss into an empty string.
        assertNull(store.getPlacementId("admob_banner_PackageSelectionActivity"));
        assertNull(store.getAppPromos());
        assertNull(store.getSpecialPackages());
        assertNull(store.getOtherPackages());
        assertNull(store.findPackage("1"));
        assertNull(store.getFrames(0, 1));
        assertNull(store.getAllStickerPacks());
        assertNull(store.getStickerPacks());
        assertNull(store.getStickers(1));
        // assertSame compares references, so an equal but newly built empty string would fail; the
        // resolver must hand back the literal itself.
        assertSame("", AdIdResolver.resolveAdId("admob_banner_PackageSelectionActivity"));
    }

    /** Storing the same frame, sticker, pack, app, package or placement again replaces it. */
    @Test
    public void repeatReplaces() throws Exception {
        StickerRepository store = Global.dataStore;
        // Frames are matched on file name within a type and package: the second save of a.webp
        // under type 0, package 1 overwrites the first, leaving one frame with the new URL.
        store.saveFrame(json("{file_name:'a.webp',encoded_url:'old'}"), 0, 1);
        store.saveFrame(json("{file_name:'a.webp',encoded_url:'new'}"), 0, 1);
        assertEquals(1, store.getFrames(0, 1).size());
        assertEquals("new", store.getFrames(0, 1).get(0).getEncodedUrl());
        // Stickers behave the same way per pack: s.webp saved twice for pack 1 leaves one sticker
        // with the later URL.
        store.addStickersFromJson(json("{file_name:'s.webp',encoded_url:'old'}"), 1);
        store.addStickersFromJson(json("{file_name:'s.webp',encoded_url:'new'}"), 1);
        assertEquals(1, store.getStickers(1).size());
        assertEquals("new", store.getStickers(1).get(0).getEncodedUrl());
        store.saveStickerPack(json("{id:1,title:'Cats',sticker_count:3}"));
        // The downloaded mark is set between the two saves and still holds after the second, so
        // re-saving a pack with the same id updates its title without clearing the mark.
        store.setPackDownloaded(1);
        store.saveStickerPack(json("{id:1,title:'Cats 2',sticker_count:4}"));
        assertEquals(1, store.getAllStickerPacks().size());
        StickerPack2 pack = store.getStickerPacks().get(0);
        assertEquals("Cats 2", pack.getName());
        assertTrue(pack.isDownloaded());
        // Apps are matched on app_link: B2 replaces B because both use link b, leaving two apps. A
        // is listed first though it was saved after B, so the list order is not insertion order.
        store.saveApp(json("{app_name:'B',app_link:'b'}"), 1);
        store.saveApp(json("{app_name:'A',app_link:'a'}"), 0);
        store.saveApp(json("{app_name:'B2',app_link:'b'}"), 1);
        assertEquals(2, store.getAppPromos().size());
        assertEquals("A", store.getAppPromos().get(0).getName());
        assertEquals("B2", store.getAppPromos().get(1).getName());
        // Packages are matched on id, and findPackage takes that id as a string.
        store.savePackage(json("{id:2,title:'Old',is_special:0}"));
        store.savePackage(json("{id:2,title:'New',is_special:0}"));
        assertEquals(1, store.getOtherPackages().size());
        assertEquals("New", store.findPackage("2").getName());
        store.savePlacement(json("{placement_name:'fb_banner_X',placement_id:'1'}"));
        store.savePlacement(json("{placement_name:'fb_banner_X',placement_id:'2'}"));
        // Placements are matched on name: the later id 2 wins, and a name never saved resolves to
        // the same empty literal.
        assertEquals("2", AdIdResolver.resolveAdId("fb_banner_X"));
        assertSame("", AdIdResolver.resolveAdId("fb_banner_Y"));
    }

    /** Special packages and the others are kept apart, and frames are kept by type and package. */
    @Test
    public void packagesAndFramesKeptApart() throws Exception {
        StickerRepository store = Global.dataStore;
        // Only is_special 1 makes a special package; 0 and an absent field both file the package
        // among the others, as sports shows.
        store.savePackage(json("{id:1,package_name:'birthday',title:'Birthday',is_special:1,primary_count:3,secondary_count:2}"));
        store.savePackage(json("{id:2,package_name:'flowers',is_special:0}"));
        store.savePackage(json("{id:3,package_name:'sports'}"));
        assertEquals(1, store.getSpecialPackages().size());
        Category special = store.getSpecialPackages().get(0);
        assertEquals("birthday", special.getTag());
        assertEquals(3, special.getPrimaryCount());
        assertEquals(2, special.getSecondaryCount());
        assertEquals(2, store.getOtherPackages().size());
        assertEquals("flowers", store.getOtherPackages().get(0).getTag());
        assertEquals("sports", store.getOtherPackages().get(1).getTag());
        assertEquals(3, store.findPackage("3").getId());
        // Trace: f.webp lands in three separate slots (type 0 package 1, type 1 package 1, type 0
        // package 2), and g.webp joins the first slot, so that slot holds two frames and the other
        // two hold one each.
        store.saveFrame(json("{file_name:'f.webp',encoded_url:'u01'}"), 0, 1);
        store.saveFrame(json("{file_name:'f.webp',encoded_url:'u11'}"), 1, 1);
        store.saveFrame(json("{file_name:'f.webp',encoded_url:'u02'}"), 0, 2);
        store.saveFrame(json("{file_name:'g.webp',encoded_url:'g01'}"), 0, 1);
        assertEquals(2, store.getFrames(0, 1).size());
        assertEquals("u01", store.getFrames(0, 1).get(0).getEncodedUrl());
        assertEquals("g01", store.getFrames(0, 1).get(1).getEncodedUrl());
        assertEquals("u11", store.getFrames(1, 1).get(0).getEncodedUrl());
        assertEquals(1, store.getFrames(0, 2).size());
        // A type and package with nothing saved gives null, not an empty list.
        assertNull(store.getFrames(1, 2));
    }

    /** AdConfig reads each stored setting from its own key, with the fetch time it was stored with. */
    @Test
    public void adConfigFromStoredSettings() throws Exception {
        // Each flag is given as 0 or 1 and read back as a boolean; max_failed_ads is read back as
        // the banner retry limit, and the second argument is returned as the fetch time.
        Global.dataStore.saveSettings(json("{admob_enabled:1,facebook_enabled:0,admob_banner:0,admob_interstitial:1,"
                + "admob_reward:0,facebook_banner:1,facebook_interstitial:0,facebook_reward:1,app_id:'app',"
                + "refresh_minutes:60,max_failed_ads:3}"), "2024-01-02 03:04:05");
        AdConfig config = Global.dataStore.loadAdConfig();
        assertTrue(config.isAdmobEnabled());
        assertFalse(config.isFacebookEnabled());
        assertFalse(config.isAdmobBannerEnabled());
        assertTrue(config.isAdmobInterstitialEnabled());
        assertFalse(config.isAdmobRewardEnabled());
        assertTrue(config.isFacebookBannerEnabled());
        assertFalse(config.isFacebookInterstitialEnabled());
        assertTrue(config.isFacebookRewardEnabled());
        assertEquals(60, config.getRefreshMinutes());
        assertEquals(3, config.getBannerRetryLimit());
        assertEquals("2024-01-02 03:04:05", config.getLastFetchTime());
        // This save leaves out admob_enabled and the other flags, and the reload reads admob as
        // off, so a key missing from a later save reads as off rather than keeping its earlier
        // value.
        Global.dataStore.saveSettings(json("{facebook_enabled:1,refresh_minutes:5}"), "2024-01-03 00:00:00");
        config = Global.dataStore.loadAdConfig();
        assertFalse(config.isAdmobEnabled());
        assertTrue(config.isFacebookEnabled());
        assertEquals(5, config.getRefreshMinutes());
        assertEquals("2024-01-03 00:00:00", config.getLastFetchTime());
    }
}
