/*
 * The top-right corner in image pixels; CGRect.toPoints truncates its public, mutable doubles to
 * int.
 */
package com.miterio.cgimagerecognitioncore.model.cgrect;

public class RightUpPoint {
    public double x;
    public double y;

    public RightUpPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "RightUpPoint(" + x + "," + y + ")";
    }
}
