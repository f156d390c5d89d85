/*
 * Collects device state for ad targeting into static fields shared across the process: signal
 * strength, cell identity and base-station coordinates, a GPS or network fix, battery level, and
 * Wi-Fi and cellular status. setAppContext must be called before initialize. initialize registers
 * PhoneListener callbacks with the TelephonyManager and an observer for "locationChanged"
 * notifications, and these update the static fields asynchronously. The getters read those fields
 * and return a sentinel (-1 or 0) when the matching CtsAdViewSettings targeting flag is off or no
 * value has arrived yet. getLongitude and getLatitude fall back to cell coordinates when there is
 * no fix.
 */
package hu.dravatec.om.ctsadvertismentview;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import hu.dravatec.om.ctsadvertismentview.utils.ConnectivityUtils;
import hu.dravatec.om.ctsadvertismentview.utils.CtsAdViewSettings;
import hu.dravatec.om.ctsadvertismentview.utils.LocationUtils;
import hu.dravatec.om.ctsadvertismentview.utils.NotificationCenter;

import java.util.List;

public class CtsAd {
    /**
     * Eager singleton; since all state is static, this instance exists only for getInstance and
     * finalize.
     */
    private static final CtsAd instance = new CtsAd();
    private static Context appContext;
    /**
     * Coordinate fields stay null until a fix, notification or cell callback fills them, and the
     * getters map null to -1.
     */
    private static Double longitude = null;
    private static Double latitude = null;
    private static Double altitude = null;
    private static Double cellLatitude = null;
    private static Double cellLongitude = null;
    private static Integer cellCid = null;
    private static Integer cellLac = null;

    /**
     * -1 means "no reading yet"; both getSignalStrength and PhoneListener test for a negative
     * value to detect that the first reading is still missing.
     */
    private static int gsmSignalStrength = -1;
    /**
     * Filled only after getBatteryLevel has run once and registered its receiver.
     */
    private static int batteryLevel;
    private static PhoneListener phoneListener;
    private static PhoneListener locationListener;
    private static LocationUtils locationUtils;

    private static TelephonyManager telephonyManager;
    private static BroadcastReceiver batteryBroadcastReceiver;
    private static Location location;
    private static CellLocation cellLocation;

