/*
 * Reads a saved function row as JSON under the key in the string extra. It titles the page with
 * the row's 選單名稱, relabels OK with 執行按鈕名稱 when that is set, and loads the row's form through
 * AnnexActivity's FTWS011B request and layout helper, which places OK below the form.
 */
package ted.android.fartrustapplication;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The terms named by the extra string (a saved function row), shown as that row's form. Reading
 * the terms before applying (isApply) just returns; otherwise OK goes on to registration and back
 * returns to login.
 */
public class AnnounceActivity extends AppCompatActivity {
    private final AppCompatActivity activity = this;
    /**
     * False unless the intent says otherwise; read once in onCreate and used by both OK and back.
     */
    private boolean isApply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_announce);
        isApply = getIntent().getBooleanExtra("isApply", false);
        AppCompatButton ok = findViewById(R.id.ok);
        ok.setOnClickListener(v -> {
            // When not applying, OK opens registration first; in both cases this page then closes.
            if (!isApply)
                startActivity(new Intent(activity, RegisterActivity.class));
            finish();
        });
        findViewById(R.id.back).setOnClickListener(v -> back());
        try {
            // A saved value that is not valid JSON, or lacks 選單名稱, throws JSONException. That
            // exception is only logged, leaving the page without a form.
            JSONObject object = new JSONObject(new MySave(activity).get(getIntent().getStringExtra("string")));
            ((AppCompatTextView) findViewById(R.id.mid)).setText(object.getString("選單名稱"));
            // OK keeps its layout label when the row has no button name or an empty one.
            if (!TextUtils.isEmpty(object.optString("執行按鈕名稱")))
                ok.setText(object.getString("執行按鈕名稱"));
            // ok is passed to the layout helper so the button can be moved under the last form
            // view.
            new ApiTask(activity, "FTWS011B", AnnexActivity.form(object.getString("自定功能代碼")), data ->
                    AnnexActivity.set(activity, findViewById(R.id.layout),
                            FuckingTool.init(activity, data.getJSONObject("DataTable").getJSONArray("Row")), ok)).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void back() {
        // Back without applying returns to login instead of only closing this page.
        if (!isApply)
            startActivity(new Intent(activity, LoginActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through the same choice the back button makes.
        back();
    }
}
