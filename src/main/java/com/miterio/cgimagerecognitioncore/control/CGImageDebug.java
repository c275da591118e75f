/*
 * Extends CGImage with a second bitmap, the detector's crop, kept beside the full detect bitmap.
 */
package com.miterio.cgimagerecognitioncore.control;

import android.graphics.Bitmap;

import com.miterio.cgimagerecognitioncore.model.cgrect.CGRect;

/**
 * A detector's search result: the image plus the crop the detector made of the document.
 */
public class CGImageDebug extends CGImage {
    private Bitmap cropBitmap;

    public Bitmap getCropBitmap() {
        return cropBitmap;
    }

    public void setCropBitmap(Bitmap cropBitmap) {
        this.cropBitmap = cropBitmap;
    }

    /**
     * The found corners as x,y pairs, or null when nothing was found.
     */
    public int[] getDebugPoints() {
        // Gives null in two cases: no CGRect at all, or a CGRect with any of its four corners
        // still unset.
        CGRect points = getDetectPoints();
        return points == null ? null : points.toPoints();
    }
}
