/*
 * Binds OtpActivity's views for ButterKnife. The two-argument constructor finds mid and layout
 * under the given root and sends clicks on R.id.back to target.back(). unbind() clears those
 * fields and removes the listener. findRequiredView fails if any of these ids is missing from the
 * inflated layout.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class OtpActivity_ViewBinding implements Unbinder {
    private OtpActivity target;

    private View backView;

    public OtpActivity_ViewBinding(OtpActivity target) {
        // Uses the window's decor view as the root, so it only works after setContentView.
        this(target, target.getWindow().getDecorView());
    }

    public OtpActivity_ViewBinding(final OtpActivity target, View source) {
        this.target = target;

        View view;
        target.mid = Utils.findRequiredViewAsType(source, R.id.mid, "field 'mid'", AppCompatTextView.class);
        target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", ConstraintLayout.class);
        view = Utils.findRequiredView(source, R.id.back, "method 'back'");
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.back();
            }
        });
    }

    @Override
    public void unbind() {
        OtpActivity target = this.target;
        // A second unbind throws, because the first one already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mid = null;
        target.layout = null;

        backView.setOnClickListener(null);
        backView = null;
    }
}
