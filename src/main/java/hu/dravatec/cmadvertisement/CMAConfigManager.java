/*
 * Downloads a per-site JSON map of zone slugs to position-to-ID pairs and answers ID lookups from
 * it. The constructor starts the fetch at once. A background task parses the response into
 * mAdverticumIds, and then, back on the main thread, onPostExecute sets the availability flag and
 * calls the listener with the outcome. Lookups return INVALID_ADVERTICUM_ID until a fetch has
 * succeeded, and they fall back to the default zone when a zone or position is missing.
 */
package hu.dravatec.cmadvertisement;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import hu.dravatec.cmadvertisement.utils.NetworkRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMAConfigManager {
    // Zone config address (%s is the site); a setting that the start and the tests point at the stand-in.
    public static String URL = "http://config.example/%s.json";
    /**
     * Returned when no ID can be given: before a successful fetch, or when neither the requested
     * zone nor the default zone holds the position.
     */
    public static final Long INVALID_ADVERTICUM_ID = -1L;
    public static final String DEFAULT_ZONE_SLUG = "default";

    private Context mContext;
    private String mSite;
    private OnConfigFetchedListener mOnConfigFetchedListener;
    /**
     * Maps zone slug to (position to ID) and is filled by the background task; entries are only
     * added or replaced, never cleared between fetches.
     */
    private Map<String,Map<String,Long>> mAdverticumIds = new HashMap<>();
    private boolean mConfigAvailable = false;
    /**
     * Stops a second download from starting while one is running; it is cleared again in
     * onPostExecute.
     */
    private boolean mLoadingConfig = false;

    public CMAConfigManager(Context context, String site, OnConfigFetchedListener onConfigFetchedListener) {
        mContext = context;
        mSite = site;
        mOnConfigFetchedListener = onConfigFetchedListener;
        // With no connection, the listener is called with false before the constructor returns.
        fetchConfig();
    }

    private void fetchConfig() {
        mConfigAvailable = false;
        // A fetch already in progress is reported to the listener as a failure rather than queued.
        if (!hasNetworkConnection() || mLoadingConfig) {
            mOnConfigFetchedListener.onConfigFetched(false);
        } else {
            mLoadingConfig = true;
            new ConfigFetchAsyncTask().execute();
        }
    }

    public Long getAdverticumId(String zoneSlug, String position) {
        if (!mConfigAvailable) {
            return INVALID_ADVERTICUM_ID;
        } else if (mAdverticumIds.containsKey(zoneSlug)) {
            Map<String, Long> adverticumIds = mAdverticumIds.get(zoneSlug);
            if (adverticumIds.containsKey(position)) {
                return adverticumIds.get(position);
            }
        }
        // Fall back to the default zone for this position
        if (zoneSlug != DEFAULT_ZONE_SLUG) {
            return getAdverticumId(DEFAULT_ZONE_SLUG, position);
        }
        return INVALID_ADVERTICUM_ID;
    }

    private boolean hasNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private String getUrl() {
        // The site fills the single %s, e.g. site "news" gives a path ending in "/news.json".
        return String.format(URL, mSite);
    }

    public boolean isConfigAvailable() {
        return mConfigAvailable;
    }

    public interface OnConfigFetchedListener {
        void onConfigFetched(boolean success);
    }

    private class ConfigFetchAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            String response = new NetworkRequest(getUrl()).getResponseString();
            // An empty or null response counts as failure and leaves the stored IDs untouched.
            if (TextUtils.isEmpty(response)) {
                return false;
            }
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String zoneSlug = iterator.next();
                    Map<String, Long> adverticumIds = new HashMap<>();
                    JSONArray zoneArray = json.optJSONArray(zoneSlug);
                    for (int i = 0; i < zoneArray.length(); ++i) {
                        JSONObject banner = zoneArray.optJSONObject(i);
                        // optString and optLong give "" and 0 when a key is missing, so such a
                        // banner is stored under an empty position or with ID 0; a repeated
                        // position keeps the last ID.
                        adverticumIds.put(banner.optString("position"), banner.optLong("adv_id"));
                    }
                    mAdverticumIds.put(zoneSlug, adverticumIds);
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // This runs on the main thread after doInBackground, and it is the only place the
            // availability flag becomes true, once parsing has finished.
            mConfigAvailable = result;
            mLoadingConfig = false;
            mOnConfigFetchedListener.onConfigFetched(result);
        }
    }
}
