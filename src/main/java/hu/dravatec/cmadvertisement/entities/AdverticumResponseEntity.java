/*
 * Turns one ad-server JSON object into a read-only entity holding the banner's size, source, type,
 * click URL and two tracking URLs. The constructor copies the fields and then derives a
 * BannerConfigEntity from the src text. If src is a JSON array containing a "script" marker,
 * getConfigJSON searches it recursively and the JSON object that follows the marker supplies the
 * config. Otherwise src is treated as HTML for a WebView.
 */
package hu.dravatec.cmadvertisement.entities;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdverticumResponseEntity extends Entity {
    private int height;
    private int width;
    private String src;
    private String type;
    private String url;
    private String trackingUrl;
    private String customTrackingUrl;

    private BannerConfigEntity bannerConfigEntity;

    /**
     * optInt and optString never throw: a missing key gives 0 for the sizes and "" for the
     * strings, so src is never null when parseSrc runs below.
     */
    public AdverticumResponseEntity(JSONObject jsonObject) {
        height = jsonObject.optInt("height");
        width = jsonObject.optInt("width");
        src = jsonObject.optString("src");
        type = jsonObject.optString("type");
        url = jsonObject.optString("url");
        trackingUrl = jsonObject.optString("tracking");
        customTrackingUrl = jsonObject.optString("customTrackingURL");

        bannerConfigEntity = parseSrc();
    }

    /**
     * Example: src ["div",["script","{\"type\":\"Video\",\"id\":\"5\"}"]] gives type "Video" with
     * options type and id. If src is plain HTML, JSONArray parsing fails and the WebView branch is
     * used.
     */
    private BannerConfigEntity parseSrc() {
        JSONArray srcJSON;
        JSONObject configJSON = null;
        try {
            srcJSON = new JSONArray(src);
            configJSON = getConfigJSON(srcJSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        BannerConfigEntity bannerConfigEntity;
        if (configJSON != null) {
            bannerConfigEntity = new BannerConfigEntity();
            // A config without "type" gets "". The loop below also copies "type" itself into the
            // options, together with every other key.
            bannerConfigEntity.setType(configJSON.optString("type"));

            Iterator<String> keys = configJSON.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns non-string values (numbers, nested objects) into their string
                // form, so every option is stored as text.
                bannerConfigEntity.putOption(key, configJSON.optString(key));
            }
        } else {
            bannerConfigEntity = new BannerConfigEntity();
            bannerConfigEntity.setType("WebView");
            bannerConfigEntity.putOption("html_content", src);
        }

        return bannerConfigEntity;
    }

    /**
     * Depth-first scan. After a "script" string, the next string element at that level is parsed
     * as the config object. If that string is not valid JSON, the exception is caught and the scan
     * moves on to the following element. It returns null when nothing is found.
     */
    private JSONObject getConfigJSON(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                Object obj = jsonArray.get(i);

                // If "script" has no string after it, the inner loop ends without returning and
                // the outer scan continues.
                if (obj instanceof String && ((String) obj).equals("script")) {
                    for (int j = i + 1; j < jsonArray.length(); j++) {
                        Object innerObj = jsonArray.get(j);
                        if (innerObj instanceof String) {
                            return new JSONObject((String) innerObj);
                        }
                    }
                } else if (obj instanceof JSONArray) {
                    JSONObject configJSON = getConfigJSON((JSONArray) obj);
                    if (configJSON != null) return configJSON;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public String getSrc() {
        return src;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public BannerConfigEntity getBannerConfigEntity() {
        return bannerConfigEntity;
    }

    /**
     * Because the constructor uses optString, a missing "tracking" key gives "" here, not null, so
     * this returns false.
     */
    public boolean hasTrackingUrl() {
        return !TextUtils.isEmpty(trackingUrl);
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public boolean hasCustomTrackingUrl() {
        return !TextUtils.isEmpty(customTrackingUrl);
    }

    public String getCustomTrackingUrl() {
        return customTrackingUrl;
    }
}
