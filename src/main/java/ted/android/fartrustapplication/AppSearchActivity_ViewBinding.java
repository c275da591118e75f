/*
 * Connects the search screen's views to AppSearchActivity. The two-argument constructor looks up
 * the title text, the header scroll view, the header row and the list, stores them on the
 * activity, and sends taps on the back view to back through a debouncing listener. unbind works
 * once: it nulls those fields and removes the listener, and a later call throws
 * IllegalStateException.
 */
package ted.android.fartrustapplication;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AppSearchActivity_ViewBinding implements Unbinder {
  private AppSearchActivity target;

  private View view7f090062;

  @UiThread
  public AppSearchActivity_ViewBinding(AppSearchActivity target) {
    // Searches the window's decor view, so it must run after setContentView, as onCreate does.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AppSearchActivity_ViewBinding(final AppSearchActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or the view has another type, so a
    // mismatched layout fails here rather than later.
    target.mid = Utils.findRequiredViewAsType(source, R.id.mid, "field 'mid'", AppCompatTextView.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.titleScrollView, "field 'scrollView'", MyScrollView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.titleView, "field 'title'", LinearLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.back, "method 'back'");
    view7f090062 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AppSearchActivity target = this.target;
    // Clearing target first makes a repeated unbind fail at once instead of touching released
    // views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mid = null;
    target.scrollView = null;
    target.title = null;
    target.recyclerView = null;

    view7f090062.setOnClickListener(null);
    view7f090062 = null;
  }
}
