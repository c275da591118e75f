/*
 * Builds a form screen from server-described fields and submits it. onCreate reads a JSON config
 * stored by MySave, and get() sends a request to ApiTask "FTWS011B" with that config's function
 * code. The reply's DataTable.Row entries become views through FuckingTool.init, and set() stacks
 * them in the layout and labels the button. Tapping the button validates and collects the field
 * values, posts them to the URL named in the config, saves the flagged fields, and opens
 * BlankActivity with the reply's CALL value. The config in object and the view list in array are
 * shared by get(), set() and button().
 */
package ted.android.fartrustapplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetActivity extends AppCompatActivity {

    /**
     * Same object as this; it is the Context passed to helpers and captured by the ApiTask
     * callbacks.
     */
    private final AppCompatActivity activity = this;

    @BindView(R.id.layout)
    ConstraintLayout layout;

    @BindView(R.id.button)
    AppCompatButton button;

    /**
     * Form views in display order, one per server row. It stays empty until the FTWS011B reply
     * replaces it, and button() validates and reads it.
     */
    private ArrayList<View> array = new ArrayList<>();
    private MySave save;
    /**
     * Config parsed in get(). It supplies the function code, the button label and the submit URL,
     * and each getString on it throws JSONException if that entry is absent.
     */
    private JSONObject object;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_forget);
        // Binding must come before the reply arrives, because set() writes into layout and button.
        ButterKnife.bind(activity);

        save = new MySave(activity);
        // If the stored config cannot be parsed, only the trace is printed and no request is sent,
        // so the form stays empty.
        try {
            get();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void get() throws JSONException {
        // The config is read from the MySave entry under the escaped key and must be a JSON
        // object, otherwise the constructor throws.
        object = new JSONObject(save.get("\u5fd8\u8a18\u5bc6\u78bc\u7c21\u8a0a"));
        HashMap<String, String> post = new HashMap<>();
        JSONObject loginInfo = new JSONObject();
        JSONObject arguments = new JSONObject();

        // LoginInfo holds the app id and passcode pair. Arguments pairs the app id with the
        // function code taken from the config.
        loginInfo.put("\u7a0b\u5f0f\u4ee3\u78bc", "YOUR_APP_ID");
        loginInfo.put("\u514d\u9a57\u8b49\u901a\u884c\u78bc", "YOUR_PASSCODE");

        arguments.put("APP\u4ee3\u78bc", "YOUR_APP_ID");
        arguments.put("\u81ea\u5b9a\u529f\u80fd\u4ee3\u78bc", object.getString("\u81ea\u5b9a\u529f\u80fd\u4ee3\u78bc"));

        // Each part is sent as a JSON string under its own key in the post map.
        post.put("LoginInfo", loginInfo.toString());
        post.put("Arguments", arguments.toString());

        new ApiTask(activity, "FTWS011B", post, result -> {
            try {
                JSONObject json = result.getJSONObject("DataTable");
                JSONArray rows = json.getJSONArray("Row");
                // The whole list is replaced with whatever FuckingTool.init builds from the rows,
                // then laid out once.
                array = new ArrayList<>(FuckingTool.init(activity, rows));
                set();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void set() throws JSONException {
        // Views are chained vertically. The first view is pinned to the top of layout, and each
        // later view sits below the view before it, found by that view's getId().
        for (int i = 0; i < array.size(); i++) {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT
            );
            params.startToStart = R.id.start;
            params.endToEnd = R.id.end;
            // Gap above each view is 8dp by default. Text views get 16dp instead (see the else
            // branch).
            params.topMargin = MyTool.density(activity, 8);
            if (i == 0) {
                params.topToTop = R.id.layout;
            } else {
                params.topToBottom = array.get(i - 1).getId();
            }
            if (array.get(i) instanceof FuckingEditText) {
                FuckingEditText editText = (FuckingEditText) array.get(i);
                // Fields left enabled get the outlined background. Disabled ones, such as those
                // set read-only by Control "R", get the disabled background.
                if (editText.isEnabled()) {
                    editText.setBackground(
                            ContextCompat.getDrawable(activity, R.drawable.sub_stroke_round)
                    );
                } else {
                    editText.setBackground(
                            ContextCompat.getDrawable(activity, R.drawable.disable_back)
                    );
                }
                // For password fields, the view returned by FuckingTool.addVisible is added to
                // layout before the field itself. Its layout params are not set here.
                if (editText.Type().equals("P")) {
                    layout.addView(FuckingTool.addVisible(activity, editText));
                }
            } else if (array.get(i) instanceof AppCompatTextView) {
                params.topMargin = MyTool.density(activity, 16);
            }
            array.get(i).setLayoutParams(params);
            layout.addView(array.get(i));
        }
        // The button label comes from the config once all fields are placed.
        button.setText(object.getString("\u57f7\u884c\u6309\u9215\u540d\u7a31"));
    }

    @OnClick(R.id.button)
    void button() {
        // When checkValue returns true, the submit stops here.
        if (FuckingTool.checkValue(activity, array)) return;
        try {
            HashMap<String, String> post = FuckingTool.getValue(activity, array);
            // The request target is the URL entry of the config. A missing entry is caught below,
            // and no request is sent.
            new ApiTask(activity, object.getString("\u51fd\u5f0furl"), post, result -> {
                try {
                    // This runs only after a reply arrives. Each FuckingEditText with Save set
                    // stores its text under "##" plus its Name.
                    for (View view : array) {
                        if (view instanceof FuckingEditText) {
                            FuckingEditText editText = (FuckingEditText) view;
                            if (editText.Save())
                                save.set("##" + editText.Name(), MyTool.getText(editText));
                        }
                    }
                    Intent intent = new Intent(activity, BlankActivity.class);
                    // If the reply has no CALL entry, getString throws. The unknown-error dialog
                    // is then shown instead of navigating, but the saves above have already been
                    // written.
                    intent.putExtra("url", result.getString("CALL"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyTool.showDialog(activity, R.string.unknown_error, true, null);
                }
            }).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.back)
    void back() {
        // Opens LoginActivity explicitly and finishes this screen, rather than relying on the back
        // stack.
        startActivity(new Intent(activity, LoginActivity.class));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key gets the same handling as the back view. super is not called for
        // it, so the default back behaviour does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(activity, LoginActivity.class));
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
