/*
 * Rectangle in doubles, stored with the size of the view it was placed in.
 * DetectActivity.buildDetectBox fills it, a processor's session holds it, and toPoints turns it
 * into whole-pixel corners for the overlay.
 */
package com.miterio.cgimagerecognitioncore.model;

/**
 * The detect box: a rectangle (detectBoxX/Y/Width/Height) inside a view of viewWidth x
 * viewHeight. The detectors map it to frame pixels by the view-to-frame scale.
 */
public class DetectBox {
    private double viewWidth;
    private double viewHeight;
    private double detectBoxX;
    private double detectBoxY;
    private double detectBoxWidth;
    private double detectBoxHeight;

    public double getViewWidth() {
        return viewWidth;
    }

    public void setViewWidth(double viewWidth) {
        this.viewWidth = viewWidth;
    }

    public double getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(double viewHeight) {
        this.viewHeight = viewHeight;
    }

    public double getDetectBoxX() {
        return detectBoxX;
    }

    public void setDetectBoxX(double detectBoxX) {
        this.detectBoxX = detectBoxX;
    }

    public double getDetectBoxY() {
        return detectBoxY;
    }

    public void setDetectBoxY(double detectBoxY) {
        this.detectBoxY = detectBoxY;
    }

    public double getDetectBoxWidth() {
        return detectBoxWidth;
    }

    public void setDetectBoxWidth(double detectBoxWidth) {
        this.detectBoxWidth = detectBoxWidth;
    }

    public double getDetectBoxHeight() {
        return detectBoxHeight;
    }

    public void setDetectBoxHeight(double detectBoxHeight) {
        this.detectBoxHeight = detectBoxHeight;
    }

    /**
     * The four corners as x,y pairs: left up, right up, right down, left down.
     */
    public int[] toPoints() {
        // Right and bottom are cast after the addition, so they truncate the true edge rather than
        // summing truncated parts: x 10.7 with width 20.6 gives left 10 and right (int) 31.3 = 31,
        // not 10 + 20 = 30.
        int l = (int) detectBoxX, t = (int) detectBoxY;
        int r = (int) (detectBoxX + detectBoxWidth), b = (int) (detectBoxY + detectBoxHeight);
        // Clockwise from the top left in view coordinates with y growing downward, the same order
        // CGRect.toPoints uses.
        return new int[]{l, t, r, t, r, b, l, b};
    }
}
