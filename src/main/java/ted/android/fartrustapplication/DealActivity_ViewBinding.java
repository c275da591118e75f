/*
 * Connects a DealActivity to its layout. The constructor fills seven view fields and attaches
 * debounced click listeners that call term, cancel and confirm on the activity. It keeps the three
 * clicked views so that unbind can detach their listeners after it clears the fields.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class DealActivity_ViewBinding implements Unbinder {
  private DealActivity target;

  private View viewCancel;

  private View viewConfirm;

  private View viewTerm;

  public DealActivity_ViewBinding(DealActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set before this binding is created.
    this(target, target.getWindow().getDecorView());
  }

  public DealActivity_ViewBinding(final DealActivity target, View source) {
    this.target = target;

    View view;
    // ButterKnife's findRequiredViewAsType throws if the id is missing or the view has another
    // type. A layout without any one of these views therefore fails at bind time.
    target.mid = Utils.findRequiredViewAsType(source, R.id.mid, "field 'mid'", AppCompatTextView.class);
    target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", ConstraintLayout.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", AppCompatTextView.class);
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.checkbox, "field 'checkBox'", AppCompatCheckBox.class);
    // term is both a field and a click target, so it is looked up once, cast for the field and
    // kept in viewTerm for unbind.
    view = Utils.findRequiredView(source, R.id.term, "field 'term' and method 'term'");
    target.term = Utils.castView(view, R.id.term, "field 'term'", AppCompatTextView.class);
    viewTerm = view;
    // The debouncing listener drops a second click that arrives before the first one is handled,
    // so a double tap calls term() once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.term();
      }
    });
    target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", AppCompatEditText.class);
    target.group = Utils.findRequiredViewAsType(source, R.id.group, "field 'group'", Group.class);
    view = Utils.findRequiredView(source, R.id.cancel, "method 'cancel'");
    viewCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.confirm, "method 'confirm'");
    viewConfirm = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.confirm();
      }
    });
  }

  @Override
  public void unbind() {
    DealActivity target = this.target;
    // A second unbind throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mid = null;
    target.layout = null;
    target.time = null;
    target.checkBox = null;
    target.term = null;
    target.password = null;
    target.group = null;

    // Removing the listeners drops the anonymous listeners' hold on the activity.
    viewTerm.setOnClickListener(null);
    viewTerm = null;
    viewCancel.setOnClickListener(null);
    viewCancel = null;
    viewConfirm.setOnClickListener(null);
    viewConfirm = null;
  }
}
