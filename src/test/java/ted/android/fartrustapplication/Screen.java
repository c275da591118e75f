/*
 * Helpers for Robolectric tests that run against a real local server. The app's requests run on
 * AsyncTask's thread pool and post their replies to the main looper, which Robolectric runs only
 * when asked. So await, settle and finishTasks loop, idling the looper and sleeping. Reading
 * helpers walk view trees: find by type or by predicate, field by Name(), describe as text, and
 * dialog, which returns the newest showing dialog of the current application. login, menu, started
 * and next chain these into navigation: build an activity, wait for its reply, take the intent it
 * starts, and build the next one.
 */
package ted.android.fartrustapplication;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test-side helpers for runs against the web service stand-in: waiting for the app's replies (its
 * tasks run on real threads and post back to the main looper) and reading what a screen shows.
 */
final class Screen {

    private Screen() {
    }

    /** Runs the main looper until done holds; fails after 60 s (the machine may be busy). */
    static void await(BooleanSupplier done, String what) throws InterruptedException {
        // A wall-clock deadline of 60000 ms, not Robolectric's clock, because the replies come
        // from real threads.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // idle() runs everything already posted to the main looper, replies included; the
            // condition is checked right after, so a reply that just ran is seen at once.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            // The short sleep gives the worker threads time to finish instead of spinning.
            Thread.sleep(20);
        }
        // The failure message lists the dialogs that are showing, which often hold the error reply
        // that explains the wait.
        throw new AssertionError("timed out waiting for " + what + "; dialogs shown:\n" + dialogs());
    }

    /**
     * Runs the main looper until no task is left under way, so that none posts its reply (a
     * dialog, say) into the next test, after this test's application is gone.
     */
    static void finishTasks() throws InterruptedException {
        // AsyncTask's default pool is a ThreadPoolExecutor, so its active count and queue can be
        // read.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All three must hold together: no task running, none queued, and nothing pending on the
        // main looper, since a task that has just finished may still have posted its reply.
        await(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle(), "the tasks under way");
    }

    /** Runs the main looper for a while, letting pending replies arrive. */
    static void settle(long ms) throws InterruptedException {
        // Unlike await, this always runs for the full time; it is for replies that have no
        // condition to wait on.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The last shown dialog that is still showing, or null. */
    static Dialog dialog() {
        // getShownDialogs also keeps dialogs already dismissed, hence the isShowing check; walking
        // from the end finds the newest first.
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // A request's progress dialog is passed over: it comes and goes while a reply is awaited.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && !(shown.get(i) instanceof android.app.ProgressDialog) && current(shown.get(i)))
                return shown.get(i);
        return null;
    }

    /**
     * False for a dialog of an earlier test's screen: a request that test left under way may end
     * in this one (a network error once its server is stopped).
     */
    private static boolean current(Dialog d) {
        // Unwraps ContextWrapper base contexts until an Activity or a non-wrapper is reached. A
        // dialog not tied to an activity counts as current. One tied to an activity counts only if
        // that activity's Application is this test's, because Robolectric gives each test a new
        // application.
        android.content.Context c = d.getContext();
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity))
            c = ((android.content.ContextWrapper) c).getBaseContext();
        return !(c instanceof Activity) || ((Activity) c).getApplication() == RuntimeEnvironment.getApplication();
    }

    /** The message of the dialog on top, or null when none is showing. */
    static String dialogMessage() {
        Dialog d = dialog();
        // Null when the dialog has no standard message view, for example a dialog with a custom
        // layout.
        TextView t = d == null ? null : d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    /** The screen's visible texts and input fields, one a line, then any dialog on top. */
    static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        // The screen's views come first, then the dialogs shown over it.
        walk(activity.getWindow().getDecorView(), sb);
        return sb.append(dialogs()).toString();
    }

    private static String dialogs() {
        StringBuilder sb = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && current(d)) {
                sb.append("[dialog]\n");
                walk(d.getWindow().getDecorView(), sb);
            }
        return sb.toString();
    }

    private static void walk(View v, StringBuilder sb) {
        // A view that is not VISIBLE hides its whole subtree, so the walk returns before looking
        // at its children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // EditText and CompoundButton extend TextView, so they are tested first; any ToggleButton
        // is shown as "(show password)" instead of its text.
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            sb.append("[input").append(v.isEnabled() ? "" : ", disabled").append("] hint=\"")
                    .append(e.getHint() == null ? "" : e.getHint().toString().trim()).append("\" text=\"")
                    .append(e.getText()).append("\"\n");
        } else if (v instanceof CompoundButton) {
            CompoundButton c = (CompoundButton) v;
            sb.append(c.isChecked() ? "[x] " : "[ ] ").append(c instanceof android.widget.ToggleButton ? "(show password)" : c.getText()).append('\n');
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Text views with no text are left out; buttons get a "[button]" prefix.
            if (t.length() > 0)
                sb.append(v instanceof android.widget.Button ? "[button] " : "").append(t).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                walk(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Draws the activity's window into a PNG file. */
    static void png(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Math.max(1, …) is used because createBitmap rejects a zero size, which a window not yet
        // laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Logs in from the start (LoginActivity, the account and password typed, login tapped) against
     * the running stand-in and gives the home screen once its menu is loaded.
     */
    static IndexActivity login(String account, String password) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The animation clock keeps the latest time it gave, and an earlier test may have idled far
        // ahead: read once here, it starts again from this test's clock (smooth scrolls move again).
        android.view.animation.AnimationUtils.currentAnimationTimeMillis();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The wait ends once the password field exists; settle then runs the looper for 300 ms
        // more before typing.
        await(() -> field(login, "密碼") != null, "the login form");
        settle(300);
        field(login, "帳號").setText(account);
        field(login, "密碼").setText(password);
        login.findViewById(R.id.login).performClick();
        // A one-element array lets the lambda store the intent it polls for, so the wait both
        // checks for the intent and keeps it.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, "the home screen");
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next[0]).setup().get();
        RecyclerView menu = index.findViewById(R.id.recyclerView);
        // The home screen is returned only once its menu adapter is set and holds at least one
        // item.
        await(() -> menu.getAdapter() != null && menu.getAdapter().getItemCount() > 0, "the home menu");
        return index;
    }

    /** The views of a type under root, in layout order. */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // A matching view's children are not searched, so a view of the type nested inside another
        // is left out; otherwise the search is depth-first in child order.
        if (type.isInstance(root))
            out.add(type.cast(root));
        else if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** The item view at position of a list, scrolled into place and laid out. */
    static View item(RecyclerView list, int position) {
        // Scrolling is posted work, so the looper is idled. The list is then measured and laid out
        // at a fixed 1080×4000 px so that the holder for the position is bound and can be found.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The web service stand-in's data file as edit leaves it, for a stand-in started with it. */
    static java.io.InputStream data(Consumer<JsonObject> edit) throws IOException {
        JsonObject data;
        // The path is relative to the working directory the tests run in.
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/standin/ws/data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        // edit changes the parsed tree in place; the result is written to bytes in memory as
        // UTF-8, and the file itself is left unchanged.
        edit.accept(data);
        return new java.io.ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Taps the home menu's item with that name (see next() for the screen it starts). */
    static void menu(IndexActivity index, String name) throws InterruptedException {
        RecyclerView menu = index.findViewById(R.id.recyclerView);
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            // Only bound positions have view holders, so each position is scrolled to and settled
            // for 50 ms before its label is read; a position with no holder is skipped.
            menu.scrollToPosition(i);
            settle(50);
            RecyclerView.ViewHolder holder = menu.findViewHolderForAdapterPosition(i);
            if (holder != null && ((TextView) holder.itemView.findViewById(R.id.textView)).getText().toString().equals(name)) {
                holder.itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    /** The intent that the program starts next, waited for. */
    static Intent started(String what) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Reads the application's record of started intents, so it sees a start from any activity;
        // each call takes one intent off that record.
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, what);
        return next[0];
    }

    /** The activity of type that the program starts next, built and set up from its own intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent intent = started(type.getSimpleName());
        // Fails with both class names when the next start is for another screen.
        if (!type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The form field (a FuckingEditText) of that name under the activity's window, or null. */
    static FuckingEditText field(Activity activity, String name) {
        return find(activity.getWindow().getDecorView(), FuckingEditText.class, v -> name.equals(v.Name()));
    }

    /** The first view of that class under root that matches, or null. */
    static <T extends View> T find(View root, Class<T> type, java.util.function.Predicate<T> match) {
        // The predicate is tried only on views of the type; the root is tested before its
        // children, and the first match found ends the search.
        if (type.isInstance(root) && match.test(type.cast(root)))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, match);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the positive (OK) button of the dialog on top. */
    static void ok() {
        Dialog d = dialog();
        // Both framework and AppCompat alert dialogs are handled, since the app's screens use
        // either kind.
        if (d instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        else
            ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click handling posts its listener call and dismissal to the main looper;
        // idling runs them before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
