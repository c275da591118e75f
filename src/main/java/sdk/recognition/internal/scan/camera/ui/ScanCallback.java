/*
 * Implemented by the camera page's view and held by frame handlers as viewCallback, which they
 * notify.
 */
package sdk.recognition.internal.scan.camera.ui;

/**
 * The camera page's view of the search: a border found or lost, and each correction's code.
 */
public interface ScanCallback {
    void onLineDetected();

    void onLineLost();

    void onCorrectionResult(int resultCode);
}
