/*
 * Connects one bill-list row to its ViewHolder and later disconnects it. The constructor looks up
 * ten text views in the row and stores them in the holder's fields. It also makes a tap anywhere
 * on the row call the holder's onClick. unbind clears those fields and removes the click listener.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class BillActivity$MyAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a later call can tell that the binding has already been cleared.
   */
  private BillActivity.MyAdapter.ViewHolder target;

  /**
   * The row root is kept here so unbind can remove the click listener from it.
   */
  private View viewSource;

  public BillActivity$MyAdapter$ViewHolder_ViewBinding(final BillActivity.MyAdapter.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the row layout lacks the id or the view has a different type,
    // so a layout mismatch fails at bind time rather than later.
    target.top = Utils.findRequiredViewAsType(source, R.id.top, "field 'top'", AppCompatTextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", AppCompatTextView.class);
    target.case_number = Utils.findRequiredViewAsType(source, R.id.case_number, "field 'case_number'", AppCompatTextView.class);
    // The field total_number is filled from the view with id R.id.total.
    target.total_number = Utils.findRequiredViewAsType(source, R.id.total, "field 'total_number'", AppCompatTextView.class);
    target.already = Utils.findRequiredViewAsType(source, R.id.already, "field 'already'", AppCompatTextView.class);
    target.out = Utils.findRequiredViewAsType(source, R.id.out, "field 'out'", AppCompatTextView.class);
    target.time_out = Utils.findRequiredViewAsType(source, R.id.time_out, "field 'time_out'", AppCompatTextView.class);
    target.fuck = Utils.findRequiredViewAsType(source, R.id.fuck, "field 'fuck'", AppCompatTextView.class);
    target.fuck_money = Utils.findRequiredViewAsType(source, R.id.fuck_money, "field 'fuck_money'", AppCompatTextView.class);
    target.hint = Utils.findRequiredViewAsType(source, R.id.hint, "field 'hint'", AppCompatTextView.class);
    // The listener goes on the source view itself, which is the row root, because onClick is bound
    // without an id. A Butter Knife DebouncingOnClickListener also ignores a rapid second tap.
    view = source;
    viewSource = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    BillActivity.MyAdapter.ViewHolder target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.top = null;
    target.title = null;
    target.case_number = null;
    target.total_number = null;
    target.already = null;
    target.out = null;
    target.time_out = null;
    target.fuck = null;
    target.fuck_money = null;
    target.hint = null;

    // Detaching the listener drops the anonymous listener's hold on the holder.
    viewSource.setOnClickListener(null);
    viewSource = null;
  }
}
