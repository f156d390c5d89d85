/*
 * Renders an HTML advert inside a WebView. getView turns the html_content JSON array into markup,
 * wraps it in a page template that sets a base URL and loads the advert service script, then loads
 * that page. A WebViewClient keeps navigation out of the WebView and opens URLs in an external
 * activity. It also watches resource requests so that taps on links or linked images open outside.
 * destroy unhooks, blanks, detaches and destroys the WebView before releasing the context.
 */
package hu.dravatec.cmadvertisement.adverts.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hu.dravatec.cmadvertisement.CMAdvertisement;
import hu.dravatec.cmadvertisement.adverts.AdvertView;
import hu.dravatec.cmadvertisement.entities.AdverticumResponseEntity;
import hu.dravatec.cmadvertisement.utils.CMALog;
import hu.dravatec.cmadvertisement.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

public class WebAdvertView extends AdvertView {

    public static final String NAME = "WebView";
    public static final String TAG = "WebAdvertView";
    private static final String DEFAULT_BASE_URL = "http://mobile.portal.example";
    /**
     * Config option key whose value is the JSON array that becomes the page body.
     */
    public static final String OPTION_HTML = "html_content";
    // The advert service's script; a setting that the start and the tests point at the stand-in.
    public static String SCRIPT_URL = "http://ad.adverticum.net/g3.js";
    /**
     * Filled by String.format with, in order, the base URL, the script URL and the body markup.
     */
    private static final String BASE_HTML = "<!DOCTYPE html>"
            + "<html>"
            + "<head>"
            + "<base href=\"%s\">"
            + "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />"
            + "<script type=\"text/javascript\" src=\"%s\"></script>"
            + "</head>"
            + "<body style=\"text-align: center;\">%s</body>"
            + "</html>";

    /**
     * Replaced on each getView call, and set back to null by destroy.
     */
    private WebView mWebView;

    public WebAdvertView(Context context, ViewGroup parent, AdverticumResponseEntity response, String channel) {
        super(context, parent, response, channel);

        setCustomOnClickHanding(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View getView() {

        // WebView construction can throw on some devices; a plain empty View is then returned and
        // nothing else is set up.
        try {
            mWebView = new WebView(getContext().getApplicationContext());
        } catch (Exception exc) {
            return new View(getContext());
        }

        try {
            // The option must parse as a JSON array; otherwise JSONException skips all setup
            // below, and the unconfigured WebView is returned empty.
            JSONArray data = new JSONArray(getConfig().getOption(OPTION_HTML));
            String htmlStr = String.format(BASE_HTML, getBaseUrl(), SCRIPT_URL, Utils.jsonToHtml(data));
            // Entity-encoded quotes and angle brackets are turned back into characters so the
            // advert markup is parsed as HTML; for example, "&lt;a href=&quot;x&quot;&gt;" becomes
            // "<a href='x'>".
            htmlStr = htmlStr.replace("&quot;", "'").replace("&lt;", "<").replace("&gt;", ">");

            // JavaScript must be on for the advert script loaded in the head to run.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // Page console output is logged as "message @ line: source", and returning
                    // true marks the message as handled.
                    CMALog.log(NAME, String.format("%s @ %d: %s",
                            consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId()));
                    return true;
                }
            });
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every navigation is consumed because the method returns true, so the WebView
                    // never leaves the advert page; an empty URL is simply dropped.
                    if (!"".equals(url)) {
                        // Start the desired activity if the URL isn't ""
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing component and selector keeps resolution to the view action, the
                        // data and the BROWSABLE category. NEW_TASK is required when starting an
                        // activity from a non-activity context.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        List<ResolveInfo> packages = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                        // With no matching activity, startActivity would throw, so a cancelable
                        // alert with a single close button is shown instead.
                        boolean ok = packages.size() > 0;

                        if (ok) {
                            getContext().startActivity(intent);
                        } else {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Figyelmeztetés!")
                                    .setMessage("Nincs megfelelő alkalmazás (böngésző) telepítve készülékére, ami alkalmas lenne a hivatkozás megnyitására.")
                                    .setNeutralButton("Bezár", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setCancelable(true)
                                    .create()
                                    .show();
                        }
                    }

                    return true;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {

                    // shouldInterceptRequest runs off the UI thread, so the hit-test check is
                    // posted to the UI thread, where WebView methods must be called.
                    mWebView.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // The hit test describes the element the user last touched; a
                                // request whose URL matches that element is treated as a tap on
                                // it.
                                WebView.HitTestResult result = mWebView.getHitTestResult();
                                if (result == null) {
                                    return;
                                }

                                switch (result.getType()) {

                                    // For a text link, getExtra holds the href, so a matching
                                    // request stops loading and is opened outside.
                                    case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                                        if (url.equals(result.getExtra())) {
                                            view.stopLoading();
                                            openURL(view, url);
                                        }
                                        break;
                                    // For an image inside a link, getExtra holds the image source.
                                    // The link href is therefore fetched asynchronously with
                                    // requestFocusNodeHref, which puts it under the "url" key of
                                    // the message's data.
                                    case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                                        // The no-argument Handler binds to the current looper,
                                        // which is the UI thread because this code runs inside the
                                        // posted Runnable.
                                        Handler handler = new Handler() {

                                            @Override
                                            public void handleMessage(Message msg) {
                                                Bundle data = msg.getData();
                                                String msgUrl = (String) data.get("url");
                                                if (url.equals(msgUrl)) {
                                                    view.stopLoading();
                                                    openURL(view, msgUrl);
                                                }
                                            }
                                        };

                                        Message msg = handler.obtainMessage();

                                        // a fokuszban levo node href-jet a handlernek kuldi
                                        mWebView.requestFocusNodeHref(msg);

                                        break;
                                }
                            } catch (NullPointerException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                    // The request itself is never blocked; the default response lets the WebView
                    // load the resource while the posted check runs later.
                    return super.shouldInterceptRequest(view, url);
                }

                // Builds the same browsable, new-task view intent as shouldOverrideUrlLoading and
                // starts it directly.
                private synchronized void openURL(final WebView view, final String url) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);

                }

