/*
 * Holds one permission request and runs it either blocking (call) or with a callback (enqueue).
 * Both paths first ask Util whether every permission is already held, and if so they answer at
 * once with a granted response. Otherwise they post the notification through NotificationHelper
 * and build a PermissionResponse from the grant results and permission list that come back in the
 * receiver's bundle.
 */
package hu.dravatec.cmadvertisement.utils.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.os.ResultReceiver;

public class PermissionRequest {

    Context context;
    /**
     * Written by call() or by the enqueue receiver, and holds the latest result for this request
     * object.
     */
    PermissionResponse response;
    String[] permissions;
    int requestCode;
    String notificationTitle;
    String notificationText;
    int icon;
    int largeIcon;

    public PermissionRequest(Context context, String[] permissions, int requestCode, String notificationTitle, String notificationText, int icon, int largeIcon) {
        this.context = context;
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.notificationTitle = notificationTitle;
        this.notificationText = notificationText;
        this.icon = icon;
        this.largeIcon = largeIcon;
    }

    // Blocks the calling thread until the permission result arrives on the main looper.
    public PermissionResponse call() throws InterruptedException {
        // Already-granted requests skip the notification entirely.
        if (!Util.hasPermission(context, permissions)) {
            // Private monitor that hands the result from the main-looper receiver back to the
            // thread blocked in call().
            final Object lock = new Object();
            // The receiver runs on the main looper, so call() must not be made from the main
            // thread. Blocking there would keep the receiver from ever running.
            NotificationHelper.sendNotification(context, permissions, requestCode, notificationTitle, notificationText, icon, largeIcon, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    int[] result = resultData.getIntArray(Const.GRANT_RESULT);
                    String[] permissionList = resultData.getStringArray(Const.PERMISSIONS_ARRAY);
                    // response is set before notifyAll, so the woken thread returns this value.
                    response = new PermissionResponse(permissionList, result, resultCode);
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            });
            synchronized (lock) {
                // wait() releases lock while blocked. The thread resumes when the receiver calls
                // notifyAll and then returns the response it set.
                lock.wait();
            }
        } else {
            // The granted array has one element however many permissions were asked, and
            // requestCode sits where a result code would go.
            response = new PermissionResponse(permissions, new int[]{PackageManager.PERMISSION_GRANTED}, requestCode);
        }
        return response;
    }

    public void enqueue(final PermissionResultCallback callback) {
        if (!Util.hasPermission(context, permissions)) {
            // new Handler() binds to the calling thread's looper, so enqueue() needs a thread with
            // a Looper, and onComplete runs on that thread.
            NotificationHelper.sendNotification(context, permissions, requestCode, notificationTitle, notificationText, icon, largeIcon, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    int[] result = resultData.getIntArray(Const.GRANT_RESULT);
                    String[] permissionList = resultData.getStringArray(Const.PERMISSIONS_ARRAY);
                    response = new PermissionResponse(permissionList, result, resultCode);
                    callback.onComplete(response);
                }
            });
        } else {
            // Already granted: the callback runs synchronously, before enqueue() returns.
            callback.onComplete(new PermissionResponse(permissions, new int[]{PackageManager.PERMISSION_GRANTED}, requestCode));
        }
    }
}
