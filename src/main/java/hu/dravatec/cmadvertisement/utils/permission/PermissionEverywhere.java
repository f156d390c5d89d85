/*
 * Public entry point that only packs its arguments into a PermissionRequest. Nothing is checked or
 * shown until the caller runs call() or enqueue() on it.
 */
package hu.dravatec.cmadvertisement.utils.permission;

import android.content.Context;
import android.support.annotation.DrawableRes;

public class PermissionEverywhere {
    public static PermissionRequest getPermission(Context context, String[] permissions, int requestCode, String notificationTitle, String notificationText, @DrawableRes int icon, @DrawableRes int largeIcon) {
        return new PermissionRequest(context, permissions, requestCode, notificationTitle, notificationText, icon, largeIcon);
    }
}
