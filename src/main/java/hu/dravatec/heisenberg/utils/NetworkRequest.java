/*
 * Performs one blocking HTTP request built from a URL, a method, headers and optional form
 * parameters, and returns the body text. Configure the object through the setters before calling
 * getResponseString, which reads them when it opens the connection. A 200 response is URL-decoded
 * and returned. Any other status, or any exception, makes the method return null, and only a
 * non-200 status also notifies the optional error listener on the main thread.
 */
package hu.dravatec.heisenberg.utils;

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

public class NetworkRequest {
    private String mUrl;
    /**
     * Stays GET unless setRequestMethod changes it.
     */
    private String mRequestMethod = "GET";
    private Map<String, String> mRequestHeader = new HashMap<>();
    private String mBody;
    private NetworkRequest.OnErrorListener mErrorListener;
    /**
     * Starts as an empty map, so no body is written unless non-empty parameters are supplied.
     */
    private HashMap<String, String> postDataParams = new HashMap<>();

    public NetworkRequest(String url) {
        this.mUrl = url;
    }

    /**
     * Blocks on network I/O, so it must run off the Android main thread.
     */
    @Nullable
    public String getResponseString() {
        InputStream inputStream = null;

        try {
            URL url = new URL(this.mUrl);
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod(this.mRequestMethod);
            con.setUseCaches(false);
            // Connecting and reading each time out after 2000 ms; a timeout surfaces as an
            // IOException and yields null.
            con.setReadTimeout(2000);
            con.setConnectTimeout(2000);
            con.setDoInput(true);

            // Headers are set before the output stream is opened, because request properties can
            // no longer be changed once the connection is established.
            for (String key : this.mRequestHeader.keySet()) {
                con.setRequestProperty(key, this.mRequestHeader.get(key));
            }

            // Only a non-null, non-empty map produces a body, written as UTF-8
            // "key=value&key=value".
            if (postDataParams != null && postDataParams.size() > 0) {
                con.setDoOutput(true);
                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();
            }

            // Has no effect if opening the output stream already connected.
            con.connect();
            final int responseCode = con.getResponseCode();
            // Only 200 counts as success, so even other 2xx codes are read from the error stream.
            // If getErrorStream returns null, creating the reader below throws, and the catch-all
            // returns null.
            if(responseCode == 200) {
                inputStream = con.getInputStream();
            } else {
                inputStream = con.getErrorStream();
            }
            // Uses the platform default charset, which on Android is UTF-8.
            InputStreamReader reader = new InputStreamReader(inputStream);
            char[] buffer = new char[128];
            StringBuilder responseString = new StringBuilder();
            int len = 0;
            // read returns -1 at end of stream, which ends the loop; a zero-length read appends
            // nothing.
            while((len = reader.read(buffer, 0, buffer.length)) >= 0) {
                responseString.append(buffer, 0, len);
            }
            // A non-200 response is logged with its body and URL, then falls through to return
            // null.
            if(responseCode != 200) {
                Log.d("NetworkRequest", "Error: ResponseCode = " + responseCode + "\nResponseString = " + responseString.toString() + "\nURL was: " + mUrl);
                if(this.mErrorListener != null) {
                    // Posting to the main looper runs the listener on the UI thread whatever
                    // thread made the request; responseCode is final so the Runnable can capture
                    // it.
                    Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            NetworkRequest.this.mErrorListener.onError(responseCode, NetworkRequest.this.mUrl);
                        }
                    });
                }
            } else {
                String result = responseString.toString();
                // Protect literal '+' characters from being decoded as spaces
                try {
                    // For example, "a+b%20c" becomes "a[PLUS]b%20c", decodes to "a[PLUS]b c" and
                    // is returned as "a+b c".
                    result = result.replace("+", "[PLUS]");
                    result = URLDecoder.decode(result, "utf-8");
                    return result.replace("[PLUS]", "+");
                } catch (Throwable decodeError) {
                    decodeError.printStackTrace();
                    return result.replace("[PLUS]", "+");
                }
            }
        } catch (MalformedURLException malformedUrlException) {
            malformedUrlException.printStackTrace();
        } catch (ProtocolException protocolException) {
            protocolException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            // Closes whichever stream was read; stays null when the failure happened before a
            // response arrived.
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Replaces the current map rather than merging into it; null is accepted and means no body.
     */
    public void setPostDataParams(HashMap<String, String> hashMap) {
        this.postDataParams = hashMap;
    }

    /**
     * For example, {"user_id": "a b"} becomes "user_id=a+b", because URLEncoder encodes spaces as
     * "+". Pair order follows HashMap iteration. A null value makes encode throw, and
     * getResponseString then returns null.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{
        StringBuilder stringBuilder = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if(first)
                first = false;
            else
                stringBuilder.append("&");

            stringBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            stringBuilder.append("=");
            stringBuilder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return stringBuilder.toString();
    }

    /**
     * Takes effect when getResponseString opens the connection; an unsupported method throws
     * ProtocolException there and yields null.
     */
    public void setRequestMethod(String method) {
        this.mRequestMethod = method;
    }

    /**
     * Setting the same header name again replaces the earlier value.
     */
    public void addHeader(String header, String value) {
        this.mRequestHeader.put(header, value);
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    /**
     * Called only for non-200 responses whose body was read, not for exceptions.
     */
    public void setErrorListener(NetworkRequest.OnErrorListener listener) {
        this.mErrorListener = listener;
    }

    public interface OnErrorListener {
        void onError(int responseCode, String url);
    }
}
