/*
 * Attaches a ResultActivity row holder to its views: the constructor fills title and the editable
 * content field from the row view, and unbind empties them again.
 */
package ted.android.fartrustapplication;

import android.view.View;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds an editable result row of ResultActivity.MyAdapter.
 */
public class ResultActivity$MyAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ResultActivity.MyAdapter.ViewHolder target;

  public ResultActivity$MyAdapter$ViewHolder_ViewBinding(final ResultActivity.MyAdapter.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from the row layout, so a layout mismatch
    // fails when the holder is bound, not later.
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", AppCompatTextView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", AppCompatEditText.class);
  }

  @Override
  public void unbind() {
    ResultActivity.MyAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind hit the null check above and throw.
    this.target = null;

    target.title = null;
    target.content = null;
  }
}
