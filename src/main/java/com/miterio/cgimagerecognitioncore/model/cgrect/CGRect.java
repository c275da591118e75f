/*
 * Holds two descriptions of a found document: the public bounding values x, y, width and height,
 * and four corner objects behind getters and setters. toPoints reads only the corners, so setting
 * just the bounds still leaves toPoints returning null. keystoneCorrection sets both.
 */
package com.miterio.cgimagerecognitioncore.model.cgrect;

/**
 * A found document: its bounding values and its four corners in image pixels.
 */
public class CGRect {
    public double x;
    public double y;
    public double width;
    public double height;
    private LeftUpPoint leftUpPoint;
    private RightUpPoint rightUpPoint;
    private RightDownPoint rightDownPoint;
    private LeftDownPoint leftDownPoint;

    public LeftUpPoint getLeftUpPoint() {
        return leftUpPoint;
    }

    public void setLeftUpPoint(LeftUpPoint leftUpPoint) {
        this.leftUpPoint = leftUpPoint;
    }

    public RightUpPoint getRightUpPoint() {
        return rightUpPoint;
    }

    public void setRightUpPoint(RightUpPoint rightUpPoint) {
        this.rightUpPoint = rightUpPoint;
    }

    public RightDownPoint getRightDownPoint() {
        return rightDownPoint;
    }

    public void setRightDownPoint(RightDownPoint rightDownPoint) {
        this.rightDownPoint = rightDownPoint;
    }

    public LeftDownPoint getLeftDownPoint() {
        return leftDownPoint;
    }

    public void setLeftDownPoint(LeftDownPoint leftDownPoint) {
        this.leftDownPoint = leftDownPoint;
    }

    /**
     * The corners as x,y pairs (left up, right up, right down, left down), or null while one is
     * missing.
     */
    public int[] toPoints() {
        // One missing corner makes the whole result null rather than a partial array, so callers
        // test a single reference instead of eight values.
        if (leftUpPoint == null || rightUpPoint == null || rightDownPoint == null || leftDownPoint == null) {
            return null;
        }
        // Each coordinate is cast to int, which truncates toward zero: a corner at (12.9, 3.2)
        // becomes 12, 3.
        return new int[]{(int) leftUpPoint.x, (int) leftUpPoint.y, (int) rightUpPoint.x, (int) rightUpPoint.y,
                (int) rightDownPoint.x, (int) rightDownPoint.y, (int) leftDownPoint.x, (int) leftDownPoint.y};
    }

    @Override
    public String toString() {
        // Unset corners appear as the word null in the text, since string concatenation prints
        // null references that way.
        return "CGRect[" + x + "," + y + "," + width + "," + height + "] " + leftUpPoint + " " + rightUpPoint + " " + rightDownPoint + " " + leftDownPoint;
    }
}
