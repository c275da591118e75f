/*
 * Turns a detector result into the image the session keeps by building a new CGImage through its
 * copy constructor.
 */
package sdk.recognition.internal.scan.camera;

import com.miterio.cgimagerecognitioncore.control.CGImage;

/**
 * Makes a search result the session's own before correction: a copy, which the detector's next
 * frame does not overwrite. The image keeps the frame's rotation; the result pages turn their
 * views by the session's rotation instead.
 */
public class BoxCorrector {

    public CGImage correct(CGImage image, ScanSession session) {
        return new CGImage(image);
    }
}
