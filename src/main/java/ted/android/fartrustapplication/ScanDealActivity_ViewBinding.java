/*
 * Wires ScanDealActivity's views: it stores the mid text view and the barcode view in the
 * activity's fields and routes cancel clicks, through a listener that filters rapid repeat clicks,
 * to cancel(). unbind clears both fields and the listener and can run once.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class ScanDealActivity_ViewBinding implements Unbinder {
    private ScanDealActivity target;

    private View viewCancel;

    public ScanDealActivity_ViewBinding(ScanDealActivity target) {
        // Searches from the window's decor view, so the content view must already be set, as
        // onCreate does before binding.
        this(target, target.getWindow().getDecorView());
    }

    public ScanDealActivity_ViewBinding(final ScanDealActivity target, View source) {
        this.target = target;

        View view;
        target.mid = Utils.findRequiredViewAsType(source, R.id.mid, "field 'mid'", AppCompatTextView.class);
        target.scanView = Utils.findRequiredViewAsType(source, R.id.scanView, "field 'scanView'", DecoratedBarcodeView.class);
        view = Utils.findRequiredView(source, R.id.cancel, "method 'cancel'");
        viewCancel = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.cancel();
            }
        });
    }

    @Override
    public void unbind() {
        ScanDealActivity target = this.target;
        // A second unbind fails here instead of quietly doing nothing.
        if(target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mid = null;
        target.scanView = null;

        // The listener is detached so the view no longer holds a reference back to the activity.
        viewCancel.setOnClickListener(null);
        viewCancel = null;
    }
}
