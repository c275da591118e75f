/*
 * Attaches QRCodeActivity's title and qrView fields to the views with ids mid and qrView and
 * routes clicks on back to back(). unbind nulls both fields and removes the listener, and throws
 * if called twice.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class QRCodeActivity_ViewBinding implements Unbinder {
  private QRCodeActivity target;

  /**
   * Kept so unbind can remove the click listener from the back view.
   */
  private View view7f090062;

  @UiThread
  public QRCodeActivity_ViewBinding(QRCodeActivity target) {
    // Searches from the window's decor view, so any id in the activity's content layout is found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public QRCodeActivity_ViewBinding(final QRCodeActivity target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.mid, "field 'title'", AppCompatTextView.class);
    target.qrView = Utils.findRequiredViewAsType(source, R.id.qrView, "field 'qrView'", FuckingQRView.class);
    view = Utils.findRequiredView(source, R.id.back, "method 'back'");
    view7f090062 = view;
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
    QRCodeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.qrView = null;

    view7f090062.setOnClickListener(null);
    view7f090062 = null;
  }
}
