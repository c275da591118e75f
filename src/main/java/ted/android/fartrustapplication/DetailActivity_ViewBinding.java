/*
 * Connects a DetailActivity to its layout. The constructor sets the layout and mid fields and
 * makes clicks on the back view call back() through a debounced listener. unbind clears both
 * fields and that listener, and a second call throws because target has already been cleared.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class DetailActivity_ViewBinding implements Unbinder {
  private DetailActivity target;

  private View viewBack;

  public DetailActivity_ViewBinding(DetailActivity target) {
    // Searches from the window's decor view, so this needs the content view to be set first.
    this(target, target.getWindow().getDecorView());
  }

  public DetailActivity_ViewBinding(final DetailActivity target, View source) {
    this.target = target;

    View view;
    target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", ConstraintLayout.class);
    target.mid = Utils.findRequiredViewAsType(source, R.id.mid, "field 'mid'", AppCompatTextView.class);
    view = Utils.findRequiredView(source, R.id.back, "method 'back'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.back();
      }
    });
  }

  @Override
  public void unbind() {
    DetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layout = null;
    target.mid = null;

    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
