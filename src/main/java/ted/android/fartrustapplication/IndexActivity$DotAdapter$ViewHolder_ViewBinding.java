/*
 * Binds a banner dot's view holder to its layout: the constructor looks up the dot image in the
 * row view and stores it on the holder, and unbind() releases both references.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class IndexActivity$DotAdapter$ViewHolder_ViewBinding implements Unbinder {
  private IndexActivity.DotAdapter.ViewHolder target;

  public IndexActivity$DotAdapter$ViewHolder_ViewBinding(IndexActivity.DotAdapter.ViewHolder target, View source) {
    this.target = target;

    target.dot = Utils.findRequiredViewAsType(source, R.id.dot, "field 'dot'", AppCompatImageView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    IndexActivity.DotAdapter.ViewHolder target = this.target;
    // A second unbind() finds no target and throws, so each binding is released once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dot = null;
  }
}
