/*
 * Shows one case's details and its action buttons, using two chained requests. onCreate takes the
 * title and data lists and an optional menu key from the extras. init then loads a menu entry from
 * MySave, posts FTWS011B and keeps the views FuckingTool.init builds from the response's DataTable
 * rows, along with any buttons it lists. get reads values from those views, replaces hidden-marker
 * values with the caller's data and posts to FTWS010B or to the entry's 函式url. That response
 * refills all four column lists, and set draws label/value pairs and one button per collected
 * code, each opening a screen chosen by its saved entry.
 */
package ted.android.fartrustapplication;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {

    private final AppCompatActivity activity = this;
    @BindView(R.id.mid) AppCompatTextView mid;
    @BindView(R.id.layout) ConstraintLayout layout;
    /**
     * Source of the JSON menu entries read in init and on each button click, and of the token sent
     * with the first request.
     */
    private MySave save;
    /**
     * Optional menu key from the extras. When it is empty, init loads the fixed 單一案件 entry and get
     * posts to FTWS010B.
     */
    private String key;
    /**
     * Menu entry loaded in init. Its 自定功能代碼 goes into the first request, and its 函式url is the
     * second request's endpoint when a key was given.
     */
    private JSONObject object;
    /**
     * allTitle and allData are parallel lists of column names and their values, matched by index.
     * They start as the caller's extras and are refilled from the case response in get().
     */
    private ArrayList<String> allTitle = new ArrayList<>(), allData = new ArrayList<>();
    /**
     * Views built from the first response's DataTable rows. get reads the second request's
     * parameters back from them.
     */
    private ArrayList<View> array = new ArrayList<>();
    /**
     * buttonS and buttonNameS are parallel: index i holds the save key looked up when button i is
     * clicked and the label it shows. Both lists only grow, in init and in get.
     */
    private final ArrayList<String> buttonS = new ArrayList<>();
    private final ArrayList<String> buttonNameS = new ArrayList<>();
    /**
     * titleS and dataS hold only the columns without the hidden marker, index-aligned, and set
     * draws one label/value pair per entry.
     */
    private final ArrayList<String> titleS = new ArrayList<>();
    private final ArrayList<String> dataS = new ArrayList<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_detail);
        ButterKnife.bind(activity);
        save = new MySave(activity);
        final Bundle bundle = getIntent().getExtras();
        // Both the title and data lists must be in the extras. If either is missing, init is never
        // called and the layout stays empty.
        if (bundle != null) try {
            allTitle = bundle.getStringArrayList("title");
            allData = bundle.getStringArrayList("data");
            key = bundle.getString("key");
            if (allTitle == null) return;
            if (allData == null) return;
            init();
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    private void init() throws JSONException {
        // The header text is set only for a keyed entry. The 單一案件 fallback keeps the layout's own
        // text.
        object = new JSONObject(save.get(TextUtils.isEmpty(key) ? "單一案件" : key));
        if (!TextUtils.isEmpty(key)) mid.setText(object.getString("選單名稱"));
        final HashMap<String, String> params = new HashMap<>();
        final JSONObject loginInfo = new JSONObject();
        loginInfo.put("程式代碼", "FTAPP014");
        // The request body is two JSON strings: login info carrying the saved token, and arguments
        // naming the entry's function code.
        loginInfo.put("免驗證通行碼", save.getToken());
        final JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "FTAPP014");
        arguments.put("自定功能代碼", object.getString("自定功能代碼"));
        params.put("LoginInfo", loginInfo.toString());
        params.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS011B", params, response -> {
            try {
                // Replaces array with the views for this response. get reads its values from them,
                // so get must run after this line.
                array = new ArrayList<>(FuckingTool.init(activity, response.getJSONObject("DataTable").getJSONArray("Row")));
                final JSONObject jsonObject = response.optJSONObject("Buttons");
                if (jsonObject != null) {
                    // Row is either an array of rows or a single object when there is one button.
                    // Each shape adds one ExecuteFunc and DisplayName pair per row.
                    final JSONArray jsonArray = jsonObject.optJSONArray("Row");
                    if (jsonArray != null) for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject object = jsonArray.getJSONObject(i);
                        buttonS.add(object.getString("ExecuteFunc"));
                        buttonNameS.add(object.getString("DisplayName"));
                    }
                    else {
                        buttonS.add(jsonObject.getJSONObject("Row").getString("ExecuteFunc"));
                        buttonNameS.add(jsonObject.getJSONObject("Row").getString("DisplayName"));
                    }
                }
                get();
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void get() throws JSONException {
        // If FuckingTool.checkValue returns true, get stops here and the second request is never
        // sent.
        if (FuckingTool.checkValue(activity, array)) return;
        // Each map value must be JSON object text. Its fields are rewritten below and the result
        // is sent as the request's parameters.
        final HashMap<String, String> map = new HashMap<>(FuckingTool.getValue(activity, array));
        // Any field value containing the hidden marker is replaced by the allData entry at the
        // index where allTitle holds that same string. For example, allTitle = [A, hiddenB] and
        // allData = [1, 42] turn a value of hiddenB into 42.
        for (final String s : map.keySet()) {
            final String value = map.get(s);
            // A null value ends get at once, with no request sent.
            if (value == null) return;
            final JSONObject object = new JSONObject(value);
            if (value.length() == 0) return;
            final Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                final String name = keys.next();
                final String fieldValue = object.getString(name);
                if (fieldValue.contains(getString(R.string.hidden)))
                    for (int i = 0; i < allTitle.size(); i++)
                        if (fieldValue.equals(allTitle.get(i))) {
                            object.put(name, allData.get(i));
                            break;
                        }
            }
            // Stores the rewritten JSON back under the same parameter name.
            map.put(s, object.toString());
        }
        // The lists are cleared before the request so the response's columns replace the caller's
        // lists rather than extend them. The substitution above is the last use of the old values.
        allTitle.clear();
        allData.clear();
        // object here is the field loaded in init, not the loop's local, so a keyed entry's 函式url
        // picks the endpoint.
        new ApiTask(activity, TextUtils.isEmpty(key) ? "FTWS010B" : object.getString("函式url"), map, response -> {
            try {
                // Codes under 功能代碼清單 serve as both save key and label. Row may be an array or a
                // single string.
                final JSONObject jsonObject = response.optJSONObject("功能代碼清單");
                if (jsonObject != null) {
                    final JSONArray jsonArray = jsonObject.optJSONArray("Row");
                    if (jsonArray != null) for (int i = 0; i < jsonArray.length(); i++) {
                        buttonS.add(jsonArray.getString(i));
                        buttonNameS.add(jsonArray.getString(i));
                    }
                    else {
                        buttonS.add(jsonObject.getString("Row"));
                        buttonNameS.add(jsonObject.getString("Row"));
                    }
                }
                final JSONObject content = response.getJSONObject("案件內容");
                final JSONObject title = content.getJSONObject("Col");
                final Iterator<String> titleKeys = title.keys();
                while (titleKeys.hasNext()) {
                    final String name = titleKeys.next();
                    allTitle.add(name);
                    // allTitle keeps every column, including hidden ones, so button clicks can
                    // pass hidden values on, while titleS keeps only the displayed ones.
                    if (!name.contains(getString(R.string.hidden))) titleS.add(name);
                }
                final JSONObject row = content.getJSONObject("Row");
                // Walks the Col keys again rather than the Row keys, so allData stays index-aligned
                // with allTitle. Every column must exist in Row, or get() throws and only the
                // unknown-error message is shown.
                final Iterator<String> dataKeys = title.keys();
                while (dataKeys.hasNext()) {
                    final String name = dataKeys.next();
                    // toString turns non-string cells such as numbers into text, so allData and
                    // dataS hold strings only.
                    final String data = row.get(name).toString();
                    allData.add(data);
                    if (!name.contains(getString(R.string.hidden))) dataS.add(data);
                    // A column whose name contains the annex string and whose value is exactly Y
                    // adds one annex button. That same string is its save key.
                    if (name.contains(getString(R.string.annex)) && TextUtils.equals(data, "Y")) {
                        buttonS.add(getString(R.string.annex));
                        buttonNameS.add(getString(R.string.annex));
                    }
                }
                set();
            } catch (final JSONException e) {
                e.printStackTrace();
                // Any missing 案件內容, Col, Row or column key lands here and shows only the
                // unknown-error dialog. Nothing is drawn.
                MyTool.showDialog(activity, R.string.unknown_error, true, null);
            }
        }).start();
    }

    private void set() {
        final ArrayList<Integer> idTList = new ArrayList<>(), idDList = new ArrayList<>();
        // Ids are consecutive from fixed bases so each view can constrain to the one above it. For
        // three titles, labels get 40010 to 40012 and values get 78763 to 78765.
        for (int i = 0; i < titleS.size(); i++) {
            idTList.add(40010 + i);
            idDList.add(78763 + i);
        }
        for (int i = 0; i < titleS.size(); i++) {
            final ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            params.startToStart = R.id.start;
            params.endToEnd = R.id.end;
            params.topMargin = MyTool.density(activity, 4);
            // The first label hangs from the top of the layout, and every later label sits under
            // the previous value, giving one vertical chain.
            if (i == 0) params.topToTop = R.id.layout;
            else params.topToBottom = idDList.get(i - 1);
            final AppCompatTextView textView = new AppCompatTextView(activity);
            textView.setText(titleS.get(i));
            textView.setId(idTList.get(i));
            textView.setLayoutParams(params);
            layout.addView(textView);

            final ConstraintLayout.LayoutParams valueParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            valueParams.startToStart = R.id.start;
            valueParams.endToEnd = R.id.end;
            valueParams.topMargin = MyTool.density(activity, 4);
            valueParams.topToBottom = idTList.get(i);
            final AppCompatTextView additional = new AppCompatTextView(activity);
            String content = dataS.get(i);
            // Turns each occurrence of the enter marker into a real line break before display.
            if (content.contains(getString(R.string.enter))) content = content.replace(getString(R.string.enter), "\n");
            additional.setText(content);
            additional.setBackground(ContextCompat.getDrawable(activity, R.drawable.disable_back));
            additional.setTextColor(ContextCompat.getColor(activity, R.color.black));
            additional.setId(idDList.get(i));
            additional.setLayoutParams(valueParams);
            // An extra spacing of −4dp with multiplier 1 draws the wrapped lines of a value closer
            // together.
            additional.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -4, getResources().getDisplayMetrics()), 1);
            additional.setPadding(additional.getPaddingLeft(), MyTool.density(activity, 4), additional.getPaddingRight(), MyTool.density(activity, 4));
            additional.setTextIsSelectable(true);
            layout.addView(additional);
        }

        final ArrayList<Integer> idBList = new ArrayList<>();
        // Button ids start at 118773, so for two buttons they are 118773 and 118774, each under
        // the one before.
        for (int i = 0; i < buttonS.size(); i++) idBList.add(118773 + i);
        for (int i = 0; i < buttonS.size(); i++) {
            final ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            params.startToStart = R.id.start;
            params.endToEnd = R.id.end;
            params.topMargin = MyTool.density(activity, 4);
            // The first button sits under the last value row, or at the top of the layout when no
            // title is visible.
            if (i == 0 && idDList.isEmpty()) params.topToTop = R.id.layout;
            else if (i == 0) params.topToBottom = idDList.get(idDList.size() - 1);
            else params.topToBottom = idBList.get(i - 1);
            final AppCompatButton button = new AppCompatButton(activity);
            button.setText(buttonNameS.get(i));
            button.setId(idBList.get(i));
            button.setBackground(ContextCompat.getDrawable(activity, R.drawable.sub_solid_round));
            button.setLayoutParams(params);
            // The loop index is copied to a final local so the lambda can read it. The lambda
            // reads buttonS at click time with that index.
            final int finalI = i;
            button.setOnClickListener(v -> {
                try {
                    // Loads the saved entry for this button's code. If it can't be parsed or lacks
                    // any of the four fields, the exception below is printed and the click does
                    // nothing else.
                    final JSONObject object = new JSONObject(save.get(buttonS.get(finalI)));
                    final String name = object.getString("選單名稱");
                    final String url = object.getString("函式url");
                    final String code = object.getString("自定功能代碼");
                    final String buttonName = object.getString("執行按鈕名稱");
                    // An FTWS022 url always opens AnnexActivity, whatever the entry's 畫面版型 says.
                    if (TextUtils.equals(url, "FTWS022")) {
                        final Intent intent = new Intent(activity, AnnexActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("code", code);
                        // allTitle and allData are passed as they stand at click time, which is
                        // after get() has refilled them from the case response.
                        intent.putExtra("title", allTitle);
                        intent.putExtra("data", allData);
                        startActivity(intent);
                        return;
                    }
                    final Intent intent = new Intent();
                    // 畫面版型 picks the target screen and its extras. Only 標準 and the two URL or
                    // WebView types also receive the full allTitle and allData lists.
                    switch (object.getString("畫面版型")) {
                        case "標準":
                            intent.setClass(activity, ApplicationActivity.class);
                            intent.putExtra("name", name);
                            intent.putExtra("url", url);
                            intent.putExtra("code", code);
                            intent.putExtra("button", buttonName);
                            intent.putExtra("title", allTitle);
                            intent.putExtra("data", allData);
                            startActivity(intent);
                            break;
                        case "案件查詢":
                            intent.setClass(activity, SearchActivity.class);
                            intent.putExtra("name", name);
                            intent.putExtra("url", url);
                            intent.putExtra("code", code);
                            intent.putExtra("button", buttonName);
                            startActivity(intent);
                            break;
                        // Opens SearchActivity like 案件查詢 but with isVisible and isAuto false.
                        // 單筆資料檢視 below differs only in isAuto being true.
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
                        // Both labels open ApplicationActivity with the full lists plus auto set
                        // to true.
                        case "開啟URL":
                        case "開啟WebView":
                            intent.setClass(activity, ApplicationActivity.class);
                            intent.putExtra("name", name);
                            intent.putExtra("url", url);
                            intent.putExtra("code", code);
                            intent.putExtra("button", buttonName);
                            intent.putExtra("title", allTitle);
                            intent.putExtra("data", allData);
                            intent.putExtra("auto", true);
                            startActivity(intent);
                            break;
                        case "進件查詢":
                            intent.setClass(activity, AppSearchActivity.class);
                            intent.putExtra("name", name);
                            intent.putExtra("url", url);
                            intent.putExtra("code", code);
                            startActivity(intent);
                            break;
                        case "最新消息":
                            intent.setClass(activity, NewsActivity.class);
                            intent.putExtra("name", name);
                            intent.putExtra("url", url);
                            startActivity(intent);
                            break;
                        // An unknown 畫面版型 leaves the click without effect.
                        default:
                            break;
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            });
            layout.addView(button);
        }
    }

    /**
     * Closes the detail screen through the back view's click.
     */
    @OnClick(R.id.back) void back() {
        finish();
    }
}
