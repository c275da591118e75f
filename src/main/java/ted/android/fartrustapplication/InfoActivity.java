/*
 * Shows a record as a column of label and value rows, then action buttons, and opens a further
 * screen when a button is tapped. If the launching intent has extras, the rows come from string
 * lists in those extras. Otherwise they come from two chained ApiTask calls: init posts a request
 * built from the saved 基本資料 entry and the token and hands the returned rows to FuckingTool, then
 * get sends FuckingTool's values to the saved 函式url. Both paths fill the parallel lists titleS,
 * dataS and buttonS, and set turns them into views inside layout.
 */
package ted.android.fartrustapplication;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends AppCompatActivity {
    /**
     * Kept so the lambdas and listeners below can pass the activity as a Context without
     * qualifying this.
     */
    private final AppCompatActivity activity = this;

    @BindView(R.id.mid)
    AppCompatTextView title;
    @BindView(R.id.layout)
    ConstraintLayout layout;

    /**
     * Views returned by FuckingTool.init for the rows of the first response; get passes them to
     * FuckingTool.checkValue and FuckingTool.getValue.
     */
    private ArrayList<View> array = new ArrayList<>();
    /**
     * titleS and dataS are parallel: index i of each is one label and its value, so set needs them
     * to be the same length.
     */
    private ArrayList<String> titleS = new ArrayList<>();
    private ArrayList<String> dataS = new ArrayList<>();
    /**
     * Button labels; each label is also the MySave key that is read when that button is tapped.
     */
    private ArrayList<String> buttonS = new ArrayList<>();
    /**
     * The saved 基本資料 JSON, parsed in init and read again in get for 函式url, so get works only after
     * init has assigned it.
     */
    private JSONObject object;
    private MySave save;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView, so whatever it changes is already in place when the layout
        // inflates.
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_info);
        // Binding needs the views created by setContentView, so it must follow that call; it fills
        // title and layout.
        ButterKnife.bind(activity);

        // Created before either branch because init reads saved data and each button reads it
        // again when tapped.
        save = new MySave(activity);
        Bundle bundle = getIntent().getExtras();
        // Any extras at all take this branch, which renders the passed lists without a network
        // call; the lists from the bundle replace the empty defaults.
        if (bundle != null) {
            // An empty or absent mid leaves the layout's own title text in place.
            if (!TextUtils.isEmpty(bundle.getString("mid"))) {
                title.setText(bundle.getString("mid"));
            }
            titleS = bundle.getStringArrayList("title");
            dataS = bundle.getStringArrayList("data");
            buttonS = bundle.getStringArrayList("button");
            Log.w("ted", "titleS = " + titleS);
            Log.w("ted", "dataS = " + dataS);
            Log.w("ted", "buttonS = " + buttonS);
            set();
        } else {
            // Without extras the content is fetched; a JSONException from the saved data is only
            // logged, and the screen stays without rows.
            try {
                init();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @OnClick(R.id.back)
    void back() {
        finish();
    }

    /**
     * Reads the saved 基本資料, which must hold 自定功能代碼, and builds a form body whose LoginInfo and
     * Arguments entries are JSON objects serialised to strings.
     */
    private void init() throws JSONException {
        object = new JSONObject(save.get("基本資料"));
        final HashMap<String, String> body = new HashMap<>();
        JSONObject loginObject = new JSONObject();
        loginObject.put("程式代碼", "FTAPP014");
        loginObject.put("免驗證通行碼", save.getToken());

        JSONObject argumentObject = new JSONObject();
        argumentObject.put("APP代碼", "FTAPP014");
        argumentObject.put("自定功能代碼", object.getString("自定功能代碼"));

        body.put("LoginInfo", loginObject.toString());
        body.put("Arguments", argumentObject.toString());
        // The callback continues the chain: the rows under DataTable.Row go to FuckingTool.init,
        // and then get sends the second request.
        new ApiTask(activity, "FTWS011B", body, response -> {
            try {
                // This local shadows the field; the field is assigned through this.array on the
                // next line.
                JSONArray array = response.getJSONObject("DataTable").getJSONArray("Row");
                this.array = new ArrayList<>(FuckingTool.init(activity, array));
                get();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * When FuckingTool.checkValue returns true for the views, no request is sent and no rows are
     * shown.
     */
    private void get() throws JSONException {
        if (FuckingTool.checkValue(activity, array)) {
            return;
        }

        // The request body is a copy of FuckingTool.getValue's map and is sent to the url named in
        // the saved 基本資料 entry.
        final HashMap<String, String> body = new HashMap<>(FuckingTool.getValue(activity, array));
        String url = object.getString("函式url");
        new ApiTask(activity, url, body, response -> {
            try {
                JSONObject mainObject = response.getJSONObject("基本資料").getJSONObject("Row");
                Iterator<String> iterator = mainObject.keys();
                while (iterator.hasNext()) {
                    final String key = iterator.next();
                    // Any key that contains H_ is skipped, not only one that starts with it, so
                    // H_ID and XH_1 are both left out.
                    if (key.contains("H_")) {
                        continue;
                    }
                    // Each label and its value are appended together so the two lists stay in
                    // step; toString turns numbers and nested JSON into text.
                    this.titleS.add(key);
                    this.dataS.add(mainObject.get(key).toString());
                }

                // This list is optional, and without it no buttons are added. Only its values
                // become button labels; its keys are ignored.
                JSONObject codeS = response.optJSONObject("功能代碼清單");
                if (codeS != null) {
                    iterator = codeS.keys();
                    while (iterator.hasNext()) {
                        final String key = iterator.next();
                        this.buttonS.add(codeS.getString(key));
                    }
                }
                set();
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing field in the response shows the generic error dialog instead of
                // rendering, even if some rows were already added to the lists.
                MyTool.showDialog(activity, R.string.unknown_error, true, null);
            }
        }).start();
    }

    /**
     * Builds one label view and one value view per row, then one button per label, and chains them
     * top to bottom through ConstraintLayout constraints that refer to fixed view ids.
     */
    private void set() {
        final ArrayList<Integer> idTList = new ArrayList<>();
        final ArrayList<Integer> idDList = new ArrayList<>();
        for (int i = 0; i < titleS.size(); i++) {
            // Separate bases keep label, value and button ids apart: row 2 gets label 40012 and
            // value 78765. Fixed ids are needed because each view is constrained to the id of the
            // view above it.
            idTList.add(40010 + i);
            idDList.add(78763 + i);
        }

        for (int i = 0; i < titleS.size(); i++) {
            ConstraintLayout.LayoutParams params;
            // A width of 0 with start and end constraints stretches each view between R.id.start
            // and R.id.end.
            params = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            params.startToStart = R.id.start;
            params.endToEnd = R.id.end;
            params.topMargin = MyTool.density(activity, 16);
            // The first label hangs from the top of layout; every later label sits below the
            // previous row's value.
            if (i == 0) {
                params.topToTop = R.id.layout;
            } else {
                params.topToBottom = idDList.get(i - 1);
            }
            AppCompatTextView textView = new AppCompatTextView(activity);
            textView.setText(titleS.get(i));
            textView.setId(idTList.get(i));
            textView.setLayoutParams(params);
            layout.addView(textView);

            params = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            params.startToStart = R.id.start;
            params.endToEnd = R.id.end;
            params.topMargin = MyTool.density(activity, 8);
            params.topToBottom = idTList.get(i);
            // The last value closes the chain at the bottom of layout only when there are no
            // buttons; otherwise the last button does.
            if (i == titleS.size() - 1 && buttonS.isEmpty()) {
                params.bottomToBottom = R.id.layout;
                params.bottomMargin = MyTool.density(activity, 16);
            }
            textView = new AppCompatTextView(activity);
            textView.setBackground(ContextCompat.getDrawable(activity, R.drawable.disable_back));
            textView.setTextColor(ContextCompat.getColor(activity, R.color.black));
            // The value goes through MyTool.getDefault before it is shown.
            textView.setText(MyTool.getDefault(activity, dataS.get(i)));
            textView.setId(idDList.get(i));
            textView.setLayoutParams(params);
            layout.addView(textView);
        }

        final ArrayList<Integer> idBList = new ArrayList<>();
        for (int i = 0; i < buttonS.size(); i++) {
            idBList.add(118773 + i);
        }

        for (int i = 0; i < buttonS.size(); i++) {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            params.startToStart = R.id.start;
            params.endToEnd = R.id.end;
            params.topMargin = MyTool.density(activity, 16);
            if (i == 0 && idDList.isEmpty()) {
                // With no row shown, the first button hangs from the top of the layout.
                params.topToTop = R.id.layout;
            } else if (i == 0) {
                // When there are rows, the first button sits below the last value view.
                params.topToBottom = idDList.get(idDList.size() - 1);
            } else {
                params.topToBottom = idBList.get(i - 1);
            }
            // The last button, which may also be the first, anchors the chain to the bottom of
            // layout with a bottom margin.
            if (i == buttonS.size() - 1) {
                params.bottomToBottom = R.id.layout;
                params.bottomMargin = MyTool.density(activity, 16);
            }
            AppCompatButton button = new AppCompatButton(activity);
            button.setText(buttonS.get(i));
            button.setId(idBList.get(i));
            button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.sub_solid_round));
            button.setLayoutParams(params);
            // Copied into an effectively final local so the click lambda can capture this button's
            // index.
            int j = i;
            button.setOnClickListener(view -> {
                try {
                    // The button label is the MySave key; if the stored text is not valid JSON,
                    // the exception is logged and the tap does nothing.
                    final JSONObject object = new JSONObject(save.get(buttonS.get(j)));
                    Log.w("ted", "object = " + object);
                    intent(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
            layout.addView(button);
        }
    }

    /**
     * Reads four fields first, so a missing one throws JSONException even when the chosen screen
     * does not use it. Then it picks the activity and extras by 畫面版型; a value that matches no case
     * starts nothing.
     */
    private void intent(JSONObject object) throws JSONException {
        Intent intent = new Intent();
        String name = object.getString("選單名稱");
        String url = object.getString("函式url");
        String code = object.getString("自定功能代碼");
        String buttonName = object.getString("執行按鈕名稱");
        switch (object.getString("畫面版型")) {
            case "進件查詢":
                intent.setClass(activity, AppSearchActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                intent.putExtra("code", code);
                intent.putExtra("button", buttonName);
                startActivity(intent);
                break;

            case "QRCode":
            // All three layouts open ApplicationActivity with the same extras, plus auto set to
            // true.
            case "開啟WebView":
            case "開啟URL":
                intent.setClass(activity, ApplicationActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                intent.putExtra("code", code);
                intent.putExtra("button", buttonName);
                intent.putExtra("auto", true);
                startActivity(intent);
                break;

            // The four SearchActivity cases differ only in their extras: this one sets isVisible
            // false and isAuto true, the next sets isAuto false, 案件查詢 sets isVisible true without
            // isAuto, and 綜合查詢 sets neither.
            case "單筆資料檢視":
                intent.setClass(activity, SearchActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                intent.putExtra("code", code);
                intent.putExtra("button", buttonName);
                intent.putExtra("isVisible", false);
                intent.putExtra("isAuto", true);
                startActivity(intent);
                break;

            case "清單資料檢視":
                intent.setClass(activity, SearchActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                intent.putExtra("code", code);
                intent.putExtra("button", buttonName);
                intent.putExtra("isVisible", false);
                intent.putExtra("isAuto", false);
                startActivity(intent);
                break;

            case "案件查詢":
                intent.setClass(activity, SearchActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                intent.putExtra("code", code);
                intent.putExtra("button", buttonName);
                intent.putExtra("isVisible", true);
                startActivity(intent);
                break;

            case "綜合查詢":
                intent.setClass(activity, SearchActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                intent.putExtra("code", code);
                intent.putExtra("button", buttonName);
                startActivity(intent);
                break;

            case "最新消息":
                intent.setClass(activity, NewsActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                startActivity(intent);
                break;

            case "標準":
                intent.setClass(activity, ApplicationActivity.class);
                // isApply is true only for FTWS024 or FTWS033, and each of those two also picks
                // its own terms key below; isDelete is true only for FTWS068.
                intent.putExtra("isApply", TextUtils.equals(url, "FTWS024") || TextUtils.equals(url, "FTWS033"));
                String terms;
                switch (url) {
                    case "FTWS024":
                        terms = "聲明條款_進件";
                        break;
                    case "FTWS033":
                        terms = "聲明條款_額度申請";
                        break;
                    default:
                        terms = "";
                        break;
                }
                intent.putExtra("string", terms);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                intent.putExtra("code", code);
                intent.putExtra("button", buttonName);
                intent.putExtra("isDelete", TextUtils.equals(url, "FTWS068"));
                startActivity(intent);
                break;

            case "客製":
                intent.setClass(activity, ScanDealActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                intent.putExtra("code", code);
                startActivity(intent);
                break;

            case "客製-繳款":
                intent.setClass(activity, PayActivity.class);
                intent.putExtra("name", name);
                // Only the text after the last = is passed, so page?id=42 gives 42. A url without
                // = is passed whole, because lastIndexOf returns -1 and the substring starts at 0.
                intent.putExtra("url", url.substring(url.lastIndexOf("=") + 1));
                startActivity(intent);
                break;

            case "客製-帳單查詢":
                intent.setClass(activity, BillActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url.substring(url.lastIndexOf("=") + 1));
                startActivity(intent);
                break;

            case "客製-客服專區":
                intent.setClass(activity, ServiceActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("code", code);
                startActivity(intent);
                break;
        }
    }
}
