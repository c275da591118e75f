/*
 * The bottom-right corner in image pixels; CGRect.toPoints truncates its public, mutable doubles
 * to int.
 */
package com.miterio.cgimagerecognitioncore.model.cgrect;

public class RightDownPoint {
    public double x;
    public double y;

    public RightDownPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "RightDownPoint(" + x + "," + y + ")";
    }
}
