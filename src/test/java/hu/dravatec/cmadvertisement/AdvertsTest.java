/*
 * Drives the advertisement library through the InfoActivity screen against the advert service
 * served by StubServer. The tests check which view class each zone and position produce, the
 * tracking and click requests, the targeting data sent with a request, permission-request
 * notifications and the release of views. The load helper inserts a new FrameLayout next to the
 * screen's mainshader view, starts an AdvertLoader into it, and waits until the loaded listener
 * stores the AdvertView in the loaded field for the test to inspect. Static settings such as
 * CMAConfigManager.URL are changed only inside try/finally.
 */
package hu.dravatec.cmadvertisement;

import static com.fenravo.mozi24.Screens.start;
import static com.fenravo.mozi24.Screens.texts;
import static com.fenravo.mozi24.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenravo.mozi24.InfoActivity;
import com.fenravo.mozi24.Screens;

import hu.bririlio.mozi24.R;
import hu.dravatec.cmadvertisement.adverts.AdvertView;
import hu.dravatec.cmadvertisement.adverts.cube.CubeAdvertView;
import hu.dravatec.cmadvertisement.adverts.gyroimg.GyroImgAdvertView;
import hu.dravatec.cmadvertisement.adverts.scrollimg.ScrollImageAdvertView;
import hu.dravatec.cmadvertisement.adverts.simpleimg.SimpleImageAdvertView;
import hu.dravatec.cmadvertisement.adverts.webview.WebAdvertView;
import hu.dravatec.cmadvertisement.utils.Targeting;
import hu.dravatec.cmadvertisement.utils.permission.PermissionActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import stubs.StubServer;