                // On Lollipop and later the URL comes from the request object and is forwarded to
                // the string overload, so both paths share one check.
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
                    return shouldInterceptRequest(view, request.getUrl().toString());
                }
            });

            String baseUrl = getBaseUrl();
            mWebView.setTag(System.currentTimeMillis());

            // From KitKat the base URL is passed to loadDataWithBaseURL; older versions use
            // loadData with a base tag injected into the head instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                mWebView.loadDataWithBaseURL(
                        baseUrl,
                        htmlStr,
                        "text/html; charset=UTF-8",
                        null,
                        null);
            } else {
                mWebView.loadData(injectBaseHref(htmlStr, baseUrl), "text/html; charset=UTF-8", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mWebView;
    }

    /**
     * Uses DEFAULT_BASE_URL when the library-wide base URL is null or empty, since
     * TextUtils.isEmpty covers both cases.
     */
    private String getBaseUrl() {
        String baseUrl = CMAdvertisement.getBaseUrl();
        return TextUtils.isEmpty(baseUrl) ? DEFAULT_BASE_URL : baseUrl;
    }


    /**
     * Detaches the WebView from a ViewGroup parent, if it has one, so it is out of the view
     * hierarchy before destroy is called on it.
     */
    private static void removeParent(WebView webView) {
        final ViewParent viewParent = webView.getParent();
        if (viewParent != null && viewParent instanceof ViewGroup) {
            CMALog.log(NAME, "removeParent() - OK");
            ((ViewGroup) viewParent).removeView(webView);
        }
    }


    @Override
    public void destroy() {
        // Clients are removed first so no callback of this class runs during teardown. Scripts are
        // then disabled and the page is blanked. The view is detached before destroy, and the
        // reference is cleared last.
        if (mWebView != null) {
            CMALog.log(NAME, "gc()");
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.clearHistory();
            mWebView.onPause();
            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.loadUrl("about:blank");
            removeParent(mWebView);
            // NOTE: pauseTimers() pauses JavaScript execution for ALL WebViews,
            // so resumeTimers() is called right after it.
            mWebView.pauseTimers();
            mWebView.resumeTimers();

            mWebView.destroy();
            mWebView = null;

            // Finalization and garbage collection are only requested when a WebView existed, while
            // destroyContext runs in every case.
            System.runFinalization();
            System.gc();
        }

        destroyContext();
    }

    /**
     * Adds a base tag after each "<head>" occurrence; for example, with base B, "<head>" becomes
     * "<head><base href=\"B\">".
     */
    private String injectBaseHref(String html, String baseUrl) {
        return html.replace("<head>", "<head><base href=\"" + baseUrl + "\">");
    }
}
