/*
 * Blocking HTTP helper. The constructor sets the URL, and the setters add the method, headers,
 * body and error listener. getResponseString then sends the request on the calling thread and
 * returns the decoded text. Non-200 replies return null and are reported to the listener on the
 * main thread. Exceptions are printed, not thrown.
 */
package hu.dravatec.cmadvertisement.utils;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class NetworkRequest {
    private String mUrl;
    private String mRequestMethod = "GET";
    private Map<String, String> mRequestHeader = new HashMap<>();
    private String mBody;
    private OnErrorListener mErrorListener;

    /**
     * Returns null on a non-200 status or if anything fails before the body is read. Connect and
     * read timeouts are 2000 ms each.
     */
    @Nullable
    public String getResponseString() {
        String responseString = null;
        InputStream is = null;
        try {
            URL url = new URL(mUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod(mRequestMethod);
            conn.setUseCaches(false);
            conn.setReadTimeout(2000);
            conn.setConnectTimeout(2000);
            conn.setDoInput(true);

            // Headers are applied before any body write, because writing opens the connection and
            // later header changes would not be sent.
            for (String key : mRequestHeader.keySet()) {
                conn.setRequestProperty(key, mRequestHeader.get(key));
            }

            if (!TextUtils.isEmpty(mBody)) {
                // The body goes out as UTF-8.
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

                wr.write(mBody.getBytes("UTF-8"));
                wr.close();
            }

            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else {
                // error responses carry their body in the error stream
                is = conn.getErrorStream();
                if (is == null) {
                    is = conn.getInputStream();
                }
            }

            // No charset is passed, so the reader uses the platform default charset, even though
            // the body is sent as UTF-8.
            InputStreamReader streamReader = new InputStreamReader(is);

            // reading characters from stream
            char[] charBuffer = new char[128];
            StringBuilder builder = new StringBuilder();
            int charsRead;
            // read returns -1 at end of stream, which ends the loop. Chunks of up to 128 chars are
            // appended as they arrive.
            while ((charsRead = streamReader.read(charBuffer, 0, charBuffer.length)) >= 0) {
                builder.append(charBuffer, 0, charsRead);
            }

            responseString = builder.toString();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // URLDecoder would turn '+' into a space, so pluses are masked first. Example:
                // "a+b%20c" becomes "a[PLUS]b%20c", then "a[PLUS]b c", then "a+b c".
                responseString = responseString.replace("+", "[PLUS]");
                try {
                    responseString = URLDecoder.decode(responseString, "utf-8");
                    responseString = responseString.replace("[PLUS]", "+");
                } catch (Throwable t) {
                    t.printStackTrace();
                    // If decoding fails, the undecoded text is returned with its pluses restored.
                    responseString = responseString.replace("[PLUS]", "+");
                }
            } else { //Hiba történt a válasz lekérdezése során
                CMALog.log("NetworkRequest", "Error: ResponseCode = " + responseCode + "\nResponseString = " + responseString + "\nURL was: " + mUrl);
                if (mErrorListener != null) {
                    // Posting to the main looper lets the listener touch UI even though this
                    // method runs on a worker thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mErrorListener.onError(responseCode, mUrl);
                        }
                    });
                }
                return null;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return responseString;
    }

    public NetworkRequest(String url) {
        mUrl = url;
    }

    public void setRequestMethod(String requestMethod) {
        mRequestMethod = requestMethod;
    }

    public void addHeader(String key, String value) {
        mRequestHeader.put(key, value);
    }

    public void setBody(String body) {
        mBody = body;
    }

    public void setErrorListener(OnErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    public interface OnErrorListener {
        void onError(int responseCode, String requestUrl);
    }
}
