/*
 * A WebView that shows an ad page for one zone and asks for a fresh page whenever a
 * "gotSignalStrength" notification arrives. init reads the zone from the adCtsZone XML attribute,
 * installs a WebViewClient that hands tapped links to outside activities, turns on JavaScript and
 * exposes this view to page script. fireAd builds a query from the zone, the position, a random
 * number and whichever device details CtsAdViewSettings allows, then loads the ad page under
 * adPageBase. The page can call resize to set the view's height. onDetachedFromWindow drops the
 * subscription made in init.
 */
package hu.dravatec.om.ctsadvertismentview.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import hu.dravatec.om.ctsadvertismentview.CtsAd;
import hu.dravatec.om.ctsadvertismentview.R;
import hu.dravatec.om.ctsadvertismentview.utils.ConnectivityUtils;
import hu.dravatec.om.ctsadvertismentview.utils.CtsAdViewSettings;
import hu.dravatec.om.ctsadvertismentview.utils.NotificationCenter;

import java.io.FileNotFoundException;

/**
 * WebView, amely a megjelenítendő reklámokat fogja tartalmazni
 */
public class CtsAdView extends WebView {

    private static final String TAG = "CtsAdView";
    /**
     * Always the first entry of the extra parameters, so the raw list and its Base64 copy are
     * never empty.
     */
    private static final String USERDB_ID = "70";

    // Where the advert pages are served from; the example and the tests point it at the stand-in.
    public static String adPageBase = "https://stat.example/mobile_group/ads/";

    /**
     * Kept so that onDetachedFromWindow can remove the very instance that was registered.
     */
    private NotificationCenter.NCObserver gotSignalStrengthObserver = null;

    /**
     * Sent as ctsZone; it comes from XML in init or from setCtsSlug, and falls back to "default"
     * when the attribute is absent.
     */
    private String ctsSlug;
    /**
     * Converts the height the page passes to resize into device pixels.
     */
    private float displayDensity;
    /**
     * Sent as ctsPosition on every request unless changed through setCtsPosition.
     */
    private String ctsPosition = "default";

    public CtsAdView(Context context) {
        super(context);
        init(null, 0);
    }

    public CtsAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CtsAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void init(AttributeSet attrs, int defStyle) {

        displayDensity = getContext().getResources().getDisplayMetrics().density;

        // In the layout editor init stops here, so previews never touch CtsAd, the network,
        // WebView settings or the notification registry.
        if (isInEditMode()) {
            return;
        }

        // Without a network the view is still set up: fireAd loads the page once there is one.
        if(!ConnectivityUtils.isConnected(CtsAd.getContext())) {
            Log.i(TAG, "No network connection");
        }

        // With null attrs (the one-argument constructor) no value is found, so ctsSlug falls back
        // to "default". The array must be recycled at the end of init.
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CtsAdView, defStyle, 0);

        ctsSlug = a.getString(
                R.styleable.CtsAdView_adCtsZone);

        if(ctsSlug == null) {
            ctsSlug = "default";
        }

        // Transparent, so the host layout shows wherever the page paints nothing.
        setBackgroundColor(Color.TRANSPARENT);

        final WebChromeClient webChromeClient = new WebChromeClient();
        setWebChromeClient(webChromeClient);

