package com.fenveno.dpframes.StickerUtils;

import android.content.Context;

import com.fenveno.dpframes.Global;

import java.util.ArrayList;

import Models.Sticker;
import Models.StickerPack2;

/**
 * The stored sticker packs, read from Global.dataStore. The detail screen and the content provider
 * both call initialize before looking a pack up, so each sees the packs stored at that moment.
 */
public class StickerPackRegistry {
    // Replaced as a whole by initialize, so a reader on another thread sees one complete list.
    static volatile ArrayList<StickerPack> packs = new ArrayList<>();

    /**
     * Reads every stored pack with its stored stickers. A null answer from the store counts as
     * nothing stored.
     */
    public static void initialize(Context context) {
        ArrayList<StickerPack> list = new ArrayList<>();
        ArrayList<StickerPack2> stored = Global.dataStore.getAllStickerPacks();
        if (stored != null) {
            for (StickerPack2 pack : stored) {
                ArrayList<Sticker> stickers = Global.dataStore.getStickers(pack.getId());
                list.add(new StickerPack(String.valueOf(pack.getId()), pack.getName(), pack.getSecondaryFileName(),
                        stickers != null ? stickers : new ArrayList<Sticker>()));
            }
        }
        packs = list;
    }

    /**
     * The pack whose identifier is id, or null when no stored pack has it.
     */
    public static StickerPack findPackById(String id) {
        for (StickerPack pack : packs) {
            if (pack.identifier.equals(id)) {
                return pack;
            }
        }
        return null;
    }
}
