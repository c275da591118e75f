/*
 * Drives the login screen: on creation it asks for notification permission, checks the app version
 * against the server, then loads a table of function rows into MySave and builds the login form
 * from the row saved under "登入". Each server call goes through ApiTask with a LoginInfo and an
 * Arguments JSON string. Each next step starts from the previous call's callback, so init, get,
 * set and checkFido run strictly in that order. The field array holds the generated form views and
 * the field object holds the "登入" row; get sets both, and the login, FIDO and manual-input paths
 * read them. A successful login saves session data through MySave and opens the next screen named
 * by the server reply.
 */
package ted.android.fartrustapplication;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.miterio.exception.CGError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Alias for this activity, passed wherever a context or activity is needed, including inside
     * anonymous callbacks where this would refer to the callback.
     */
    private final AppCompatActivity activity = this;
    @BindView(R.id.remember)
    AppCompatCheckBox remember;
    @BindView(R.id.login)
    AppCompatButton login;
    @BindView(R.id.layout)
    ConstraintLayout layout;
    @BindView(R.id.rootView)
    ConstraintLayout rootView;
    @BindView(R.id.group)
    Group group;
    @BindView(R.id.groupButton)
    Group groupButton;
    /**
     * Created in onCreate before any server call, so every callback below can read and write
     * stored rows and session values through it.
     */
    private MySave save;
    /**
     * Form views built from the server rows; set removes the AppCompatTextView entries, so
     * afterwards index i here matches the toggle id 1234 + i assigned in set.
     */
    private ArrayList<View> array = new ArrayList<>();
    /**
     * The function row stored under "登入", loaded in get; login(map) posts to its 函式url, so get
     * must have run before the login button is used.
     */
    private JSONObject object;
    /**
     * Notification permission launcher; it is registered in onCreate because activity result
     * launchers have to be registered before the activity is started.
     */
    private ActivityResultLauncher<String> launcher;

    /**
     * MyTool.adjustFontScale runs before the layout is inflated, and ButterKnife.bind must follow
     * setContentView because it looks up the annotated views in the inflated hierarchy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(activity);
        save = new MySave(activity);
        // getWidth returns 0 until the button has been laid out; posting the read to the button
        // defers it past the first layout pass, so MySave receives the measured width.
        login.post(() -> save.setWidth(login.getWidth()));
        // POST_NOTIFICATIONS is only a runtime permission from API 33 onward; on older versions
        // this block is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            launcher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // A denial shows a dialog whose action launches the request again, so each denial
                // leads back to another request.
                if (!granted) {
                    MyTool.showDialog(activity, R.string.allow_permission, false, () -> launcher.launch(Manifest.permission.POST_NOTIFICATIONS));
                }
            });
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        // init is not chained to the version check's callback, so neither depends on the other's
        // result; JSON errors while building either request are only printed.
        try {
            check();
            init();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks FTWS021 for the current and sync version of this app with platform "A". Dots are
     * stripped from both version strings before comparing: installed "1.2.3" becomes 123 and
     * server "1.2.4" becomes 124, and since 123 < 124 the update dialog is shown. The dialog's
     * action opens the Play Store page for this package and finishes the activity; any parse or
     * JSON error is only printed.
     */
    private void check() throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        JSONObject object = new JSONObject();
        object.put("程式代碼", "APP_ID_PLACEHOLDER");
        object.put("免驗證通行碼", "PASS_CODE_PLACEHOLDER");
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "APP_ID_PLACEHOLDER");
        arguments.put("作業平台", "A");
        map.put("LoginInfo", object.toString());
        map.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS021", map, data -> {
            try {
                JSONObject datatable = data.getJSONObject("APP版本檢查").getJSONObject("Row");
                String 目前 = datatable.getString("目前版號");
                String 同步 = datatable.getString("同步版本");
                int version = Integer.parseInt(MyTool.versionName(activity).replace(".", ""));
                int 版本 = Integer.parseInt(目前.replace(".", ""));
                // Two cases show the dialog: installed older than the server's 目前版號, or installed
                // newer while 同步版本 is "Y"; equal versions never show it.
                if (version < 版本 || (version > 版本 && TextUtils.equals(同步, "Y"))) {
                    MyTool.showDialog(activity, getString(R.string.update, getString(R.string.app_name)), false, () -> {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        finish();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Fetches the function table from FTWS011 and stores each row's JSON in MySave under both its
     * 自定功能代碼 and its 函式url, so later code can look a row up by either value. When two rows share
     * such a value, the later row in the table overwrites the earlier one. Only after the whole
     * table is stored does it call get, which needs the "登入" row to be present.
     */
    private void init() throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        JSONObject object = new JSONObject();
        object.put("程式代碼", "APP_ID_PLACEHOLDER");
        object.put("免驗證通行碼", "PASS_CODE_PLACEHOLDER");
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "APP_ID_PLACEHOLDER");
        map.put("LoginInfo", object.toString());
        map.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS011", map, data -> {
            try {
                JSONArray row = data.getJSONObject("DataTable").getJSONArray("Row");
                for (int i = 0; i < row.length(); i++) {
                    JSONObject object1 = row.getJSONObject(i);
                    save.set(object1.getString("自定功能代碼"), object1.toString());
                    save.set(object1.getString("函式url"), object1.toString());
                }
                get();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Reads the "登入" row stored by init into the object field, then requests that function's field
     * definitions from FTWS011B using its 自定功能代碼. FuckingTool.init turns the returned rows into
     * views, which replace the array field before set lays them out.
     */
    private void get() throws JSONException {
        object = new JSONObject(save.get("登入"));
        HashMap<String, String> map = new HashMap<>();
        JSONObject required = new JSONObject();
        required.put("程式代碼", "APP_ID_PLACEHOLDER");
        required.put("免驗證通行碼", "PASS_CODE_PLACEHOLDER");
        JSONObject argument = new JSONObject();
        argument.put("APP代碼", "APP_ID_PLACEHOLDER");
        argument.put("自定功能代碼", object.getString("自定功能代碼"));
        map.put("LoginInfo", required.toString());
        map.put("Arguments", argument.toString());
        new ApiTask(activity, "FTWS011B", map, data -> {
            try {
                JSONArray row = data.getJSONObject("DataTable").getJSONArray("Row");
                array = new ArrayList<>(FuckingTool.init(activity, row));
                set();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Lays out the generated form inside layout and restores the remember checkbox. Each remaining
     * view is constrained between R.id.start and R.id.end with a 16 dp top margin, the first under
     * the top of layout and every later one under the view before it: fields A, B, C give layout
     * top → A → B → C. Edit texts get an icon by Name, saved values from keys "##" + Name, and a
     * visibility toggle when their Type is "P". If an account is already saved, checkFido then
     * decides whether fast login is offered.
     */
    private void set() throws JSONException {
        remember.setChecked(save.getRemember());
        ArrayList<View> array1 = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            // Collecting first and removing after the loop avoids changing the list while indexing
            // through it.
            if (array.get(i) instanceof AppCompatTextView) {
                array1.add(array.get(i));
            }
        }
        // From here on the positions in array are final, and the toggle ids and later findViewById
        // lookups depend on them.
        array.removeAll(array1);
        for (int i = 0; i < array.size(); i++) {
            // A fresh LayoutParams per view; width MATCH_CONSTRAINT stretches the view between the
            // start and end anchors, height wraps its content.
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            params.startToStart = R.id.start;
            params.endToEnd = R.id.end;
            params.topMargin = MyTool.density(activity, 16);
            if (i == 0) {
                params.topToTop = R.id.layout;
            } else {
                // Chaining to the previous view's id requires each generated view to carry its own
                // distinct id.
                params.topToBottom = array.get(i - 1).getId();
            }
            Object object = array.get(i);
            if (object instanceof FuckingEditText) {
                FuckingEditText editText = (FuckingEditText) object;
                editText.setBackgroundTintList(ContextCompat.getColorStateList(activity, R.color.status));
                switch (editText.Name()) {
                    case "帳號":
                        editText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.person, 0, 0, 0);
                        // Input in the "帳號" field is forced to upper case as it is typed.
                        editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                        break;
                    case "密碼":
                        editText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.password, 0, 0, 0);
                        break;
                    default:
                        editText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);
                        break;
                }
                editText.setCompoundDrawablePadding(MyTool.density(activity, 8));
                // Only fields flagged Save() are prefilled; login(map) and fidoResult write their
                // values back under the same "##" + Name key after a successful login.
                if (editText.Save()) {
                    editText.setText(save.get("##" + editText.Name()));
                }
                if (editText.Type().equals("P")) {
                    // The toggle's id is the field index plus 1234, so it can be found again later
                    ToggleButton toggle = FuckingTool.addVisible(activity, editText);
                    toggle.setId(1234 + i);
                    layout.addView(toggle);
                }
            }
            array.get(i).setLayoutParams(params);
            layout.addView(array.get(i));
        }
        // The remember checkbox is moved below the last placed field; this reads array.size() - 1,
        // so at least one non-text view must remain in array.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) remember.getLayoutParams();
        params.topToBottom = array.get(array.size() - 1).getId();
        // Fast-login status is only queried once an account has been stored by an earlier
        // successful login.
        if (!TextUtils.isEmpty(save.getAccount())) {
            checkFido();
        }
    }

    /**
     * Loads the row stored under R.string.fido_search, requests its fields from FTWS011B, and
     * collects their values with FuckingTool.getValue; these views are never added to the screen.
     * If Arguments is present, MyTool.fidoIsRegister checks the account in its "帳號", and the
     * outcome is written into Arguments under R.string.device_register before the second checkFido
     * posts it.
     */
    private void checkFido() throws JSONException {
        JSONObject function = new JSONObject(save.get(getString(R.string.fido_search)));
        HashMap<String, String> map = new HashMap<>();
        JSONObject login = new JSONObject();
        login.put("程式代碼", "APP_ID_PLACEHOLDER");
        login.put("免驗證通行碼", "PASS_CODE_PLACEHOLDER");
        JSONObject args = new JSONObject();
        args.put("APP代碼", "APP_ID_PLACEHOLDER");
        args.put("自定功能代碼", function.getString("自定功能代碼"));
        map.put("LoginInfo", login.toString());
        map.put("Arguments", args.toString());
        new ApiTask(activity, "FTWS011B", map, data -> {
            JSONArray array = data.getJSONObject("DataTable").getJSONArray("Row");
            ArrayList<View> views = new ArrayList<>(FuckingTool.init(activity, array));
            HashMap<String, String> hashMap = new HashMap<>(FuckingTool.getValue(activity, views));
            String Arguments = hashMap.get("Arguments");
            if (!TextUtils.isEmpty(Arguments)) {
                JSONObject object = new JSONObject(Arguments);
                MyTool.fidoIsRegister(activity, object.getString("帳號"), new MyTool.fidoResponse() {
                    @Override
                    public void success() {
                        try {
                            // A registered account is marked with the device register value "N".
                            object.put(getString(R.string.device_register), "N");
                            hashMap.put("Arguments", object.toString());
                            checkFido(function, hashMap);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void fail(int code, String msg) {
                        try {
                            // A failure with an empty message is stored as "Y"; a failure that
                            // carries a message stores an empty value, which makes the follow-up
                            // callback skip all UI changes.
                            object.put(getString(R.string.device_register), TextUtils.isEmpty(msg) ? "Y" : "");
                            hashMap.put("Arguments", object.toString());
                            checkFido(function, hashMap);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Posts the prepared map to the fido_search row's 函式url and switches the screen by the reply's
     * 啟用 flag. With 啟用 "Y" the input group and login button are hidden, the button group is shown,
     * each generated edit text is disabled, every field except "帳號" is hidden and the password
     * toggles are hidden. Otherwise inputs and toggles are shown and enabled, while each field's
     * own visibility is left as it was.
     */
    private void checkFido(JSONObject function, HashMap<String, String> map) throws JSONException {
        new ApiTask(activity, function.getString("函式url"), map, data -> {
            String Arguments = map.get("Arguments");
            // The map is read back rather than the reply, so this tests what was sent: "N" or "Y"
            // pass, an empty value stops here.
            if (!TextUtils.isEmpty(Arguments) && !TextUtils.isEmpty(new JSONObject(Arguments).getString(getString(R.string.device_register)))) {
                boolean 啟用 = TextUtils.equals(data.getString("啟用"), "Y");
                group.setVisibility(啟用 ? View.GONE : View.VISIBLE);
                login.setVisibility(啟用 ? View.GONE : View.VISIBLE);
                groupButton.setVisibility(啟用 ? View.VISIBLE : View.GONE);
                for (int i = 0; i < array.size(); i++) {
                    Object object = array.get(i);
                    if (object instanceof FuckingEditText) {
                        FuckingEditText editText = (FuckingEditText) object;
                        editText.setEnabled(!啟用);
                        boolean 帳號 = TextUtils.equals(editText.Name(), "帳號");
                        if (啟用) {
                            editText.setVisibility(帳號 ? View.VISIBLE : View.GONE);
                        }
                        // Toggles exist only for password-type fields, so a null result just means
                        // field i has none.
                        ToggleButton toggle = layout.findViewById(1234 + i);
                        if (toggle != null) {
                            toggle.setVisibility(啟用 ? View.GONE : View.VISIBLE);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Opens ForgetActivity and finishes this one, so going back from it does not return to this
     * login form.
     */
    @OnClick(R.id.forget)
    void forget() {
        startActivity(new Intent(activity, ForgetActivity.class));
        finish();
    }

    /**
     * Fast login proceeds only when the row stored under R.string.fido_login has that same string
     * as its 函式url. MyTool.fidoAuth then runs, and success reports code -1 with no message. On
     * failure, codes 66203 and 66408 first trigger a local unregister and the four listed CGError
     * codes a full unregister. The last argument to fidoResult is true when that unregister
     * failed, and it is true for every other code as well.
     */
    @OnClick(R.id.fast)
    void fast() {
        try {
            JSONObject object = new JSONObject(save.get(getString(R.string.fido_login)));
            if (TextUtils.equals(object.getString("函式url"), getString(R.string.fido_login))) {
                MyTool.fidoAuth(activity, "", "", new MyTool.fidoResponse() {
                    @Override
                    public void success() {
                        fidoResult(-1, "", false);
                    }

                    @Override
                    public void fail(int code, String msg) {
                        switch (code) {
                            case 66203:
                            case 66408:
                                MyTool.fidoLocalUnRegister(activity, new MyTool.fidoResponse() {
                                    @Override
                                    public void success() {
                                        fidoResult(code, msg, false);
                                    }

                                    @Override
                                    public void fail(int unregisterCode, String unregisterMessage) {
                                        fidoResult(code, msg, true);
                                    }
                                });
                                break;
                            case CGError.CG_ERROR_AUTHENTICATION_BASE_HAS_BEEN_CHANGED:
                            case CGError.CG_ERROR_AUTH_NOT_REGISTERED:
                            case CGError.CG_ERROR_NO_SUITABLE_AUTHENTICATOR:
                            case CGError.CG_ERROR_AUTHENTICATION_KEY_NOT_FOUND:
                                MyTool.fidoUnRegister(activity, new MyTool.fidoResponse() {
                                    @Override
                                    public void success() {
                                        fidoResult(code, msg, false);
                                    }

                                    @Override
                                    public void fail(int unregisterCode, String unregisterMessage) {
                                        fidoResult(code, msg, true);
                                    }
                                });
                                break;
                            default:
                                fidoResult(code, msg, true);
                                break;
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the outcome of a FIDO attempt. It loads the R.string.fido_login_result row, fetches
     * its fields from FTWS011B for the saved account, and fills LoginInfo from them. It then posts
     * LoginInfo to that row's 函式url and, on success, stores the same session values as a normal
     * login before moving on.
     */
    private void fidoResult(int code, String msg, boolean register) {
        try {
            JSONObject object = new JSONObject(save.get(getString(R.string.fido_login_result)));
            HashMap<String, String> map = new HashMap<>();
            JSONObject login = new JSONObject();
            login.put("程式代碼", "APP_ID_PLACEHOLDER");
            login.put("免驗證通行碼", "PASS_CODE_PLACEHOLDER");
            JSONObject args = new JSONObject();
            args.put("APP代碼", "APP_ID_PLACEHOLDER");
            args.put("自定功能代碼", object.getString("自定功能代碼"));
            args.put("帳號", save.getAccount());
            map.put("LoginInfo", login.toString());
            map.put("Arguments", args.toString());
            new ApiTask(activity, "FTWS011B", map, data -> {
                JSONArray array = data.getJSONObject("DataTable").getJSONArray("Row");
                ArrayList<View> views = new ArrayList<>(FuckingTool.init(activity, array));
                HashMap<String, String> hashMap = new HashMap<>(FuckingTool.getValue(activity, views));
                String LoginInfo = hashMap.get("LoginInfo");
                if (TextUtils.isEmpty(LoginInfo)) {
                    return;
                }
                JSONObject info = new JSONObject(LoginInfo);
                // On the success path, which passes code -1 and an empty message, this gives 驗證結果
                // "1" and leaves 失敗訊息 as the message; a failure with code 66203 and message "x"
                // gives "0" and "66203,x".
                info.put("驗證結果", TextUtils.isEmpty(msg) ? "1" : "0");
                info.put("失敗訊息", code != -1 ? code + "," + msg : msg);
                // 執行註銷 is only added for codes that led to an unregister attempt; "1" means that
                // unregister succeeded, "0" that it failed.
                switch (code) {
                    case 66203:
                    case 66408:
                    case CGError.CG_ERROR_AUTHENTICATION_BASE_HAS_BEEN_CHANGED:
                    case CGError.CG_ERROR_AUTH_NOT_REGISTERED:
                    case CGError.CG_ERROR_NO_SUITABLE_AUTHENTICATOR:
                    case CGError.CG_ERROR_AUTHENTICATION_KEY_NOT_FOUND:
                        info.put("執行註銷", register ? "0" : "1");
                        break;
                }
                hashMap.put("LoginInfo", info.toString());
                // The nested request reuses hashMap, so the Arguments collected from the fields
                // travel along with the updated LoginInfo.
                new ApiTask(activity, object.getString("函式url"), hashMap, args1 -> {
                    save.setPhone(args1.getString("客服電話"));
                    JSONObject login1 = args1.getJSONObject("LoginInfo");
                    save.setToken(login1.getString("免驗證通行碼"));
                    save.setVendor(login1.optString("廠商代碼"));
                    save.setAccount(login1.getString("帳號"));
                    save.set("##帳號名稱", login1.getString("使用者名稱"));
                    save.set("##手機號碼", login1.getString("手機號碼"));
                    // The Save() values here come from the off-screen views built for this
                    // request, not from the visible form in array.
                    for (View view : views) {
                        if (view instanceof FuckingEditText) {
                            FuckingEditText editText = (FuckingEditText) view;
                            if (editText.Save()) {
                                save.set("##" + editText.Name(), MyTool.getText(editText));
                            }
                        }
                    }
                    // Unlike login(map), an ExecuteFunc here only branches to OtpActivity for
                    // "簡訊驗證"; every other layout opens IndexActivity.
                    String ExecuteFunc = args1.optString("ExecuteFunc");
                    if (!TextUtils.isEmpty(ExecuteFunc)) {
                        JSONObject function = new JSONObject(save.get(ExecuteFunc));
                        if (TextUtils.equals(function.getString("畫面版型"), "簡訊驗證")) {
                            Intent intent = new Intent(activity, OtpActivity.class);
                            intent.putExtra("name", function.getString("選單名稱"));
                            intent.putExtra("url", function.getString("函式url"));
                            intent.putExtra("code", function.getString("自定功能代碼"));
                            // This path starts OtpActivity without finishing, so LoginActivity
                            // stays in the back stack.
                            startActivity(intent);
                            return;
                        }
                        startActivity(new Intent(activity, IndexActivity.class));
                        finishAffinity();
                        return;
                    }
                    startActivity(new Intent(activity, IndexActivity.class));
                    finishAffinity();
                }).setFallback(args1 -> {
                    switch (code) {
                        case 66203:
                        case 66408:
                        case CGError.CG_ERROR_AUTHENTICATION_BASE_HAS_BEEN_CHANGED:
                        case CGError.CG_ERROR_AUTH_NOT_REGISTERED:
                        case CGError.CG_ERROR_NO_SUITABLE_AUTHENTICATOR:
                        case CGError.CG_ERROR_AUTHENTICATION_KEY_NOT_FOUND:
                            input();
                            break;
                    }
                }).start();
            }).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches from fast login back to manual entry: the input group and login button show, the
     * button group hides, every generated edit text is enabled and shown except those whose
     * Control() is "H", and each password toggle reappears.
     */
    @OnClick(R.id.input)
    void input() {
        group.setVisibility(View.VISIBLE);
        login.setVisibility(View.VISIBLE);
        groupButton.setVisibility(View.GONE);
        for (int i = 0; i < array.size(); i++) {
            Object object = array.get(i);
            if (object instanceof FuckingEditText) {
                FuckingEditText editText = (FuckingEditText) object;
                editText.setEnabled(true);
                editText.setVisibility(TextUtils.equals(editText.Control(), "H") ? View.GONE : View.VISIBLE);
                ToggleButton toggle = layout.findViewById(1234 + i);
                if (toggle != null) {
                    toggle.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * ButterKnife handler for the login button; JSON errors from Login are only printed.
     */
    @OnClick(R.id.login)
    void login() {
        try {
            Login();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates the form with FuckingTool.checkValue, where a true result stops here, and collects
     * LoginInfo from the fields. login(map) is only called from the fidoIsRegister callback for a
     * key equal to R.string.device_register. That key is set to "N" for a registered account, "Y"
     * for a failure without a message, and empty otherwise.
     */
    private void Login() throws JSONException {
        if (FuckingTool.checkValue(activity, array)) {
            return;
        }
        HashMap<String, String> map = FuckingTool.getValue(activity, array);
        String LoginInfo = map.get("LoginInfo");
        if (TextUtils.isEmpty(LoginInfo)) {
            return;
        }
        JSONObject object = new JSONObject(LoginInfo);
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (TextUtils.equals(key, getString(R.string.device_register))) {
                MyTool.fidoIsRegister(activity, object.getString("帳號"), new MyTool.fidoResponse() {
                    @Override
                    public void success() {
                        try {
                            object.put(key, "N");
                            map.put("LoginInfo", object.toString());
                            login(map);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void fail(int code, String msg) {
                        try {
                            object.put(key, TextUtils.isEmpty(msg) ? "Y" : "");
                            map.put("LoginInfo", object.toString());
                            login(map);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts map to the 函式url of the "登入" row held in the object field. On success it stores 客服電話,
     * the token, vendor, account, 使用者名稱 and 手機號碼 from the reply, and saves each Save() field of
     * the visible form under "##" + Name for prefill in set. ExecuteFunc picks the next screen:
     * "簡訊驗證" opens OtpActivity, "標準" opens ApplicationActivity with isLogin true, and any other
     * layout or no ExecuteFunc opens IndexActivity.
     */
    private void login(HashMap<String, String> map) throws JSONException {
        new ApiTask(activity, object.getString("函式url"), map, data -> {
            try {
                save.setPhone(data.getString("客服電話"));
                JSONObject login = data.getJSONObject("LoginInfo");
                save.setToken(login.getString("免驗證通行碼"));
                // optString tolerates a missing 廠商代碼; the other keys use getString, so a missing
                // one throws, skipping the remaining saves and the navigation.
                save.setVendor(login.optString("廠商代碼"));
                save.setAccount(login.getString("帳號"));
                save.set("##帳號名稱", login.getString("使用者名稱"));
                save.set("##手機號碼", login.getString("手機號碼"));
                for (View view : array) {
                    if (view instanceof FuckingEditText) {
                        FuckingEditText editText = (FuckingEditText) view;
                        if (editText.Save()) {
                            save.set("##" + editText.Name(), MyTool.getText(editText));
                        }
                    }
                }
                String ExecuteFunc = data.optString("ExecuteFunc");
                if (!TextUtils.isEmpty(ExecuteFunc)) {
                    JSONObject function = new JSONObject(save.get(ExecuteFunc));
                    if (TextUtils.equals(function.getString("畫面版型"), "簡訊驗證")) {
                        Intent intent = new Intent(activity, OtpActivity.class);
                        intent.putExtra("name", function.getString("選單名稱"));
                        intent.putExtra("url", function.getString("函式url"));
                        intent.putExtra("code", function.getString("自定功能代碼"));
                        startActivity(intent);
                        return;
                    }
                    if (TextUtils.equals(function.getString("畫面版型"), "標準")) {
                        Intent intent = new Intent(activity, ApplicationActivity.class);
                        intent.putExtra("name", function.getString("選單名稱"));
                        intent.putExtra("url", function.getString("函式url"));
                        intent.putExtra("code", function.getString("自定功能代碼"));
                        intent.putExtra("button", function.getString("執行按鈕名稱"));
                        intent.putExtra("isLogin", true);
                        startActivity(intent);
                        return;
                    }
                    // finishAffinity clears this task so back from IndexActivity does not return
                    // to the login form; the OTP and standard paths above leave this activity
                    // running.
                    startActivity(new Intent(activity, IndexActivity.class));
                    finishAffinity();
                    return;
                }
                startActivity(new Intent(activity, IndexActivity.class));
                finishAffinity();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The code tables are refetched on every resume, including the first after onCreate, so they
     * are refreshed whenever the user returns to this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            setSpinner();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches code table rows for group "遠信分期通" from FTWS007 and saves each row's Key and Value as
     * key/value pairs grouped by Type. Types A, A, B save A with two pairs and B with one; with A,
     * B, A the second A group overwrites the first.
     */
    private void setSpinner() throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        JSONObject object = new JSONObject();
        object.put("程式代碼", "APP_ID_PLACEHOLDER");
        object.put("免驗證通行碼", "PASS_CODE_PLACEHOLDER");
        JSONObject arguments = new JSONObject();
        arguments.put("組別", "遠信分期通");
        map.put("LoginInfo", object.toString());
        map.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS007", map, data -> {
            try {
                JSONArray table = data.getJSONObject("代碼表").getJSONArray("Row");
                // Consecutive rows of the same Type are saved together as one array under that Type
                JSONArray array = new JSONArray();
                for (int i = 0; i < table.length(); i++) {
                    JSONObject object1 = table.getJSONObject(i);
                    String type = object1.getString("Type");
                    JSONObject object2 = new JSONObject();
                    object2.put("key", object1.getString("Key"));
                    object2.put("value", object1.getString("Value"));
                    array.put(object2);
                    // A group is flushed when the next row's Type differs or when the last row is
                    // reached; an empty table saves nothing.
                    if (i != table.length() - 1) {
                        if (!table.getJSONObject(i + 1).getString("Type").equals(type)) {
                            save.set(type, array.toString());
                            array = new JSONArray();
                        }
                    } else {
                        save.set(type, array.toString());
                        array = new JSONArray();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Persists the checkbox state right away; when set restores a differing state with setChecked,
     * this handler writes that same value back.
     */
    @OnCheckedChanged(R.id.remember)
    void remember(boolean remember) {
        save.setRemember(remember);
    }

    /**
     * Opens AnnounceActivity with string "聲明條款" and isApply false, and finishes this screen.
     */
    @OnClick(R.id.register)
    void register() {
        Intent intent = new Intent(activity, AnnounceActivity.class);
        intent.putExtra("string", "聲明條款");
        intent.putExtra("isApply", false);
        startActivity(intent);
        finish();
    }

    /**
     * Back closes every activity of this task instead of only this one; the key is reported as not
     * handled after finishAffinity has been called.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishAffinity();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
