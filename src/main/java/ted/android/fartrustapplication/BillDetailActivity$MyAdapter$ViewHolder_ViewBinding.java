/*
 * Connects one bill row to its ViewHolder and later disconnects it. The constructor stores the
 * amount and due-date texts, and the pay button, in the holder's fields. Only a tap on that
 * button, not on the whole row, calls the holder's onClick. unbind clears the fields and the
 * listener.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class BillDetailActivity$MyAdapter$ViewHolder_ViewBinding implements Unbinder {
  private BillDetailActivity.MyAdapter.ViewHolder target;

  private View payGoView;

  public BillDetailActivity$MyAdapter$ViewHolder_ViewBinding(
      final BillDetailActivity.MyAdapter.ViewHolder target, View source) {
    this.target = target;

    View view;
    target.money = Utils.findRequiredViewAsType(source, R.id.money, "field 'money'", AppCompatTextView.class);
    target.pay_date = Utils.findRequiredViewAsType(source, R.id.pay_date, "field 'pay_date'", AppCompatTextView.class);
    // One lookup serves both the field and the click handler. castView then checks that the view
    // really is an AppCompatButton before it is stored.
    view = Utils.findRequiredView(source, R.id.pay_go, "field 'pay_go' and method 'onClick'");
    target.pay_go = Utils.castView(view, R.id.pay_go, "field 'pay_go'", AppCompatButton.class);
    payGoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    BillDetailActivity.MyAdapter.ViewHolder target = this.target;
    // A second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.money = null;
    target.pay_date = null;
    target.pay_go = null;

    payGoView.setOnClickListener(null);
    payGoView = null;
  }
}
