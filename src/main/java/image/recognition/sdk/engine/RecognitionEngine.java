/*
 * Static hand-off slot between the detector and the result page; the last capture written wins.
 */
package image.recognition.sdk.engine;

import image.recognition.sdk.detect.card.CardResult;

/**
 * The secondary-certificate detector's capture (pendingResult), handed on to the result page.
 */
public class RecognitionEngine {
    public static CardResult pendingResult;
}
