/*
 * Connects a list row's holder to its row view. The constructor looks up the image and text views
 * by id and stores them in the holder's fields. It then wires the top, single and multi views so
 * that a click calls the holder method of the same name. Each listener is a
 * DebouncingOnClickListener, which drops a click that follows too closely on another. unbind
 * undoes all of this once and throws on any later call.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class FuckingRecyclerViewV$FuckingAdapter$ViewHolder_ViewBinding implements Unbinder
{
    /**
     * Set to null by unbind; that null is what makes a second unbind throw.
     */
    private FuckingRecyclerViewV.FuckingAdapter.ViewHolder target;

    private View topView;
    private View singleView;
    private View multiView;

    public FuckingRecyclerViewV$FuckingAdapter$ViewHolder_ViewBinding(final FuckingRecyclerViewV.FuckingAdapter.ViewHolder target, View source)
    {
        this.target = target;

        // findRequiredViewAsType throws IllegalStateException naming the quoted field when source
        // has no view with that id or the view has another type, so a layout mismatch fails here
        // at bind time instead of as a null later.
        target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", AppCompatImageView.class);
        target.textView = Utils.findRequiredViewAsType(source, R.id.textView, "field 'textView'", AppCompatTextView.class);

        // The description string only feeds the error message if the id is missing; the view
        // itself is kept so its listener can be removed on unbind.
        topView = Utils.findRequiredView(source, R.id.top, "method 'top'");
        topView.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clicked)
            {
                target.top();
            }
        });

        singleView = Utils.findRequiredView(source, R.id.single, "method 'single'");
        singleView.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clicked)
            {
                target.single();
            }
        });

        multiView = Utils.findRequiredView(source, R.id.multi, "method 'multi'");
        multiView.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clicked)
            {
                target.multi();
            }
        });
    }

    @Override
    public void unbind()
    {
        FuckingRecyclerViewV.FuckingAdapter.ViewHolder target = this.target;
        // The null check on the local copy is how a repeated unbind is detected.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.imageView = null;
        target.textView = null;

        // Removing each listener stops the row views from holding the anonymous listeners, which
        // capture target.
        topView.setOnClickListener(null);
        topView = null;
        singleView.setOnClickListener(null);
        singleView = null;
        multiView.setOnClickListener(null);
        multiView = null;
    }
}
