/*
 * Turns raw device tilt angles into one of four orientation states and, on each change, notifies
 * the listener and then rotates through the helper. Checks are throttled to one per interval.
 * update reads the configured orientation into a field before mapAngle uses it. States 0 to 3
 * stand for landscape, reverse portrait, reverse landscape and portrait.
 */
package sdk.ui.camera.overlay.orientation;

import android.view.OrientationEventListener;

import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

public class OrientationDetector {
    public OrientationListener listener;
    public OrientationHandler helper;
    /**
     * -1 is no mapped state, so the first usable angle always counts as a change.
     */
    public int currentState = -1;
    public long lastCheckTime = 0L;
    public int intervalMs = 500;
    public boolean stopped = false;
    public SDKConfig config;
    public int orientation;

    public OrientationDetector(OrientationListener listener, OrientationHandler helper, SDKConfig config) {
        this.listener = listener;
        this.helper = helper;
        this.config = config;
    }

    public void update(int rawAngle) {
        if (stopped || config == null)
            return;

        orientation = config.getOrientation();
        long now = System.currentTimeMillis();
        // Skipped calls, including unknown angles, leave lastCheckTime unchanged, so the interval
        // is measured from the last real check.
        if (now - lastCheckTime < intervalMs || rawAngle == OrientationEventListener.ORIENTATION_UNKNOWN)
            return;

        int newState = mapAngle(rawAngle);
        // onOrientationChange fires before the state-specific callback in applyState.
        if (newState != currentState) {
            listener.onOrientationChange();
            applyState(newState);
            currentState = newState;
        }
        lastCheckTime = System.currentTimeMillis();
    }

    public final int mapAngle(int angle) {
        if (orientation == 1) {
            // With orientation 1, 300 becomes 30, which falls in the portrait band.
            angle += 90;
            angle %= 360;
        }
        if (angle <= 320 && angle >= 40) {
            if (angle > 50 && angle <= 130)
                return 2;
            if (angle > 140 && angle < 220)
                return 1;
            if (angle > 230 && angle < 310)
                return 0;
            // Angles in the gaps between ranges keep the current state
            return currentState;
        }
        // Angles below 40 or above 320, such as 10 or 350, map to portrait.
        return 3;
    }

    public final void applyState(int state) {
        switch (state) {
            case 0:
                listener.onLandscape();
                helper.rotateToLandscape();
                break;
            case 1:
                listener.onReversePortrait();
                helper.rotateToReversePortrait();
                break;
            case 2:
                listener.onReverseLandscape();
                helper.rotateToReverseLandscape();
                break;
            case 3:
                listener.onPortrait();
                helper.rotateToPortrait();
                break;
        }
    }
}
