/*
 * Turns raw OrientationEventListener degree readings into one of four rotation buckets (0, 90,
 * 180, 270) and notifies registered listeners when the bucket changes. Readings in gaps between
 * bucket ranges leave the bucket unchanged. After each processed reading, further readings within
 * 100 ms are ignored. A bucket can be disabled, and readings in it are then dropped.
 */
package detect.sdk.internal.rotation;

import android.util.SparseBooleanArray;
import android.view.OrientationEventListener;

import java.util.ArrayList;

public class RotationTracker {
    /**
     * -1 until the first accepted reading, so that reading always dispatches with -1 as
     * fromRotation.
     */
    public int currentRotation = -1;
    public long lastChangeTime = 0;
    public ArrayList<RotationListener> listeners;
    public SparseBooleanArray enabledRotations;

    public RotationTracker() {
        listeners = new ArrayList<RotationListener>();
        // All four buckets start enabled. SparseBooleanArray.get returns false for keys never put,
        // so any other degree counts as disabled.
        enabledRotations = new SparseBooleanArray(4);
        enabledRotations.put(0, true);
        enabledRotations.put(180, true);
        enabledRotations.put(90, true);
        enabledRotations.put(270, true);
    }

    /**
     * Listeners are called synchronously, in registration order, on the caller's thread.
     */
    public final void dispatchRotation(int fromRotation, int toRotation) {
        for (RotationListener listener : listeners) {
            listener.onRotationChanged(fromRotation, toRotation);
        }
    }

    public void setRotationEnabled(int degree, boolean value) {
        enabledRotations.put(degree, value);
    }

    public void addListener(RotationListener listener) {
        listeners.add(listener);
    }

    public final boolean isRotationEnabled(int rotation) {
        return enabledRotations.get(rotation);
    }

    public void onOrientationChanged(int orientation) {
        // -1 means the orientation is unknown
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;

        if (System.currentTimeMillis() - lastChangeTime > 100) {
            // Sensor ranges: 51-130 maps to 180, 141-219 to 90, 231-309 to 0. 40-50, 131-140,
            // 220-230 and 310-320 are dead zones. For example, 100 maps to 180 and 45 changes
            // nothing.
            if (orientation <= 320 && orientation >= 40) {
                if (orientation > 50 && orientation <= 130) {
                    // A disabled bucket returns early, leaving both currentRotation and
                    // lastChangeTime untouched.
                    if (!isRotationEnabled(180)) return;
                    if (currentRotation != 180) {
                        dispatchRotation(currentRotation, 180);
                    }
                    currentRotation = 180;
                } else if (orientation > 140 && orientation < 220) {
                    if (!isRotationEnabled(90)) return;
                    if (currentRotation != 90) {
                        dispatchRotation(currentRotation, 90);
                    }
                    currentRotation = 90;
                } else if (orientation > 230 && orientation < 310) {
                    if (!isRotationEnabled(0)) return;
                    if (currentRotation != 0) {
                        dispatchRotation(currentRotation, 0);
                    }
                    currentRotation = 0;
                }
            } else {
                // This branch covers readings below 40 and above 320, wrapping around 0. For
                // example, both 10 and 350 map to 270.
                if (!isRotationEnabled(270)) return;
                if (currentRotation != 270) {
                    dispatchRotation(currentRotation, 270);
                }
                currentRotation = 270;
            }
            // The timer is also reset for dead-zone readings, so those restart the 100 ms window
            // too.
            lastChangeTime = System.currentTimeMillis();
        }
    }
}
