/*
 * A HorizontalScrollView that passes every change of scroll position to one optional listener, so
 * a caller can copy the offset onto other views.
 */
package ted.android.fartrustapplication;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view that reports its scrolling, so table rows can follow their header.
 */
public class MyScrollView extends HorizontalScrollView {

    interface listener {
        void onScroll(int scrollX, int scrollY, int oldX, int oldY);
    }

    private listener listener;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only one listener is held: setting another replaces it, and null stops the reports.
     */
    void setListener(listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, scrolling behaves exactly as in the base class.
        if (listener != null)
            listener.onScroll(l, t, oldl, oldt);
    }
}
