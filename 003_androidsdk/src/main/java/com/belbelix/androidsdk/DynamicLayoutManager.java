/*
 * Caches layout JSON objects per placement and orientation in a static map of soft references,
 * keyed case-insensitively as PLACEMENT_ORIENTATION. The garbage collector may clear an entry
 * under memory pressure, so a layout added earlier can later read back as null. Null placement or
 * orientation is ignored on add and gives null or false on lookup.
 */
package com.belbelix.androidsdk;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.json.JSONObject;

public class DynamicLayoutManager {
    private static HashMap<String, SoftReference<JSONObject>> mCacheDynamicLayout = new HashMap<>();

    public static void addLayoutForPlacement(String placement, String orientation, JSONObject layout) {
        if (placement != null && orientation != null) {
            mCacheDynamicLayout.put(placement.toUpperCase() + "_" + orientation.toUpperCase(), new SoftReference<>(layout));
        }
    }

    public static JSONObject getLayoutForPlacement(String placement, String orientation) {
        if (placement != null && orientation != null) {
            String lookupKey = placement.toUpperCase() + "_" + orientation.toUpperCase();
            return mCacheDynamicLayout.get(lookupKey) != null ? mCacheDynamicLayout.get(lookupKey).get() : null;
        }

        return null;
    }

    public static boolean contains(String placement, String orientation) {
        if (placement != null && orientation != null) {
            String lookupKey = placement.toUpperCase() + "_" + orientation.toUpperCase();

            // True only while the referent is still alive. A stored null layout and a cleared
            // reference both count as absent.
            return mCacheDynamicLayout.containsKey(lookupKey) && mCacheDynamicLayout.get(lookupKey) != null && mCacheDynamicLayout.get(lookupKey).get() != null;
        }

        return false;
    }
}
