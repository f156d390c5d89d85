/*
 * Provides static helpers: a backward-compatible background setter, a dp-to-pixel conversion, and
 * a device id that is generated once and then cached in SharedPreferencesManager. The id is an MD5
 * hex digest of the Android ID and the build serial.
 */
package hu.dravatec.heisenberg.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    public static void setBackgroundDrawable(View v, Drawable drawable) {
        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(drawable);
        } else {
            v.setBackgroundDrawable(drawable);
        }
    }


    /**
     * Multiplies by the screen density factor; for example, 16 dp at density 2.0 gives 32 px.
     */
    public static float dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * Needs SharedPreferencesManager.init to have run. An empty stored value triggers generation
     * and storage, so later calls return the cached id.
     */
    public static String getUserId(Context context) {
        String id = SharedPreferencesManager.getString(SharedPreferencesManager.PREF_UUID);
        if ("".equals(id)) {
            id = obtain(context);
            SharedPreferencesManager.setString(SharedPreferencesManager.PREF_UUID, id);
        }
        return id;
    }

    private static String obtain(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String serial = Build.SERIAL;
        // The concatenation is lowercased before hashing. A null androidId is appended as the
        // text "null".
        return md5((androidId + serial).toLowerCase());
    }

    /**
     * Produces 32 lowercase hex characters; the input bytes use the platform default charset.
     */
    private static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder sb = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte into 0 to 255, so -1 gives "ff" instead
                // of a sign-extended value.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single digits so each byte takes exactly two characters, for example 0x0A
                // gives "0a".
                while (h.length() < 2)
                    h = "0" + h;
                sb.append(h);
            }
            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returns "" only if MD5 is unavailable. getUserId then stores "" and generates the id
        // again on its next call.
        return "";
    }
}
