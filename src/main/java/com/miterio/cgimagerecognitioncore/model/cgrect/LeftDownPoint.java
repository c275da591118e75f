/*
 * The bottom-left corner in image pixels; CGRect.toPoints truncates its public, mutable doubles to
 * int.
 */
package com.miterio.cgimagerecognitioncore.model.cgrect;

public class LeftDownPoint {
    public double x;
    public double y;

    public LeftDownPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "LeftDownPoint(" + x + "," + y + ")";
    }
}
