/*
 * onOrientationChange arrives before the state call, so work common to any change can go there and
 * per-state work in the other four.
 */
package sdk.ui.camera.overlay.orientation;

/**
 * Hears OrientationDetector's device states: a change, then the state it changed to.
 */
public interface OrientationListener {
    void onOrientationChange();

    void onLandscape();

    void onReversePortrait();

    void onReverseLandscape();

    void onPortrait();
}
