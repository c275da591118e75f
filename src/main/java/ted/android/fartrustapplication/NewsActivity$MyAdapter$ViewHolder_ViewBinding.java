/*
 * Connects a news row's expand arrow, title, date, content text and web view to its ViewHolder,
 * and sends taps on the row to click(). Each view must exist under source with the expected type,
 * or the constructor throws. unbind() nulls all five fields and removes the row's listener. A
 * second call throws because the target has already been cleared.
 */
package ted.android.fartrustapplication;

import android.view.View;
import android.webkit.WebView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds a news row of NewsActivity.MyAdapter; a tap on the row runs click().
 */
public class NewsActivity$MyAdapter$ViewHolder_ViewBinding implements Unbinder {
  private NewsActivity.MyAdapter.ViewHolder target;

  private View viewSource;

  public NewsActivity$MyAdapter$ViewHolder_ViewBinding(final NewsActivity.MyAdapter.ViewHolder target, View source) {
    this.target = target;

    target.expand = Utils.findRequiredViewAsType(source, R.id.expand, "field 'expand'", AppCompatImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", AppCompatTextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", AppCompatTextView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", AppCompatTextView.class);
    target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WebView.class);
    viewSource = source;
    // The listener sits on the whole row rather than the expand arrow, so a tap anywhere on the
    // row that no child handles itself runs click().
    viewSource.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click();
      }
    });
  }

  @Override
  public void unbind() {
    NewsActivity.MyAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.expand = null;
    target.title = null;
    target.date = null;
    target.content = null;
    target.webView = null;

    // Removing the listener means a later tap on this view cannot call into a holder whose fields
    // are now null.
    viewSource.setOnClickListener(null);
    viewSource = null;
  }
}
