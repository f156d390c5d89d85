/*
 * Runs one HTTP request through HttpURLConnection on the calling thread and returns the body of a
 * 200 response as a URL-decoded string. The URL is fixed at construction, and the method, headers,
 * form parameters, raw body and error listener are held in fields, so they must be set before
 * getResponseString is called. Form parameters are written before the raw body. For any other
 * status code, the error body is read and logged, the listener is posted to the main looper, and
 * null is returned.
 */
package com.fenravo.mozi24.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple HTTP request helper that returns the response as a string and can send POST data.
 * Non-200 responses are reported through an optional OnErrorListener.
 */
public class NetworkRequest {
    /**
     * Header names map to values; calling addHeader again with the same name replaces the earlier
     * value, and every entry is applied to the connection.
     */
    private Map<String, String> mRequestHeader;
    /**
     * A form body is sent only when this map is non-null and non-empty; setPostDataParams can
     * replace it with null.
     */
    private HashMap<String, String> postDataParams;
    /**
     * Sent verbatim whenever it is non-null, after any form parameters, so both can end up in one
     * request body.
     */
    private String postDataRaw;
    private String mRequestMethod = "GET";
    private String mBody, mUrl;
    private OnErrorListener mErrorListener;

    public NetworkRequest(String url) {
        mRequestHeader = new HashMap<>();
        postDataParams = new HashMap<>();
        mUrl = url;
    }

    /**
     * Executes the request with the headers added by the caller.
     * Errors are logged; set an error listener to be notified of non-200 responses.
     * @return The response from the fetched URL, or null on failure
     */
    @Nullable
    public String getResponseString() {
        String output = null;
        int responseCode;

        InputStream is = null;
        InputStreamReader isr = null;

        try {
            URL url = new URL(mUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(mRequestMethod);
            conn.setUseCaches(false);
            // Both limits are 2000 ms: one for connecting, the other for each wait while reading.
            conn.setReadTimeout(2000);
            conn.setConnectTimeout(2000);

            conn.setDoInput(true);

            for (String key : mRequestHeader.keySet()) {
                conn.setRequestProperty(key, mRequestHeader.get(key));
            }

            // Writes the form body, for example {"a":"1 2"} becomes "a=1+2", and closes the output
            // stream before the response is requested.
            if (postDataParams != null && postDataParams.size() > 0) {
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();
            }

            if (postDataRaw != null) {
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataRaw);
                writer.flush();
                writer.close();
                os.close();
            }

            conn.connect();

            // Sends the request if it has not gone out yet, then blocks until the status line
            // arrives.
            responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                isr = new InputStreamReader(is);
                // Reads 128 chars at a time until read returns -1; the reader uses the platform
                // default charset.
                char[] inputBuffer = new char[128];
                StringBuilder sb = new StringBuilder();
                int l;
                // Fill the Buffer with data from the stream
                while ((l = isr.read(inputBuffer, 0, inputBuffer.length)) >= 0) {
                    sb.append(inputBuffer, 0, l);
                }
                // Protect literal '+' characters from being decoded as spaces
                String decoded = sb.toString();
                try {
                    // URLDecoder would turn '+' into a space, so it is masked first: "a+b%20c"
                    // becomes "a[PLUS]b%20c", decodes to "a[PLUS]b c", and is restored to "a+b c".
                    decoded = decoded.replace("+", "[PLUS]");
                    output = URLDecoder.decode(decoded, "utf-8");
                    output = output.replace("[PLUS]", "+");
                } catch (Throwable e) {
                    e.printStackTrace();
                    // If decoding fails, for example on "%zz", the undecoded text is returned with
                    // the '+' characters restored.
                    output = decoded.replace("[PLUS]", "+");
                }
            } else {
                // error responses carry their body in the error stream
                is = conn.getErrorStream();
                isr = new InputStreamReader(is);
                char[] inputBuffer = new char[128];
                StringBuilder sb = new StringBuilder();
                int l;
                // Fill the Buffer with data from the stream
                while ((l = isr.read(inputBuffer, 0, inputBuffer.length)) >= 0) {
                    sb.append(inputBuffer, 0, l);
                }

                Log.d("NetworkRequest", "Error: ResponseCode = "
                        + responseCode
                        + "\n" + "ResponseString = "
                        + sb.toString()
                        + "\n" + "URL was: " + mUrl);

                if (mErrorListener != null) {
                    // The anonymous Runnable needs an effectively final copy of the status code.
                    final int finalResponseCode = responseCode;
                    // The callback runs later on the main thread; this method has already returned
                    // null by then.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mErrorListener.onError(finalResponseCode, mUrl);
                        }
                    });
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Closing the underlying stream is enough, since the reader only wraps it.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return output;
    }

    public void setPostDataParams(HashMap<String, String> params) {
        postDataParams = params;
    }

    public void setPostDataRaw(String raw) {
        postDataRaw = raw;
    }

    /**
     * Joins the pairs in HashMap iteration order, so their order is unspecified:
     * {"a":"1","b":"x&y"} becomes "a=1&b=x%26y" or "b=x%26y&a=1".
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    public void setRequestMethod(String method) {
        mRequestMethod = method;
    }

    public void addHeader(String key, String value) {
        mRequestHeader.put(key, value);
    }

    public void setBody(String body) {
        mBody = body;
    }

    public void setErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    /**
     * Receives the status code of a non-200 response and the URL that was requested.
     */
    public interface OnErrorListener {
        void onError(int responseCode, String url);
    }
}
