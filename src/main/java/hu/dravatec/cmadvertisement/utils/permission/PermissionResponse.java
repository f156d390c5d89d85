package hu.dravatec.cmadvertisement.utils.permission;

import android.content.pm.PackageManager;

/**
 * The answer to a permission request: the permissions, their grant results and the request code.
 */
public class PermissionResponse {
    private String[] permissions;
    private int[] grantResults;
    private int requestCode;

    public PermissionResponse(String[] permissions, int[] grantResults, int requestCode) {
        this.permissions = permissions;
        this.grantResults = grantResults;
        this.requestCode = requestCode;
    }

    /**
     * True when there is a result and every result is PERMISSION_GRANTED.
     */
    public boolean isGranted() {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
