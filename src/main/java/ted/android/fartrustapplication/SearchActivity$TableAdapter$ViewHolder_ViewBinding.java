/*
 * Connects a result row holder to its item views: the constructor finds the required scroll view
 * and row layout in source, stores them in the holder's fields and routes layout taps through a
 * debouncing listener to the holder's click method. unbind undoes all of this and drops the holder
 * reference.
 */
package ted.android.fartrustapplication;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SearchActivity$TableAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SearchActivity.TableAdapter.ViewHolder target;

  private View layoutView;

  public SearchActivity$TableAdapter$ViewHolder_ViewBinding(
      final SearchActivity.TableAdapter.ViewHolder target, View source) {
    this.target = target;

    View view;
    target.scrollView =
        Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", MyScrollView.class);
    view = Utils.findRequiredView(source, R.id.layout, "field 'layout' and method 'click'");
    target.layout = Utils.castView(view, R.id.layout, "field 'layout'", LinearLayout.class);
    layoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click();
      }
    });
  }

  @Override
  public void unbind() {
    SearchActivity.TableAdapter.ViewHolder target = this.target;
    // target is set to null first, so a second unbind throws here instead of detaching the views
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrollView = null;
    target.layout = null;

    layoutView.setOnClickListener(null);
    layoutView = null;
  }
}
