/*
 * Turns server JSON into rows of seven SQLite tables and reads them back as model objects. The
 * save and add methods pick JSON keys through values(), add their own columns and write through
 * replace(), whose conflict rule overwrites the row that shares a UNIQUE key. Every getter goes
 * through list(), which queries one table and has row() build one object per row by table name; a
 * getter that wants a single item takes the first element of that list. Ordered lists sort by a
 * position column or by rowid, and rowid follows the order in which rows were last saved.
 */
package Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * SQLite store of what the server sends: the ad settings with their fetch time, ad placements,
 * promoted apps, frame packages, frames, sticker packs and stickers. Columns carry the JSON key
 * they are read from (the KEY_* constants, the server's protocol). Each table has a UNIQUE key,
 * so storing the same item again replaces it. A getter returns null when nothing is stored.
 */
public class StickerRepository extends SQLiteOpenHelper {
    // Ad settings ("result" of the ads response); the flags are 0 or 1.
    public static final String KEY_ADMOB_ENABLED = "admob_enabled", KEY_FACEBOOK_ENABLED = "facebook_enabled",
            KEY_ADMOB_BANNER = "admob_banner", KEY_ADMOB_INTERSTITIAL = "admob_interstitial",
            KEY_ADMOB_REWARD = "admob_reward", KEY_FACEBOOK_BANNER = "facebook_banner",
            KEY_FACEBOOK_INTERSTITIAL = "facebook_interstitial", KEY_FACEBOOK_REWARD = "facebook_reward",
            KEY_APP_ID = "app_id", KEY_REFRESH_MINUTES = "refresh_minutes", KEY_MAX_FAILED_ADS = "max_failed_ads";
    // Items of "placement_list" and "app_list".
    public static final String KEY_PLACEMENT_NAME = "placement_name", KEY_PLACEMENT_ID = "placement_id",
            KEY_APP_NAME = "app_name", KEY_APP_LINK = "app_link", KEY_APP_IMAGE = "app_image";
    // Frame packages ("choose_package"), frames, sticker packs and stickers.
    public static final String KEY_ID = "id", KEY_PACKAGE_NAME = "package_name", KEY_TITLE = "title",
            KEY_FILE_NAME = "file_name", KEY_ENCODED_URL = "encoded_url", KEY_IS_SPECIAL = "is_special",
            KEY_PRIMARY_COUNT = "primary_count", KEY_SECONDARY_COUNT = "secondary_count",
            KEY_STICKER_COUNT = "sticker_count", KEY_SECONDARY_FILE_NAME = "secondary_file_name",
            KEY_SECONDARY_ENCODED_URL = "secondary_encoded_url";

    /**
     * Table names are also the cases row() switches on to pick the model type it builds.
     */
    private static final String SETTINGS = "settings", PLACEMENTS = "placements", APPS = "apps",
            PACKAGES = "packages", FRAMES = "frames", STICKER_PACKS = "sticker_packs", STICKERS = "stickers";
    // Columns that come from no JSON key.
    private static final String ROW = "_id", FETCH_TIME = "fetch_time", POSITION = "position",
            FRAME_TYPE = "frame_type", PACKAGE_ID = "package_id", DOWNLOADED = "downloaded", PACK_ID = "pack_id";

    public StickerRepository(Context context) {
        // Opens or creates dpframes.db at schema version 1 with the default cursor factory;
        // onCreate runs only when the database is first created.
        super(context, "dpframes.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // INTEGER columns turn the numbers the JSON carries as text into integers, so they compare
        // with the String arguments of the queries below.
        db.execSQL("CREATE TABLE " + SETTINGS + " (" + ROW + " INTEGER PRIMARY KEY, " + KEY_ADMOB_ENABLED + " INTEGER, "
                + KEY_FACEBOOK_ENABLED + " INTEGER, " + KEY_ADMOB_BANNER + " INTEGER, " + KEY_ADMOB_INTERSTITIAL + " INTEGER, "
                + KEY_ADMOB_REWARD + " INTEGER, " + KEY_FACEBOOK_BANNER + " INTEGER, " + KEY_FACEBOOK_INTERSTITIAL + " INTEGER, "
                + KEY_FACEBOOK_REWARD + " INTEGER, " + KEY_APP_ID + " TEXT, " + KEY_REFRESH_MINUTES + " INTEGER, "
                + KEY_MAX_FAILED_ADS + " INTEGER, " + FETCH_TIME + " TEXT)");
        // A placement name can appear only once, so a later fetch that sends the same name
        // replaces its id.
        db.execSQL("CREATE TABLE " + PLACEMENTS + " (" + KEY_PLACEMENT_NAME + " TEXT UNIQUE, " + KEY_PLACEMENT_ID + " TEXT)");
        // Apps are keyed by link, so the same link with a new name or image overwrites the old
        // row.
        db.execSQL("CREATE TABLE " + APPS + " (" + KEY_APP_LINK + " TEXT UNIQUE, " + KEY_APP_NAME + " TEXT, "
                + KEY_APP_IMAGE + " TEXT, " + POSITION + " INTEGER)");
        // Packages are keyed by server id, but id is UNIQUE and not the primary key, so a replaced
        // package gets a new rowid and moves to the end of rowid order.
        db.execSQL("CREATE TABLE " + PACKAGES + " (" + KEY_ID + " INTEGER UNIQUE, " + KEY_PACKAGE_NAME + " TEXT, "
                + KEY_TITLE + " TEXT, " + KEY_FILE_NAME + " TEXT, " + KEY_ENCODED_URL + " TEXT, " + KEY_IS_SPECIAL + " INTEGER, "
                + KEY_PRIMARY_COUNT + " INTEGER, " + KEY_SECONDARY_COUNT + " INTEGER)");
        // The same file name may appear under another type or package; only the triple has to be
        // unique.
        db.execSQL("CREATE TABLE " + FRAMES + " (" + FRAME_TYPE + " INTEGER, " + PACKAGE_ID + " INTEGER, "
                + KEY_FILE_NAME + " TEXT, " + KEY_ENCODED_URL + " TEXT, UNIQUE(" + FRAME_TYPE + ", " + PACKAGE_ID + ", " + KEY_FILE_NAME + "))");
        // The downloaded column is local state that saveStickerPack carries over when a pack is
        // replaced.
        db.execSQL("CREATE TABLE " + STICKER_PACKS + " (" + KEY_ID + " INTEGER UNIQUE, " + KEY_PACKAGE_NAME + " TEXT, "
                + KEY_TITLE + " TEXT, " + KEY_STICKER_COUNT + " INTEGER, " + KEY_FILE_NAME + " TEXT, " + KEY_ENCODED_URL + " TEXT, "
                + KEY_SECONDARY_FILE_NAME + " TEXT, " + KEY_SECONDARY_ENCODED_URL + " TEXT, " + DOWNLOADED + " INTEGER)");
        // A sticker file name is unique only within its pack.
        db.execSQL("CREATE TABLE " + STICKERS + " (" + PACK_ID + " INTEGER, " + KEY_FILE_NAME + " TEXT, "
                + KEY_ENCODED_URL + " TEXT, UNIQUE(" + PACK_ID + ", " + KEY_FILE_NAME + "))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    // One settings row, replaced by every fetch and stamped with fetchTime.
    public void saveSettings(JSONObject result, String fetchTime) {
        // Flags arrive as JSON numbers or digit strings; values() turns both into text and the
        // INTEGER columns store them as numbers, so 1 and "1" are both stored as 1.
        ContentValues values = values(result, KEY_ADMOB_ENABLED, KEY_FACEBOOK_ENABLED, KEY_ADMOB_BANNER, KEY_ADMOB_INTERSTITIAL,
                KEY_ADMOB_REWARD, KEY_FACEBOOK_BANNER, KEY_FACEBOOK_INTERSTITIAL, KEY_FACEBOOK_REWARD, KEY_APP_ID,
                KEY_REFRESH_MINUTES, KEY_MAX_FAILED_ADS);
        // The fixed _id makes every save clash with the row already there, so the table keeps one
        // row; without it each fetch would add a row and loadAdConfig, which takes the first row
        // with no order, could return an old one.
        values.put(ROW, 1);
        values.put(FETCH_TIME, fetchTime);
        // A key missing from result is stored as NULL, which reads back as false, 0 or null.
        replace(SETTINGS, values);
    }

    public AdConfig loadAdConfig() {
        ArrayList<AdConfig> configs = list(SETTINGS, null, null);
        // null means no fetch has been stored yet.
        return configs == null ? null : configs.get(0);
    }

    public void savePlacement(JSONObject placement) {
        replace(PLACEMENTS, values(placement, KEY_PLACEMENT_NAME, KEY_PLACEMENT_ID));
    }

    public String getPlacementId(String name) {
        ArrayList<String> ids = list(PLACEMENTS, KEY_PLACEMENT_NAME + " = ?", null, name);
        // null when the name was never stored; AdIdResolver turns that into "".
        return ids == null ? null : ids.get(0);
    }

    // position is the app's index in the fetched list, which getAppPromos returns them in.
    public void saveApp(JSONObject app, int position) {
        ContentValues values = values(app, KEY_APP_NAME, KEY_APP_LINK, KEY_APP_IMAGE);
        // Nothing here removes an app that a later list leaves out, so it keeps its old position.
        values.put(POSITION, position);
        replace(APPS, values);
    }

    public ArrayList<AppPromo> getAppPromos() {
        // Sorted by the stored index, so apps saved at positions 2, 0 and 1 come back as 0, 1, 2.
        return list(APPS, null, POSITION);
    }

    public void savePackage(JSONObject pack) {
        // is_special is stored but not read into Category; it only splits the two package lists.
        replace(PACKAGES, values(pack, KEY_ID, KEY_PACKAGE_NAME, KEY_TITLE, KEY_FILE_NAME, KEY_ENCODED_URL,
                KEY_IS_SPECIAL, KEY_PRIMARY_COUNT, KEY_SECONDARY_COUNT));
    }

    public ArrayList<Category> getSpecialPackages() {
        // Sorted by rowid, so packages come back in the order they were last saved: saving A, B
        // and then A again returns B, A.
        return list(PACKAGES, KEY_IS_SPECIAL + " = ?", "rowid", "1");
    }

    // Every package not marked special, including one sent without is_special.
    public ArrayList<Category> getOtherPackages() {
        // IS NOT also matches NULL, where != would give NULL and drop packages sent without
        // is_special; rows with 0 or NULL are returned and rows with 1 are not.
        return list(PACKAGES, KEY_IS_SPECIAL + " IS NOT ?", "rowid", "1");
    }

    public Category findPackage(String id) {
        ArrayList<Category> packages = list(PACKAGES, KEY_ID + " = ?", null, id);
        // The UNIQUE id allows at most one match; null when the id is unknown.
        return packages == null ? null : packages.get(0);
    }

    // frameType 0 is the first tab's frames, 1 the second's.
    public void saveFrame(JSONObject frame, int frameType, int packageId) {
        ContentValues values = values(frame, KEY_FILE_NAME, KEY_ENCODED_URL);
        values.put(FRAME_TYPE, frameType);
        values.put(PACKAGE_ID, packageId);
        // Replacing on the type, package and file name triple keeps a refetch from duplicating a
        // frame.
        replace(FRAMES, values);
    }

    public ArrayList<Frame> getFrames(int frameType, int packageId) {
        return list(FRAMES, FRAME_TYPE + " = ? AND " + PACKAGE_ID + " = ?", "rowid", String.valueOf(frameType), String.valueOf(packageId));
    }

    // Replaces the pack's details but keeps whether it was downloaded (a new pack is not).
    public void saveStickerPack(JSONObject pack) {
        ContentValues values = values(pack, KEY_ID, KEY_PACKAGE_NAME, KEY_TITLE, KEY_STICKER_COUNT, KEY_FILE_NAME,
                KEY_ENCODED_URL, KEY_SECONDARY_FILE_NAME, KEY_SECONDARY_ENCODED_URL);
        // Read before replace() because REPLACE deletes the old row and would lose the flag; a
        // pack sent without an id is looked up as 0.
        Cursor cursor = getReadableDatabase().query(STICKER_PACKS, new String[]{DOWNLOADED}, KEY_ID + " = ?",
                new String[]{String.valueOf(pack.optInt(KEY_ID))}, null, null, null);
        values.put(DOWNLOADED, cursor.moveToFirst() ? cursor.getInt(0) : 0);
        cursor.close();
        replace(STICKER_PACKS, values);
    }

    public ArrayList<StickerPack2> getAllStickerPacks() {
        return list(STICKER_PACKS, null, "rowid");
    }

    // Only the packs whose stickers were downloaded.
    public ArrayList<StickerPack2> getStickerPacks() {
        return list(STICKER_PACKS, DOWNLOADED + " = ?", "rowid", "1");
    }

    public void setPackDownloaded(int packId) {
        ContentValues values = new ContentValues();
        values.put(DOWNLOADED, 1);
        // Only sets the flag, and nothing in this class clears it; an unknown packId updates no
        // row.
        getWritableDatabase().update(STICKER_PACKS, values, KEY_ID + " = ?", new String[]{String.valueOf(packId)});
    }

    public void addStickersFromJson(JSONObject sticker, int packId) {
        ContentValues values = values(sticker, KEY_FILE_NAME, KEY_ENCODED_URL);
        values.put(PACK_ID, packId);
        // A pack id and file name pair seen again overwrites its URL.
        replace(STICKERS, values);
    }

    public ArrayList<Sticker> getStickers(int packId) {
        return list(STICKERS, PACK_ID + " = ?", "rowid", String.valueOf(packId));
    }

    // The given keys of json as text; a missing or null key is stored as NULL.
    private static ContentValues values(JSONObject json, String... keys) {
        ContentValues values = new ContentValues();
        for (String key : keys) {
            // isNull is true both for an absent key and for JSON null; optString gives the text of
            // numbers and booleans, so 12 becomes "12".
            values.put(key, json.isNull(key) ? null : json.optString(key));
        }
        return values;
    }

    private void replace(String table, ContentValues values) {
        // REPLACE deletes every row that clashes on a UNIQUE or primary key and then inserts, so
        // any column left out of values becomes NULL instead of keeping its old value.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // The matching rows of table, each read by row(); null when there are none.
    @SuppressWarnings("unchecked")
    private <T> ArrayList<T> list(String table, String where, String orderBy, String... args) {
        // A null column list reads every column, so row() finds each name it asks for; with no
        // args there are no placeholders and null is passed.
        Cursor cursor = getReadableDatabase().query(table, null, where, args.length == 0 ? null : args, null, null, orderBy);
        ArrayList<T> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            // The cast is unchecked: the caller's element type must be the one row() builds for
            // this table, or the error appears only where an element is used.
            items.add((T) row(table, cursor));
        }
        cursor.close();
        // Callers get null, never an empty list, and must test for it.
        return items.isEmpty() ? null : items;
    }

    private static Object row(String table, Cursor c) {
        // The table name picks the model; STICKERS, like any name not listed, falls to the default
        // case.
        switch (table) {
            case SETTINGS:
                AdConfig config = new AdConfig();
                // Only a stored 1 turns a flag on; NULL reads as 0 and so as off.
                config.admobEnabled = num(c, KEY_ADMOB_ENABLED) == 1;
                config.facebookEnabled = num(c, KEY_FACEBOOK_ENABLED) == 1;
                config.admobBanner = num(c, KEY_ADMOB_BANNER) == 1;
                config.admobInterstitial = num(c, KEY_ADMOB_INTERSTITIAL) == 1;
                config.admobReward = num(c, KEY_ADMOB_REWARD) == 1;
                config.facebookBanner = num(c, KEY_FACEBOOK_BANNER) == 1;
                config.facebookInterstitial = num(c, KEY_FACEBOOK_INTERSTITIAL) == 1;
                config.facebookReward = num(c, KEY_FACEBOOK_REWARD) == 1;
                // A NULL column gives null here, replacing the "" that a new AdConfig holds.
                config.appId = text(c, KEY_APP_ID);
                config.refreshMinutes = num(c, KEY_REFRESH_MINUTES);
                config.bannerRetryLimit = num(c, KEY_MAX_FAILED_ADS);
                config.lastFetchTime = text(c, FETCH_TIME);
                return config;
            case PLACEMENTS:
                // Placements are returned as their id string alone.
                return text(c, KEY_PLACEMENT_ID);
            case APPS:
                AppPromo app = new AppPromo();
                app.name = text(c, KEY_APP_NAME);
                app.link = text(c, KEY_APP_LINK);
                app.imageUrl = text(c, KEY_APP_IMAGE);
                return app;
            case PACKAGES:
                Category category = new Category();
                category.id = num(c, KEY_ID);
                category.name = text(c, KEY_TITLE);
                // The package name becomes the tag and the title becomes the name.
                category.tag = text(c, KEY_PACKAGE_NAME);
                category.fileName = text(c, KEY_FILE_NAME);
                category.encodedUrl = text(c, KEY_ENCODED_URL);
                category.primaryCount = num(c, KEY_PRIMARY_COUNT);
                category.secondaryCount = num(c, KEY_SECONDARY_COUNT);
                return category;
            case FRAMES:
                Frame frame = new Frame();
                frame.fileName = text(c, KEY_FILE_NAME);
                frame.encodedUrl = text(c, KEY_ENCODED_URL);
                return frame;
            case STICKER_PACKS:
                StickerPack2 pack = new StickerPack2();
                pack.id = num(c, KEY_ID);
                pack.packageName = text(c, KEY_PACKAGE_NAME);
                pack.name = text(c, KEY_TITLE);
                pack.stickerCount = num(c, KEY_STICKER_COUNT);
                pack.downloaded = num(c, DOWNLOADED) == 1;
                pack.fileName = text(c, KEY_FILE_NAME);
                pack.encodedUrl = text(c, KEY_ENCODED_URL);
                pack.secondaryFileName = text(c, KEY_SECONDARY_FILE_NAME);
                pack.secondaryEncodedUrl = text(c, KEY_SECONDARY_ENCODED_URL);
                return pack;
            default:
                Sticker sticker = new Sticker();
                sticker.fileName = text(c, KEY_FILE_NAME);
                sticker.encodedUrl = text(c, KEY_ENCODED_URL);
                return sticker;
        }
    }

    private static String text(Cursor c, String column) {
        // Throws IllegalArgumentException when the column is absent, which the all-column queries
        // of list() rule out.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    // A NULL column reads as 0.
    private static int num(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }
}
