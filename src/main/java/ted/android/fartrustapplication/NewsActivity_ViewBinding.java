/*
 * Wires NewsActivity's views by ID. It assigns the mid and recyclerView fields from a source view
 * and routes clicks on R.id.back to back() through a debouncing listener. unbind clears those
 * references and the listener, and it may run only once.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class NewsActivity_ViewBinding implements Unbinder
{
    private NewsActivity target;

    private View backView;

    @UiThread
    public NewsActivity_ViewBinding(NewsActivity target)
    {
        // Without an explicit source the activity's decor view is searched, so the content layout
        // must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public NewsActivity_ViewBinding(NewsActivity target, View source)
    {
        this.target = target;

        target.mid = Utils.findRequiredViewAsType(source, R.id.mid, "field 'mid'", AppCompatTextView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
        backView = Utils.findRequiredView(source, R.id.back, "method 'back'");
        backView.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View view)
            {
                target.back();
            }
        });
    }

    @Override
    public void unbind()
    {
        NewsActivity target = this.target;
        // A second unbind throws, because the first call sets target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mid = null;
        target.recyclerView = null;
        backView.setOnClickListener(null);
        backView = null;
    }
}
