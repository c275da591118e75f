/*
 * Builds a form whose fields come from a server reply, fills it from intent extras, prefill data
 * and ID-card recognition results, and submits it to the endpoint named by the url extra. onCreate
 * reads the extras and calls get, whose reply FuckingTool.init turns into views; set then lays
 * those views out, wires their listeners and adds the checkbox, the submit button and the extra
 * buttons. Image fields store their index in position before opening the picker or the scanner,
 * and the picker callback, startOcr and onActivityResult all read that index to put files back
 * into the right view. Recognition replies are merged into object and added to the submitted
 * Arguments by send, which also starts the FIDO register and cancel flows that report back through
 * fidoResult and fidoCancelResult.
 */
package ted.android.fartrustapplication;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitionsdk.sdk.CGImageRecognitionSDK;
import com.miterio.cgimagerecognitionsdk.sdk.DetectCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ted.android.fartrustapplication.config.DetectConfig;
import ted.android.fartrustapplication.config.PageConfig;

/**
 * State here is shared between the listeners built in set, the picker callback registered in
 * onCreate and onActivityResult. In particular position and isOcr are written by one of them and
 * read by another, so any new way of opening the picker or the scanner must set both first.
 */
public class ApplicationActivity extends AppCompatActivity {
    /**
     * Kept so lambdas and anonymous classes below can pass the activity as a Context without
     * writing ApplicationActivity.this.
     */
    private final AppCompatActivity activity = this;

    @BindView(R.id.layout)
    ConstraintLayout layout;
    @BindView(R.id.checkbox)
    AppCompatCheckBox checkBox;
    @BindView(R.id.mid)
    AppCompatTextView mid;
    @BindView(R.id.group)
    Group group;
    /**
     * Shows the agreement text with its clickable link, built by setTerm; tapping it also toggles
     * checkBox through term.
     */
    @BindView(R.id.term)
    AppCompatTextView term;

    /**
     * Supplies the account name and the saved function definitions, read as JSON strings with
     * save.get(code) in sendCode, send, the extra buttons and both FIDO reports.
     */
    private MySave save;
    private CGImageRecognitionSDK sdk;

    /**
     * Multiple-content picker shared by the image views, by the list views through setLauncher and
     * by the permission flow. Its single callback in onCreate decides where the picked files go by
     * reading position and isOcr, so both must be set before launch is called.
     */
    private ActivityResultLauncher<String> launcher;

    /**
     * Parallel lists from the intent: the entry of dataS at index j is the value for the title at
     * index j of titleS. Either can be null when the extra is missing, which is why set and send
     * check both before use.
     */
    private ArrayList<String> titleS = new ArrayList<>();
    private ArrayList<String> dataS = new ArrayList<>();
    /**
     * Every form view in layout order, including the dynamic sub-views get inserts. Indexes into
     * this list are what position, the index extras of the scan and sign requests and the position
     * tags of recognition replies refer to, so its order must not change once set has run.
     */
    private ArrayList<View> array = new ArrayList<>();
    /**
     * One entry per view tagged with R.id.my_tag, holding that view's index, its view id and the
     * sub-views built for it. The spinner listener in set finds entries by view id.
     */
    private final ArrayList<DynamicItem> itemS = new ArrayList<>();
    /**
     * Prefill values read from DISPLAY_DATA, keyed by field name; set applies them to edit texts,
     * spinners, radio groups and switches.
     */
    private final ArrayMap<String, String> arrayMap = new ArrayMap<>();
    /**
     * Filled in the same order by get, so entry i of buttonS is the function code and entry i of
     * buttonNameS the label of the same extra button.
     */
    private final ArrayList<String> buttonS = new ArrayList<>();
    private final ArrayList<String> buttonNameS = new ArrayList<>();

    /**
     * url is the endpoint code that send submits to and that picks the agreement text in setTerm;
     * button is the submit button's label, and an empty one hides that button; extraString is
     * forwarded to AnnounceActivity.
     */
    private String url, button, extraString;
    /**
     * lastId holds -1 when set should anchor a view below the one before it; position is the array
     * index of the view that last asked for an image.
     */
    private int lastId, position;
    /**
     * isFront picks the front or back side for recognition; isOcr makes the next single picked
     * image go to recognition instead of straight into a view; isDelete makes a successful send
     * unregister FIDO and return to login; isLogin selects source 3 instead of 1 in fidoResult.
     */
    private boolean isFront, isApply, isOcr = false, isDelete, isLogin;
    /**
     * Accumulates every field returned by the recognition result screens (requests 8787 and 7878);
     * send copies the keys that no edit text carries into Arguments.
     */
    private final JSONObject object = new JSONObject();
    /**
     * Replies of the current multi-image recognition batch, each tagged with side, path and view
     * index; count is how many requests that batch has sent.
     */
    private final JSONArray jsonArray = new JSONArray();
    /**
     * Raised once per recognition request of a batch and reset to 0 when the batch completes or
     * any of its requests fails.
     */
    private int count = 0;
    /**
     * When the auto extra is true, set submits the form right after building it.
     */
    private boolean auto = false;

