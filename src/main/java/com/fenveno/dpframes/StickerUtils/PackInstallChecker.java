package com.fenveno.dpframes.StickerUtils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * Asks WhatsApp (com.whatsapp) and WhatsApp Business (com.whatsapp.w4b) through their documented
 * sticker API: PackageManager tells whether each is installed, and each one's
 * "<package>.provider.sticker_whitelist_check" provider whether a pack of this app's authority is
 * already added (column "result", 1 = added).
 */
public class PackInstallChecker {
    static final String CONSUMER_PACKAGE = "com.whatsapp", BUSINESS_PACKAGE = "com.whatsapp.w4b";

    public static boolean isConsumerAppInstalled(PackageManager packageManager) {
        return isInstalled(packageManager, CONSUMER_PACKAGE);
    }

    public static boolean isBusinessAppInstalled(PackageManager packageManager) {
        return isInstalled(packageManager, BUSINESS_PACKAGE);
    }

    /**
     * False when WhatsApp is not installed.
     */
    public static boolean isAddedToConsumerApp(Context context, String identifier) {
        return isConsumerAppInstalled(context.getPackageManager()) && isAdded(context, CONSUMER_PACKAGE, identifier);
    }

    /**
     * False when WhatsApp Business is not installed.
     */
    public static boolean isAddedToBusinessApp(Context context, String identifier) {
        return isBusinessAppInstalled(context.getPackageManager()) && isAdded(context, BUSINESS_PACKAGE, identifier);
    }

    /**
     * True when at least one of the two is installed and every installed one has the pack.
     */
    public static boolean isAddedToWhatsApp(Context context, String identifier) {
        boolean consumer = isConsumerAppInstalled(context.getPackageManager());
        boolean business = isBusinessAppInstalled(context.getPackageManager());
        return (consumer || business)
                && (!consumer || isAdded(context, CONSUMER_PACKAGE, identifier))
                && (!business || isAdded(context, BUSINESS_PACKAGE, identifier));
    }

    /**
     * The store's badge: a pack counts as installed when the detail screen shows it as added.
     */
    public static boolean isPackInstalled(Context context, String identifier) {
        return isAddedToWhatsApp(context, identifier);
    }

    // A disabled app cannot take the add intent, so it counts as not installed.
    private static boolean isInstalled(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // A WhatsApp without the check provider gives a null cursor, read as not added.
    private static boolean isAdded(Context context, String packageName, String identifier) {
        Uri uri = new Uri.Builder().scheme("content").authority(packageName + ".provider.sticker_whitelist_check")
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", StickerContentProvider.AUTHORITY)
                .appendQueryParameter("identifier", identifier).build();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
        } finally {
            cursor.close();
        }
    }
}
