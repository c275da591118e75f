/*
 * Connects RegisterActivity to its layout. The constructor finds layout and register in the source
 * view and assigns them to the target's fields, then routes debounced clicks on register and back
 * to target.register() and target.back(). unbind clears those fields and listeners, and a second
 * call throws.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class RegisterActivity_ViewBinding implements Unbinder {
    private RegisterActivity target;

    private View viewRegister;

    private View viewBack;

    public RegisterActivity_ViewBinding(RegisterActivity target) {
        // With one argument, the window's decor view is the search root, so lookups cover the
        // whole window.
        this(target, target.getWindow().getDecorView());
    }

    public RegisterActivity_ViewBinding(final RegisterActivity target, View source) {
        this.target = target;

        View view;
        target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", ConstraintLayout.class);
        // The register view is looked up once and serves both as the field and as the click
        // source.
        view = Utils.findRequiredView(source, R.id.register, "field 'register' and method 'register'");
        target.register = Utils.castView(view, R.id.register, "field 'register'", AppCompatButton.class);
        viewRegister = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.register();
            }
        });
        // Back has no field, so it is kept here only so unbind can detach its listener.
        view = Utils.findRequiredView(source, R.id.back, "method 'back'");
        viewBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.back();
            }
        });
    }

    @Override
    public void unbind() {
        RegisterActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared first, so a repeated unbind hits the exception above.
        this.target = null;

        target.layout = null;
        target.register = null;

        viewRegister.setOnClickListener(null);
        viewRegister = null;
        viewBack.setOnClickListener(null);
        viewBack = null;
    }
}
