package com.fenveno.dpframes.StickerUtils;

import java.util.ArrayList;

import Models.Sticker;

/**
 * One stored sticker pack as WhatsApp sees it. The identifier is the pack id in string form, the
 * name its title, the tray image the pack's secondary image file in Global.accountFolder, and the
 * stickers those stored for the pack (files in Global.stickersFolder + "/." + identifier).
 */
public class StickerPack {
    public final String identifier, name, trayImageFile;
    public final ArrayList<Sticker> stickers;

    StickerPack(String identifier, String name, String trayImageFile, ArrayList<Sticker> stickers) {
        this.identifier = identifier;
        this.name = name;
        this.trayImageFile = trayImageFile;
        this.stickers = stickers;
    }
}
