/*
 * Wraps one private SharedPreferences file, named by the key passed to init, in static typed
 * accessors. Every call resolves the file again through the stored Context, so init must run
 * before any other method, or mContext is null and the call throws. Getters return 0, false, 0L or
 * "" when a key is absent. Setters persist asynchronously through apply().
 */
package hu.dravatec.heisenberg.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {

    /**HEISENBERG SHARED PREF**/
    public static final String PREF_LAST_APP_START = "pref_app_start";
    /**
     * Constants are preference key names; the values stored under them are written by callers
     * through the typed setters.
     */
    public static final String PREF_NEVER = "pref_never";
    public static final String PREF_SKIP_TIMEOUT = "skip_timeout";
    public static final String PREF_APP_START = "app_start";
    public static final String PREF_CUSTOM_EVENT = "custom_event";
    public static final String PREF_FIRST_USE_DATE = "pref_first_date";
    public static final String PREF_LAST_SHOWN = "pref_last_shown";
    public static final String PREF_UUID = "uuid";
    /**
     * Holds whatever Context init receives, for as long as the class is loaded.
     */
    private static Context mContext;
    private static String prefKey;

    public static void init(Context context, String key) {
        mContext = context;
        prefKey = key;
    }

    private static SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
    }

    /**
     * Reads, increments and writes back, so a stored 4 becomes 5 and an absent key becomes 1.
     */
    public static void increaseCounter(String key){
        int counter = getSharedPreferences().getInt(key, 0);
        counter++;
        getSharedPreferences().edit().putInt(key, counter).apply();
    }

    public static int getInt(String key){
        return getSharedPreferences().getInt(key, 0);
    }

    public static void setInt(String key, int value) {
        getSharedPreferences().edit().putInt(key, value).apply();
    }

    public static void resetCounter(String key) {
        getSharedPreferences().edit().putInt(key, 0).apply();
    }

    public static boolean getBoolean(String key) {
        return getSharedPreferences().getBoolean(key, false);
    }

    public static void setBoolean(String key, boolean enabled) {
        getSharedPreferences().edit().putBoolean(key, enabled).apply();
    }

    public static void setLong(String key, long value) {
        getSharedPreferences().edit().putLong(key, value).apply();
    }

    public static long getLong(String key) {
        return getSharedPreferences().getLong(key, 0L);
    }

    /**
     * Works for any key despite the parameter name.
     */
    public static void setString(String uuid, String value) {
        getSharedPreferences().edit().putString(uuid, value).apply();
    }

    /**
     * Returns "" for an absent key, which Utils.getUserId treats as "not yet generated".
     */
    public static String getString(String uuid) {
        return getSharedPreferences().getString(uuid, "");
    }

    /**
     * Writes default values for six keys, each with its own apply(). PREF_LAST_APP_START and
     * PREF_UUID are left untouched, and the keys remain present because they are overwritten, not
     * removed.
     */
    public static void clearSharedPrefForTest() {
        getSharedPreferences().edit().putBoolean(SharedPreferencesManager.PREF_NEVER, false).apply();
        getSharedPreferences().edit().putInt(SharedPreferencesManager.PREF_CUSTOM_EVENT, 0).apply();
        getSharedPreferences().edit().putInt(SharedPreferencesManager.PREF_APP_START, 0).apply();
        getSharedPreferences().edit().putInt(SharedPreferencesManager.PREF_SKIP_TIMEOUT, 0).apply();
        getSharedPreferences().edit().putLong(SharedPreferencesManager.PREF_FIRST_USE_DATE, 0).apply();
        getSharedPreferences().edit().putLong(SharedPreferencesManager.PREF_LAST_SHOWN, 0).apply();
    }
}
