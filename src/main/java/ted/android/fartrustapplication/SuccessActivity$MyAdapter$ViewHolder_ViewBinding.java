/*
 * Attaches a SuccessActivity row holder to its two read-only text views, title and content, and
 * unbind clears them again.
 */
package ted.android.fartrustapplication;

import android.view.View;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds a key/value row of SuccessActivity.MyAdapter.
 */
public class SuccessActivity$MyAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SuccessActivity.MyAdapter.ViewHolder target;

  public SuccessActivity$MyAdapter$ViewHolder_ViewBinding(final SuccessActivity.MyAdapter.ViewHolder target, View source) {
    this.target = target;

    // Either lookup throws if its id is absent from the row layout, so a mismatch fails when the
    // holder is bound.
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", AppCompatTextView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", AppCompatTextView.class);
  }

  @Override
  public void unbind() {
    SuccessActivity.MyAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.content = null;
  }
}
