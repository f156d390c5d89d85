/*
 * Sends a form-encoded POST to a fixed URL on an AsyncTask background thread and logs the reply on
 * the UI thread. The second constructor builds a body with a single user_id field.
 */
package hu.dravatec.heisenberg.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

public class CommunicationTask extends AsyncTask<String,Void,String> {

    private static final String TAG = "CommunicationTask";
    private String url;
    private HashMap<String,String> postData;

    public CommunicationTask(String url, HashMap<String,String> postData) {
        this.postData = postData;
        this.url = url;
    }

    public CommunicationTask(String url, String user_id) {
        postData = new HashMap<>();
        postData.put("user_id", user_id);
        this.url = url;
    }

    /**
     * Ignores the execute() arguments because the URL and body come from the constructor. A null
     * or empty map skips setPostDataParams, so NetworkRequest keeps its own empty map and writes
     * no body.
     */
    @Override
    protected String doInBackground(String... strings) {
        Log.d(TAG, url);
        NetworkRequest networkRequest = new NetworkRequest(url);
        networkRequest.setRequestMethod("POST");
        networkRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
        if (postData != null && postData.size() > 0) {
            networkRequest.setPostDataParams(postData);
        }
        return networkRequest.getResponseString();
    }

    @Override
    protected void onPostExecute(String response) {
        // Concatenating with an empty string turns a null response, which is how a failed request
        // comes back, into the text "null".
        Log.d(TAG, "" + response);
    }
}
