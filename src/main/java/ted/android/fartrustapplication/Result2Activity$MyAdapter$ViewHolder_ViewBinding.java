/*
 * Finds a result row's title and editable content inside source and stores them on the ViewHolder;
 * if either is missing, the constructor throws. No listener is attached, so unbind() only nulls
 * the two fields, and calling it twice throws.
 */
package ted.android.fartrustapplication;

import android.view.View;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds an editable result row of Result2Activity.MyAdapter.
 */
public class Result2Activity$MyAdapter$ViewHolder_ViewBinding implements Unbinder {
  private Result2Activity.MyAdapter.ViewHolder target;

  public Result2Activity$MyAdapter$ViewHolder_ViewBinding(final Result2Activity.MyAdapter.ViewHolder target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", AppCompatTextView.class);
    // content is an edit field, so the row's value can be changed in place.
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", AppCompatEditText.class);
  }

  @Override
  public void unbind() {
    Result2Activity.MyAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.content = null;
  }
}
