/*
 * Connects one menu cell's label, badge and icon to its ViewHolder and sends taps on the cell to
 * click(). Each view must exist under source with the expected type, or the constructor throws.
 * unbind() nulls the three fields and removes the listener from the cell, and a second call throws
 * because the target is already gone.
 */
package ted.android.fartrustapplication;

import android.view.View;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds a menu cell of IndexActivity.MyAdapter; a tap on the cell runs click().
 */
public class IndexActivity$MyAdapter$ViewHolder_ViewBinding implements Unbinder {
  private IndexActivity.MyAdapter.ViewHolder target;

  /**
   * Holds the cell view only so that unbind() can clear its listener later.
   */
  private View viewSource;

  public IndexActivity$MyAdapter$ViewHolder_ViewBinding(final IndexActivity.MyAdapter.ViewHolder target, View source) {
    this.target = target;

    target.textView = Utils.findRequiredViewAsType(source, R.id.textView, "field 'textView'", AppCompatTextView.class);
    target.badge = Utils.findRequiredViewAsType(source, R.id.badge, "field 'badge'", AppCompatTextView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", AppCompatImageView.class);
    viewSource = source;
    // The listener is on the whole cell, so a tap on the icon, label or badge runs the same
    // click() unless that child handles the touch itself.
    viewSource.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click();
      }
    });
  }

  @Override
  public void unbind() {
    IndexActivity.MyAdapter.ViewHolder target = this.target;
    // Failing fast keeps a double unbind from going unnoticed.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView = null;
    target.badge = null;
    target.imageView = null;

    viewSource.setOnClickListener(null);
    viewSource = null;
  }
}
