/*
 * Single switch for diagnostic output: every log call writes nothing unless ENABLE_LOGGING is
 * true.
 */
package hu.dravatec.cmadvertisement.utils;

import android.util.Log;

public class CMALog {
    public static final boolean ENABLE_LOGGING = false;

    /**
     * When enabled, messages are written at error level whatever their content.
     */
    public static void log(String tag, String msg) {
        if (ENABLE_LOGGING) {
            Log.e(tag, msg);
        }
    }
}
