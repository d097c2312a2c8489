package com.fenveno.dpframes.StickerUtils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.fenveno.dpframes.Global;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import Models.Sticker;

/**
 * Read-only provider WhatsApp queries after the detail screen's add intent, per WhatsApp's
 * documented sticker API: metadata (all packs), metadata/<id>, stickers/<id> and the files under
 * stickers_asset/<id>/<file name>. Packs come from StickerPackRegistry, read anew on every call.
 * Sticker files are those StickerGridAdapter saved in Global.stickersFolder + "/." + id; the tray
 * icon is the pack's secondary image, which the store saves in Global.accountFolder on the way here.
 */
public class StickerContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.fenveno.dpframes.stickercontentprovider";
    private static final int METADATA = 1, METADATA_ONE = 2, STICKERS = 3, STICKERS_ASSET = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "metadata", METADATA);
        MATCHER.addURI(AUTHORITY, "metadata/*", METADATA_ONE);
        MATCHER.addURI(AUTHORITY, "stickers/*", STICKERS);
        MATCHER.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * An unknown pack id gives an empty cursor, an unknown URI null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        StickerPackRegistry.initialize(getContext());
        if (match == METADATA) {
            return metadata(StickerPackRegistry.packs);
        }
        StickerPack pack = StickerPackRegistry.findPackById(uri.getLastPathSegment());
        if (match == METADATA_ONE) {
            ArrayList<StickerPack> one = new ArrayList<>();
            if (pack != null) {
                one.add(pack);
            }
            return metadata(one);
        }
        if (match == STICKERS) {
            // No emojis are stored for the stickers, so each one's emoji list is empty.
            MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
            if (pack != null) {
                for (Sticker sticker : pack.stickers) {
                    cursor.addRow(new Object[]{sticker.getFileName(), ""});
                }
            }
            return cursor;
        }
        return null;
    }

    // The publisher is this app's label; the optional links are left empty. Packs are static
    // (not animated), version 1, and WhatsApp may cache them.
    private Cursor metadata(List<StickerPack> packs) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name",
                "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
                "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
                "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
                "animated_sticker_pack"});
        String publisher = getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()).toString();
        for (StickerPack pack : packs) {
            cursor.addRow(new Object[]{pack.identifier, pack.name, publisher, pack.trayImageFile,
                    "", "", "", "", "", "", "1", 0, 0});
        }
        return cursor;
    }

    /**
     * Only the pack's tray icon and its stored stickers are served, read-only whatever the mode;
     * any other name is not found.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) == STICKERS_ASSET) {
            StickerPackRegistry.initialize(getContext());
            StickerPack pack = StickerPackRegistry.findPackById(uri.getPathSegments().get(1));
            String fileName = uri.getLastPathSegment();
            File file = null;
            if (pack != null) {
                if (fileName.equals(pack.trayImageFile)) {
                    file = new File(Global.accountFolder, fileName);
                }
                for (Sticker sticker : pack.stickers) {
                    if (fileName.equals(sticker.getFileName())) {
                        file = new File(Global.stickersFolder + "/." + pack.identifier, fileName);
                    }
                }
            }
            if (file != null) {
                return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                        0, AssetFileDescriptor.UNKNOWN_LENGTH);
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case METADATA:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".metadata";
            case METADATA_ONE:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".metadata";
            case STICKERS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".stickers";
            case STICKERS_ASSET:
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