        final WebViewClient webViewClient = new WebViewClient(){
            // Itt elkapjuk a redirecteket és megnyitjuk őket.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Nem tudjuk a link nyitásának helyét (self, _top, _blank?), de mindegyikre el kell indítania
                // az oldalt.
                Log.i(TAG, url);
                // Each non-empty URL is handed to an outside activity, and true is returned in
                // every case, so the WebView itself never navigates away from the ad page.
                if(!"".equals(url)) {
                    Log.i(TAG, "Caught: " + url);

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    // Needed because getContext() need not be an Activity, and starting an
                    // activity from another kind of context requires a new task.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Checks that some app can handle the intent, because startActivity throws
                    // ActivityNotFoundException when none can; if none exists, a warning dialog is
                    // shown instead.
                    boolean intentSafe = getContext().getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
                    if(intentSafe) {
                        getContext().startActivity(i);
                    } else {
                        new AlertDialog.Builder(getContext())
                                .setTitle("Figyelmeztetés!")
                                .setMessage("Nincs megfelelő alkalmazás (böngésző) telepítve készülékére, ami alkalmas lenne a hivatkozás megnyitására.")
                                .setNeutralButton("Bezár", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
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

            // Itt elkapjuk a redirecteket és ebbe elvileg bele is kell futnunk (bár elvileg elkapnuk fent, a shouldOverrideUrlLoading-ban).
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {

                // shouldInterceptRequest is called off the UI thread, while the hit test must be
                // read on it, so the check is posted to this view.
                CtsAdView.this.post(new Runnable() {
                    @Override
                    public void run() {

                        // The hit test describes the element last touched. Matching its link
                        // against the requested URL is how a tap on the ad is told apart from the
                        // page's own loads.
                        HitTestResult result = getHitTestResult();

                        if(result != null) {
                            Log.i(TAG, "Extra hit: " + result.getExtra());
                            Log.i(TAG, "url: " + url);

                            switch (result.getType()) {
                                // For a plain link, getExtra holds the href, so it can be compared
                                // directly with the URL.
                                case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                                    // Ha elkaptuk az adott url-t, akkor az meg fog egyezni az adott pozicióban feltolt kattintható html elem adataival.
                                    if (url.equals(result.getExtra())) {
                                        // Leállítjuk a meglévő requestet
                                        view.stopLoading();
                                        openURL(view, url);
                                    }
                                    break;
                                // For an image link, getExtra holds the image source rather than
                                // the href, so requestFocusNodeHref fetches the href into the
                                // message data under "url", and the comparison happens
                                // asynchronously.
                                case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
                                    // Létrehozzuk a kezelőt, amivel a belőle érhető redirect URL-t lekérjük
                                    Handler handler = new Handler(){
                                        public void handleMessage(Message msg) {
                                            String hrefUrl = (String)msg.getData().get("url");

                                            // Csak akkor történjen működés, ha a kért URL megegyezik a belsől kivettel.
                                            if (url.equals(hrefUrl)) {
                                                // Leállítjuk a meglévő requestet
                                                view.stopLoading();
                                                openURL(view, hrefUrl);
                                            }
                                        }

                                    };
                                    Message msg = handler.obtainMessage();
                                    // Elindítjuk az URL lekérését
                                    requestFocusNodeHref(msg);
                                    break;
                                }
                                default:
                                    break;
                            }

                        }
                    }
                });

                // The default response is always returned; the interception only schedules the tap
                // check, and the request goes on unless stopLoading cancels it.
                return super.shouldInterceptRequest(view, url);
            }

            private synchronized void openURL(WebView view, String url) {

                // The id comparison only feeds the log line.
                boolean isItSame = getId() == view.getId();
                Log.i(TAG, isItSame ? "Same" : "Wow");

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Unlike shouldOverrideUrlLoading, this path starts the activity without first
                // checking that a handler exists.
                getContext().startActivity(i);
            }

            // Itt elkapjuk a redirecteket és ebbe elvileg bele is kell futnunk (bár elvileg elkapnuk fent, a shouldOverrideUrlLoading-ban).
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                // The newer overload delegates to the string version, so both signatures run the
                // same tap check.
                return shouldInterceptRequest(view, request.getUrl().toString());
            }
        };
        setWebViewClient(webViewClient);

        // Dropping cache and history here, and again in fireAd, means each ad page is fetched
        // fresh.
        clearCache(true);
        clearHistory();

        // JavaScript is required for the page to reach resize through the interface added below.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDefaultTextEncodingName("UTF-8");
        setPadding(0, 0, 0, 0);

        // Eseményre iratkozás
        gotSignalStrengthObserver = NotificationCenter.addObserver("gotSignalStrength", new NotificationCenter.NCObserver() {
            @Override
            public void update(Object sender, Object message) {
                try {
                    fireAd();
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });

        // Page script reaches this view as MyApp; on current systems only methods annotated
        // @JavascriptInterface, here resize, are callable from the page.
        addJavascriptInterface(this, "MyApp");

        // Recycled only after ctsSlug has been read; the array must not be used after this.
        a.recycle();
    }

    /**
     * Called on the JavaScript bridge thread, so the layout change is posted to the UI thread.
     * Height is yPx times density, truncated: 50 at density 1.5 gives 75 px. Width is always
     * MATCH_PARENT, and a parent other than the three layouts handled leaves the size unchanged.
     */
    @JavascriptInterface
    public void resize(final float yPx) {
        this.post(new Runnable() {
            @Override
            public void run() {
                ViewParent parent = getParent();
                if(parent instanceof LinearLayout) {
                    CtsAdView.this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (yPx * displayDensity)));
                } else if(parent instanceof FrameLayout) {
                    CtsAdView.this.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, (int) (yPx * displayDensity)));
                } else if(parent instanceof RelativeLayout) {
                    CtsAdView.this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (yPx * displayDensity)));
                }
            }
        });
    }

    /**
     * Kérése a reklámnak az adott zónán
     */
    public synchronized void fireAd() throws FileNotFoundException {

        // While offline, no page is loaded; the next notification or call tries again.
        if(!ConnectivityUtils.isConnected(CtsAd.getContext())) {
            Log.i(TAG, "No network connection");
            return;
        }

        clearHistory();
        clearCache(true);

        // The random number makes each query string distinct, e.g.
        // "?ctsZone=default&ctsPosition=default&rand=0.42".
        String url = "?ctsZone=" + ctsSlug + "&ctsPosition=" + ctsPosition + "&rand=" + Math.random();

        // Raw+b64
        // Kötelező a USERDB_ID-nak előfordulnia.
        String rawExtraParams = "userdb_id=" + USERDB_ID;

        // Akkumulátor töltési szintje
        if(CtsAdViewSettings.isTargetBatteryLevel()) {
            rawExtraParams += "&batteryLevel=" + CtsAd.getBatteryLevel();
        }
        // Wifi topológiai állapot (csatlakoztatva - nem csatlakoztatva)
        if (CtsAdViewSettings.isTargetOnWifi()) {
            rawExtraParams += "&onWifi=" + CtsAd.isOnWifi();
        }
        // Mobil topológiai állapot
        if (CtsAdViewSettings.isTargetOnCellular()) {
            rawExtraParams += "&onCellular=" + CtsAd.isOnCellular();
        }
        // Wifi jelerőssége
        if (CtsAdViewSettings.isTargetWifiSignalStrength()) {
            rawExtraParams += "&wifiSignalStrength=" + CtsAd.getWifiSignalStrength();
        }
        // Mobil jelerőssége
        if (CtsAdViewSettings.isTargetSignalStrength()) {
            rawExtraParams += "&signalStrength=" + CtsAd.getSignalStrength();
        }
        // Mobil hálózat neve
        if (CtsAdViewSettings.isTargetProviderName()) {
            // Only the provider name is URI-encoded; the other raw values are appended as their
            // string form.
            rawExtraParams += "&providerName=" + Uri.encode(CtsAd.getProviderName());
        }

        // Helymeghatározási adatok
        if (CtsAdViewSettings.isTargetLocation()) {

            // Egyenlőre csak akkor adja hozzá a paramétereket az url-hez, a hely adatokat hogyha pozitívak.
                // Szélességi fok
            Double latitude = CtsAd.getLatitude();
            // Only strictly positive coordinates are added; zero or negative values leave the key
            // out.
            if (0 < latitude) {
                rawExtraParams += "&latitude=" + latitude.toString().replace(",", ".");
            }
                // Hosszúsági fok
            Double longitude = CtsAd.getLongitude();
            if (0 < longitude) {
                rawExtraParams += "&longitude=" + longitude.toString().replace(",", ".");
            }

            // Bázis állomás azonosítók
            Integer cellCid = CtsAd.getCellCid();
            Integer cellLac = CtsAd.getCellLac();
            // Both cell ids must be positive, otherwise neither is sent.
            if (0 < cellCid && 0 < cellLac) {
                rawExtraParams += "&cellCid=" + cellCid.toString().replace(",", ".");
                rawExtraParams += "&cellLac=" + cellLac.toString().replace(",", ".");
            }
        }

        // Ezek alapján alakítjuk ki a tartalom rész b64 kódját.
        String encodedExtraParams = Base64.encodeToString(rawExtraParams.getBytes(), Base64.NO_WRAP);

        // B64-be kerülnek, de fölöttük a raw-k formájában.
        url += ("&" + rawExtraParams + "&customTarget=" + Uri.encode(encodedExtraParams));

        Log.i("AdTest", "fireAd \"" + this.ctsSlug + "\"");
        Log.i("AdTest", "Extra params: " + url);

        // Both branches use the same query and differ only in the page name: debug loads
        // adPageBase + "ctsad-android-debug.html?ctsZone=…", otherwise
        // "ctsad-android.html?ctsZone=…".
        if(CtsAdViewSettings.isDebug()) {
            Log.i("CtsAd fire:", "found");
            loadUrl(adPageBase + "ctsad-android-debug.html" + url);
        } else {
            Log.i("CtsAd fire:", "found");
            loadUrl(adPageBase + "ctsad-android.html" + url);
        }
        Log.i(TAG, "Loaded");

    }

    public String getCtsPosition() {
        return ctsPosition;
    }

    public void setCtsPosition(String ctsPosition) {
        // Takes effect on the next fireAd; the page on screen is not reloaded.
        this.ctsPosition = ctsPosition;
    }

    /**
     * Resolves the name against the resources of the CtsAd context but the package name of this
     * view's context. Hyphens become underscores, and a missing resource or any exception yields
     * false.
     */
    private Boolean resourceExists(String resourceName) {

        resourceName = resourceName.replace("-", "_");

        Boolean exists = false;
        try {
            if (CtsAd.getContext().getResources().getIdentifier(resourceName, "raw", this.getContext().getPackageName()) > 0) {
                exists = true;
            }
        } catch (Exception e) {
            exists = false;
        }

        return exists;
    }

    // -------------------------------------------
    // Properties
    // -------------------------------------------
    public void setCtsSlug(String ctsSlug) {
        // Used from the next fireAd on; a null value would be sent as the text "null", since
        // string concatenation writes null that way.
        this.ctsSlug = ctsSlug;
    }

    // -------------------------------------------
    // Instance methods
    // -------------------------------------------
    // Kötelező feliratkozásokat lemondásokat kezelni!
    @Override
    protected void onDetachedFromWindow() {

        // Without this, the static registry would keep the detached view reachable and keep
        // reloading it. The subscription is made only in init, so attaching the view again does
        // not restore it.
        if (gotSignalStrengthObserver != null) {
            NotificationCenter.removeObserver("gotSignalStrength", gotSignalStrengthObserver);
        }

        super.onDetachedFromWindow();
    }

}
