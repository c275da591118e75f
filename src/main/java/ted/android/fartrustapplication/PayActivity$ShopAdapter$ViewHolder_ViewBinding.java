/*
 * Binds the single image view of a shop row to PayActivity.ShopAdapter.ViewHolder.imageView and
 * nulls it again on unbind, which throws if called a second time.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PayActivity$ShopAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PayActivity.ShopAdapter.ViewHolder target;

  public PayActivity$ShopAdapter$ViewHolder_ViewBinding(PayActivity.ShopAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Throws if the row has no imageView id or the view is of another class.
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", AppCompatImageView.class);
  }

  @Override
  public void unbind() {
    PayActivity.ShopAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
  }
}