    /**
     * Reads the launch extras, starts the form request and registers the picker. The picker is
     * registered here, during creation, because the AndroidX result API only accepts registration
     * before the activity is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_application);
        // Binds the @BindView fields and @OnClick methods; it follows setContentView because it
        // looks the views up in the inflated layout.
        ButterKnife.bind(activity);
        save = new MySave(activity);
        sdk = CGImageRecognitionSDK.getInstance();
        // -1 tells set to anchor each view below the previous entry of array.
        lastId = -1;
        //透過intent接收參數值
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String name = bundle.getString("name");
            mid.setText(name);

            // With isApply the agreement group is shown and the submit button in set refuses to
            // send until the checkbox is ticked.
            isApply = bundle.getBoolean("isApply");
            group.setVisibility(isApply ? View.VISIBLE : View.GONE);
            extraString = bundle.getString("string");

            url = bundle.getString("url");
            button = bundle.getString("button");
            // Either list may come back null when the extra is absent; set and send skip the
            // hidden-value fill in that case.
            titleS = bundle.getStringArrayList("title");
            dataS = bundle.getStringArrayList("data");
            Log.w("AppLog", "titleS = " + titleS);
            Log.w("AppLog", "dataS = " + dataS);
            auto = bundle.getBoolean("auto");

            //取消註冊
            isDelete = bundle.getBoolean("isDelete");
            isLogin = bundle.getBoolean("isLogin", false);

            // Called after url and extraString are read, since the link text depends on url and
            // the link passes extraString on.
            setTerm();

            // array is replaced and the views are added only when the form reply is handled; a
            // JSON error while building the request is logged and the form stays empty.
            try {
                get(bundle.getString("code"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Picker callback: copies the picked content to files and routes them by the number of
        // files, by isOcr and by the type of the view at position.
        launcher = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), result -> {
            Log.w("AppLog", "result = " + result);
            // A null or empty result means the user picked nothing, and no view changes.
            if (result != null && !result.isEmpty()) {
                // Non-cancelable dialog covering the copy and, for recognition, the upload; the
                // copy callback dismisses it, and each reply handler checks isShowing before
                // dismissing again.
                final ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setCancelable(false);
                dialog.setTitle(R.string.uploading);
                dialog.setMessage(getString(R.string.please_wait));
                dialog.show();

                // MyTool.newFileS hands back files for the picked URIs; the code below treats
                // result and list as index-aligned, so entry k of both is the same image, which
                // the paired removals rely on.
                MyTool.newFileS(activity, result, list -> {
                    if (dialog.isShowing()) dialog.dismiss();
                    Log.w("AppLog", "fileS = " + list);
                    Log.w("AppLog", "isOcr = " + isOcr);
                    // One file: either recognition or placing it into the view at position.
                    // Several files: the first goes to position and the rest flow on to the
                    // following views.
                    if (list.size() == 1) {
                        if (isOcr) {
                            // Cleared before the request so a later plain pick is not sent to
                            // recognition as well.
                            isOcr = false;
                            try {
                                // Each request carries LoginInfo and Arguments as JSON text in a
                                // string map, the same shape get builds for the form request.
                                JSONObject LoginInfo = new JSONObject();
                                LoginInfo.put("程式代碼", "YOUR_APP_ID");
                                LoginInfo.put("免驗證通行碼", "YOUR_PASSCODE");
                                JSONObject Arguments = new JSONObject();
                                Arguments.put("檔案格式", "jpeg");
                                // "正面" goes with isFront true and "反面" with false, as set by the
                                // button that opened the picker.
                                Arguments.put("正反面", isFront ? "正面" : "反面");
                                Arguments.put("影像檔", MyTool.toBase64(activity, list.get(0), true));
                                final HashMap<String, String> map = new HashMap<>();
                                map.put("Arguments", Arguments.toString());
                                map.put("LoginInfo", LoginInfo.toString());
                                // FTWS038 reads one ID-card side; ResultActivity shows the reply
                                // and returns the chosen fields under request 8787, which
                                // onActivityResult merges into object and the matching edit texts.
                                new ApiTask(activity, "FTWS038", map, response -> {
                                    isOcr = false;
                                    if (dialog.isShowing()) dialog.dismiss();

                                    Intent intent = new Intent(activity, ResultActivity.class);
                                    intent.putExtra("result", response.toString());
                                    // The file path is passed along so the result screen can
                                    // return it and onActivityResult can put the image into the
                                    // view at position.
                                    intent.putExtra("file", list.get(0).getPath());
                                    intent.putExtra("isFront", isFront);
                                    startActivityForResult(intent, 8787);
                                }).setFallback(response -> {
                                    if (dialog.isShowing()) dialog.dismiss();
                                }).start();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Plain pick: an image view takes the file and shows the picked URI; a
                            // list view stores the file at its current cell with an empty caption
                            // and redraws. Any other view type at position ignores the file.
                            if (array.get(position) instanceof FuckingImageView) {
                                FuckingImageView imageView = (FuckingImageView) array.get(position);
                                imageView.File(list.get(0));
                                AppCompatImageView img = imageView.findViewById(R.id.imageView);
                                img.setImageURI(result.get(0));
                            } else if (array.get(position) instanceof FuckingRecyclerViewH) {
                                FuckingRecyclerViewH view = (FuckingRecyclerViewH) array.get(position);
                                SparseArray<File> imageS = view.getImageS();
                                SparseArray<String> textS = view.getTextS();
                                imageS.put(view.position(), list.get(0));
                                textS.put(view.position(), "");
                                view.refresh(imageS, textS);
                            } else if (array.get(position) instanceof FuckingRecyclerViewV) {
                                FuckingRecyclerViewV view = (FuckingRecyclerViewV) array.get(position);
                                SparseArray<File> imageS = view.getImageS();
                                SparseArray<String> textS = view.getTextS();
                                imageS.put(view.position(), list.get(0));
                                textS.put(view.position(), "");
                                view.refresh(imageS, textS);
                            }
                        }
                    } else {
                        // Several files. If the view at position is an ID-card image view, its
                        // file is sent to recognition; otherwise it is shown directly.
                        if (array.get(position) instanceof FuckingImageView) {
                            final FuckingImageView imageView = (FuckingImageView) array.get(position);
                            if (TextUtils.equals(imageView.Name(), getString(R.string.id_card_front))
                                    || TextUtils.equals(imageView.Name(), getString(R.string.id_card_back))) {
                                isOcr = false;
                                // Each recognition request adds one to count before it is sent, so
                                // the reply that brings jsonArray up to count is the last one of
                                // the batch.
                                count++;

                                try {
                                    JSONObject LoginInfo = new JSONObject();
                                    LoginInfo.put("程式代碼", "YOUR_APP_ID");
                                    LoginInfo.put("免驗證通行碼", "YOUR_PASSCODE");
                                    JSONObject Arguments = new JSONObject();
                                    Arguments.put("檔案格式", "jpeg");
                                    // The side comes from the view name rather than isFront, so
                                    // each image of a batch is labelled by the view it lands in.
                                    Arguments.put("正反面", TextUtils.equals(imageView.Name(), getString(R.string.id_card_front)) ? "正面" : "反面");
                                    Arguments.put("影像檔", MyTool.toBase64(activity, list.get(0), true));
                                    final HashMap<String, String> map = new HashMap<>();
                                    map.put("Arguments", Arguments.toString());
                                    map.put("LoginInfo", LoginInfo.toString());

                                    final File file = new File(list.get(0).getPath());
                                    // A captured copy of position, so the reply is tagged with the
                                    // index of this view even if another tap has moved position.
                                    final int tapped = position;
                                    final ApiTask apiTask = new ApiTask(activity, "FTWS038", map, response -> {
                                        // Each reply is tagged with its side, image path and
                                        // target index; Result2Activity returns these in the array
                                        // extra that onActivityResult uses for request 7878 to
                                        // place the images.
                                        response.put("isFront", TextUtils.equals(imageView.Name(), getString(R.string.id_card_front)));
                                        response.put("path", file.getPath());
                                        response.put("position", tapped);
                                        jsonArray.put(response);

                                        // The shared dialog is dismissed by whichever reply comes
                                        // first, and only while the activity is not finishing.
                                        if (!activity.isFinishing() && dialog.isShowing()) dialog.dismiss();

                                        // Only the last reply of the batch opens the result
                                        // screen. Example: front and back images picked together
                                        // make count 2; the first reply leaves jsonArray at length
                                        // 1 and waits, the second reaches 2 and sends both replies
                                        // to Result2Activity.
                                        if (count == jsonArray.length()) {
                                            Intent intent = new Intent(activity, Result2Activity.class);
                                            intent.putExtra("result", jsonArray.toString());
                                            startActivityForResult(intent, 7878);

                                            count = 0;
                                            // Android's JSONArray has no clear method, so entries
                                            // are removed from the front until it is empty, ready
                                            // for the next batch.
                                            while (jsonArray.length() > 0) {
                                                jsonArray.remove(0);
                                            }
                                        }
                                    });
                                    apiTask.start();
                                    // On failure the counter and the collected replies are reset
                                    // and the dialog closed.
                                    apiTask.setFallback(response -> {
                                        if (dialog.isShowing()) dialog.dismiss();

                                        count = 0;
                                        while (jsonArray.length() > 0) {
                                            jsonArray.remove(0);
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                imageView.File(list.get(0));
                                AppCompatImageView img = imageView.findViewById(R.id.imageView);
                                img.setImageURI(result.get(0));
                            }
                            // The first image is consumed, so both lists drop their head and index
                            // 0 is again the next unplaced image.
                            result.remove(0);
                            list.remove(0);

                            // Distribute the remaining images to the following views
                            if (position + 1 != array.size()) {
                                for (int i = position + 1; i < array.size(); i++) {
                                    // Stops once every file is placed; views that are neither
                                    // image views nor list views are passed over without taking a
                                    // file.
                                    if (list.isEmpty()) break;

                                    if (array.get(i) instanceof FuckingImageView) {
                                        final FuckingImageView nextImageView = (FuckingImageView) array.get(i);
                                        if (TextUtils.equals(nextImageView.Name(), getString(R.string.id_card_front))
                                                || TextUtils.equals(nextImageView.Name(), getString(R.string.id_card_back))) {
                                            isOcr = false;
                                            count++;

                                            try {
                                                JSONObject LoginInfo = new JSONObject();
                                                LoginInfo.put("程式代碼", "YOUR_APP_ID");
                                                LoginInfo.put("免驗證通行碼", "YOUR_PASSCODE");
                                                JSONObject Arguments = new JSONObject();
                                                Arguments.put("檔案格式", "jpeg");
                                                Arguments.put("正反面", TextUtils.equals(nextImageView.Name(), getString(R.string.id_card_front)) ? "正面" : "反面");
                                                Arguments.put("影像檔", MyTool.toBase64(activity, list.get(0), true));
                                                final HashMap<String, String> map = new HashMap<>();
                                                map.put("Arguments", Arguments.toString());
                                                map.put("LoginInfo", LoginInfo.toString());

                                                final File file = new File(list.get(0).getPath());
                                                // The loop index is copied so the reply is tagged
                                                // with the view this image was meant for, not with
                                                // the value i has when the reply arrives.
                                                final int positionS = i;
                                                final ApiTask apiTask = new ApiTask(activity, "FTWS038", map, response -> {
                                                    response.put("isFront", TextUtils.equals(nextImageView.Name(), getString(R.string.id_card_front)));
                                                    response.put("path", file.getPath());
                                                    response.put("position", positionS);
                                                    jsonArray.put(response);

                                                    if (!activity.isFinishing() && dialog.isShowing()) dialog.dismiss();

                                                    if (count == jsonArray.length()) {
                                                        Intent intent = new Intent(activity, Result2Activity.class);
                                                        intent.putExtra("result", jsonArray.toString());
                                                        startActivityForResult(intent, 7878);

                                                        count = 0;
                                                        while (jsonArray.length() > 0) {
                                                            jsonArray.remove(0);
                                                        }
                                                    }
                                                });
                                                apiTask.start();
                                                apiTask.setFallback(response -> {
                                                    if (dialog.isShowing()) dialog.dismiss();

                                                    count = 0;
                                                    while (jsonArray.length() > 0) {
                                                        jsonArray.remove(0);
                                                    }
                                                });
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            nextImageView.File(list.get(0));
                                            AppCompatImageView img = nextImageView.findViewById(R.id.imageView);
                                            img.setImageURI(result.get(0));
                                        }
                                        result.remove(0);
                                        list.remove(0);
                                    } else if (array.get(i) instanceof FuckingRecyclerViewH) {
                                        FuckingRecyclerViewH view = (FuckingRecyclerViewH) array.get(i);
                                        SparseArray<File> imageS = view.getImageS();
                                        SparseArray<String> textS = view.getTextS();
                                        // A list view takes all remaining files into consecutive
                                        // cells from its current cell; with position() 2 and two
                                        // files left they go to cells 2 and 3. Clearing the list
                                        // afterwards makes the next iteration break.
                                        for (int j = 0; j < list.size(); j++) {
                                            imageS.put(view.position() + j, list.get(j));
                                            textS.put(view.position() + j, "");
                                        }
                                        view.refresh(imageS, textS);
                                        list.clear();
                                    } else if (array.get(i) instanceof FuckingRecyclerViewV) {
                                        FuckingRecyclerViewV view = (FuckingRecyclerViewV) array.get(i);
                                        SparseArray<File> imageS = view.getImageS();
                                        SparseArray<String> textS = view.getTextS();
                                        for (int j = 0; j < list.size(); j++) {
                                            imageS.put(view.position() + j, list.get(j));
                                            textS.put(view.position() + j, "");
                                        }
                                        view.refresh(imageS, textS);
                                        list.clear();
                                    }
                                }
                            }
                        } else if (array.get(position) instanceof FuckingRecyclerViewH) {
                            // The view at position is itself a list view, so every picked file
                            // goes into consecutive cells from position() on, with no recognition.
                            FuckingRecyclerViewH view = (FuckingRecyclerViewH) array.get(position);
                            SparseArray<File> imageS = view.getImageS();
                            SparseArray<String> textS = view.getTextS();
                            for (int i = 0; i < list.size(); i++) {
                                imageS.put(view.position() + i, list.get(i));
                                textS.put(view.position() + i, "");
                            }
                            view.refresh(imageS, textS);
                        } else if (array.get(position) instanceof FuckingRecyclerViewV) {
                            FuckingRecyclerViewV view = (FuckingRecyclerViewV) array.get(position);
                            SparseArray<File> imageS = view.getImageS();
                            SparseArray<String> textS = view.getTextS();
                            for (int i = 0; i < list.size(); i++) {
                                imageS.put(view.position() + i, list.get(i));
                                textS.put(view.position() + i, "");
                            }
                            view.refresh(imageS, textS);
                        }
                    }
                });
            }
        });
    }

    /**
     * Adds the agreement link under the form for the two endpoint codes that need one; for any
     * other url the text view is left as laid out. The last four characters of the appended string
     * become a link opening AnnounceActivity.
     */
    private void setTerm() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(url)) {
            switch (url) {
                case "FTWS024":
                    builder.append(getString(R.string.agree));
                    break;
                case "FTWS033":
                    builder.append(getString(R.string.agree_term));
                    break;
            }
        }

        // Returns before setSpan when there is no text, since the span start builder.length() - 4
        // would then be negative and setSpan would throw.
        if (TextUtils.isEmpty(builder)) return;

        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(activity, AnnounceActivity.class);
                intent.putExtra("string", extraString);
                intent.putExtra("isApply", true);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // The link is drawn in the status colour and underlined instead of the default
                // link style.
                ds.setColor(ContextCompat.getColor(activity, R.color.status));
                ds.setUnderlineText(true);
            }
        }, builder.length() - 4, builder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        term.setText(builder);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        term.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @OnClick(R.id.term)
    void term() {
        // Makes the agreement text act as the checkbox's label: a tap on it toggles the box.
        checkBox.performClick();
    }

    /**
     * 取得APP表單
     */
    private void get(String code) throws JSONException {
        // Fetches the form definition with FTWS011B for the given function code and the saved
        // account, then builds array from it, inserting each tagged view's sub-views right after
        // it, before calling set.
        final HashMap<String, String> map = new HashMap<>();
        JSONObject LoginInfo = new JSONObject();
        LoginInfo.put("程式代碼", "YOUR_APP_ID");
        LoginInfo.put("免驗證通行碼", "YOUR_PASSCODE");
        JSONObject Arguments = new JSONObject();
        Arguments.put("APP代碼", "YOUR_APP_ID");
        Arguments.put("自定功能代碼", code);
        Arguments.put("帳號", save.getAccount());
        map.put("LoginInfo", LoginInfo.toString());
        map.put("Arguments", Arguments.toString());
        new ApiTask(activity, "FTWS011B", map, response -> {
            try {
                JSONObject jsonObject = response.getJSONObject("DataTable");
                JSONArray array = jsonObject.getJSONArray("Row");
                // The local name array shadows the field inside this lambda, hence this.array for
                // the field.
                this.array = new ArrayList<>(FuckingTool.init(activity, array));

                //取得預填資料
                JSONObject displayDataObj = response.optJSONObject("DISPLAY_DATA");
                // DISPLAY_DATA and its Row are optional; when present each key is a field name and
                // its value the prefill that set applies.
                if (displayDataObj != null) {
                    JSONObject displayRowObj = displayDataObj.optJSONObject("Row");
                    if (displayRowObj != null) {
                        Iterator<String> iterator = displayRowObj.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = displayRowObj.getString(key);
                            arrayMap.put(key, value);
                        }
                    }
                }

                //取得執行按鈕資料
                JSONObject buttonsObj = response.optJSONObject("Buttons");
                // Buttons.Row may be an array of buttons or a single object; optJSONArray returns
                // null for the object form, which the else branch reads instead.
                if (buttonsObj != null) {
                    JSONArray rowArray = buttonsObj.optJSONArray("Row");
                    if (rowArray != null) {
                        for (int i = 0; i < rowArray.length(); i++) {
                            JSONObject object = rowArray.getJSONObject(i);
                            buttonS.add(object.getString("ExecuteFunc"));
                            buttonNameS.add(object.getString("DisplayName"));
                        }
                    } else {
                        buttonS.add(buttonsObj.getJSONObject("Row").getString("ExecuteFunc"));
                        buttonNameS.add(buttonsObj.getJSONObject("Row").getString("DisplayName"));
                    }
                }

                // A view with a non-empty my_tag owns a sub-form stored in the reply under the
                // tag's text; its Row is built into sub-views kept on a DynamicItem with the
                // owner's index and id. A tag with no matching key throws and the form is not
                // built.
                for (int i = 0; i < this.array.size(); i++) {
                    Object tag = this.array.get(i).getTag(R.id.my_tag);
                    if (tag != null && !TextUtils.isEmpty(tag.toString())) {
                        DynamicItem item = new DynamicItem();
                        item.setIndex(i);
                        item.setId(this.array.get(i).getId());
                        JSONObject object = response.getJSONObject(tag.toString());
                        JSONArray array1 = object.getJSONArray("Row");
                        item.setArray(FuckingTool.initDynamic(activity, array1));
                        itemS.add(item);
                    }
                }

                // Sorted by index, highest first, so inserting sub-views after a later view does
                // not shift an earlier view still to be handled. Example: tagged views at 2 and 5
                // with three sub-views each; inserting at 6 first and then at 3 keeps both right,
                // while the other order would move the view at 5 to 8.
                Collections.sort(itemS, (o1, o2) -> o2.getIndex() - o1.getIndex());

                for (int i = 0; i < itemS.size(); i++) {
                    // Sub-views go right after their owner so they are laid out beneath it; the
                    // indexes stored on the items may be out of date afterwards, which is why the
                    // spinner listener matches items by view id.
                    this.array.addAll(itemS.get(i).getIndex() + 1, itemS.get(i).getArray());
                }

                set();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Adds every view in array to the layout as a vertical chain below the barrier, applies
     * per-type setup and prefill, then adds the checkbox, the submit button and one button per
     * entry of buttonS. It expects array to hold at least one view, since the checkbox is anchored
     * to the last one.
     */
    private void set() {
        for (int i = 0; i < array.size(); i++) {
            ConstraintLayout.LayoutParams param = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            param.startToStart = R.id.start;
            param.endToEnd = R.id.end;
            param.topMargin = MyTool.density(activity, 8);
            // The first view hangs below the barrier and each later one below the previous view,
            // unless lastId holds another anchor.
            param.topToBottom = i == 0 ? R.id.barrier : lastId == -1 ? array.get(i - 1).getId() : lastId;
            // Reset so an anchor in lastId is used by one view only.
            lastId = -1;

            if (array.get(i) instanceof FuckingEditText) {
                final FuckingEditText editText = (FuckingEditText) array.get(i);
                // Enabled and disabled edit texts get different backgrounds so read-only fields
                // look distinct.
                if (editText.isEnabled())
                    editText.setBackground(ContextCompat.getDrawable(activity, R.drawable.sub_stroke_round));
                else
                    editText.setBackground(ContextCompat.getDrawable(activity, R.drawable.disable_back));

                // Type P fields get an extra view from FuckingTool.addVisible, added to the layout
                // ahead of the field itself.
                if (editText.Type().equals("P"))
                    layout.addView(FuckingTool.addVisible(activity, editText));

                // A field whose preset contains the hidden marker takes the dataS entry at the
                // index where titleS equals that preset. Example: titleS [a, b], dataS [1, 2] and
                // a preset equal to b set the text 2.
                if (editText.Value().contains(getString(R.string.hidden)) && titleS != null && dataS != null) {
                    for (int j = 0; j < titleS.size(); j++) {
                        if (editText.Value().equals(titleS.get(j))) {
                            editText.setText(dataS.get(j));
                            break;
                        }

                        //案件編號
                        if (TextUtils.equals(editText.Value(), "H_訂單編號") && TextUtils.equals(titleS.get(j), "H_案件編號")) {
                            editText.setText(dataS.get(j));
                            break;
                        }
                    }
                }

                // DISPLAY_DATA prefill runs last, so it overrides the preset and the hidden-value
                // fill.
                if (arrayMap.containsKey(editText.Name())) {
                    final String value = arrayMap.get(editText.Name());
                    editText.setText(value);
                }
            } else if (array.get(i) instanceof FuckingImageView) {
                final FuckingImageView imageView = (FuckingImageView) array.get(i);

                // The index is copied for the listeners; each handler stores it in position so the
                // picker callback and onActivityResult know which view to update.
                final int position = i;

                View btnTop = imageView.findViewById(R.id.top);
                // Clears the image: the stored file becomes null and the preview transparent.
                btnTop.setOnClickListener(v -> {
                    ApplicationActivity.this.position = position;

                    //移除Focus
                    for (View v1 : array) {
                        if (v1 instanceof FuckingEditText && v1.isFocused()) {
                            v1.clearFocus();
                        }
                    }

                    imageView.File(null);
                    AppCompatImageView img = imageView.findViewById(R.id.imageView);
                    img.setImageResource(android.R.color.transparent);
                });

                View btnSingle = imageView.findViewById(R.id.single);
                btnSingle.setOnClickListener(v -> {
                    ApplicationActivity.this.position = position;

                    for (View v1 : array) {
                        if (v1 instanceof FuckingEditText && v1.isFocused()) {
                            v1.clearFocus();
                        }
                    }

                    // ID-card views offer recognition: choice 0 runs the scanner through startOcr,
                    // the other choice opens the picker with isOcr set, so the single picked image
                    // goes to recognition in the picker callback.
                    if (TextUtils.equals(imageView.Name(), getString(R.string.id_card_front))) {
                        isFront = true;

                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.choose_resource)
                                .setItems(getResources().getStringArray(R.array.ocr_array), (dialog, which) -> {
                                    isOcr = true;
                                    if (which == 0) {
                                        startOcr();
                                    } else {
                                        checkPermission(true);
                                    }
                                })
                                .show();
                    } else if (TextUtils.equals(imageView.Name(), getString(R.string.id_card_back))) {
                        isFront = false;

                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.choose_resource)
                                .setItems(getResources().getStringArray(R.array.ocr_array), (dialog, which) -> {
                                    isOcr = true;
                                    if (which == 0) {
                                        startOcr();
                                    } else {
                                        checkPermission(true);
                                    }
                                })
                                .show();
                    } else {
                        // Other image views clear isOcr; both choices end at the picker, passing
                        // the choice on as checkPermission's camera flag.
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.choose_resource)
                                .setItems(getResources().getStringArray(R.array.ocr_array), (dialog, which) -> {
                                    isOcr = false;
                                    if (which == 0) {
                                        checkPermission(true);
                                    } else {
                                        checkPermission(false);
                                    }
                                })
                                .show();
                    }
                });

                View btnMulti = imageView.findViewById(R.id.multi);
                btnMulti.setOnClickListener(v -> {
                    ApplicationActivity.this.position = position;

                    for (View v1 : array) {
                        if (v1 instanceof FuckingEditText && v1.isFocused()) {
                            v1.clearFocus();
                        }
                    }

                    // Multi pick: for ID-card views isOcr and isFront are set, but the callback
                    // reads isOcr only when one file comes back; with several files each image is
                    // routed by the name of the view it lands in.
                    if (TextUtils.equals(imageView.Name(), getString(R.string.id_card_front))) {
                        isOcr = true;
                        isFront = true;
                    } else if (TextUtils.equals(imageView.Name(), getString(R.string.id_card_back))) {
                        isOcr = true;
                        isFront = false;
                    }
                    launcher.launch("image/*");
                });
            } else if (array.get(i) instanceof FuckingRecyclerViewH || array.get(i) instanceof FuckingRecyclerViewV) {
                // List views open the picker themselves through the shared launcher; a touch
                // listener stores their index in position on each press, before the list handles
                // it.
                final RecyclerView view = (RecyclerView) array.get(i);
                final int position = i;

                if (array.get(i) instanceof FuckingRecyclerViewH) {
                    FuckingRecyclerViewH recyclerViewH = (FuckingRecyclerViewH) array.get(i);
                    recyclerViewH.setLauncher(launcher);
                } else {
                    FuckingRecyclerViewV recyclerViewV = (FuckingRecyclerViewV) array.get(i);
                    recyclerViewV.setLauncher(launcher);
                }

                view.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                    @Override
                    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                        if (e.getAction() == MotionEvent.ACTION_DOWN) {
                            ApplicationActivity.this.position = position;

                            //移除Focus
                            for (View v : array) {
                                if (v instanceof FuckingEditText && v.isFocused()) {
                                    v.clearFocus();
                                }
                            }
                        }
                        // Returning false leaves the touch to the list and its cells, so the
                        // listener only observes.
                        return false;
                    }

                    @Override
                    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

                    }

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                    }
                });
            } else if (array.get(i) instanceof AppCompatTextView) {
                final AppCompatTextView textView = (AppCompatTextView) array.get(i);

                // Text views tagged Q get a wider gap and a pin view from
                // FuckingTool.addTextViewPin, added to the layout ahead of them.
                if (textView.getTag().equals("Q")) {
                    param.topMargin = MyTool.density(activity, 16);

                    layout.addView(FuckingTool.addTextViewPin(activity, textView));
                }
            } else if (array.get(i) instanceof FuckingCheckBox) {
                param.topMargin = MyTool.density(activity, 16);
            } else if (array.get(i) instanceof FuckingButton) {
                param.topMargin = MyTool.density(activity, 16);

                final FuckingButton fuckingButton = (FuckingButton) array.get(i);
                // Each FuckingButton opens the screen for its own function code through sendCode;
                // a JSON error there is logged and nothing opens.
                fuckingButton.setOnClickListener(v -> {
                    try {
                        sendCode(fuckingButton.Code());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            } else if (array.get(i) instanceof AppCompatButton && !(array.get(i) instanceof FuckingButton)) {
                final AppCompatButton button = (AppCompatButton) array.get(i);
                final int position = i;

                // Plain buttons act by tag: S opens ScanActivity and W opens SignActivity; both
                // send their own index, and onActivityResult writes back to the view just before
                // them, at index - 1.
                if (TextUtils.equals(button.getTag().toString(), "S")) {
                    button.setOnClickListener(v -> {
                        Intent intent = new Intent(activity, ScanActivity.class);
                        intent.putExtra("index", position);
                        startActivityForResult(intent, 87);
                    });
                } else if (TextUtils.equals(button.getTag().toString(), "W")) {
                    button.setOnClickListener(v -> {
                        // The signature board is expected directly before the W button; its
                        // current drawing, if any, is sent as PNG so the sign screen can start
                        // from it.
                        SignBoard view = (SignBoard) array.get(position - 1);

                        Intent intent = new Intent(activity, SignActivity.class);
                        intent.putExtra("index", position);
                        if (view.Bitmap() != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value 100 has no effect on the
                            // output.
                            view.Bitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
                            intent.putExtra("bitmap", stream.toByteArray());
                        }
                        startActivityForResult(intent, 78);
                    });
                }
            } else if (array.get(i) instanceof SignBoard) {
                param.topMargin = MyTool.density(activity, 16);
                // Signature boards get a fixed height rather than WRAP_CONTENT.
                param.height = MyTool.density(activity, 128);
            } else if (array.get(i) instanceof FuckingSpinner) {
                final FuckingSpinner spinner = (FuckingSpinner) array.get(i);

                // The option map is copied in its iteration order, and the place of a value in
                // that order is taken as the spinner item index. Example: values v1, v2, v3 with
                // preset v2 select index 1.
                LinkedHashMap<String, String> hashMap = new LinkedHashMap<>(spinner.HashMap());
                Set<String> keySet = hashMap.keySet();

                int index = 0;
                for (String key : keySet) {
                    String value = hashMap.get(key);
                    if (value == null) return;

                    if (value.equals(spinner.Preset())) {
                        spinner.setSelection(index);
                        break;
                    }
                    index++;
                }

                // A DISPLAY_DATA value is matched against the option values in the same way and
                // overrides the preset.
                if (arrayMap.containsKey(spinner.Name())) {
                    String value = arrayMap.get(spinner.Name());
                    if (value != null) {
                        int j = 0;
                        for (String key : keySet) {
                            String value1 = hashMap.get(key);
                            if (value1 == null) return;

                            if (value1.equals(value)) {
                                spinner.setSelection(j);
                                break;
                            }
                            j++;
                        }
                    }
                }

                // Spinners with a dynamic sub-form show only the sub-views whose my_tag equals the
                // chosen option value and hide the others; the owning item is found by the
                // spinner's view id.
                if (!TextUtils.isEmpty(spinner.getDynamic())) {
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Walks the values up to the selected position, since the map offers
                            // no access by index.
                            int i = 0;
                            for (String value : hashMap.values()) {
                                if (i == position) {
                                    Log.w("AppLog", "value = " + value);

                                    for (int index = 0; index < itemS.size(); index++) {
                                        if (spinner.getId() == itemS.get(index).getId()) {
                                            ArrayList<View> array = itemS.get(index).getArray();
                                            for (int j = 0; j < array.size(); j++) {
                                                Object tag = array.get(j).getTag(R.id.my_tag);
                                                array.get(j).setVisibility(Objects.equals(value, tag) ? View.VISIBLE : View.GONE);
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                i++;
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            } else if (array.get(i) instanceof FuckingRadioGroup) {
                final FuckingRadioGroup radioGroup = (FuckingRadioGroup) array.get(i);

                LinkedHashMap<String, String> hashMap = new LinkedHashMap<>(radioGroup.HashMap());
                Set<String> keySet = hashMap.keySet();

                int index = 0;
                // Child buttons follow the option order, so the index of the preset value is the
                // child to check.
                for (String key : keySet) {
                    String value = hashMap.get(key);
                    if (value == null) return;

                    if (value.equals(radioGroup.Preset())) {
                        AppCompatRadioButton radioButton = (AppCompatRadioButton) radioGroup.getChildAt(index);
                        radioButton.setChecked(true);
                        break;
                    }
                    index++;
                }

                if (arrayMap.containsKey(radioGroup.Name())) {
                    String value = arrayMap.get(radioGroup.Name());
                    if (value != null) {
                        // The prefill is a 1-based option number: "2" checks child 1.
                        AppCompatRadioButton radioButton = (AppCompatRadioButton) radioGroup.getChildAt(Integer.parseInt(value) - 1);
                        radioButton.setChecked(true);
                    }
                }
            } else if (array.get(i) instanceof FuckingQRView) {
                param.topMargin = MyTool.density(activity, 16);
            } else if (array.get(i) instanceof FuckingSwitch) {
                param.topMargin = MyTool.density(activity, 16);

                final FuckingSwitch fuckingSwitch = (FuckingSwitch) array.get(i);

                if (arrayMap.containsKey(fuckingSwitch.getTabName())) {
                    final String value = arrayMap.get(fuckingSwitch.getTabName());
                    if (value != null) {
                        // A prefill of "1" turns the switch on and any other value turns it off.
                        fuckingSwitch.setChecked(TextUtils.equals(value, "1"));
                    }
                }
            }

            // Parameters are set before addView so the view joins the chain with its anchor and
            // margin.
            array.get(i).setLayoutParams(param);
            layout.addView(array.get(i));
        }

        ConstraintLayout.LayoutParams param3 = (ConstraintLayout.LayoutParams) checkBox.getLayoutParams();
        // The checkbox is re-anchored below the last form view, which needs array to be non-empty.
        param3.topToBottom = array.get(array.size() - 1).getId();
        param3.topMargin = MyTool.density(activity, 16);
        checkBox.setLayoutParams(param3);

        ConstraintLayout.LayoutParams param2 = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        param2.startToStart = R.id.start;
        param2.endToEnd = R.id.end;
        param2.topToBottom = R.id.checkbox;
        // The submit button's bottom is tied to the layout, so the form's chain ends at this
        // button.
        param2.bottomToBottom = layout.getId();
        param2.topMargin = MyTool.density(activity, 16);
        param2.bottomMargin = MyTool.density(activity, 16);

        AppCompatButton btn = new AppCompatButton(activity);
        btn.setText(button);
        btn.setLayoutParams(param2);
        btn.setBackground(ContextCompat.getDrawable(activity, R.drawable.sub_solid_round));
        // Fixed ids: 118773 for the submit button and 118774 onward for the extra buttons, so each
        // extra button can be constrained below the one before it.
        btn.setId(118773);

        btn.setOnClickListener(v -> {
            try {
                // With isApply the checkbox must be ticked; otherwise a notice matching the
                // agreement text for url is shown and nothing is sent.
                if (isApply) {
                    if (checkBox.isChecked()) {
                        send();
                    } else {
                        switch (url) {
                            case "FTWS024":
                                MyTool.showDialog(activity, R.string.need_agree, true, null);
                                break;
                            case "FTWS033":
                                MyTool.showDialog(activity, R.string.need_agree_term, true, null);
                                break;
                        }
                    }
                } else {
                    send();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON error while sending is logged and its message shown in a dialog.
                MyTool.showDialog(activity, e.getMessage(), true, null);
            }
        });

        // An empty label hides the button, which stays in the layout; ConstraintLayout still
        // resolves a gone view's position, so the first extra button can stay anchored to it.
        if (TextUtils.isEmpty(button)) btn.setVisibility(View.GONE);

        layout.addView(btn);

        ArrayList<Integer> array = new ArrayList<>();
        for (int i = 0; i < buttonS.size(); i++) {
            array.add(118774 + i);
        }

        for (int i = 0; i < buttonS.size(); i++) {
            ConstraintLayout.LayoutParams param1 = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            param1.startToStart = R.id.start;
            param1.endToEnd = R.id.end;
            param1.topMargin = MyTool.density(activity, 8);
            // The first extra button hangs below the submit button and each later one below the
            // previous extra button.
            param1.topToBottom = i == 0 ? btn.getId() : array.get(i - 1);

            AppCompatButton button = new AppCompatButton(activity);
            button.setText(buttonNameS.get(i));
            button.setId(array.get(i));
            button.setBackground(ContextCompat.getDrawable(activity, R.drawable.sub_solid_round));
            button.setLayoutParams(param1);
            final int position = i;
            button.setOnClickListener(v -> {
                try {
                    // Reads the saved function for this button's code; only the 登入 template acts,
                    // opening LoginActivity and closing every activity of the task.
                    JSONObject jsonObject = new JSONObject(save.get(buttonS.get(position)));
                    final String type = jsonObject.getString("畫面版型");
                    if (TextUtils.equals(type, "登入")) {
                        startActivity(new Intent(activity, LoginActivity.class));
                        finishAffinity();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
            layout.addView(button);
        }

        // Auto submit runs after the whole form is built, so send sees all fields and prefill
        // values.
        if (auto) {
            try {
                send();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request code that onRequestPermissionsResult matches to reopen the picker after the camera
     * grant.
     */
    private final int PERMISSION_CAMERA = 2217;
    private final String[] permission = {
            Manifest.permission.CAMERA
    };

    /**
     * Checks if the app has camera permission
     * If the app does not have permission then the user will be prompted to grant it
     */
    private void checkPermission(boolean isCamera) {
        // Asks for the camera permission first when isCamera is true and it is not granted;
        // onRequestPermissionsResult then opens the picker. isOcr does not change what is launched
        // here; the picker callback reads it later.
        if (isCamera) {
            if (ContextCompat.checkSelfPermission(activity, permission[0]) != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(activity, permission, PERMISSION_CAMERA);
            } else {
                if (isOcr) {
                    launcher.launch("image/*");
                } else {
                    launcher.launch("image/*");
                }
            }
        } else {
            launcher.launch("image/*");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_CAMERA:
                // grantResults[0] is the camera, the only permission requested with this code; a
                // denial leaves the picker closed.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isOcr) {
                        launcher.launch("image/*");
                    } else {
                        launcher.launch("image/*");
                    }
                }
                break;
        }
    }

    private Uri getUri() {
        // Content URI for the fixed file pickImageResult.jpeg in the external cache, through the
        // FileProvider registered under the package name plus .provider; request 6853 reads the
        // photo back from it.
        return FileProvider.getUriForFile(activity, getPackageName() + ".provider", new File(getExternalCacheDir(), "pickImageResult.jpeg"));
    }

    private void sendCode(String code) throws JSONException {
        // Opens the screen for a saved function code. FTWS022 opens AnnexActivity with this form's
        // titles and data; other codes are routed by their template, and an unknown template opens
        // nothing. A missing key throws to the caller, which logs it.
        JSONObject jsonObject = new JSONObject(save.get(code));
        Log.w("AppLog", "sendCode = " + jsonObject);

        Intent intent = new Intent();
        if (TextUtils.equals(code, "FTWS022")) {
            intent.setClass(activity, AnnexActivity.class);
            intent.putExtra("url", jsonObject.getString("函式url"));
            intent.putExtra("code", jsonObject.getString("自定功能代碼"));
            intent.putExtra("title", titleS);
            intent.putExtra("data", dataS);
            startActivity(intent);
            return;
        }

        switch (jsonObject.getString("畫面版型")) {
            case "進件查詢":
                intent.setClass(activity, AppSearchActivity.class);
                intent.putExtra("name", jsonObject.getString("選單名稱"));
                intent.putExtra("url", jsonObject.getString("函式url"));
                intent.putExtra("code", jsonObject.getString("自定功能代碼"));
                intent.putExtra("button", jsonObject.getString("執行按鈕名稱"));
                startActivity(intent);
                break;
            case "案件查詢":
                intent.setClass(activity, SearchActivity.class);
                intent.putExtra("name", jsonObject.getString("選單名稱"));
                intent.putExtra("url", jsonObject.getString("函式url"));
                intent.putExtra("code", jsonObject.getString("自定功能代碼"));
                intent.putExtra("button", jsonObject.getString("執行按鈕名稱"));
                startActivity(intent);
                break;
            case "最新消息":
                intent.setClass(activity, NewsActivity.class);
                intent.putExtra("name", jsonObject.getString("選單名稱"));
                intent.putExtra("url", jsonObject.getString("函式url"));
                startActivity(intent);
                break;
            case "標準":
                // The 標準 template opens another instance of this activity for the named function.
                intent.setClass(activity, ApplicationActivity.class);
                intent.putExtra("name", jsonObject.getString("選單名稱"));
                intent.putExtra("url", jsonObject.getString("函式url"));
                intent.putExtra("code", jsonObject.getString("自定功能代碼"));
                intent.putExtra("button", jsonObject.getString("執行按鈕名稱"));
                startActivity(intent);
                break;
        }
    }

    /**
     * 執行送出
     */
    private void send() throws JSONException {
        // FIDO 註冊
        if (TextUtils.equals(url, getString(R.string.fido)) || TextUtils.equals(url, getString(R.string.fido_register_login))) {
            // The FIDO registration endpoints skip the form: registration runs, and its outcome
            // goes to fidoResult, success as code -1 with an empty message.
            MyTool.fidoRegister(activity, new MyTool.fidoResponse() {
                @Override
                public void success() {
                    fidoResult(-1, "");
                }

                @Override
                public void fail(int errCode, String errMsg) {
                    fidoResult(errCode, errMsg);
                }
            });
            return;
        }

        // The request is built only when FuckingTool.checkValue returns false for the form views;
        // otherwise send does nothing further.
        if (!FuckingTool.checkValue(activity, array)) {
            HashMap<String, String> hashMap1 = new HashMap<>(FuckingTool.getValue(activity, array));

            // Every part of the request map is JSON text; each value in it that contains the
            // hidden marker is replaced by the dataS entry at the index where titleS equals it.
            if (titleS != null && dataS != null) {
                Set<String> keySet = hashMap1.keySet();
                for (String key : keySet) {
                    String value = hashMap1.get(key);
                    if (value == null) return;

                    JSONObject jsonObject = new JSONObject(value);
                    if (value.isEmpty()) return;

                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key1 = iterator.next();
                        String value1 = jsonObject.getString(key1);
                        if (value1.contains(getString(R.string.hidden))) {
                            for (int i = 0; i < titleS.size(); i++) {
                                if (value1.equals(titleS.get(i))) {
                                    jsonObject.put(key1, dataS.get(i));
                                    break;
                                }
                            }
                        }
                    }
                    hashMap1.put(key, jsonObject.toString());
                }
            }

            // Names of all edit-text fields, used below to tell which recognition fields already
            // reach Arguments through the form.
            ArrayList<String> keyS = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                Object view = array.get(i);
                if (view instanceof FuckingEditText) {
                    keyS.add(((FuckingEditText) view).Name());
                }
            }

            // Recognition fields shown in an edit text reach Arguments through that field; the
            // others are added here from object.
            final String jsonS = hashMap1.get("Arguments");
            if (jsonS != null) {
                JSONObject object1 = new JSONObject(jsonS);
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key1 = iterator.next();
                    String value1 = object.getString(key1);
                    if (!keyS.contains(key1)) {
                        if (TextUtils.equals(key1, getString(R.string.birthday)) || TextUtils.equals(key1, getString(R.string.apply_take_day))) {
                            //生日，申辦領取日期民國轉西元
                            final int year = Integer.parseInt(value1.substring(0, value1.length() - 4)) + 1911;
                            value1 = year + value1.substring(value1.length() - 4);
                            object1.put(key1, value1);
                        } else {
                            object1.put(key1, value1);
                        }
                    }
                }

                hashMap1.put("Arguments", object1.toString());
            }

            // Submits to the endpoint in url; the reply handler runs the follow-up actions and
            // then closes this screen.
            new ApiTask(activity, url, hashMap1, response -> {
                // In deletion mode both outcomes of FIDO unregistration return to login and close
                // every activity of the task.
                if (isDelete) {
                    MyTool.fidoUnRegister(activity, new MyTool.fidoResponse() {
                        @Override
                        public void success() {
                            startActivity(new Intent(activity, LoginActivity.class));
                            finishAffinity();
                        }

                        @Override
                        public void fail(int errCode, String errMsg) {
                            startActivity(new Intent(activity, LoginActivity.class));
                            finishAffinity();
                        }
                    });
                    return;
                }

                // The following reply fields act independently: one reply can open a web page, a
                // QR screen and a follow-up function together.
                String executeUrl = response.optString("ExecuteURL");
                if (!TextUtils.isEmpty(executeUrl) && (executeUrl.startsWith("https://") || executeUrl.startsWith("http://"))) {
                    MyTool.showWebView(activity, executeUrl);
                }
                String qrCode = response.optString("QRCode");
                if (!TextUtils.isEmpty(qrCode)) {
                    Intent intent = new Intent(activity, QRCodeActivity.class);
                    intent.putExtra("title", button);
                    intent.putExtra("qrCode", qrCode);
                    startActivity(intent);
                }

                String executeFunc = response.optString("ExecuteFunc");
                if (!TextUtils.isEmpty(executeFunc)) {
                    // FIDO cancellation returns before finish below; fidoCancelResult closes the
                    // activity once its report is sent.
                    if (TextUtils.equals(executeFunc, getString(R.string.fido_cancel))) {
                        MyTool.fidoUnRegister(activity, new MyTool.fidoResponse() {
                            @Override
                            public void success() {
                                fidoCancelResult(-1, "", true);
                            }

                            @Override
                            public void fail(int errCode, String errMsg) {
                                // Error code 66408 falls back to a local unregistration; the
                                // report then counts as successful if that local step succeeds.
                                if (errCode == 66408) {
                                    //本機清除
                                    MyTool.fidoLocalUnRegister(activity, new MyTool.fidoResponse() {
                                        @Override
                                        public void success() {
                                            fidoCancelResult(errCode, errMsg, true);
                                        }

                                        @Override
                                        public void fail(int errCode, String errMsg) {
                                            fidoCancelResult(errCode, errMsg, false);
                                        }
                                    });
                                    return;
                                }

                                fidoCancelResult(errCode, errMsg, false);
                            }
                        });
                        return;
                    }

                    // The follow-up function's saved definition decides the next screen; only the
                    // 簡訊驗證 template opens OtpActivity.
                    JSONObject function = new JSONObject(save.get(executeFunc));
                    Log.w("AppLog", "jsonObject = " + function);

                    if (TextUtils.equals(function.getString("畫面版型"), "簡訊驗證")) {
                        Intent intent = new Intent(activity, OtpActivity.class);
                        intent.putExtra("name", function.getString("選單名稱"));
                        intent.putExtra("url", function.getString("函式url"));
                        intent.putExtra("code", function.getString("自定功能代碼"));
                        startActivity(intent);
                    }
                }
                // Reports success to the caller and closes, after any screens above have been
                // started.
                setResult(RESULT_OK);
                finish();
            }).start();
        }
    }

    private void fidoResult(int errCode, String errMsg) {
        // Reports a FIDO registration outcome: errCode -1 with an empty message means success. The
        // saved function under the fido_result key supplies the function code for the form request
        // and the endpoint the report is sent to.
        try {
            JSONObject object = new JSONObject(save.get(getString(R.string.fido_result)));

            final HashMap<String, String> hashMap = new HashMap<>();
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("程式代碼", "YOUR_APP_ID");
            jsonObject1.put("免驗證通行碼", "YOUR_PASSCODE");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("APP代碼", "YOUR_APP_ID");
            jsonObject.put("自定功能代碼", object.getString("自定功能代碼"));
            jsonObject.put("帳號", save.getAccount());
            hashMap.put("LoginInfo", jsonObject1.toString());
            hashMap.put("Arguments", jsonObject.toString());
            // Builds the report form only to obtain its request map from FuckingTool.getValue;
            // these views are not added to the layout.
            new ApiTask(activity, "FTWS011B", hashMap, response -> {
                JSONArray jsonArray = response.getJSONObject("DataTable").getJSONArray("Row");
                ArrayList<View> array = new ArrayList<>(FuckingTool.init(activity, jsonArray));

                HashMap<String, String> hashMap1 = new HashMap<>(FuckingTool.getValue(activity, array));
                String jsonS = hashMap1.get("Arguments");
                // Without Arguments there is nothing to report and no screen change follows.
                if (TextUtils.isEmpty(jsonS)) return;

                JSONObject object1 = new JSONObject(jsonS);
                // 註冊結果 is "1" when errMsg is empty; 失敗訊息 joins code and message, for example code
                // 5 and message x give "5,x", and success gives "".
                object1.put("註冊結果", TextUtils.isEmpty(errMsg) ? "1" : "0");
                object1.put("失敗訊息", errCode != -1 ? errCode + "," + errMsg : errMsg);
                object1.put("來源", isLogin ? "3" : "1");
                hashMap1.put("Arguments", object1.toString());
                // Success and fallback route alike: setting opens IndexActivity with
                // SettingActivity on top, index_first opens IndexActivity, index opens it with
                // isShow false, and any other value returns to login; each closes every activity
                // of the task.
                new ApiTask(activity, object.getString("函式url"), hashMap1, response1 -> {
                    String executeFunc = response1.optString("ExecuteFunc");
                    if (TextUtils.equals(executeFunc, getString(R.string.setting))) {
                        Intent intent1 = new Intent(activity, IndexActivity.class);
                        intent1.putExtra("isShow", false);
                        startActivities(new Intent[]{intent1, new Intent(activity, SettingActivity.class)});
                        finishAffinity();
                    } else if (TextUtils.equals(executeFunc, getString(R.string.index_first))) {
                        startActivity(new Intent(activity, IndexActivity.class));
                        finishAffinity();
                    } else if (TextUtils.equals(executeFunc, getString(R.string.index))) {
                        Intent intent1 = new Intent(activity, IndexActivity.class);
                        intent1.putExtra("isShow", false);
                        startActivity(intent1);
                        finishAffinity();
                    } else {
                        startActivity(new Intent(activity, LoginActivity.class));
                        finishAffinity();
                    }
                }).setFallback(response1 -> {
                    String executeFunc = response1.optString("ExecuteFunc");
                    if (TextUtils.equals(executeFunc, getString(R.string.setting))) {
                        Intent intent1 = new Intent(activity, IndexActivity.class);
                        intent1.putExtra("isShow", false);
                        startActivities(new Intent[]{intent1, new Intent(activity, SettingActivity.class)});
                        finishAffinity();
                    } else if (TextUtils.equals(executeFunc, getString(R.string.index_first))) {
                        startActivity(new Intent(activity, IndexActivity.class));
                        finishAffinity();
                    } else if (TextUtils.equals(executeFunc, getString(R.string.index))) {
                        Intent intent1 = new Intent(activity, IndexActivity.class);
                        intent1.putExtra("isShow", false);
                        startActivity(intent1);
                        finishAffinity();
                    } else {
                        startActivity(new Intent(activity, LoginActivity.class));
                        finishAffinity();
                    }
                }).start();
            }).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fidoCancelResult(int errCode, String errMsg, boolean isSuccess) {
        // Reports a FIDO cancellation the same way fidoResult reports registration, using the
        // saved function under the fido_cancel_result key.
        try {
            JSONObject object = new JSONObject(save.get(getString(R.string.fido_cancel_result)));

            final HashMap<String, String> hashMap = new HashMap<>();
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("程式代碼", "YOUR_APP_ID");
            jsonObject1.put("免驗證通行碼", "YOUR_PASSCODE");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("APP代碼", "YOUR_APP_ID");
            jsonObject.put("自定功能代碼", object.getString("自定功能代碼"));
            jsonObject.put("帳號", save.getAccount());
            hashMap.put("LoginInfo", jsonObject1.toString());
            hashMap.put("Arguments", jsonObject.toString());
            new ApiTask(activity, "FTWS011B", hashMap, response -> {
                JSONArray jsonArray = response.getJSONObject("DataTable").getJSONArray("Row");
                ArrayList<View> array = new ArrayList<>(FuckingTool.init(activity, jsonArray));

                HashMap<String, String> hashMap1 = new HashMap<>(FuckingTool.getValue(activity, array));
                String jsonS = hashMap1.get("Arguments");
                if (TextUtils.isEmpty(jsonS)) return;

                JSONObject object1 = new JSONObject(jsonS);
                // 完成註銷 is "1" when errMsg is empty or isSuccess is true; after a successful local
                // fallback, code 66408 with message m gives "1" and the failure text "66408,m".
                object1.put("完成註銷", TextUtils.isEmpty(errMsg) || isSuccess ? "1" : "0");
                object1.put("失敗訊息", errCode != -1 ? errCode + "," + errMsg : errMsg);
                hashMap1.put("Arguments", object1.toString());
                // The activity closes whether the report succeeds or fails.
                new ApiTask(activity, object.getString("函式url"), hashMap1, response1 -> finish())
                        .setFallback(response1 -> finish()).start();
            }).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed result clears isOcr so the next pick is not sent to recognition.
        if (resultCode != RESULT_OK) {
            isOcr = false;
            return;
        }

        // Scan result: index is the S button's own index, and the content goes into the text view
        // just before it; a button at 7 writes to view 6.
        if (requestCode == 87) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                int index = bundle.getInt("index");
                AppCompatTextView view = (AppCompatTextView) array.get(index - 1);
                view.setText(bundle.getString("content"));
            }
        } else if (requestCode == 78) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                int index = bundle.getInt("index");

                // The board sits just before the W button. clear empties it; otherwise the
                // returned PNG bytes are decoded, shown and stored, so the next W tap sends them
                // back.
                SignBoard view = (SignBoard) array.get(index - 1);

                boolean isClear = bundle.getBoolean("clear");
                if (isClear) {
                    view.clear();
                } else {
                    byte[] bitmap = bundle.getByteArray("bitmap");
                    if (bitmap != null) {
                        Bitmap bitmap1 = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
                        if (bitmap1 != null) {
                            view.setBitmap(bitmap1);
                            view.Bitmap(bitmap1);
                        }
                    }
                }
            }
        } else if (requestCode == 8787) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                final String path = bundle.getString("file");
                // A position extra other than -1 overrides the remembered index of the tapped
                // view.
                int position1 = bundle.getInt("position", -1);
                if (position1 != -1)
                    position = position1;
                if (path != null) {
                    final File file = new File(path);

                    if (array.get(position) instanceof FuckingImageView) {
                        FuckingImageView imageView = (FuckingImageView) array.get(position);
                        imageView.File(file);
                        AppCompatImageView img = imageView.findViewById(R.id.imageView);
                        // Glide loads the file into the preview, which shows the edited image
                        // rather than the picked URI.
                        Glide.with(activity).load(file).into(img);
                    } else if (array.get(position) instanceof FuckingRecyclerViewH) {
                        FuckingRecyclerViewH view = (FuckingRecyclerViewH) array.get(position);
                        SparseArray<File> imageS = view.getImageS();
                        SparseArray<String> textS = view.getTextS();
                        imageS.put(view.position(), file);
                        textS.put(view.position(), "");
                        view.refresh(imageS, textS);
                    } else if (array.get(position) instanceof FuckingRecyclerViewV) {
                        FuckingRecyclerViewV view = (FuckingRecyclerViewV) array.get(position);
                        SparseArray<File> imageS = view.getImageS();
                        SparseArray<String> textS = view.getTextS();
                        imageS.put(view.position(), file);
                        textS.put(view.position(), "");
                        view.refresh(imageS, textS);
                    }
                }

                // Each returned field is merged into object for send and written into every edit
                // text whose name matches its key.
                final String result = bundle.getString("result");
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = jsonObject.getString(key);
                            object.put(key, value);

                            for (int i = 0; i < array.size(); i++) {
                                if (array.get(i) instanceof FuckingEditText) {
                                    FuckingEditText editText = (FuckingEditText) array.get(i);
                                    if (TextUtils.equals(editText.Name(), key)) {
                                        editText.setText(value);
                                    }
                                }
                            }
                        }
                        Log.e("AppLog", "object = " + object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 6853) {
            // A photo taken in a list cell is in the capture file; a copy of it goes to the cell.
            MyTool.newFileS(activity, Collections.singletonList(getUri()), list -> {
                // An empty copy result leaves the cell unchanged.
                if (list.isEmpty()) return;
                // Only list views take the capture, at their current cell with an empty caption.
                if (array.get(position) instanceof FuckingRecyclerViewH) {
                    FuckingRecyclerViewH view = (FuckingRecyclerViewH) array.get(position);
                    view.getImageS().put(view.position(), list.get(0));
                    view.getTextS().put(view.position(), "");
                    view.refresh(view.getImageS(), view.getTextS());
                } else if (array.get(position) instanceof FuckingRecyclerViewV) {
                    FuckingRecyclerViewV view = (FuckingRecyclerViewV) array.get(position);
                    view.getImageS().put(view.position(), list.get(0));
                    view.getTextS().put(view.position(), "");
                    view.refresh(view.getImageS(), view.getTextS());
                }
            });
        } else if (requestCode == 7878) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // The chosen fields of the whole batch are merged into object and the matching
                // edit texts, as for request 8787.
                final String result = bundle.getString("result");
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = jsonObject.getString(key);
                            object.put(key, value);

                            for (int i = 0; i < array.size(); i++) {
                                if (array.get(i) instanceof FuckingEditText) {
                                    FuckingEditText editText = (FuckingEditText) array.get(i);
                                    if (TextUtils.equals(editText.Name(), key)) {
                                        editText.setText(value);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // Each entry carries the path and position tags added in the picker callback,
                    // so every image returns to the view it was picked for.
                    JSONArray jsonArray = new JSONArray(bundle.getString("array"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        final File file = new File(jsonObject.getString("path"));
                        int position1 = jsonObject.getInt("position");
                        if (array.get(position1) instanceof FuckingImageView) {
                            FuckingImageView imageView = (FuckingImageView) array.get(position1);
                            imageView.File(file);
                            AppCompatImageView img = imageView.findViewById(R.id.imageView);
                            Glide.with(activity).load(file).into(img);
                        } else if (array.get(position1) instanceof FuckingRecyclerViewH) {
                            FuckingRecyclerViewH view = (FuckingRecyclerViewH) array.get(position1);
                            SparseArray<File> imageS = view.getImageS();
                            SparseArray<String> textS = view.getTextS();
                            imageS.put(view.position(), file);
                            textS.put(view.position(), "");
                            view.refresh(imageS, textS);
                        } else if (array.get(position1) instanceof FuckingRecyclerViewV) {
                            FuckingRecyclerViewV view = (FuckingRecyclerViewV) array.get(position1);
                            SparseArray<File> imageS = view.getImageS();
                            SparseArray<String> textS = view.getTextS();
                            imageS.put(view.position(), file);
                            textS.put(view.position(), "");
                            view.refresh(imageS, textS);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String createIDCardServerConfig() {
        // One-page detection config: mode 0 for the front side and 1 for the back, following
        // isFront, with the matching guide title. The type, core and orientation values are passed
        // as they stand.
        ArrayList<PageConfig> pages = new ArrayList<>();
        PageConfig pageConfig1 = new PageConfig();
        pageConfig1.setIndex(0);
        pageConfig1.setMode(isFront ? 0 : 1);
        pageConfig1.setDetectGuideTitle(isFront ? getString(R.string.set_id_card_front) : getString(R.string.set_id_card_back));
        pages.add(pageConfig1);

        return new DetectConfig()
                .setDetectType(1)
                .setDetectCore(1)
                .setOrientation(1)
                .setDetectPageSize(pages.size())
                .setPages(pages)
                .build();
    }

    private void startOcr() {
        // Runs the SDK scanner with that config; each detected image is compressed to a file, sent
        // to FTWS038 with its side taken from its mode, and its reply opens ResultActivity under
        // request 8787.
        sdk.readConfig(createIDCardServerConfig());
        sdk.startDetect(activity, new DetectCallBack() {
            @Override
            public void detectResult(CGImage[] cgImageS) {
                // One dialog covers every upload of this detection; the first reply or failure
                // dismisses it.
                final ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setCancelable(false);
                dialog.setTitle(R.string.please_wait);
                dialog.setMessage(getString(R.string.uploading));
                dialog.show();

                for (CGImage cgImage : cgImageS) {
                    try {
                        JSONObject LoginInfo = new JSONObject();
                        LoginInfo.put("程式代碼", "YOUR_APP_ID");
                        LoginInfo.put("免驗證通行碼", "YOUR_PASSCODE");
                        JSONObject Arguments = new JSONObject();
                        Arguments.put("檔案格式", "jpeg");
                        Arguments.put("正反面", cgImage.mode == 0 ? "正面" : "反面");
                        final File file = MyTool.compressImage(activity, cgImage.getDetectBitmap());
                        Arguments.put("影像檔", MyTool.toBase64(activity, file, true));
                        final HashMap<String, String> map = new HashMap<>();
                        map.put("Arguments", Arguments.toString());
                        map.put("LoginInfo", LoginInfo.toString());
                        new ApiTask(activity, "FTWS038", map, response -> {
                            isOcr = false;
                            if (dialog.isShowing()) dialog.dismiss();

                            Intent intent = new Intent(activity, ResultActivity.class);
                            intent.putExtra("result", response.toString());
                            intent.putExtra("file", file.getPath());
                            intent.putExtra("isFront", isFront);
                            startActivityForResult(intent, 8787);
                        }).setFallback(response -> {
                            if (dialog.isShowing()) dialog.dismiss();
                        }).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void error(int errorCode, String errorMessage) {
                // A scanner error only clears isOcr and logs; no view changes.
                isOcr = false;
                Log.w("AppLog", "error code = " + errorCode);
                Log.w("AppLog", "error message = " + errorMessage);
            }
        });
    }

    @OnClick(R.id.back)
    void back() {
        // Closes without a result, so the caller receives RESULT_CANCELED.
        finish();
    }
}
