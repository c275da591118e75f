/*
 * Binds ScanActivity's scanView to the view with id scanView under the given root, or under the
 * window's decor view, and clears that field on unbind.
 */
package ted.android.fartrustapplication;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class ScanActivity_ViewBinding implements Unbinder {
    private ScanActivity target;

    public ScanActivity_ViewBinding(ScanActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public ScanActivity_ViewBinding(ScanActivity target, View source) {
        this.target = target;

        target.scanView = Utils.findRequiredViewAsType(source, R.id.scanView, "field 'scanView'", DecoratedBarcodeView.class);
    }

    @Override
    public void unbind() {
        ScanActivity target = this.target;
        // Calling unbind a second time throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.scanView = null;
    }
}
