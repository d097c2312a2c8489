package com.fenveno.dpframes;

/**
 * State the screens share. The package fields are set when a frame package is tapped, the sticker
 * fields when a sticker pack is chosen, and the screen size by SplashActivity. totalFrames and
 * totalStickers are sent to the server and set nowhere: at "0" the server sends all it has, and
 * the store keeps one copy of each item.
 */
public class AppConfig {
    public static String packageId, packageName, packageTitle, totalFrames = "0", totalStickers = "0";
    public static String stickerPkgId, stickerPkg, stickerPkgName, frameType, selectedFrameId, selectedStickerPath;
    public static int screenWidth, screenHeight, packStickerCount;
}