    /**
     * Cleared in initialize when LocationUtils reports it can get a location.
     */
    private static Boolean useCellLocationForCoordinates = true;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Throws when no context is set. The TelephonyManager is obtained only when signal-strength
     * targeting is on, so with location targeting alone no cell callbacks are registered and the
     * cell fields stay null.
     */
    public static void initialize() throws Exception {
        if (appContext == null) {
            throw new Exception("You must call setAppContext() first!");
        }

        if (CtsAdViewSettings.isTargetSignalStrength()) {
            ///TelephonyManager
            telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                phoneListener = new PhoneListener();
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        }

        if (CtsAdViewSettings.isTargetLocation()) {
            ///Location
            if (telephonyManager != null) {
                locationListener = new PhoneListener();
                // LISTEN_CELL_INFO is added only on API 17 and later; older devices get cell
                // location callbacks only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    telephonyManager.listen(locationListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CELL_INFO);
                } else {
                    telephonyManager.listen(locationListener, PhoneStateListener.LISTEN_CELL_LOCATION);
                }
            }
            // getContext returns appContext, which the check at the top guarantees is non-null.
            locationUtils = new LocationUtils(getContext());
            if (locationUtils.canGetLocation()) {
                useCellLocationForCoordinates = false;
                // Each "locationChanged" notification replaces location and all three coordinates;
                // its data must be a Location, or the cast throws.
                NotificationCenter.addObserver("locationChanged", new NotificationCenter.NCObserver() {
                    @Override
                    public void update(Object sender, Object data) {
                        Location newLocation = (Location)data;
                        Log.i("Location", "changed to: " + newLocation.toString());
                        location = newLocation;
                        longitude = location.getLongitude();
                        latitude = location.getLatitude();
                        altitude = location.getAltitude();
                        Log.i("GPS", "new location "+latitude+" "+longitude+" "+altitude);
                    }
                });
                // The starting fix comes from LocationUtils. If it is non-null, it is replaced by
                // the last known fix of "gps" when GPS is enabled, otherwise of "network". If
                // LocationUtils returns null, no provider is consulted and the coordinates stay
                // null.
                location = locationUtils.getLocation();
                if (location != null) {
                    String locationSource = locationUtils.isGPSEnabled() ? "gps" : "network";
                    LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
                    // Prefer the provider's last known fix when there is one
                    Location lastKnown = manager.getLastKnownLocation(locationSource);
                    if (lastKnown != null) {
                        location = lastKnown;
                    }
                }
                if (location != null) {
                    longitude = location.getLongitude();
                    latitude = location.getLatitude();
                    altitude = location.getAltitude();
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        //Release listeners.
        if (telephonyManager != null) {
            // Only phoneListener is unregistered here.
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        if (locationUtils != null) {
            locationUtils.stopUsingGPS();
        }

        super.finalize();
    }

    public static CtsAd getInstance() {
        return instance;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Resolves a string resource through appContext, so it needs setAppContext to have been
     * called.
     */
    public static String getStr(int stringID) {
        return appContext.getString(stringID);
    }

    /**
     * Returns "" when the package lookup fails, and the failure is only logged.
     */
    public static String getApplicationVersionName(){
        PackageManager manager = appContext.getPackageManager();
        String version = "";
        try {
            PackageInfo packageInfo = manager.getPackageInfo(appContext.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Log.d("Version", "Cannot find name");
        } catch (Exception e) {
            Log.d("Version", e.getMessage());
        }
        return version;
    }

    /**
     * The first call registers a receiver that keeps batteryLevel current. It then reads the
     * sticky ACTION_BATTERY_CHANGED intent through registerReceiver(null, ...) to get an immediate
     * value, and keeps 50 if no sticky intent exists. Later calls return the cached value. The
     * value is the raw EXTRA_LEVEL, not divided by EXTRA_SCALE.
     */
    public static int getBatteryLevel() {
        if (batteryBroadcastReceiver == null) {
            batteryBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                }
            };
            appContext.registerReceiver(batteryBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            batteryLevel = 50;
            Intent batteryIntent = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent != null) {
                    batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            }
        }
        return batteryLevel;
    }

    /**
     * Returns 1 or 0 rather than a boolean; 0 covers both "targeting off" and "not connected".
     */
    public static int isOnWifi() {
        if (!CtsAdViewSettings.isTargetOnWifi()) {
            return 0;
        }

        return ConnectivityUtils.isConnectedWifi(appContext) ? 1 : 0;
    }

    public static int isOnCellular() {
        if (!CtsAdViewSettings.isTargetOnCellular()) {
            return 0;
        }
        return ConnectivityUtils.isConnectedMobile(appContext) ? 1 : 0;
    }

    /**
     * calculateSignalLevel with 32 levels maps the current RSSI to a level from 0 to 31; 0 is also
     * returned when targeting is off.
     */
    public static int getWifiSignalStrength() {
        if (!CtsAdViewSettings.isTargetWifiSignalStrength()) {
            return 0;
        }
        WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 32);
    }

    /**
     * When targeting is off, returns the cached value, which is -1 unless a listener set it. On
     * API 17 and later with no reading yet, it polls the first CellInfo and stores its ASU level
     * only if that cell is GSM and coarse location is permitted. Otherwise the value stays -1
     * until PhoneListener fires.
     */
    public static int getSignalStrength() {
        if (!CtsAdViewSettings.isTargetSignalStrength()) return gsmSignalStrength;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && gsmSignalStrength < 0) {
            if (telephonyManager != null && CtsAdViewSettings.isPermissionAcceptable(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                List<CellInfo> cellInfo = telephonyManager.getAllCellInfo();
                if (cellInfo != null && !cellInfo.isEmpty()) {
                    CellInfo info = cellInfo.get(0);
                    if (info instanceof CellInfoGsm) {
                        CellInfoGsm gsm = (CellInfoGsm) info;
                        gsmSignalStrength = gsm.getCellSignalStrength().getAsuLevel();
                    }
                }
            }
        }
        return gsmSignalStrength;
    }

    public static Double getCellLongitude() {
        if (!CtsAdViewSettings.isTargetLocation()) return -1d;
        return (cellLongitude != null) ? cellLongitude : -1d;
    }

    /**
     * Example: with no GPS or network fix but a CDMA callback that set cellLongitude, this returns
     * the cell value; with neither, it returns -1.
     */
    public static Double getLongitude() {
        if (!CtsAdViewSettings.isTargetLocation()) return -1d;

        return longitude == null ? getCellLongitude() : longitude;
    }

    public static Double getCellLatitude() {
        if (!CtsAdViewSettings.isTargetLocation()) return -1d;
        return (cellLatitude != null) ? cellLatitude : -1d;
    }

    public static Double getLatitude() {
        if (!CtsAdViewSettings.isTargetLocation()) return -1d;

        return latitude == null ? getCellLatitude() : latitude;
    }

    /**
     * A CDMA cell update sets altitude to null, so this returns -1 until the next location
     * notification.
     */
    public static Double getAltitude() {
        if (!CtsAdViewSettings.isTargetLocation()) return -1d;

        return (altitude != null) ? altitude : -1d;
    }

    public static Integer getCellCid() {
        if (!CtsAdViewSettings.isTargetLocation()) return -1;
        return (cellCid != null) ? cellCid : -1;
    }

    public static Integer getCellLac() {
        if (!CtsAdViewSettings.isTargetLocation()) return -1;
        return (cellLac != null) ? cellLac : -1;
    }

    /**
     * Returns null when no TelephonyManager was obtained, which includes the case where
     * signal-strength targeting is off.
     */
    public static String getProviderName() {
        if (telephonyManager != null ) return telephonyManager.getNetworkOperatorName();
        return null;
    }

    /**
     * Separate instances are registered for signal strength and for cell location, but both write
     * the same static fields.
     */
    private static final class PhoneListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            Log.i("PhoneListener", "signal strength changed");
            // "gotSignalStrength" is posted only for the first reading, detected by the -1
            // sentinel before it is overwritten.
            Boolean firstReading = false;
            if (gsmSignalStrength < 0) {
                firstReading = true;
            }
            gsmSignalStrength = signalStrength.getGsmSignalStrength();
            if (firstReading) NotificationCenter.postNotification(appContext, "gotSignalStrength", gsmSignalStrength);
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
            // A CDMA cell gives base-station coordinates, in quarter seconds (14400 a degree), and
            // clears altitude. Any other location is treated as GSM and supplies only cid and lac.
            if (location instanceof CdmaCellLocation) {
                Log.i("Location", "CdmaCellLocation");
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) location;
                cellLatitude = cdmaCellLocation.getBaseStationLatitude() / 14400.0;
                cellLongitude = cdmaCellLocation.getBaseStationLongitude() / 14400.0;
                altitude = null;
            } else {
                Log.i("Location", "CellLocation " + location.getClass().getSimpleName());
                GsmCellLocation gsmCellLocation = (GsmCellLocation) location;
                cellCid = gsmCellLocation.getCid();
                cellLac = gsmCellLocation.getLac();
            }
            Log.i("PhoneListener", "location changed " + location.toString());
            cellLocation = location;
        }
    }
}
