/*
 * Connects one drawer row's views to its ViewHolder and sends taps on the row to the holder's
 * click(). The constructor finds textView and divider inside source and throws if either is
 * missing. unbind() clears those fields and the listener, and it may run only once for each
 * binding.
 */
package ted.android.fartrustapplication;

import android.view.View;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds a drawer row of IndexActivity.DrawerAdapter; a tap on the row runs click().
 */
public class IndexActivity$DrawerAdapter$ViewHolder_ViewBinding implements Unbinder {
  private IndexActivity.DrawerAdapter.ViewHolder target;

  /**
   * Kept so that unbind() can remove the click listener the constructor attached.
   */
  private View viewSource;

  public IndexActivity$DrawerAdapter$ViewHolder_ViewBinding(final IndexActivity.DrawerAdapter.ViewHolder target, View source) {
    this.target = target;

    target.textView = Utils.findRequiredViewAsType(source, R.id.textView, "field 'textView'", AppCompatTextView.class);
    target.divider = Utils.findRequiredViewAsType(source, R.id.divider, "field 'divider'", View.class);
    viewSource = source;
    // DebouncingOnClickListener ignores taps that follow the previous one too quickly, so a rapid
    // double tap does not run click() twice.
    viewSource.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click();
      }
    });
  }

  @Override
  public void unbind() {
    IndexActivity.DrawerAdapter.ViewHolder target = this.target;
    // A second unbind() throws here, so it never touches fields that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView = null;
    target.divider = null;

    viewSource.setOnClickListener(null);
    viewSource = null;
  }
}
