/*
 * Builds a customer-service form from server data. onCreate reads the name and code extras and
 * calls get, which posts an FTWS011B request and hands the returned DataTable rows to
 * FuckingTool.init to get views. set chains those views one under another in the layout, styles
 * edit fields by whether they are enabled, and picks out the buttons named 撥打客服 and 送出留言 along
 * with LINE客服留言. The phone and LINE buttons are hidden, their positions are remembered, and the
 * fixed rows call call() and line() to dial or open a LINE page from those buttons' values. The
 * 送出留言 button runs send, which checks and gathers the form values and posts them to the service
 * named by that button's code.
 */
package ted.android.fartrustapplication;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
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

public class ServiceActivity extends AppCompatActivity {
    private final AppCompatActivity activity = this;
    /**
     * Holds the views built from the server rows, in display order; set and send both read it.
     */
    private ArrayList<View> array = new ArrayList<>();
    /**
     * A value of -1 means no matching button came back, and call and line then do nothing.
     */
    private int callPosition = -1, linePosition = -1;
    private String code;
    @BindView(R.id.mid) AppCompatTextView mid;
    @BindView(R.id.layout) ConstraintLayout layout;
    @BindView(R.id.text1) AppCompatTextView text1;
    @BindView(R.id.text2) AppCompatTextView text2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_service);
        ButterKnife.bind(activity);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            mid.setText(extras.getString("name"));
            // Without extras, code stays null, and JSONObject.put with a null value leaves 自定功能代碼
            // out of the request.
            code = extras.getString("code");
        }
        try {
            get();
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }

    private void get() throws JSONException {
        HashMap<String, String> body = new HashMap<>();
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("程式代碼", "YOUR_APP_ID");
        loginInfo.put("免驗證通行碼", "YOUR_PASSCODE");
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "YOUR_APP_ID");
        arguments.put("自定功能代碼", code);
        body.put("LoginInfo", loginInfo.toString());
        body.put("Arguments", arguments.toString());
        // set runs only after the rows arrive, so call and line stay no-ops until then.
        new ApiTask(activity, "FTWS011B", body, response -> {
            try {
                JSONArray array = (response.getJSONObject("DataTable")).getJSONArray("Row");
                // callPosition and linePosition index this list, so it must not be replaced or
                // reordered after set.
                this.array = new ArrayList<>(FuckingTool.init(activity, array));
                set();
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void set() {
        // Each view is anchored under the one before it by id, so every built view needs its own
        // id for the chain to hold.
        for(int i = 0; i < array.size(); i++) {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            params.startToStart = R.id.start;
            params.endToEnd = R.id.end;
            // Edit fields keep this 8 margin; text views and buttons have it raised to 16 below.
            params.topMargin = MyTool.density(activity, 8);
            // The first view hangs under the fixed image2_1 row.
            if(i == 0) params.topToBottom = R.id.image2_1;
            else params.topToBottom = array.get(i - 1).getId();
            // Since this branch comes first, a view that matches it never reaches the text-view
            // branch. Disabled fields get the disable_back background.
            if(array.get(i) instanceof FuckingEditText) {
                FuckingEditText et = (FuckingEditText) array.get(i);
                if(et.isEnabled()) et.setBackground(ContextCompat.getDrawable(activity, R.drawable.sub_stroke_round));
                else et.setBackground(ContextCompat.getDrawable(activity, R.drawable.disable_back));
            }
            else if(array.get(i) instanceof AppCompatTextView) params.topMargin = MyTool.density(activity, 16);
            else if(array.get(i) instanceof FuckingButton) {
                params.topMargin = MyTool.density(activity, 16);
                FuckingButton button = (FuckingButton) array.get(i);
                // the phone and LINE buttons are hidden; their hints go to the fixed text views
                switch(button.Name()) {
                    case "撥打客服":
                        callPosition = i;
                        text1.setText(button.Hint());
                        button.setVisibility(View.GONE);
                        break;
                    case "LINE客服留言":
                        linePosition = i;
                        text2.setText(button.Hint());
                        button.setVisibility(View.GONE);
                        break;
                }
                // Only the 送出留言 button gets a listener here; it sends to the service named by its
                // own Code().
                if(TextUtils.equals(button.Name(), "送出留言")) button.setOnClickListener(view -> {
                    try {
                        send(button.Code());
                    }
                    catch(JSONException e) {
                        e.printStackTrace();
                    }
                });
            }
            // Each view is placed after its params are filled in, so the margin and anchor changes
            // above take effect.
            array.get(i).setLayoutParams(params);
            layout.addView(array.get(i));
        }
    }

    @OnClick({R.id.left1, R.id.right1, R.id.text1, R.id.image1_1, R.id.image1_2}) void call() {
        if(callPosition == -1) return;
        // Uses the position remembered in set to reach the hidden phone button and take its
        // number.
        FuckingButton button = (FuckingButton) array.get(callPosition);
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + button.Value()));
        startActivity(intent);
    }

    @OnClick({R.id.left2, R.id.right2, R.id.text2, R.id.image2_1, R.id.image2_2}) void line() {
        if(linePosition == -1) return;
        FuckingButton button = (FuckingButton) array.get(linePosition);
        String value = button.Value();
        // An empty or null value stops here, so no page opens for a bare LINE prefix.
        if(TextUtils.isEmpty(value)) return;
        String url = "https://line.me/ti/p/" + value;
        MyTool.showWebView(activity, url);
    }

    private void send(String code) throws JSONException {
        // Nothing is sent when checkValue returns true.
        if(FuckingTool.checkValue(activity, array)) return;
        // Copies the gathered values into a fresh map that becomes the request body.
        HashMap<String, String> map = new HashMap<>(FuckingTool.getValue(activity, array));
        // The response is ignored.
        new ApiTask(activity, code, map, response -> {}).start();
    }

    @OnClick(R.id.back) void back() {
        finish();
    }
}
