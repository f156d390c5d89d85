/*
 * Starts CtsAdExample under Robolectric and checks through shadows what the advert views do. The
 * checks cover the URL each view loads (zone, position, random part, targeting and its Base64
 * copy), resizing by display density, links handed to an outside activity, waiting for a network,
 * location fixes reaching CtsAd, and CDMA cell coordinates turned into degrees. Before each test,
 * network and location permissions are granted and the phone is given a GSM cell. After each test,
 * Screens.closeAll runs.
 */
package hu.dravatec.om.ctsadvertismentview;

import static com.fenravo.mozi24.Screens.start;
import static com.fenravo.mozi24.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;
import android.webkit.WebView;

import com.fenravo.mozi24.Screens;

import hu.dravatec.om.ctsadvertismentview.fragment.AdsFragment;
import hu.dravatec.om.ctsadvertismentview.utils.CtsAdViewSettings;
import hu.dravatec.om.ctsadvertismentview.view.CtsAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * The web advert view, driven by the README's example against the advert page stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAdvertTest {

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The phone is on a cell, as a phone is.
        shadowOf(telephony()).setCellLocation(new GsmCellLocation());
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @After
    public void close() {
        Screens.closeAll();
    }

    @Test
    public void theViewAndTheFragmentLoadThePageWithZonePositionAndTargeting() throws Exception {
        CtsAdExample example = start(CtsAdExample.class, null);
        // Expected prefix of every loaded page: the address StubServer.start returns plus the page
        // path, zone and the start of the position parameter.
        String page = StubServer.start() + "/ctsad/ctsad-android.html?ctsZone=mozi24&ctsPosition=";
        String url = shadowOf(example.adView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(page + "top&rand="));
        assertTrue(url, url.contains("&userdb_id=70&batteryLevel="));
        assertTrue(url.contains("&onWifi="));
        // raw is the run of targeting parameters from userdb_id up to customTarget;
        // "&customTarget=" is 14 characters long, so the +14 below starts exactly at its value.
        String raw = url.substring(url.indexOf("userdb_id"), url.indexOf("&customTarget="));
        String encoded = url.substring(url.indexOf("&customTarget=") + 14);
        // The customTarget value, URL-decoded and then Base64-decoded, must equal that raw run, so
        // it carries the same targeting again.
        assertEquals(raw, new String(Base64.decode(Uri.decode(encoded), Base64.DEFAULT)));

        // The fragment's advert is found by R.id.ctsAd inside the fragment's own view, looked up
        // through the "ads" tag set in CtsAdExample.
        CtsAdView fragmentView = (CtsAdView) ((AdsFragment) example.getFragmentManager().findFragmentByTag("ads"))
                .getView().findViewById(R.id.ctsAd);
        assertTrue(shadowOf(fragmentView).getLastLoadedUrl().startsWith(page + "bottom&rand="));

        // Made with the slug alone, the fragment asks for the default position.
        example.getFragmentManager().beginTransaction().add(android.R.id.content + 1, AdsFragment.newInstance("mozi24"), "slug")
                .commitNow();
        CtsAdView slugView = (CtsAdView) example.getFragmentManager().findFragmentByTag("slug").getView().findViewById(R.id.ctsAd);
        assertTrue(shadowOf(slugView).getLastLoadedUrl().startsWith(page + "default&rand="));
    }

    @Test
    public void thePageResizesTheView() {
        CtsAdExample example = start(CtsAdExample.class, null);
        example.adView.resize(100);
        // Expected height is in pixels: 100 times the display density, truncated to int. The check
        // goes through waitFor rather than a direct assertion.
        waitFor(() -> example.adView.getLayoutParams().height == (int) (100 * example.getResources().getDisplayMetrics().density));
    }

    @Test
    public void aLinkOpensOutside() {
        CtsAdExample example = start(CtsAdExample.class, null);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/ajanlat"));
        ResolveInfo resolver = new ResolveInfo();
        resolver.activityInfo = new ActivityInfo();
        resolver.activityInfo.packageName = "browser";
        resolver.activityInfo.name = "Browser";
        // The package manager only resolves a view intent for this address once a resolver is
        // registered for that exact intent.
        shadowOf(example.getPackageManager()).addResolveInfoForIntent(browser, resolver);
        // A true result from shouldOverrideUrlLoading means the WebView does not load the link
        // itself.
        assertTrue(shadowOf((WebView) example.adView).getWebViewClient()
                .shouldOverrideUrlLoading(example.adView, "https://www.example.com/ajanlat"));
        // The started intent must carry the clicked address unchanged.
        assertEquals("https://www.example.com/ajanlat", shadowOf(example).getNextStartedActivity().getDataString());
    }

    @Test
    public void withNoNetworkNothingLoadsUntilThereIsOne() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default active network is kept so it can be restored; null then stands for no
        // connection while the screen starts.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CtsAdExample example = start(CtsAdExample.class, null);
        assertNull(shadowOf(example.adView).getLastLoadedUrl());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With the network back, a second fireAd call loads the top position's page.
        example.adView.fireAd();
        assertTrue(shadowOf(example.adView).getLastLoadedUrl().contains("ctsZone=mozi24&ctsPosition=top&"));
        // The view itself is registered under the JavaScript name MyApp.
        assertEquals(example.adView, shadowOf(example.adView).getJavascriptInterface("MyApp"));
    }

    @Test
    public void aNewFixReachesTheTargeting() {
        start(CtsAdExample.class, null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(19.04);
        // The fix gets the current time as its timestamp.
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the fix to the location listeners registered on the
        // LocationManager; the latitude is then polled through CtsAd.
        shadowOf(locations).simulateLocation(fix);
        waitFor(() -> CtsAd.getLatitude() == 47.5);
        assertEquals(19.04, CtsAd.getLongitude(), 0);
    }

    @Test
    public void aCdmaCellGivesItsPlaceInDegrees() {
        CdmaCellLocation cell = new CdmaCellLocation();
        // 47.5 and 19.04 degrees, in quarter seconds.
        cell.setCellLocationData(1, 684000, 274176, 2, 3);
        shadowOf(telephony()).setCellLocation(cell);
        // Signal-strength targeting is switched through a static setter and turned off again in
        // finally, even if start throws, so later tests start without it.
        CtsAdViewSettings.setTargetSignalStrength(true);
        try {
            start(CtsAdExample.class, null);
        } finally {
            CtsAdViewSettings.setTargetSignalStrength(false);
        }
        assertEquals(47.5, CtsAd.getCellLatitude(), 1e-9);
        assertEquals(19.04, CtsAd.getCellLongitude(), 1e-9);
    }
}
