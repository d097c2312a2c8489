package Models;

import com.fenveno.dpframes.Global;

/**
 * Maps a placement name, e.g. "admob_banner_PackageSelectionActivity", to the ad unit id stored
 * for it. Callers test the result with != "", so "no id" is always the literal "".
 */
public class AdIdResolver {

    public static String resolveAdId(String placementName) {
        String id = Global.dataStore == null ? null : Global.dataStore.getPlacementId(placementName);
        return id == null || id.isEmpty() ? "" : id;
    }
}
