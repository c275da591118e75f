/*
 * Finds BillDetailActivity's header text views and list by id in a source view and assigns them to
 * the activity's fields. It then wires the back view to the activity's back method through a
 * debouncing listener. unbind reverses all of this, clearing every field and the listener, and may
 * be called only once.
 */
package ted.android.fartrustapplication;

import android.view.View;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds BillDetailActivity's header fields and list; back runs back().
 */
public class BillDetailActivity_ViewBinding implements Unbinder {
  private BillDetailActivity target;

  /**
   * Kept so unbind can remove the listener from the same view.
   */
  private View viewSource;

  public BillDetailActivity_ViewBinding(BillDetailActivity target) {
    // With no source given, the window's decor view is searched, so the content view must already
    // be set.
    this(target, target.getWindow().getDecorView());
  }

  public BillDetailActivity_ViewBinding(final BillDetailActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is missing or the view has another type; the quoted
    // text names the field in that error.
    target.top = Utils.findRequiredViewAsType(source, R.id.top, "field 'top'", AppCompatTextView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", AppCompatTextView.class);
    target.case_number = Utils.findRequiredViewAsType(source, R.id.case_number, "field 'case_number'", AppCompatTextView.class);
    target.time_total = Utils.findRequiredViewAsType(source, R.id.time_total, "field 'time_total'", AppCompatTextView.class);
    target.time_already = Utils.findRequiredViewAsType(source, R.id.time_already, "field 'time_already'", AppCompatTextView.class);
    target.time_out = Utils.findRequiredViewAsType(source, R.id.time_out, "field 'time_out'", AppCompatTextView.class);
    target.hint = Utils.findRequiredViewAsType(source, R.id.hint, "field 'hint'", AppCompatTextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    viewSource = Utils.findRequiredView(source, R.id.back, "method 'back'");
    // DebouncingOnClickListener drops a click that arrives right after another, so rapid taps run
    // back once.
    viewSource.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.back();
      }
    });
  }

  @Override
  public void unbind() {
    BillDetailActivity target = this.target;
    // A second unbind throws, because target is null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are reset, so any repeat call is caught by the check above.
    this.target = null;

    target.top = null;
    target.content = null;
    target.case_number = null;
    target.time_total = null;
    target.time_already = null;
    target.time_out = null;
    target.hint = null;
    target.recyclerView = null;

    // Removing the listener stops the back view from keeping a reference to the activity.
    viewSource.setOnClickListener(null);
    viewSource = null;
  }
}
