/*
 * Posts a notification that, when tapped, opens PermissionActivity with the request code, the
 * permission list and a ResultReceiver as intent extras. The receiver is the only way the outcome
 * gets back to the caller, since sendNotification returns nothing. The request code does two jobs:
 * it travels in the intent and it is the notification id.
 */
package hu.dravatec.cmadvertisement.utils.permission;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.os.ResultReceiver;

class NotificationHelper {

    public static final int REQUEST_CODE_PUSH = 77;

    /**
     * icon is a small-icon resource and largeIcon a drawable resource that is decoded to a bitmap.
     * receiver goes into the intent as a Parcelable extra, so the opened activity can report back
     * through it.
     */
    public static void sendNotification(Context context, String[] permissions, int requestCode, String notificationTitle, String notificationText, int icon, int largeIcon, ResultReceiver receiver) {
        Intent resultIntent = new Intent(context, PermissionActivity.class);
        // The keys come from Const, so the activity and the receiver in PermissionRequest read the
        // same names that are written here.
        resultIntent.putExtra(Const.REQUEST_CODE, requestCode);
        resultIntent.putExtra(Const.PERMISSIONS_ARRAY, permissions);
        resultIntent.putExtra(Const.RESULT_RECEIVER, receiver);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // The PendingIntent code is always REQUEST_CODE_PUSH, not requestCode, and FLAG_ONE_SHOT
        // lets the intent fire only once. FLAG_UPDATE_CURRENT gives it this request's extras, as
        // its notification replaces an earlier one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, REQUEST_CODE_PUSH, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // BitmapFactory.decodeResource returns null if the resource can't be decoded as a bitmap,
        // and setLargeIcon then gets null.
        Bitmap bitmapLargeIcon = BitmapFactory.decodeResource(context.getResources(), largeIcon);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Auto-cancel removes the notification once it is tapped. The text is set both as the
        // collapsed line and as the BigTextStyle body, so long text can be read when expanded.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setLargeIcon(bitmapLargeIcon)
                        .setContentTitle(notificationTitle)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(notificationText))
                        .setContentText(notificationText)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setVibrate(new long[0])
                        .setContentIntent(resultPendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is requestCode, so a second request with the same code replaces the posted
        // notification instead of adding one.
        mNotifyMgr.notify(requestCode, mBuilder.build());
    }
}
