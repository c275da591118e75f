/*
 * Binds a ViewHolder's imageView and textView and routes debounced taps on the top, single and
 * multi views to the holder's top(), single() and multi(). unbind() clears the two fields and the
 * three listeners, and throws if it has already run.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class FuckingRecyclerViewH$FuckingAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FuckingRecyclerViewH.FuckingAdapter.ViewHolder target;

  private View topView;

  private View singleView;

  private View multiView;

  public FuckingRecyclerViewH$FuckingAdapter$ViewHolder_ViewBinding(final FuckingRecyclerViewH.FuckingAdapter.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    // Throws if the cell layout lacks these ids or the views have other types.
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", AppCompatImageView.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.textView, "field 'textView'", AppCompatTextView.class);
    view = Utils.findRequiredView(source, R.id.top, "method 'top'");
    topView = view;
    // All three click views are found with findRequiredView, so each must exist in the cell
    // layout.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.top();
      }
    });
    view = Utils.findRequiredView(source, R.id.single, "method 'single'");
    singleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.single();
      }
    });
    view = Utils.findRequiredView(source, R.id.multi, "method 'multi'");
    multiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.multi();
      }
    });
  }

  @Override
  public void unbind() {
    FuckingRecyclerViewH.FuckingAdapter.ViewHolder target = this.target;
    // A null target means the bindings were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.textView = null;

    // Listeners are removed before the references are dropped, so the views stop calling into the
    // holder.
    topView.setOnClickListener(null);
    topView = null;
    singleView.setOnClickListener(null);
    singleView = null;
    multiView.setOnClickListener(null);
    multiView = null;
  }
}