/**
 * The list adverts, loaded from the advert service stand-in as the screens load them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertsTest {

    @After
    public void close() {
        // Runs after each test, so screens started through Screens do not carry over into the next
        // test.
        Screens.closeAll();
    }

    /**
     * Created by the first load call of a test and reused by the later ones, so all rows of one
     * test sit in the same screen.
     */
    private InfoActivity activity;
    private AdvertView loaded;

    /** Loads the advert of the zone and position into a new row of a screen. */
    private FrameLayout load(String zone, String position) {
        if (activity == null)
            activity = start(InfoActivity.class, null);
        FrameLayout row = new FrameLayout(activity);
        ((ViewGroup) activity.findViewById(R.id.mainshader).getParent()).addView(row, 0);
        // Cleared first: otherwise the waitFor below would return at once with the advert left
        // from the previous call.
        loaded = null;
        new CMAdvertisement.AdvertLoader(activity).setZone(zone).setPosition(position)
                .setAdvertLoadedListener(new CMAdvertisement.OnAdvertLoadedListener() {
                    @Override
                    public void onLoaded(AdvertView advert) {
                        loaded = advert;
                    }
                }).loadInto(row);
        // Loading is asynchronous, so the helper waits until the listener has fired.
        waitFor(() -> loaded != null);
        return row;
    }

    /**
     * Walks the view tree depth first and stops at the first ImageView that has a drawable, so a
     * picture nested anywhere in the advert counts.
     */
    private static boolean hasImage(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasImage(((ViewGroup) view).getChildAt(i)))
                    return true;
        return false;
    }

    @Test
    public void everyKindLoadsIntoItsRowWithItsLabel() throws Exception {
        // Each zone and position pair matches by index the view class expected in kinds; the
        // default zone gives a simple image at the top of the list and a scroll image at the
        // bottom.
        String[][] adverts = {{"default", "list_top_android"}, {"default", "list_bottom_android"},
                {"gyro", "list_top_android"}, {"gyro", "list_bottom_android"}, {"cube", "list_top_android"},
                {"web", "list_top_android"}};
        Class<?>[] kinds = {SimpleImageAdvertView.class, ScrollImageAdvertView.class, GyroImgAdvertView.class,
                GyroImgAdvertView.class, CubeAdvertView.class, WebAdvertView.class};
        for (int i = 0; i < adverts.length; i++) {
            FrameLayout row = load(adverts[i][0], adverts[i][1]);
            assertEquals(kinds[i], loaded.getClass());
            // Every row's text begins with the advert label, whatever the kind.
            assertTrue(texts(row).startsWith("Hirdetés"));
            // The image kinds show their picture once it has arrived.
            View advert = ((ViewGroup) ((ViewGroup) row.getChildAt(0)).getChildAt(1)).getChildAt(0);
            // Indexes 0 to 3 are the image kinds, so only they are waited on for a child view; the
            // cube and web rows are not.
            if (i < 4)
                waitFor(() -> ((ViewGroup) advert).getChildCount() > 0);
            // Only the simple image at index 0 is checked for an actual drawable.
            if (i == 0)
                assertTrue(hasImage(advert));
        }
        // The WebView is reached by child indexes 0, 1, 0 from the row, the same path used for the
        // image kinds above, so a change to the advert's layout breaks both.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) load("web", "list_top_android").getChildAt(0)).getChildAt(1)).getChildAt(0);
        // The page was given through loadDataWithBaseURL, so the shadow's record of the last such
        // call holds the HTML.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // StubServer.start returns the server's base address, so the expected link and script
        // source follow whatever port it listens on.
        assertTrue(page, page.contains("<div><a href=\"" + StubServer.start() + "/advert/click/6\">Mozi24 ajánlat</a></div>"));
        assertTrue(page.contains("src=\"" + StubServer.start() + "/advert/g3.js\""));
    }

    @Test
    public void aTapOpensTheClickAddressAndShowingHitsTheTrackingOnce() throws Exception {
        String base = StubServer.start();
        // The hit count is read first because StubServer keeps requests across tests; only the
        // growth is checked.
        int hits = StubServer.received("/advert/track/1").size();
        FrameLayout row = load("default", "list_top_android");
        waitFor(() -> StubServer.received("/advert/track/1").size() == hits + 1);
        // A new layout pass must not send the tracking request again; the sleep gives a second hit
        // time to arrive before the count is compared.
        row.requestLayout();
        waitFor(() -> !row.isLayoutRequested());
        Thread.sleep(300);
        assertEquals(hits + 1, StubServer.received("/advert/track/1").size());

        // Tapping the advert starts a VIEW intent for the click address, which the shadow records
        // instead of opening.
        row.getChildAt(0).performClick();
        Intent click = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals(base + "/advert/click/1", click.getDataString());
    }

    @Test
    public void withoutItsConfigAnAdvertReportsAnError() {
        activity = start(InfoActivity.class, null);
        // The config URL is a static shared by every test, so it is restored in finally.
        String config = CMAConfigManager.URL;
        // Nothing answers on this loopback port, so the config fetch fails and adverts have no
        // config to work with.
        CMAConfigManager.URL = "http://127.0.0.1:9/%s.json";
        try {
            CMAdvertisement.setCtsSite("mozi24");
            // Asked for before the config fetch answers, and after it.
            int[] errors = new int[1];
            // The first pass asks while the config fetch is still pending and the second after it
            // has failed; each must raise the error count by one, which is why errors is a
            // one-element array the lambda can change.
            for (int i = 0; i < 2; i++) {
                // Copies the loop index into a variable the lambda can capture: 0 on the first
                // pass, then 1.
                int before = i;
                new CMAdvertisement.AdvertLoader(activity).setZone("default").setPosition("list_top_android")
                        .setErrorListener(code -> errors[0]++).loadInto(new FrameLayout(activity));
                waitFor(() -> errors[0] > before);
            }
        } finally {
            CMAConfigManager.URL = config;
        }
    }

    @Test
    public void aTargetOptionIsSentWithTheAdvertRequest() {
        // Passes whether this call reports adding the battery target or the target was already
        // enabled from an earlier test.
        assertTrue(CMAdvertisement.addTargetOption(Targeting.TARGET_BATTERY) || Targeting.isTargetEnabled(Targeting.TARGET_BATTERY));
        load("default", "list_top_android");
        List<String> requests = StubServer.received("/advert/ia/");
        String last = requests.get(requests.size() - 1);
        // Pulls the customtarget value out of the last request body with a pattern that needs the
        // exact spacing around the colon; the value is then Base64-decoded into a query-like
        // string.
        String customTarget = last.replaceAll(".*\"customtarget\" : \"([^\"]*)\".*", "$1");
        assertTrue(last, new String(java.util.Base64.getDecoder().decode(customTarget)).contains("&batteryLevel="));
    }

    /** Targeting stops while the app is away and starts again as it comes back. */
    @Test
    public void theSignalStrengthIsFollowedAgainOnceTheAppIsBack() {
        Context app = RuntimeEnvironment.getApplication();
        // The network-state permission is granted before the signal target is added.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertTrue(CMAdvertisement.addTargetOption(Targeting.TARGET_SIGNAL_STRENGTH) || Targeting.isTargetEnabled(Targeting.TARGET_SIGNAL_STRENGTH));
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Two rounds with different RSSI values; each destroys the library and starts the screen
        // again, and must send the new reading, so a value kept from the first round fails the
        // second.
        for (int rssi : new int[]{-89, -77}) {
            CMAdvertisement.destroy();
            activity = start(InfoActivity.class, null);
            waitFor(() -> true);
            shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                    java.util.Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())).build());
            load("default", "list_top_android");
            List<String> requests = StubServer.received("/advert/ia/");
            String last = requests.get(requests.size() - 1);
            String customTarget = last.replaceAll(".*\"customtarget\" : \"([^\"]*)\".*", "$1");
            // The expected value is (rssi + 113) / 2 in integer division: -89 gives 24 / 2 = 12,
            // and -77 gives 36 / 2 = 18.
            assertTrue(last, new String(java.util.Base64.getDecoder().decode(customTarget)).contains("&signalStrength=" + (rssi + 113) / 2));
        }
    }

    @Test
    public void aPermissionRequestGoesThroughTheNotificationToTheCallback() {
        Context app = RuntimeEnvironment.getApplication();
        CMAdvertisement.setAllowRequestPermission(true);
        // Without the location permission the option is refused and not enabled; because
        // permission requests are allowed, a notification asking for it is posted.
        assertFalse(Targeting.isTargetEnabled(Targeting.TARGET_LOCATION));
        assertFalse(CMAdvertisement.addTargetOption(Targeting.TARGET_LOCATION));
        // Granted meanwhile in the settings, it is added at once, and the request's answer adds
        // nothing more.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Once the permission is granted, the same call succeeds at once.
        assertTrue(CMAdvertisement.addTargetOption(Targeting.TARGET_LOCATION));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification is the one posted for the refused request above.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The app's icon, from its manifest.
        assertEquals(R.drawable.logo, notification.getSmallIcon().getResId());
        // The notification's PendingIntent holds the intent a tap would send, and it must target
        // PermissionActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PermissionActivity.class.getName(), tap.getComponent().getClassName());
        // The activity is started with that same intent and must ask for coarse location.
        PermissionActivity permission = start(PermissionActivity.class, tap);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(permission).getLastRequestedPermission().requestedPermissions[0]);
        grant(permission);
        // After the grant, location stays enabled, while the wifi strength target, which was never
        // asked for, is still off.
        assertTrue(Targeting.isTargetEnabled(Targeting.TARGET_LOCATION));
        assertFalse(Targeting.isTargetEnabled(Targeting.TARGET_WIFI_SIGNAL_STRENGTH));
    }

    /** The user grants what the permission screen asks for, and it closes. */
    private static void grant(PermissionActivity permission) {
        // The permissions are granted in the shadow before the callback, so the activity finds
        // them held when it checks.
        String[] asked = shadowOf(permission).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Only one grant result is passed, which suits requests for a single permission.
        permission.onRequestPermissionsResult(shadowOf(permission).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Waits until the activity finishes itself after handling the result.
        waitFor(permission::isFinishing);
    }

    /** A second request's notification replaces the first, and answers the second. */
    @Test
    public void theNotificationOfASecondRequestAnswersIt() {
        Context app = RuntimeEnvironment.getApplication();
        CMAdvertisement.setAllowRequestPermission(true);
        // Both options need a permission, so both are refused, yet only one notification remains.
        assertFalse(CMAdvertisement.addTargetOption(Targeting.TARGET_PROVIDER_NAME));
        assertFalse(CMAdvertisement.addTargetOption(Targeting.TARGET_ON_WIFI));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Granting through that notification's intent enables the second option, the one asked for
        // last.
        grant(start(PermissionActivity.class, tap));
        assertTrue(Targeting.isTargetEnabled(Targeting.TARGET_ON_WIFI));
    }

    @Test
    public void destroyReleasesTheView() {
        FrameLayout row = load("web", "list_top_android");
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) row.getChildAt(0)).getChildAt(1)).getChildAt(0);
        // destroy detaches the WebView from its parent and loads about:blank into it.
        loaded.destroy();
        assertNull(web.getParent());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }
}
