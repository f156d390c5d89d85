/*
 * Calls the advert service on background threads and reports each result through
 * OnAdverticumResponseListener on the main thread. getAdverticumUserId fetches a user ID and
 * passes it on as a BigInteger. getAdverticumConfig uses that ID together with the app and zone
 * IDs to request a zone's markup, posting location and custom targeting, and passes on an
 * AdverticumResponseEntity. Both methods report failure as (false, null).
 */
package hu.dravatec.cmadvertisement;

import android.os.AsyncTask;
import android.text.TextUtils;

import hu.dravatec.cmadvertisement.entities.AdverticumResponseEntity;
import hu.dravatec.cmadvertisement.utils.NetworkRequest;
import hu.dravatec.cmadvertisement.utils.Targeting;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CMAdverticumHelper {

    // The advert service; a setting that the start and the tests point at the stand-in.
    public static String BASE_URL = "http://forrest.adverticum.net";
    private static final String GET_USER_ID_URL = "/iaur";
    /**
     * String.format fills the placeholders in order with the app ID, user ID and zone ID.
     */
    private static final String GET_ADVERT_ZONE_URL = "/ia/?types=MARKUP&appid=%s&userid=%s&zoneid=%s&width=9999&height=9999&delayed=1";
    private static final boolean DELAYED_ADVERT_TRACKING = true;

    public static void getAdverticumUserId(final OnAdverticumResponseListener listener) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                NetworkRequest request = new NetworkRequest(BASE_URL + GET_USER_ID_URL);
                return request.getResponseString();
            }

            @Override
            protected void onPostExecute(String response) {
                boolean success = !TextUtils.isEmpty(response);
                try {
                    // The body must be a plain decimal number, e.g. "12345" yields BigInteger
                    // 12345; anything else throws NumberFormatException and is reported as a
                    // failure.
                    listener.onResponse(success, success ? new BigInteger(response) : null);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    listener.onResponse(false, null);
                }
            }
        }.execute();
    }

    public static void getAdverticumConfig(final long adverticumAppId, final BigInteger adverticumUserId, final long adverticumZoneId, final List<String> keywords, final Map<String, String> additionalCustomTargets, final OnAdverticumResponseListener listener, final NetworkRequest.OnErrorListener errorListener) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // BASE_URL is joined before formatting, so the %s placeholders come only from the
                // zone path; %s prints the BigInteger in decimal.
                NetworkRequest request = new NetworkRequest(String.format(BASE_URL + GET_ADVERT_ZONE_URL, adverticumAppId, adverticumUserId, adverticumZoneId));
                request.setRequestMethod("POST");
                request.addHeader("Content-Type", "application/json");
                request.addHeader("Accept", "application/json");

                // Newlines are stripped so each string fits inside a one-line JSON string value.
                String locationStr = Targeting.getLocationString().replace("\n", "");
                String customTargetStr = Targeting.getCustomTargetString(keywords, additionalCustomTargets).replace("\n", "");

                // The body is built by concatenation, so both strings go in as they are, e.g. {
                // "location" : "X","customtarget" : "Y"}.
                String body = "{ \"location\" : \"" + locationStr + "\",\"customtarget\" : \"" + customTargetStr + "\"}";

                request.setBody(body);
                // Set before getResponseString runs so the request can report errors to
                // errorListener.
                request.setErrorListener(errorListener);
                return request.getResponseString();
            }

            @Override
            protected void onPostExecute(String response) {
                JSONObject json = null;
                boolean success = !TextUtils.isEmpty(response);
                try {
                    json = success ? new JSONObject(response) : null;
                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                    json = null;
                }
                // An empty response, or one that fails to parse as a JSON object, yields (false,
                // null); otherwise the parsed object is wrapped in AdverticumResponseEntity.
                listener.onResponse(success, success ? new AdverticumResponseEntity(json) : null);
            }
        }.execute();
    }

    public interface OnAdverticumResponseListener {
        /**
         * response holds a BigInteger from getAdverticumUserId or an AdverticumResponseEntity from
         * getAdverticumConfig, and it is null whenever success is false.
         */
        void onResponse(boolean success, Object response);
    }

}
