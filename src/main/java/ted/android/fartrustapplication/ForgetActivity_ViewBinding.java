/*
 * Binds ForgetActivity's layout and button fields and routes debounced clicks on the button and
 * back views to the activity's button() and back(). The one-argument constructor uses the window's
 * decor view as the search root. unbind() clears the fields and both listeners, and a second call
 * throws.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ForgetActivity_ViewBinding implements Unbinder {
  private ForgetActivity target;

  private View buttonView;

  private View backView;

  public ForgetActivity_ViewBinding(ForgetActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ForgetActivity_ViewBinding(final ForgetActivity target, View source) {
    this.target = target;

    View view;
    // Each findRequired lookup throws if the id is absent from the inflated layout or the view has
    // the wrong type.
    target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", ConstraintLayout.class);
    view = Utils.findRequiredView(source, R.id.button, "field 'button' and method 'button'");
    target.button = Utils.castView(view, R.id.button, "field 'button'", AppCompatButton.class);
    buttonView = view;
    // The debouncing listener ignores a second click that arrives before the first one is handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.button();
      }
    });
    view = Utils.findRequiredView(source, R.id.back, "method 'back'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
  }

  @Override
  public void unbind() {
    ForgetActivity target = this.target;
    // A null target marks that unbind() has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layout = null;
    target.button = null;

    buttonView.setOnClickListener(null);
    buttonView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
