/*
 * Draws finger strokes onto an offscreen ARGB bitmap and shows it. The current stroke grows in
 * path and is painted over the bitmap in onDraw. It is committed through canvas when the finger
 * lifts. The view also carries form metadata and a separately stored signature bitmap that clear()
 * drops.
 */
package ted.android.fartrustapplication;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A signature pad ("W" row). getBitmap() is what is drawn; Bitmap() is the accepted signature,
 * the field's value.
 */
public class SignBoard extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Committed strokes. It may hold a preloaded copy before layout, and canvas stays null until
     * then.
     */
    private Bitmap board;
    private Canvas canvas;
    private Bitmap signature;
    private boolean must;
    private String tag;
    private String name;
    private String param;

    public SignBoard(Context context) {
        this(context, null);
    }

    public SignBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(MyTool.density(context, 3));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // createBitmap throws on a zero width or height, so such sizes keep the old board.
        if (w > 0 && h > 0) {
            Bitmap old = board;
            board = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(board);
            // Earlier contents, including a bitmap set before layout, are scaled to the new size
            // rather than lost.
            if (old != null)
                draw(old);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (board != null)
            c.drawBitmap(board, 0, 0, null);
        // The stroke in progress is not yet on board, so it is painted on top here every frame.
        c.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no canvas yet there is nowhere to commit a stroke, so touches are refused before
        // one starts.
        if (!isEnabled() || canvas == null)
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                // Commits the stroke to the bitmap, then resets path so the next ACTION_DOWN
                // starts a fresh one.
                canvas.drawPath(path, paint);
                path.reset();
                break;
        }
        invalidate();
        return true;
    }

    private void draw(Bitmap bitmap) {
        canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, board.getWidth(), board.getHeight(), true), 0, 0, null);
    }

    /**
     * Shows bitmap on the board, now or once the board has its size.
     */
    void setBitmap(Bitmap bitmap) {
        // Before layout the bitmap is kept as a mutable copy with canvas left null, and
        // onSizeChanged later scales it onto a sized board.
        if (board == null || canvas == null) {
            board = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            canvas = null;
        } else {
            draw(bitmap);
        }
        invalidate();
    }

    Bitmap getBitmap() {
        return board;
    }

    /**
     * Empties the board and drops the signature.
     */
    void clear() {
        path.reset();
        // With a canvas the board is wiped in place; without one, a preloaded bitmap is simply
        // dropped.
        if (canvas != null)
            canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
        else
            board = null;
        signature = null;
        invalidate();
    }

    Bitmap Bitmap() {
        return signature;
    }

    void Bitmap(Bitmap bitmap) {
        signature = bitmap;
    }

    void Must(String str) {
        // Only the exact string "Y" marks the field required, and a null str throws.
        must = str.equals("Y");
    }

    boolean Must() {
        return must;
    }

    void Tag(String str) {
        tag = str;
    }

    String Tag() {
        // Returns tag as passed through FuckingTextView.block, not the raw value given to
        // Tag(String).
        return FuckingTextView.block(tag);
    }

    void Name(String str) {
        name = str;
    }

    String Name() {
        return name;
    }

    void Param(String str) {
        param = str;
    }

    String Param() {
        return param;
    }
}
