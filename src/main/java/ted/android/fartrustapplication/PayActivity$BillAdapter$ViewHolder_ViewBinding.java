/*
 * Connects each bill-page row view to the fields of a PayActivity.BillAdapter.ViewHolder and later
 * releases them. The constructor looks up every child view of the row by id, stores it in the
 * holder, and groups the three barcode images and the three barcode captions into arrays. unbind
 * is the reverse step and can run only once per instance.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PayActivity$BillAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being filled; unbind sets it to null, which is how a second unbind call is detected.
   */
  private PayActivity.BillAdapter.ViewHolder target;

  /**
   * Each required lookup throws if the id is missing from source or the view is of another class,
   * so a row layout lacking any of these ids cannot be bound at all.
   */
  public PayActivity$BillAdapter$ViewHolder_ViewBinding(PayActivity.BillAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.page_number = Utils.findRequiredViewAsType(source, R.id.page_number, "field 'page_number'", AppCompatTextView.class);
    target.top = Utils.findRequiredViewAsType(source, R.id.top, "field 'top'", AppCompatTextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", AppCompatTextView.class);
    target.time_number = Utils.findRequiredViewAsType(source, R.id.time_number, "field 'time_number'", AppCompatTextView.class);
    target.money = Utils.findRequiredViewAsType(source, R.id.money, "field 'money'", AppCompatTextView.class);
    target.atm = Utils.findRequiredViewAsType(source, R.id.atm, "field 'atm'", AppCompatTextView.class);
    target.group = Utils.findRequiredViewAsType(source, R.id.group, "field 'group'", Group.class);
    target.info = Utils.findRequiredViewAsType(source, R.id.info, "field 'info'", AppCompatTextView.class);
    target.notice1 = Utils.findRequiredViewAsType(source, R.id.notice1, "field 'notice1'", AppCompatTextView.class);
    target.notice2 = Utils.findRequiredViewAsType(source, R.id.notice2, "field 'notice2'", AppCompatTextView.class);
    target.hint = Utils.findRequiredViewAsType(source, R.id.hint, "field 'hint'", AppCompatTextView.class);
    // The array order is barcode1, barcode2, barcode3, the same index order the adapter uses when
    // it writes captions and bitmaps; required lookups never yield null, so the filter keeps all
    // three entries.
    target.barcodeS = Utils.arrayFilteringNull(Utils.findRequiredViewAsType(source, R.id.barcode1, "field 'barcodeS'", AppCompatImageView.class), Utils.findRequiredViewAsType(source, R.id.barcode2, "field 'barcodeS'", AppCompatImageView.class), Utils.findRequiredViewAsType(source, R.id.barcode3, "field 'barcodeS'", AppCompatImageView.class));
    target.barcodeTextS = Utils.arrayFilteringNull(Utils.findRequiredViewAsType(source, R.id.barcode_text1, "field 'barcodeTextS'", AppCompatTextView.class), Utils.findRequiredViewAsType(source, R.id.barcode_text2, "field 'barcodeTextS'", AppCompatTextView.class), Utils.findRequiredViewAsType(source, R.id.barcode_text3, "field 'barcodeTextS'", AppCompatTextView.class));
  }

  @Override
  public void unbind() {
    PayActivity.BillAdapter.ViewHolder target = this.target;
    // A second call throws here instead of silently clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.page_number = null;
    target.top = null;
    target.title = null;
    target.time_number = null;
    target.money = null;
    target.atm = null;
    target.group = null;
    target.info = null;
    target.notice1 = null;
    target.notice2 = null;
    target.hint = null;
    target.barcodeS = null;
    target.barcodeTextS = null;
  }
}
