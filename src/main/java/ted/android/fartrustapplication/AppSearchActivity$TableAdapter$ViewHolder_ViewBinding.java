/*
 * Connects one table row's views to its ViewHolder. The constructor finds the horizontal scroll
 * view and the row layout in the inflated item, stores them on the holder, and sends clicks on the
 * layout to the holder's click method through a debouncing listener. unbind may run only once: it
 * clears both fields and detaches the listener, and a second call throws IllegalStateException.
 */
package ted.android.fartrustapplication;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AppSearchActivity$TableAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AppSearchActivity.TableAdapter.ViewHolder target;

  /**
   * Kept so unbind can remove the click listener from the same view it was set on.
   */
  private View view7f09013f;

  @UiThread
  public AppSearchActivity$TableAdapter$ViewHolder_ViewBinding(
      final AppSearchActivity.TableAdapter.ViewHolder target, View source) {
    this.target = target;

    View view;
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", MyScrollView.class);
    view = Utils.findRequiredView(source, R.id.layout, "field 'layout' and method 'click'");
    target.layout = Utils.castView(view, R.id.layout, "field 'layout'", LinearLayout.class);
    view7f09013f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AppSearchActivity.TableAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrollView = null;
    target.layout = null;

    view7f09013f.setOnClickListener(null);
    view7f09013f = null;
  }
}
