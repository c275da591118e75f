package ted.android.fartrustapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test-side helpers for runs against the web service stand-in: waiting for the app's replies (its
 * tasks run on real threads and post back to the main looper) and reading what a screen shows.
 */
final class Screen {

    private Screen() {
    }

    /** Runs the main looper until done holds; fails after 20 s. */
    static void await(BooleanSupplier done, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + "; dialogs shown:\n" + dialogs());
    }

    /** Runs the main looper for a while, letting pending replies arrive. */
    static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The last shown dialog that is still showing, or null. */
    static Dialog dialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing())
                return shown.get(i);
        return null;
    }

    /** The message of the dialog on top, or null when none is showing. */
    static String dialogMessage() {
        Dialog d = dialog();
        TextView t = d == null ? null : d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    /** The screen's visible texts and input fields, one a line, then any dialog on top. */
    static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        walk(activity.getWindow().getDecorView(), sb);
        return sb.append(dialogs()).toString();
    }

    private static String dialogs() {
        StringBuilder sb = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) {
                sb.append("[dialog]\n");
                walk(d.getWindow().getDecorView(), sb);
            }
        return sb.toString();
    }

    private static void walk(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE)
            return;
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
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Logs in as the stand-in's account (A123456789 / Test1234) through LoginActivity and opens the home screen it starts, its menu loaded. */
    static IndexActivity login() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        List<FuckingEditText> fields = new ArrayList<>();
        await(() -> {
            fields.clear();
            views(login.findViewById(R.id.layout), FuckingEditText.class, fields);
            return fields.size() == 3;
        }, "the login form");
        for (FuckingEditText f : fields)
            f.setText(f.Name().equals("帳號") ? "A123456789" : f.Name().equals("密碼") ? "Test1234" : f.getText());
        login.findViewById(R.id.login).performClick();
        IndexActivity index = next(login, IndexActivity.class);
        RecyclerView menu = index.findViewById(R.id.recyclerView);
        await(() -> menu.getAdapter() != null && menu.getAdapter().getItemCount() > 0, "the home menu");
        return index;
    }

    /** Taps the home menu's item named name. */
    static void menu(IndexActivity index, String name) {
        RecyclerView menu = index.findViewById(R.id.recyclerView);
        for (int p = 0; p < menu.getAdapter().getItemCount(); p++) {
            menu.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder h = menu.findViewHolderForAdapterPosition(p);
            if (h != null && name.equals(((TextView) h.itemView.findViewById(R.id.textView)).getText().toString())) {
                h.itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    /** The intent that the program starts next, waited for. */
    static Intent started(String what) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, what);
        return next[0];
    }

    /** The activity of type that the program starts next, built and set up from its own intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent intent = started(type.getSimpleName());
        if (!type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Every view of type under v, in layout order. */
    static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v))
            out.add(type.cast(v));
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                views(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }
}
