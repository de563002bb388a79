/*
 * Keeps a versioned, sectioned settings object in SharedPreferences and mirrors it into a static
 * in-memory map with flat keys. initialize() must run first, because it opens the preferences that
 * update() writes through and loads the map. update() takes the configuration carried by a
 * response, stores it only when its VERSION is higher than the cached one, and then reloads the
 * map. The getters read only the map and fall back to null, -1 or the Settings defaults when a key
 * is absent or cannot be parsed.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class DynamicConfiguration {

    private static final String PREFS_NAME = "BelbelixPrefs";
    private static final String DYNAMIC_CONF = "DynamicConf";
    private static final String VERSION = "VERSION";
    public static final String GENERAL_SECTION = "GENERAL";
    private static SharedPreferences mPrefs = null;
    /**
     * Maps SECTION_KEY to its stored string, plus VERSION to the configuration version. Each
     * reload replaces the whole map.
     */
    protected static HashMap<String, String> mCachedValues = new HashMap<>();


    //pragma mark - public
    public enum Settings {

        /**
         * Each constant carries the fallback used when the stored configuration lacks that key.
         * LOGGER's fallback is a level name, so getDefaultInt returns -1 for it.
         */
        LOGGER(BelbelixLogger.Levels.ERROR.name()),
        MAX_BUFFER("4"),
        MIN_BUFFER("1"),
        DECREASE("1"),
        FIRST("1"),
        FREQUENCY("5"),
        VISIBILITY_PERCENTAGE("100"),
        VISIBILITY_MIN_TIME("1000");

        private final String value;

        private Settings(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    //pragma mark - static public
    public static void initialize(Context context) {
        mPrefs = null;
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        loadCachedInMemory();
    }

    protected static void loadCachedInMemory() {
        if (mCachedValues != null) {
            mCachedValues.clear();
            mCachedValues = null;
        }
        mCachedValues = new HashMap<String, String>();
        JSONObject _json = null;
        Iterator<String> _sections = null;
        Iterator<String> _keys = null;
        try {
            // An absent preference yields an empty string, which JSONObject rejects, leaving the
            // map empty and getVersion() at 0. The same happens while mPrefs is still null.
            _json = new JSONObject(mPrefs.getString(DYNAMIC_CONF, ""));
            _sections = _json.keys();
            while (_sections.hasNext()) {
                String _eachKeyString = _sections.next();
                if (_eachKeyString.equalsIgnoreCase(VERSION)) { //version does not belong to a section
                    mCachedValues.put(VERSION, _json.optString(_eachKeyString));
                } else {
                    try {
                        // Keys are flattened to upper case as SECTION_KEY:
                        // {"VERSION":3,"general":{"frequency":"7"}} gives VERSION -> "3" and
                        // GENERAL_FREQUENCY -> "7". A section that is not an object throws on
                        // keys() and is skipped, while other sections still load.
                        JSONObject _subJsonObject = _json.optJSONObject(_eachKeyString);
                        _keys = _subJsonObject.keys();
                        while (_keys.hasNext()) {
                            String _keyString = _keys.next();
                            mCachedValues.put(_eachKeyString.toUpperCase() + "_" + _keyString.toUpperCase(), _subJsonObject.getString(_keyString));
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public static boolean update(BaseAdResponse baseResponse) {
        if (baseResponse != null) {
            JSONObject _json = baseResponse.getDynamicConfiguration();
            if (_json != null) {
                // A response without VERSION gets -1, which never beats the 0 reported for an
                // empty cache, so such a response is ignored.
                int _newVersion = _json.optInt(VERSION, -1);
                if (_newVersion > getVersion()) {
                    // commit() writes synchronously. If it fails, the method still returns true
                    // but the map keeps the old values.
                    boolean _commit = mPrefs.edit().putString(DYNAMIC_CONF, _json.toString()).commit();
                    if (_commit) {
                        loadCachedInMemory();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public static int getVersion() {
        try {
            // A missing or non-numeric VERSION gives 0.
            return Integer.parseInt(mCachedValues.get(VERSION));
        } catch (Exception ex) {
        }
        return 0;
    }

    public static String getString(String keySection, Settings keyItem) {
        try {
            // A null section or setting throws here, and the catch turns that into null.
            String _hash = keySection.toUpperCase() + "_" + keyItem.name().toUpperCase();
            if (mCachedValues.containsKey(_hash) == false) {
                return null;
            }
            return mCachedValues.get(_hash);
        } catch (Exception ex) {
            return null;
        }
    }

    public static int getInt(String keySection, Settings keyItem) {
        try {
            String _hash = keySection.toUpperCase() + "_" + keyItem.name().toUpperCase();
            if (mCachedValues.containsKey(_hash) == false) {
                return -1;
            }
            // A missing key and an unparsable value both return -1, so a stored value of -1 cannot
            // be told apart from an absent one.
            return Integer.parseInt(mCachedValues.get(_hash));
        } catch (Exception ex) {
            return -1;
        }
    }

    public static int getInt(String keySection, Settings keyItem, int defaultValue) {
        int _value = getInt(keySection, keyItem);
        // A defaultValue of -1 means use the Settings default. With nothing stored,
        // getInt(GENERAL_SECTION, FREQUENCY, -1) returns 5, while getInt(GENERAL_SECTION,
        // FREQUENCY, 10) returns 10.
        if (_value == -1) {
            if (defaultValue == -1) {
                return getDefaultInt(keyItem);
            } else {
                return defaultValue;
            }
        }
        return _value;
    }

    public static String getDefaultString(Settings key) {
        return key.value();
    }

    public static int getDefaultInt(Settings key) {
        try {
            return Integer.parseInt(key.value());
        } catch (Exception ex) {
        }
        return -1;
    }
}
