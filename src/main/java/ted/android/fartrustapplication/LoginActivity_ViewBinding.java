/*
 * Connects LoginActivity to its layout by id, filling the fields layout, remember, login, group,
 * groupButton and rootView and routing events on six views to LoginActivity methods. The remember
 * checkbox forwards its new checked state to remember. The other five views use debounced click
 * listeners that call login, forget, fast, input and register. Each view that gets a listener is
 * also held in a field so unbind can detach it.
 */
package ted.android.fartrustapplication;

import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  /**
   * Each of these six fields holds one view that received a listener and is kept only so unbind
   * can remove that listener.
   */
  private View view7f0901e7;

  private View view7f09014f;

  private View view7f090104;

  private View view7f0900ee;

  private View view7f090135;

  private View view7f0901e5;

  public LoginActivity_ViewBinding(LoginActivity target) {
    // Binds against the window's decor view, so the activity's layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", ConstraintLayout.class);
    // remember and login are both a field and an event source, so each view is found once and then
    // cast to the field's type.
    view = Utils.findRequiredView(source, R.id.remember, "field 'remember' and method 'remember'");
    target.remember = Utils.castView(view, R.id.remember, "field 'remember'", AppCompatCheckBox.class);
    view7f0901e7 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.remember(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.login, "field 'login' and method 'login'");
    target.login = Utils.castView(view, R.id.login, "field 'login'", AppCompatButton.class);
    view7f09014f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.login();
      }
    });
    // group, groupButton and rootView are plain field bindings with no events attached.
    target.group = Utils.findRequiredViewAsType(source, R.id.group, "field 'group'", Group.class);
    target.groupButton = Utils.findRequiredViewAsType(source, R.id.groupButton, "field 'groupButton'", Group.class);
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", ConstraintLayout.class);
    view = Utils.findRequiredView(source, R.id.forget, "method 'forget'");
    view7f090104 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.forget();
      }
    });
    view = Utils.findRequiredView(source, R.id.fast, "method 'fast'");
    view7f0900ee = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fast();
      }
    });
    view = Utils.findRequiredView(source, R.id.input, "method 'input'");
    view7f090135 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.input();
      }
    });
    view = Utils.findRequiredView(source, R.id.register, "method 'register'");
    view7f0901e5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.register();
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // Calling unbind twice throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the activity's fields first, then removes each listener and drops the held view; the
    // checkbox's listener is removed through a cast because it is a checked-change listener, not a
    // click listener.
    target.layout = null;
    target.remember = null;
    target.login = null;
    target.group = null;
    target.groupButton = null;
    target.rootView = null;

    ((CompoundButton) view7f0901e7).setOnCheckedChangeListener(null);
    view7f0901e7 = null;
    view7f09014f.setOnClickListener(null);
    view7f09014f = null;
    view7f090104.setOnClickListener(null);
    view7f090104 = null;
    view7f0900ee.setOnClickListener(null);
    view7f0900ee = null;
    view7f090135.setOnClickListener(null);
    view7f090135 = null;
    view7f0901e5.setOnClickListener(null);
    view7f0901e5 = null;
  }
}
