/*
 * Receives each correction's integer result code from the detector.
 */
package image.recognition.sdk.detect.card.callback;

/**
 * Hears each keystone correction's result code of the secondary-certificate detector.
 */
public interface DetectCallback {
    void onResultCode(int resultCode);
}
