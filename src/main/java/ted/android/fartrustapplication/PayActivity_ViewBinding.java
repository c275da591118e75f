/*
 * Connects PayActivity's annotated fields and click handlers to its layout. The constructor finds
 * each view by id and stores five of them in the activity. It attaches click listeners: next and
 * last both call onClick, which tells them apart by id, while back and bottom both call back.
 * unbind undoes this once, clearing fields and listeners.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PayActivity_ViewBinding implements Unbinder {
  private PayActivity target;

  /**
   * References to the four clickable views, kept only so unbind can detach their listeners.
   */
  private View view7f09019f;

  private View view7f09013e;

  private View view7f090062;

  private View view7f090072;

  @UiThread
  public PayActivity_ViewBinding(PayActivity target) {
    // The decor view is the root of the whole window, so the lookups cover everything set by
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PayActivity_ViewBinding(final PayActivity target, View source) {
    this.target = target;

    View view;
    target.mid = Utils.findRequiredViewAsType(source, R.id.mid, "field 'mid'", AppCompatTextView.class);
    target.shopRecyclerView = Utils.findRequiredViewAsType(source, R.id.shopRecyclerView, "field 'shopRecyclerView'", RecyclerView.class);
    target.billRecyclerView = Utils.findRequiredViewAsType(source, R.id.billRecyclerView, "field 'billRecyclerView'", RecyclerView.class);
    // One lookup serves both as the next field and as the listener target; a missing id or a view
    // of another class throws here.
    view = Utils.findRequiredView(source, R.id.next, "field 'next' and method 'onClick'");
    target.next = Utils.castView(view, R.id.next, "field 'next'", AppCompatButton.class);
    view7f09019f = view;
    // DebouncingOnClickListener ignores clicks that follow an accepted one too closely, so a fast
    // double tap runs onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.last, "field 'last' and method 'onClick'");
    target.last = Utils.castView(view, R.id.last, "field 'last'", AppCompatButton.class);
    view7f09013e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // back and bottom have no field in the activity; they only get a listener.
    view = Utils.findRequiredView(source, R.id.back, "method 'back'");
    view7f090062 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.back();
      }
    });
    view = Utils.findRequiredView(source, R.id.bottom, "method 'back'");
    view7f090072 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.back();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PayActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mid = null;
    target.shopRecyclerView = null;
    target.billRecyclerView = null;
    target.next = null;
    target.last = null;

    // The anonymous listeners hold target, so removing them stops the views from referring to the
    // activity.
    view7f09019f.setOnClickListener(null);
    view7f09019f = null;
    view7f09013e.setOnClickListener(null);
    view7f09013e = null;
    view7f090062.setOnClickListener(null);
    view7f090062 = null;
    view7f090072.setOnClickListener(null);
    view7f090072 = null;
  }
}
