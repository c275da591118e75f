/*
 * Attaches an IndexActivity to its layout. It finds the marquee, drawer, list, pager and dot views
 * by id and stores them in the activity's fields. Touches on the pager go to the activity's
 * viewPager method, and clicks on the menu and setting views call menu and setting. unbind clears
 * all of this once and throws if called again.
 */
package ted.android.fartrustapplication;

import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class IndexActivity_ViewBinding implements Unbinder
{
    private IndexActivity target;

    private View viewPagerView;
    private View menuView;
    private View settingView;

    public IndexActivity_ViewBinding(IndexActivity target)
    {
        // Binds against the window's decor view, so the activity's content must already be set for
        // the ids to be found.
        this(target, target.getWindow().getDecorView());
    }

    public IndexActivity_ViewBinding(final IndexActivity target, View source)
    {
        this.target = target;

        target.marquee = Utils.findRequiredViewAsType(source, R.id.marquee, "field 'marquee'", MarqueeTextView.class);
        target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawerLayout, "field 'drawerLayout'", DrawerLayout.class);
        target.drawerView = Utils.findRequiredViewAsType(source, R.id.drawerView, "field 'drawerView'", RecyclerView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
        // The pager is looked up once as a plain View and then cast, because the same view is both
        // stored in a field and given a listener; castView throws IllegalStateException if it is
        // not a ViewPager.
        View pagerView = Utils.findRequiredView(source, R.id.viewPager, "field 'viewPager' and method 'viewPager'");
        target.viewPager = Utils.castView(pagerView, R.id.viewPager, "field 'viewPager'", ViewPager.class);
        viewPagerView = pagerView;
        pagerView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View touched, MotionEvent event)
            {
                // The activity's result becomes the touch result: true consumes the event so the
                // pager's own onTouchEvent skips it, and false lets the pager handle it, swiping
                // included.
                return target.viewPager(event);
            }
        });
        target.dotView = Utils.findRequiredViewAsType(source, R.id.dotView, "field 'dotView'", RecyclerView.class);

        menuView = Utils.findRequiredView(source, R.id.menu, "method 'menu'");
        // Debounced like the row clicks, so a quick second tap does not call menu again.
        menuView.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clicked)
            {
                target.menu();
            }
        });

        settingView = Utils.findRequiredView(source, R.id.setting, "method 'setting'");
        settingView.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clicked)
            {
                target.setting();
            }
        });
    }

    @Override
    public void unbind()
    {
        IndexActivity target = this.target;
        // A null target means unbind already ran.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.marquee = null;
        target.drawerLayout = null;
        target.drawerView = null;
        target.recyclerView = null;
        target.viewPager = null;
        target.dotView = null;

        // Detaching the listeners stops these views from holding the activity through the
        // anonymous listeners.
        viewPagerView.setOnTouchListener(null);
        viewPagerView = null;
        menuView.setOnClickListener(null);
        menuView = null;
        settingView.setOnClickListener(null);
        settingView = null;
    }
}
