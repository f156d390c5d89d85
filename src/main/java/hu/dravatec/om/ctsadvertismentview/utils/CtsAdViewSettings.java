/*
 * Holds process-wide on/off switches that decide which device details CtsAdView.fireAd adds to
 * each ad request, plus a debug switch that picks the debug ad page. Every flag is a static
 * boolean, so the singleton instance carries no state of its own. Most setters check a runtime
 * permission when asked to enable a flag: true is stored only if that permission is granted, while
 * false is always stored as given. The battery and debug flags take the value as passed. The
 * permission is read only when the setter runs, so a permission granted later takes effect only
 * after the setter is called again.
 */
package hu.dravatec.om.ctsadvertismentview.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import hu.dravatec.om.ctsadvertismentview.CtsAd;

/**
 * Ebben a singletonban tároljuk azokat a beállításokat, amik az SDK működésére állnak hatással.
 *
 * Ezek egy része permissionre van kötve és defaultból, vagy ellehetetlenítjük ezen beállítások használatát,
 * vagy figyelmeztetően befolyásoljuk azt.
 *
 */
public class CtsAdViewSettings {

    /**
     * Created eagerly when the class loads; since every field and accessor is static, getInstance
     * gives nothing beyond what the static calls already reach.
     */
    private static CtsAdViewSettings ourInstance = new CtsAdViewSettings();

    public static CtsAdViewSettings getInstance() {
        return ourInstance;
    }

    private CtsAdViewSettings() {
    }

    // Akkut töltés állapota
    private static boolean targetBatteryLevel;
    public static boolean isTargetBatteryLevel() {
        return targetBatteryLevel;
    }
    /**
     * Stored as given with no permission check, and the stored value is returned.
     */
    public static boolean setTargetBatteryLevel(boolean targetBatteryLevel) {
        CtsAdViewSettings.targetBatteryLevel = targetBatteryLevel;
        return CtsAdViewSettings.targetBatteryLevel;
    }

    /**
     * Compares checkSelfPermission for the CtsAd.getContext() context against PERMISSION_GRANTED,
     * so the answer reflects the permission at the moment of the call.
     */
    public static boolean isPermissionAcceptable(String permission){
        return (ContextCompat.checkSelfPermission(CtsAd.getContext(), permission) == PackageManager.PERMISSION_GRANTED);
    }
    // Wifi bekötés státusza
    private static boolean targetOnWifi;
    public static boolean isTargetOnWifi() {
        return targetOnWifi;
    }
    /**
     * Returns what was actually stored. For example, setTargetOnWifi(true) with
     * ACCESS_NETWORK_STATE denied stores and returns false, which tells the caller the request was
     * refused.
     */
    public static boolean setTargetOnWifi(boolean state) {
        if (state) {
            targetOnWifi = CtsAdViewSettings.isPermissionAcceptable(android.Manifest.permission.ACCESS_NETWORK_STATE);
        } else {
            CtsAdViewSettings.targetOnWifi = state;
        }
        return CtsAdViewSettings.targetOnWifi;
    }
    // Wifi bekötés erőssége
    private static boolean targetWifiSignalStrength;
    public static boolean isTargetWifiSignalStrength() {
        return targetWifiSignalStrength;
    }
    /**
     * Same pattern, but enabling is gated on ACCESS_WIFI_STATE rather than ACCESS_NETWORK_STATE.
     */
    public static boolean setTargetWifiSignalStrength(boolean state) {
        if (state) {
            targetWifiSignalStrength = CtsAdViewSettings.isPermissionAcceptable(android.Manifest.permission.ACCESS_WIFI_STATE);
        } else {
            CtsAdViewSettings.targetWifiSignalStrength = state;
        }
        return CtsAdViewSettings.targetWifiSignalStrength;
    }
    // Mobil bekötés státusza
    private static boolean targetOnCellular;
    public static boolean isTargetOnCellular() {
        return targetOnCellular;
    }
    public static boolean setTargetOnCellular(boolean state) {
        if (state) {
            targetOnCellular = CtsAdViewSettings.isPermissionAcceptable(Manifest.permission.ACCESS_NETWORK_STATE);
        } else {
            CtsAdViewSettings.targetOnCellular = state;
        }
        return CtsAdViewSettings.targetOnCellular;
    }
    // Mobil bekötés erőssége
    private static boolean targetSignalStrength;
    public static boolean isTargetSignalStrength() {
        return targetSignalStrength;
    }
    /**
     * Gated on ACCESS_NETWORK_STATE, but this setter returns nothing, so a caller must read
     * isTargetSignalStrength to learn whether enabling took effect.
     */
    public static void setTargetSignalStrength(boolean state) {

        if (state) {
            CtsAdViewSettings.targetSignalStrength = CtsAdViewSettings.isPermissionAcceptable(Manifest.permission.ACCESS_NETWORK_STATE);
        } else {
            CtsAdViewSettings.targetSignalStrength = state;
        }
    }
    // Mobil hálózat szolgáltatója
    private static boolean targetProviderName;
    public static boolean isTargetProviderName() {
        return targetProviderName;
    }
    /**
     * Like setTargetSignalStrength: gated on ACCESS_NETWORK_STATE with no return value.
     */
    public static void setTargetProviderName(boolean state) {
        if (state) {
            CtsAdViewSettings.targetProviderName = CtsAdViewSettings.isPermissionAcceptable(Manifest.permission.ACCESS_NETWORK_STATE);
        } else {
            CtsAdViewSettings.targetProviderName = state;
        }
    }
    // Helymeghatározás
    private static boolean targetLocation;
    public static boolean isTargetLocation() {
        return targetLocation;
    }
    public static void setTargetLocation(boolean state) {
        if (state) {
            // Either location permission is enough. With only coarse location granted,
            // setTargetLocation(true) stores true.
            CtsAdViewSettings.targetLocation = CtsAdViewSettings.isPermissionAcceptable(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                                               CtsAdViewSettings.isPermissionAcceptable(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            CtsAdViewSettings.targetLocation = state;
        }
    }

    /**
     * Selects which page fireAd loads; it is set as given, with no permission check.
     */
    private static boolean debug;

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean state) {
        CtsAdViewSettings.debug = state;
    }
}
