/*
 * A short-lived activity that reads a ResultReceiver, permission names and a request code from its
 * launching intent and asks the system for those permissions. It then sends the returned names and
 * grant results to the receiver under that code and finishes. The callback relies on the receiver
 * stored in onCreate.
 */
package hu.dravatec.cmadvertisement.utils.permission;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

/**
 * Opened from the permission notification: requests the permissions of its extras and sends the
 * result back through the ResultReceiver, then finishes.
 */
public class PermissionActivity extends Activity {

    private ResultReceiver resultReceiver;
    private String[] permissions;
    private int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultReceiver = getIntent().getParcelableExtra(Const.RESULT_RECEIVER);
        permissions = getIntent().getStringArrayExtra(Const.PERMISSIONS_ARRAY);
        // Falls back to Const.DEFAULT_CODE when the launching intent has no request code.
        requestCode = getIntent().getIntExtra(Const.REQUEST_CODE, Const.DEFAULT_CODE);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Bundle resultData = new Bundle();
        resultData.putStringArray(Const.PERMISSIONS_ARRAY, permissions);
        resultData.putIntArray(Const.GRANT_RESULT, grantResults);
        // Sends the callback's own requestCode and arrays, not the fields read in onCreate.
        resultReceiver.send(requestCode, resultData);
        finish();
    }
}
