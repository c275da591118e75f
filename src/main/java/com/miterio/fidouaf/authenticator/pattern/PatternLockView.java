/*
 * Turns one touch stroke into an ordered list of grid nodes. Each touch is hit-tested against the
 * nine cell centres, and every newly entered node is appended. On release the list goes to the
 * listener, and onDraw paints the circles, the joining lines and a trailing line to the finger.
 * The nodes stay on screen after release until clearPattern or the next press clears them.
 */
package com.miterio.fidouaf.authenticator.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pattern lock. A finished stroke goes to the listener as a Pattern, or as null when it
 * joins fewer than four nodes.
 */
public class PatternLockView extends View {
    public static final int MIN_NODES = 4;

    public interface OnPatternListener {
        /**
         * The returned int is not read by this view.
         */
        int onPatternDetected(Pattern pattern);
    }

    /**
     * The joined nodes (0..8, row by row) in drawing order; value is them as a string.
     */
    public static class Pattern {
        public final String value;
        public final List<Integer> nodes;

        public Pattern(List<Integer> nodes) {
            // Copied, so clearing the view's own list afterwards leaves this Pattern unchanged.
            this.nodes = new ArrayList<>(nodes);
            StringBuilder builder = new StringBuilder();
            for (Integer node : nodes) {
                builder.append(node);
            }
            // Node numbers are single digits, so the string fixes the order uniquely; for example,
            // nodes [0, 1, 2, 5] give "0125".
            this.value = builder.toString();
        }

        /**
         * Equality and hashCode both use value, so two strokes through the same nodes in the same
         * order are equal.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Pattern && ((Pattern) other).value.equals(value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }

    private final List<Integer> nodes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private boolean touchEnabled = true;
    /**
     * -1 means no finger is down, which hides the trailing line in onDraw.
     */
    private float touchX = -1;
    private float touchY = -1;

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(8);
    }

    public void setCallBack(OnPatternListener listener) {
        this.listener = listener;
    }

    public void clearPattern() {
        nodes.clear();
        touchX = touchY = -1;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    private float centerX(int node) {
        // Columns sit at 1/6, 3/6 and 5/6 of the width; for example, width 600 and node 5 (column
        // 2) give 500.
        return getWidth() * (node % 3 * 2 + 1) / 6f;
    }

    private float centerY(int node) {
        return getHeight() * (node / 3 * 2 + 1) / 6f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            // Returning false leaves the event unconsumed by this view.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No break: after clearing, a press falls through to the move case so the first
                // node is hit-tested at once.
                nodes.clear();
            case MotionEvent.ACTION_MOVE:
                touchX = x;
                touchY = y;
                // A node joins when the finger is within one eighth of the shorter side. For a
                // 600x600 view that is 75 pixels, while the centres are 200 apart, so at most one
                // node enters per event. A node the finger skips past is not filled in.
                float radius = Math.min(getWidth(), getHeight()) / 8f;
                for (int node = 0; node < 9; node++) {
                    if (!nodes.contains(node) && Math.hypot(x - centerX(node), y - centerY(node)) < radius) {
                        nodes.add(node);
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                touchX = touchY = -1;
                invalidate();
                if (listener != null) {
                    // A stroke of fewer than MIN_NODES nodes reaches the listener as null rather
                    // than being dropped.
                    listener.onPatternDetected(nodes.size() >= MIN_NODES ? new Pattern(nodes) : null);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn circles use half the hit radius, one sixteenth of the shorter side; joined nodes
        // are filled and the rest are outlined.
        float radius = Math.min(getWidth(), getHeight()) / 16f;
        for (int node = 0; node < 9; node++) {
            paint.setStyle(nodes.contains(node) ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(centerX(node), centerY(node), radius, paint);
        }
        for (int i = 1; i < nodes.size(); i++) {
            canvas.drawLine(centerX(nodes.get(i - 1)), centerY(nodes.get(i - 1)), centerX(nodes.get(i)), centerY(nodes.get(i)), paint);
        }
        if (!nodes.isEmpty() && touchX >= 0) {
            int last = nodes.get(nodes.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
    }
}
