/*
 * Callback that enqueue() invokes with the PermissionResponse, either at once or when the result
 * arrives.
 */
package hu.dravatec.cmadvertisement.utils.permission;

public interface PermissionResultCallback {
    void onComplete(PermissionResponse response);
}
