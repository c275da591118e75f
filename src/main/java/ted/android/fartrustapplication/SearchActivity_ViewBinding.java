/*
 * Connects SearchActivity's layout to its fields and click handlers. The constructor looks up each
 * required view by id, stores ten of them in the activity, and attaches click listeners that call
 * term(), result() and back(); these listeners filter rapid repeat clicks. The term and result
 * views are both fields and click targets, so each is found once, cast, and given a listener. The
 * bound views are kept so that unbind can detach the listeners and null every field, after which
 * the binder refuses a second unbind.
 */
package ted.android.fartrustapplication;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SearchActivity_ViewBinding implements Unbinder {
  private SearchActivity target;

  private View viewTerm;

  private View viewBack;

  private View viewResult;

  public SearchActivity_ViewBinding(SearchActivity target) {
    // Uses the window's decor view as the search root, so this only works after the activity's
    // content view is set.
    this(target, target.getWindow().getDecorView());
  }

  public SearchActivity_ViewBinding(final SearchActivity target, View source) {
    this.target = target;

    View view;
    // Finds the view once and then casts it, so the same object serves as the term field and as
    // the term click target.
    view = Utils.findRequiredView(source, R.id.term, "field 'term' and method 'term'");
    target.term = Utils.castView(view, R.id.term, "field 'term'", AppCompatTextView.class);
    viewTerm = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.term();
      }
    });
    view = Utils.findRequiredView(source, R.id.result, "field 'result' and method 'result'");
    target.result = Utils.castView(view, R.id.result, "field 'result'", AppCompatTextView.class);
    viewResult = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.result();
      }
    });
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", NestedScrollView.class);
    // resultTitleView must be a MyScrollView; a view of another type under this id fails the cast
    // check.
    target.resultTitleView = Utils.findRequiredViewAsType(source, R.id.resultTitleView, "field 'resultTitleView'", MyScrollView.class);
    target.resultTitle = Utils.findRequiredViewAsType(source, R.id.resultTitle, "field 'resultTitle'", LinearLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.resultRecyclerView, "field 'recyclerView'", RecyclerView.class);
    target.group = Utils.findRequiredViewAsType(source, R.id.group, "field 'group'", Group.class);
    target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", ConstraintLayout.class);
    target.mid = Utils.findRequiredViewAsType(source, R.id.mid, "field 'mid'", AppCompatTextView.class);
    target.groupTop = Utils.findRequiredViewAsType(source, R.id.groupTop, "field 'groupTop'", Group.class);
    // back is only a click target, so only the listener reference is kept, not a field.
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
    SearchActivity target = this.target;
    // Nulling target right after the check makes any later call fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.term = null;
    target.result = null;
    target.scrollView = null;
    target.resultTitleView = null;
    target.resultTitle = null;
    target.recyclerView = null;
    target.group = null;
    target.layout = null;
    target.mid = null;
    target.groupTop = null;

    // Clears each stored listener so the views stop holding references to the activity after
    // unbinding.
    viewTerm.setOnClickListener(null);
    viewTerm = null;
    viewResult.setOnClickListener(null);
    viewResult = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
