/*
 * Builds the settings list from saved menu rows. For each of four fixed keys it reads a JSON
 * string from MySave, skips keys with nothing saved, and inflates one row labelled with that row's
 * 選單名稱 value. Tapping a row opens the screen at the same index, passing the row's fields as extras
 * to every screen except InfoActivity.
 */
package ted.android.fartrustapplication;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings: one row per saved function that is set up here (basic info, change password,
 * device verification, FIDO quick login), each opening its screen.
 */
public class SettingActivity extends AppCompatActivity {
    private final AppCompatActivity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        LinearLayout layout = findViewById(R.id.layout);
        MySave save = new MySave(activity);
        // keys and screens are parallel arrays, so keys[i] opens screens[i]; both must keep the
        // same length and order.
        String[] keys = {"基本資料", "修改密碼", "註冊", getString(R.string.fido)};
        Class<?>[] screens = {InfoActivity.class, PasswordActivity.class, VerifyActivity.class, ApplicationActivity.class};
        for (int i = 0; i < keys.length; i++) {
            if (TextUtils.isEmpty(save.get(keys[i])))
                continue;
            try {
                JSONObject row = new JSONObject(save.get(keys[i]));
                View item = getLayoutInflater().inflate(R.layout.item_setting, layout, false);
                ((AppCompatTextView) item.findViewById(R.id.textView)).setText(row.getString("選單名稱"));
                // The click lambda cannot capture the changing loop index i, so the class is held
                // in an effectively final local.
                Class<?> screen = screens[i];
                item.setOnClickListener(v -> {
                    Intent intent = new Intent(activity, screen);
                    // InfoActivity loads 基本資料 itself only when it is given no extras.
                    if (screen != InfoActivity.class) {
                        // optString gives "" for an absent field, so a row without a url still
                        // opens its screen, with empty extras.
                        intent.putExtra("name", row.optString("選單名稱"));
                        intent.putExtra("url", row.optString("函式url"));
                        intent.putExtra("code", row.optString("自定功能代碼"));
                        intent.putExtra("button", row.optString("執行按鈕名稱"));
                    }
                    startActivity(intent);
                });
                layout.addView(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
