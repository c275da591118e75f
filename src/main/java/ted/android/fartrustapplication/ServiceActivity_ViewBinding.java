/*
 * Connects ServiceActivity's layout to its fields and click handlers. The constructor stores four
 * views in the activity: mid, layout, text1 and text2. It gives eleven views click listeners that
 * filter rapid repeat clicks. Five of them (text1, left1, right1, image1_1, image1_2) call call(),
 * five (text2, left2, right2, image2_1, image2_2) call line(), and back calls back(). Every
 * clickable view is kept in a field so unbind can detach its listener, and unbind also nulls the
 * four activity fields; it can run only once.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ServiceActivity_ViewBinding implements Unbinder {
  private ServiceActivity target;

  private View viewText1;

  private View viewText2;

  private View viewLeft1;

  private View viewRight1;

  private View viewImage1_1;

  private View viewImage1_2;

  private View viewLeft2;

  private View viewRight2;

  private View viewImage2_1;

  private View viewImage2_2;

  private View viewBack;

  public ServiceActivity_ViewBinding(ServiceActivity target) {
    // The decor view is the search root, so binding has to happen after setContentView, as
    // ServiceActivity.onCreate does.
    this(target, target.getWindow().getDecorView());
  }

  public ServiceActivity_ViewBinding(final ServiceActivity target, View source) {
    this.target = target;

    View view;
    target.mid = Utils.findRequiredViewAsType(source, R.id.mid, "field 'mid'", AppCompatTextView.class);
    target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", ConstraintLayout.class);
    // text1 is both a field, which set fills with the phone button's hint, and a call() target, so
    // it is found once and then cast.
    view = Utils.findRequiredView(source, R.id.text1, "field 'text1' and method 'call'");
    target.text1 = Utils.castView(view, R.id.text1, "field 'text1'", AppCompatTextView.class);
    viewText1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.call();
      }
    });
    // text2 likewise holds the LINE button's hint and also triggers line().
    view = Utils.findRequiredView(source, R.id.text2, "field 'text2' and method 'line'");
    target.text2 = Utils.castView(view, R.id.text2, "field 'text2'", AppCompatTextView.class);
    viewText2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.line();
      }
    });
    // left1, right1 and the two image1 views are click targets only, so together with text1 the
    // whole first row dials.
    view = Utils.findRequiredView(source, R.id.left1, "method 'call'");
    viewLeft1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.call();
      }
    });
    view = Utils.findRequiredView(source, R.id.right1, "method 'call'");
    viewRight1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.call();
      }
    });
    view = Utils.findRequiredView(source, R.id.image1_1, "method 'call'");
    viewImage1_1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.call();
      }
    });
    view = Utils.findRequiredView(source, R.id.image1_2, "method 'call'");
    viewImage1_2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.call();
      }
    });
    // The second row's four views, plus text2, all open the LINE page.
    view = Utils.findRequiredView(source, R.id.left2, "method 'line'");
    viewLeft2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.line();
      }
    });
    view = Utils.findRequiredView(source, R.id.right2, "method 'line'");
    viewRight2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.line();
      }
    });
    // image2_1 is also the anchor that ServiceActivity.set places its first built view under.
    view = Utils.findRequiredView(source, R.id.image2_1, "method 'line'");
    viewImage2_1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.line();
      }
    });
    view = Utils.findRequiredView(source, R.id.image2_2, "method 'line'");
    viewImage2_2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.line();
      }
    });
    // back finishes the activity.
    view = Utils.findRequiredView(source, R.id.back, "method 'back'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
  }

  @Override
  public void unbind() {
    ServiceActivity target = this.target;
    // After the first unbind, target is null, so a repeat call fails at this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the four activity fields are cleared; the click-only views were never stored in the
    // activity.
    target.mid = null;
    target.layout = null;
    target.text1 = null;
    target.text2 = null;

    // All eleven listeners are removed so none of the views keeps the activity reachable after
    // unbinding.
    viewText1.setOnClickListener(null);
    viewText1 = null;
    viewText2.setOnClickListener(null);
    viewText2 = null;
    viewLeft1.setOnClickListener(null);
    viewLeft1 = null;
    viewRight1.setOnClickListener(null);
    viewRight1 = null;
    viewImage1_1.setOnClickListener(null);
    viewImage1_1 = null;
    viewImage1_2.setOnClickListener(null);
    viewImage1_2 = null;
    viewLeft2.setOnClickListener(null);
    viewLeft2 = null;
    viewRight2.setOnClickListener(null);
    viewRight2 = null;
    viewImage2_1.setOnClickListener(null);
    viewImage2_1 = null;
    viewImage2_2.setOnClickListener(null);
    viewImage2_2 = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
