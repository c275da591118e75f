/*
 * Title, hint and corners are set through plain setters that do not redraw; refresh invalidates so
 * that onDraw runs with the latest values. One scale factor, view width over imageWidth, is
 * applied to both axes.
 */
package com.miterio.cgimagerecognitionsdk.ui.detect_preview_activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws over the preview image: the title at the top, the hint at the bottom and the corners
 * found on the image (x,y pairs in image pixels, scaled to the view by imageWidth).
 */
public class DetectView extends View {
    public String title;
    public String hint;
    public int[] points;
    public int imageWidth;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4f);
        paint.setTextSize(40f);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setDetectBoxPoints(int[] points) {
        this.points = points;
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.WHITE);
        if (title != null) canvas.drawText(title, 20, 60, paint);
        if (hint != null) canvas.drawText(hint, 20, getHeight() - 30, paint);
        // Without four corner pairs or a positive image width, only the text is drawn; entries
        // past the eighth are ignored.
        if (points == null || points.length < 8 || imageWidth <= 0) return;
        // Example: a view 1080 wide and an image 2160 wide give s = 0.5, so corner (400, 600)
        // lands at (200, 300).
        float s = (float) getWidth() / imageWidth;
        paint.setColor(Color.CYAN);
        for (int i = 0; i < 8; i += 2) {
            // Draws the edge from corner i/2 to the next corner; (i + 2) % 8 wraps the last corner
            // back to the first, which closes the quadrilateral.
            canvas.drawLine(points[i] * s, points[i + 1] * s, points[(i + 2) % 8] * s, points[(i + 3) % 8] * s, paint);
        }
    }
}
