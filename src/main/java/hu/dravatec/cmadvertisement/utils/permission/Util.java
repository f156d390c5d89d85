/*
 * Reports whether the app already holds every permission in the array.
 */
package hu.dravatec.cmadvertisement.utils.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

class Util {
    public static boolean hasPermission(Context context, String[] permissions) {
        // Below API 23 (M) there is nothing to check and the method returns true. From M on, the
        // first permission not granted returns false, and an empty array returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                boolean hasPermission = (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
                if (!hasPermission) {
                    return false;
                }
            }
        }
        return true;
    }
}
