package hu.dravatec.cmadvertisement.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import hu.dravatec.cmadvertisement.CMAdvertisement;
import hu.dravatec.cmadvertisement.utils.permission.PermissionEverywhere;
import hu.dravatec.cmadvertisement.utils.permission.PermissionResponse;
import hu.dravatec.cmadvertisement.utils.permission.PermissionResultCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Targeting {

    public static final String TARGET_CATEGORY_NAME = "category";
    public static final String TARGET_LIB_VERSION_NAME = "app_lib_version";
    public static final String TARGET_KEYWORDS_NAME = "keywords";
    /**
     * Each target option is a distinct power of two so that several can be kept as bits in
     * sEnabledTargets and tested with a mask.
     */
    public static final int TARGET_BATTERY = 1;
    public static final int TARGET_SIGNAL_STRENGTH = 2;
    public static final int TARGET_WIFI_SIGNAL_STRENGTH = 32;
    public static final int TARGET_PROVIDER_NAME = 4;
    public static final int TARGET_ON_WIFI = 8;
    public static final int TARGET_LOCATION = 16;

    private static final int PERMISSION_REQUEST_CODE = 123;
    private static final int TARGET_VERSION = 3;
    private static final int USERDB_ID = 70;

    /**
     * Only these single-bit values are accepted by addTargetFlag(). A combined value such as
     * TARGET_BATTERY | TARGET_SIGNAL_STRENGTH (3) is not in the list, so it is rejected.
     */
    private static final List<Integer> TARGET_ALL_OPTS = Arrays.asList(TARGET_BATTERY, TARGET_SIGNAL_STRENGTH, TARGET_WIFI_SIGNAL_STRENGTH, TARGET_PROVIDER_NAME, TARGET_ON_WIFI, TARGET_LOCATION);

    /**
     * Options without an entry, such as TARGET_BATTERY, need no permission and pass
     * checkPermissionForTargetOption() without touching the context.
     */
    private static final Map<Integer, List<String>> TARGET_PERMISSIONS = new HashMap<>();

    private static final String TAG = "Targeting";
    private static final long DELAY_REFRESH = 30000L;
    private static final int MSG_REFRESH = 0;
    private static int sEnabledTargets;
    private static TelephonyManager sTelephonyManager;
    private static PhoneStateListener sSignalStrengthListener;
    private static Context sContext;
    private static boolean sSignalStrengthListening;
    private static Handler sRefreshHandler;
    private static boolean sSelfRequestPermission;

    static {

        TARGET_PERMISSIONS.put(TARGET_ON_WIFI, Arrays.asList(Manifest.permission.ACCESS_NETWORK_STATE));
        TARGET_PERMISSIONS.put(TARGET_SIGNAL_STRENGTH, Arrays.asList(Manifest.permission.ACCESS_NETWORK_STATE));
        TARGET_PERMISSIONS.put(TARGET_WIFI_SIGNAL_STRENGTH, Arrays.asList(Manifest.permission.ACCESS_WIFI_STATE));
        TARGET_PERMISSIONS.put(TARGET_PROVIDER_NAME, Arrays.asList(Manifest.permission.ACCESS_NETWORK_STATE));
        TARGET_PERMISSIONS.put(TARGET_LOCATION, Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION));

        // Signal strength is pushed by this listener rather than polled. fetchSignalStrength()
        // only registers it once.
        sSignalStrengthListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                Values.signalStrength = signalStrength.getGsmSignalStrength();
                CMALog.log(TAG, "signalStrength = " + Values.signalStrength);
            }
        };
    }


    /**
     * This method must be called before any target options can be set or getCustomTargetString().
     * Use it in the onCreate() method of the Activity for example.
     * Use destroy() in its onDestroy() method to properly clear up the used listeners and disable some functionalities.
     *
     * @param context Context of Activity
     */
    public static void initialize(Context context) {
        sContext = context.getApplicationContext();

        // The Handler binds to the calling thread's Looper, so initialize() has to run on a thread
        // that has one, such as the main thread.
        sRefreshHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == MSG_REFRESH) {
                    fetchTargetOptions();
                }
                return true;
            }
        });
        // Starts the fetch cycle right away. fetchTargetOptions() then schedules itself every
        // DELAY_REFRESH milliseconds.
        sRefreshHandler.sendEmptyMessage(MSG_REFRESH);
    }

    /**
     * This method must be used to clear up the listeners which might be set during initialize().
     * Working: removes listeners, stops the periodic refresh.
     * Use if initialize() was called in the onCreate() method and the current Activity is the only one
     * which uses Targeting.
     * Use it in the onDestroy() method of the Activity.
     */
    public static void destroy() {
        if (sContext != null && sSignalStrengthListener != null) {
            TelephonyManager tm =
                    (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(sSignalStrengthListener, PhoneStateListener.LISTEN_NONE);
            sSignalStrengthListening = false;
        }

        if (sRefreshHandler != null) {
            sRefreshHandler.removeMessages(MSG_REFRESH);
            sRefreshHandler = null;
        }
    }

    /**
     * Call this method if you want to set a device status information e.g. remaining battery level, gsm signal strength etc. to getCustomTargetString().
     * Use one or more of these constants:
     * - {@link Targeting#TARGET_BATTERY},
     * - {@link Targeting#TARGET_SIGNAL_STRENGTH},
     * - {@link Targeting#TARGET_WIFI_SIGNAL_STRENGTH},
     * - {@link Targeting#TARGET_PROVIDER_NAME} or
     * - {@link Targeting#TARGET_ON_WIFI}.
     * If the necessary permission is not granted for the specified target option, then it is not added.
     * Also {@link Targeting#initialize(Context context)} must be called before the first use of this method.
     * Pass TARGET_LOCATION to include latitude and longitude
     * in the target string if necessary permission is granted.
     *
     * @param targetFlag Constant to specify which target option should be added
     * @return true if requested target option is added, or false if it is not.
     */
    public static boolean addTargetFlag(final int targetFlag) {
        // Adding a flag is only valid when its bit is clear. Because of that, the sum below acts
        // like a bitwise OR.
        if (TARGET_ALL_OPTS.contains(targetFlag) && (sEnabledTargets & targetFlag) != targetFlag) {
            // TARGET_BATTERY has no permission entry, so it can be added before initialize(). The
            // mapped options reach hasPermission(), which throws if the context is missing.
            if (checkPermissionForTargetOption(targetFlag)) {
                sEnabledTargets += targetFlag;
                return true;
            } else {
                CMALog.log(TAG, "No permission!");
                if (sSelfRequestPermission) {
                    CMALog.log(TAG, "Trying to get user permission.");
                    // The request runs asynchronously. If permission is granted, the flag is set
                    // later in onComplete(), while this call has already returned false.
                    PermissionEverywhere.getPermission(sContext, getTargetOptionPermissions(targetFlag), PERMISSION_REQUEST_CODE,
                            Utils.getApplicationName(sContext),
                            TextUtils.isEmpty(CMAdvertisement.getLocationRequestString())
                                    ? "Az alkalmaz\u00e1snak enged\u00e9lyekre van sz\u00fcks\u00e9ge."
                                    : CMAdvertisement.getLocationRequestString(),
                            CMAdvertisement.getAppSmallIcon() != 0 ? CMAdvertisement.getAppSmallIcon() : Utils.getApplicationLogo(sContext),
                            CMAdvertisement.getAppLargeIcon() != 0 ? CMAdvertisement.getAppLargeIcon() : Utils.getApplicationLogo(sContext))
                            .enqueue(new PermissionResultCallback() {
                                @Override
                                public void onComplete(PermissionResponse response) {
                                    if (response.isGranted()) {
                                        sEnabledTargets |= targetFlag;
                                        CMALog.log(TAG, "permission granted!");
                                    }
                                }
                            });
                }
                return false;
            }
        }
        return false;
    }


    public static String[] getTargetOptionPermissions(int targetFlag) {
        if (TARGET_PERMISSIONS.containsKey(targetFlag)) {
            List<String> list = TARGET_PERMISSIONS.get(targetFlag);
            return list.toArray(new String[list.size()]);
        }
        // Options with no mapped permission yield an empty array, not null.
        return new String[0];
    }

    private static boolean hasPermission(String permission) {
        checkContext();
        return ContextCompat.checkSelfPermission(sContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean checkPermissionForTargetOption(int targetFlag) {
        if (TARGET_PERMISSIONS.containsKey(targetFlag)) {
            for (String permission : TARGET_PERMISSIONS.get(targetFlag)) {
                if (!hasPermission(permission)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void fetchTargetOptions() {
        if (isTargetEnabled(TARGET_BATTERY)) {
            fetchBatteryLevel();
        }
        if (isTargetEnabled(TARGET_SIGNAL_STRENGTH)) {
            fetchSignalStrength();
        }
        if (isTargetEnabled(TARGET_PROVIDER_NAME)) {
            fetchProviderName();
        }
        if (isTargetEnabled(TARGET_ON_WIFI)) {
            fetchOnWifi();
        }
        if (isTargetEnabled(TARGET_LOCATION)) {
            fetchLocation();
        }
        if (isTargetEnabled(TARGET_WIFI_SIGNAL_STRENGTH)) {
            fetchWifiSignalStrength();
        }

        if (sRefreshHandler != null) {
            // Clearing pending messages first keeps a single refresh chain, even when a fetch was
            // also triggered by initialize().
            sRefreshHandler.removeMessages(MSG_REFRESH);
            sRefreshHandler.sendEmptyMessageDelayed(MSG_REFRESH, DELAY_REFRESH);
        }
    }

    /**
     * Use this method if you want to check whether the specified optional target option is enabled or not.
     *
     * @param targetFlag Constant to specify a target option. More: {@link Targeting#addTargetFlag(int)}
     * @return true if targetFlag is enabled.
     */
    public static boolean isTargetEnabled(int targetFlag) {
        // For a combined mask this is true only when every bit is set. For 0 it is always true.
        return (sEnabledTargets & targetFlag) == targetFlag;
    }

    /**
     * This either returns true or throws, which lets it be used as a guard inside conditions.
     */
    private static boolean checkContext() {
        if (sContext == null) {
            throw new IllegalStateException("Targeting is not initialized! It must be initialized before any method call.");
        }
        return true;
    }

    private static TelephonyManager getTelephonyManager() {
        if (sTelephonyManager == null && checkContext()) {
            sTelephonyManager = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return sTelephonyManager;
    }


    private static void fetchBatteryLevel() {
        CMALog.log(TAG, "fetchBatteryLevel()");
        new AsyncTask<Context, Void, Void>() {
            @Override
            protected Void doInBackground(Context... contexts) {
                if (checkContext()) {
                    // A null receiver makes this return the sticky battery broadcast without
                    // registering anything. It can be null when no such broadcast exists.
                    Intent batteryIntent = sContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    if (batteryIntent == null) {
                        return null;
                    }
                    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    if (level != -1 && scale != -1) {
                        // The level is converted to a percentage. For example, level 37 with scale
                        // 50 gives 74. If either extra is missing, the previous value, initially
                        // 50, is kept.
                        Values.batteryLevel = Math.round((level / (float) scale) * 100.0f);
                    }
                }
                return null;
            }
        }.execute(sContext);
    }


    private static void fetchSignalStrength() {
        // The listener is registered only once per process. Later refreshes leave it in place.
        if (!sSignalStrengthListening && checkContext()) {
            CMALog.log(TAG, "fetchSignalStrength()");
            getTelephonyManager().listen(sSignalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            sSignalStrengthListening = true;
        }
    }

    private static void fetchWifiSignalStrength() {
        if (checkContext()) {
            WifiManager wifiManager = (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE);
            // The RSSI is mapped onto 32 buckets, so the stored value is in the range 0 to 31.
            Values.wifiSignalStrength = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 32);
        }
    }

    private static void fetchProviderName() {
        CMALog.log(TAG, "fetchProviderName()");
        if (checkContext()) {
            Values.providerName = getTelephonyManager().getNetworkOperatorName();
            CMALog.log(TAG, "fetchProviderName: " + Values.providerName);
        }
    }

    private static void fetchOnWifi() {
        CMALog.log(TAG, "fetchOnWifi()");
        ConnectivityManager connManager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        // With no connected or connecting network, onWifi keeps its previous value.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            Values.onWifi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            CMALog.log(TAG, Values.onWifi ? "onWifi" : "onMobile");
        }
    }

    private static void fetchLocation() {
        CMALog.log(TAG, "fetchLocation()");
        LocationHelper locationHelper = LocationHelper.getInstance(sContext);
        Values.latitude = locationHelper.getLatitude();
        Values.longitude = locationHelper.getLongitude();
        CMALog.log(TAG, "Location: lat: " + Values.latitude + " | lon: " + Values.longitude);
    }

    /**
     * Define whether the library should request the necessary permission when a
     * user want to add a new target option to library by addTargetFlag() method.
     *
     * @param value True if the library should request the permission, otherwise
     *              just return false if the necessary permission is not granted.
     *              You have to handle this false result if so.
     */
    public static void setSelfRequestPermission(boolean value) {
        sSelfRequestPermission = value;
    }

    public static String getCustomTargetString() {
        return getCustomTargetString(null, null);
    }


    /**
     * Call this method to get target options and user's data, passed by addTargetFlag() method.
     * The query string is returned Base64 encoded.
     *
     * @param categories A list of keywords, joined with commas into the keywords parameter.
     * @param urlParams  A map of strings which you want to append to the preroll ad requests
     * @return Enabled target options and user's data.
     */
    public static String getCustomTargetString(@Nullable List<String> categories, @Nullable Map<String, String> urlParams) {
        // userdb_id always comes first, so the query is never empty and every later parameter is
        // preceded by "&".
        StringBuilder customTargets = new StringBuilder("userdb_id=" + USERDB_ID);

        customTargets.append("&" + TARGET_LIB_VERSION_NAME + "=" + TARGET_VERSION);

        if (urlParams != null) {
            for (String key : urlParams.keySet()) {
                try {
                    // Only the values are URL-encoded. The keys are appended exactly as given.
                    customTargets.append("&" + key + "=" + URLEncoder.encode(urlParams.get(key), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        // Each of these calls appends a parameter only when its flag is enabled. If a fetch has
        // not run yet, the parameter is sent with its default value from Values.
        buildCustomTargetString(customTargets, TARGET_BATTERY, "batteryLevel", (int) Values.batteryLevel);
        buildCustomTargetString(customTargets, TARGET_SIGNAL_STRENGTH, "signalStrength", Values.signalStrength);
        buildCustomTargetString(customTargets, TARGET_WIFI_SIGNAL_STRENGTH, "wifiSignalStrength", Values.wifiSignalStrength);
        buildCustomTargetString(customTargets, TARGET_PROVIDER_NAME, "providerName", Values.providerName);
        buildCustomTargetString(customTargets, TARGET_ON_WIFI, "onWifi", Values.onWifi ? "1" : "0");
        // TARGET_LOCATION controls two parameters, latitude and longitude.
        buildCustomTargetString(customTargets, TARGET_LOCATION, "latitude", ("" + Values.latitude).replace(",", "."));
        buildCustomTargetString(customTargets, TARGET_LOCATION, "longitude", ("" + Values.longitude).replace(",", "."));
        if (categories != null) {
            String category = "";
            for (String categ : categories) {
                // A separator is added only once the joined text is non-empty. For example, ["",
                // "a"] gives "a", and ["a", "", "b"] gives "a,,b".
                if (!TextUtils.isEmpty(category)) {
                    category += ",";
                }
                category += categ;
            }
            try {
                // The joined categories are sent under the "keywords" name, not under
                // TARGET_CATEGORY_NAME.
                customTargets.append("&" + TARGET_KEYWORDS_NAME + "=" + URLEncoder.encode(category, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Base64.DEFAULT wraps lines at 76 characters and adds a trailing newline, so the result
        // can contain line breaks. getBytes() uses the platform default charset.
        byte[] bytes = Base64.encode(customTargets.toString().getBytes(), Base64.DEFAULT);

        return new String(bytes);
    }


    public static String getLocationString() {
        // This returns "latitude,longitude" whether or not TARGET_LOCATION is enabled. Before any
        // fetch, it returns the default 0.0 for both.
        return ("" + Values.latitude).replace(",", ".") + "," + ("" + Values.longitude).replace(",", ".");
    }

    /**
     * These fields are shared process-wide. They are written by the fetch methods and the signal
     * listener, and the battery level is written from a background thread.
     */
    private static class Values {

        /**
         * This is the battery value reported until a fetch succeeds.
         */
        static float batteryLevel = 50.0F;
        static String providerName = "";
        static boolean onWifi = false;
        static int signalStrength = 0;
        static int wifiSignalStrength = 0;
        static double latitude = 0;
        static double longitude = 0;
        static List<String> keywords = new ArrayList<>();


        public static void addKeyword(String keyword) {
            if (!keywords.contains(keyword)) {
                keywords.add(keyword);
            }
        }
    }

    private static void buildCustomTargetString(StringBuilder query, int targetOptionFlag, String queryName, Object queryValue) {
        if (isTargetEnabled(targetOptionFlag)) {
            // The query passed in always starts with userdb_id, so this check always adds the
            // separator.
            if (!TextUtils.isEmpty(query)) {
                query.append("&");
            }
            query.append(queryName);
            query.append("=");
            try {
                query.append(URLEncoder.encode(queryValue.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
