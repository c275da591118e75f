/*
 * Connects Result2Activity's annotated fields and click methods to views under a root view, and
 * undoes that on unbind. The constructor looks up image, image1 and recyclerView and wires the
 * send and cancel buttons; unbind nulls those fields and removes the listeners.
 */
package ted.android.fartrustapplication;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class Result2Activity_ViewBinding implements Unbinder {
    private Result2Activity target;

    private View sendView;

    private View cancelView;

    public Result2Activity_ViewBinding(Result2Activity target) {
        // With no root given, the whole window's decor view is searched.
        this(target, target.getWindow().getDecorView());
    }

    public Result2Activity_ViewBinding(final Result2Activity target, View source) {
        this.target = target;

        View view;
        // Each lookup throws, naming the field or method, if the id is missing or the view has
        // another type, so the layout must hold all five ids.
        target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", AppCompatImageView.class);
        target.image1 = Utils.findRequiredViewAsType(source, R.id.image1, "field 'image1'", AppCompatImageView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
        view = Utils.findRequiredView(source, R.id.send, "method 'send'");
        sendView = view;
        // DebouncingOnClickListener drops rapid repeat clicks, so a double tap calls send once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.send();
            }
        });
        view = Utils.findRequiredView(source, R.id.cancel, "method 'cancel'");
        cancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.cancel();
            }
        });
    }

    @Override
    public void unbind() {
        Result2Activity target = this.target;
        // A second unbind throws, since the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.image = null;
        target.image1 = null;
        target.recyclerView = null;

        sendView.setOnClickListener(null);
        sendView = null;
        cancelView.setOnClickListener(null);
        cancelView = null;
    }
}
