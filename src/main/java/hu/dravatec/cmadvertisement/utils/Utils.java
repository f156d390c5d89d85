/*
 * Static helpers with no state of their own. Each call reads the given Context anew to convert dp
 * to pixels, report orientation and display height, or fetch the application's label and logo.
 * jsonToHtml renders a JsonML tree into one StringBuilder by recursing through appendNode.
 */
package hu.dravatec.cmadvertisement.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Display, application and markup helpers of the library.
 */
public class Utils {

    /**
     * Multiplies by the display density without rounding. With density 2.0, 16 dp gives 32.0 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns the Configuration orientation constant unchanged, to be compared with
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static int getDisplayHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * Renders a JsonML array as HTML: ["tag", {attributes}, children...], where a child is text
     * or another element. An array that does not start with a tag name is a list of nodes.
     */
    public static String jsonToHtml(JSONArray jsonML) throws JSONException {
        StringBuilder html = new StringBuilder();
        appendNode(html, jsonML);
        return html.toString();
    }

    /**
     * Any value that is not a JSONArray, such as text, a number or a boolean, is turned into a
     * string by String.valueOf and HTML-encoded.
     */
    private static void appendNode(StringBuilder html, Object node) throws JSONException {
        if (!(node instanceof JSONArray)) {
            html.append(TextUtils.htmlEncode(String.valueOf(node)));
            return;
        }
        JSONArray array = (JSONArray) node;
        int i = 0;
        // i moves past the tag, so the attribute check and the child loop start at index 1.
        // ["p","hi"] gives <p>hi</p>, and ["a",{"href":"x"},"t"] gives <a href="x">t</a>. An empty
        // array, or one whose first entry is not a string, writes no tag and renders each entry in
        // turn.
        String tag = array.length() > 0 && array.get(0) instanceof String ? array.getString(i++) : null;
        if (tag != null) {
            html.append('<').append(tag);
            if (i < array.length() && array.get(i) instanceof JSONObject) {
                JSONObject attributes = array.getJSONObject(i++);
                Iterator<String> keys = attributes.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Attribute values are encoded, while keys go out as given. Attributes appear
                    // in the JSONObject's key iteration order.
                    html.append(' ').append(key).append("=\"").append(TextUtils.htmlEncode(attributes.getString(key))).append('"');
                }
            }
            html.append('>');
        }
        for (; i < array.length(); i++) {
            appendNode(html, array.get(i));
        }
        if (tag != null) {
            html.append("</").append(tag).append('>');
        }
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    public static int getApplicationLogo(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // A logo resource id of 0 means none is declared, so the launcher icon id is returned
        // instead.
        return info.logo != 0 ? info.logo : info.icon;
    }
}
