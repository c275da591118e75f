/*
 * Connects ApplicationActivity's views. It finds the root layout, title text, checkbox, term text
 * and group, and stores them on the activity. Taps on the term text go to term and taps on the
 * back view go to back, each through a debouncing listener. unbind may run only once: it clears
 * the five fields and removes both listeners, and it throws IllegalStateException if the bindings
 * were already cleared.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ApplicationActivity_ViewBinding implements Unbinder {
  private ApplicationActivity target;

  private View view7f090253;

  private View view7f090062;

  @UiThread
  public ApplicationActivity_ViewBinding(ApplicationActivity target) {
    // Binds against the decor view, which holds the content set by setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ApplicationActivity_ViewBinding(final ApplicationActivity target, View source) {
    this.target = target;

    View view;
    target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", ConstraintLayout.class);
    target.mid = Utils.findRequiredViewAsType(source, R.id.mid, "field 'mid'", AppCompatTextView.class);
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.checkbox, "field 'checkBox'", AppCompatCheckBox.class);
    // term is both a bound field and a click target, so the view is fetched once, cast for the
    // field, and kept in view7f090253 for unbind.
    view = Utils.findRequiredView(source, R.id.term, "field 'term' and method 'term'");
    target.term = Utils.castView(view, R.id.term, "field 'term'", AppCompatTextView.class);
    view7f090253 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.term();
      }
    });
    target.group = Utils.findRequiredViewAsType(source, R.id.group, "field 'group'", Group.class);
    view = Utils.findRequiredView(source, R.id.back, "method 'back'");
    view7f090062 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ApplicationActivity target = this.target;
    // A null target means unbind already ran; throwing stops listeners from being cleared twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layout = null;
    target.mid = null;
    target.checkBox = null;
    target.term = null;
    target.group = null;

    view7f090253.setOnClickListener(null);
    view7f090253 = null;
    view7f090062.setOnClickListener(null);
    view7f090062 = null;
  }
}
