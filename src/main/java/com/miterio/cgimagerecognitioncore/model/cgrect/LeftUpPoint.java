/*
 * The top-left corner in image pixels; CGRect.toPoints truncates its public, mutable doubles to
 * int.
 */
package com.miterio.cgimagerecognitioncore.model.cgrect;

public class LeftUpPoint {
    public double x;
    public double y;

    public LeftUpPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "LeftUpPoint(" + x + "," + y + ")";
    }
}
