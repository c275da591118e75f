/*
 * Binds PasswordActivity's views for ButterKnife. The two-argument constructor fills layout and ok
 * from the given root, and debounced listeners send clicks on R.id.ok and R.id.back to target.ok()
 * and target.back(). The clickable views are kept in okView and backView so unbind() can remove
 * their listeners after clearing the target's fields.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PasswordActivity_ViewBinding implements Unbinder {
    private PasswordActivity target;

    private View okView;

    private View backView;

    public PasswordActivity_ViewBinding(PasswordActivity target) {
        // Uses the window's decor view as the root, so it must run after setContentView.
        this(target, target.getWindow().getDecorView());
    }

    public PasswordActivity_ViewBinding(final PasswordActivity target, View source) {
        this.target = target;

        View view;
        target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", ConstraintLayout.class);
        // The ok view is looked up once and serves as the bound field, after a checked cast, and
        // as the click target.
        view = Utils.findRequiredView(source, R.id.ok, "field 'ok' and method 'ok'");
        target.ok = Utils.castView(view, R.id.ok, "field 'ok'", AppCompatButton.class);
        okView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.ok();
            }
        });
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
        PasswordActivity target = this.target;
        // Calling unbind a second time throws, because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.layout = null;
        target.ok = null;

        okView.setOnClickListener(null);
        okView = null;
        backView.setOnClickListener(null);
        backView = null;
    }
}
