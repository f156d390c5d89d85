/*
 * Receives each ancestor ViewGroup of a gyro image view, one call per ancestor.
 */
package hu.dravatec.cmadvertisement.adverts.gyroimg;

import android.view.ViewGroup;

public interface GyroParentHandler {
    void addParent(ViewGroup parent);
}
