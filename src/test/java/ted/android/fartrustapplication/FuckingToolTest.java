/*
 * Checks FuckingTool against form rows shaped as the service sends them: init (or initDynamic)
 * builds the views, the test sets each widget as a user would, and getValue's Arguments and
 * LoginInfo JSON are read back. checkValue is walked through required rows one at a time: each
 * call must show the next message, and fixing that row lets the next call reach the following one.
 * setUp saves the code lists and the stored value that the rows refer to by name.
 */
package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * FuckingTool.getValue and checkValue over each widget kind the form rows build (through
 * FuckingTool.init and initDynamic): what each sends, and the message of each required kind left
 * empty.
 */
@RunWith(RobolectricTestRunner.class)
public class FuckingToolTest {

    /**
     * A bare activity hosts the views; it is rebuilt before each test.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MySave save = new MySave(activity);
        // Code lists are saved under the names the C and O rows give in 代碼類別, as key/value pairs.
        save.set("職業", "[{\"key\":\"01\",\"value\":\"軍公教\"},{\"key\":\"02\",\"value\":\"服務業\"}]");
        save.set("性別", "[{\"key\":\"M\",\"value\":\"男\"},{\"key\":\"F\",\"value\":\"女\"}]");
        // The stored value that a default of ##手機號碼 refers to.
        save.set("##手機號碼", "0912345678");
    }

    /** A form row as the service sends it: every key present, these values over the defaults. */
    private static JSONObject row(String kind, String name, String... pairs) throws Exception {
        // Every key is present as an empty string, so reading the row never meets a missing key.
        JSONObject r = new JSONObject();
        for (String k : new String[]{"控制項屬性", "型態", "參數提示", "預設値", "代碼類別", "動態欄位Tag"})
            r.put(k, "");
        // Defaults are group A, not required, length 20, and zero allowed. Rows in group L go
        // under LoginInfo instead.
        r.put("顯示控制項", kind).put("參數名稱", name).put("Tag名稱", name).put("所屬Tag", "A")
                .put("必須輸入", "N").put("輸入長度", "20").put("不可為零", "N");
        // Pairs are name then value and override the defaults; an odd count would index past the
        // end.
        for (int i = 0; i < pairs.length; i += 2)
            r.put(pairs[i], pairs[i + 1]);
        return r;
    }

    private ArrayList<View> form(JSONObject... rows) {
        JSONArray array = new JSONArray();
        for (JSONObject r : rows)
            array.put(r);
        return FuckingTool.init(activity, array);
    }

    /**
     * Returns the first view of the type, so list order decides which row it is: the first
     * FuckingEditText is 金額. It throws when no such view exists.
     */
    private static <T extends View> T view(ArrayList<View> views, Class<T> type) {
        for (View v : views)
            if (type.isInstance(v))
                return type.cast(v);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * A file's content is its own name, so getValue should send the name in Base64; "card" is sent
     * as the encoding of "card".
     */
    private File file(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        return file;
    }

    @Test
    public void getValueReadsEachWidgetKind() throws Exception {
        ArrayList<View> views = form(
                row("T", "金額", "預設値", "100"),
                row("T", "手機號碼", "預設値", "##手機號碼", "輸入長度", "5"),
                row("T", "帳號", "所屬Tag", "L"),
                row("P", "證件", "型態", "IH"),
                row("P", "空白證件", "型態", "IH"),
                row("Q", "文件", "型態", "IH"),
                row("C", "職業", "代碼類別", "職業"),
                row("O", "性別", "代碼類別", "性別"),
                row("K", "同意"),
                row("S", "推薦碼"),
                row("W", "簽名"),
                row("SWT", "通知"));
        view(views, FuckingEditText.class).setText("250");
        ((FuckingEditText) views.get(5)).setText("A123456789");
        view(views, FuckingImageView.class).File(file("card"));
        FuckingRecyclerViewH list = view(views, FuckingRecyclerViewH.class);
        SparseArray<File> files = new SparseArray<>();
        files.put(0, file("doc1"));
        files.put(1, file("doc2"));
        // Two files at positions 0 and 1; doc2 is element 1 of the sent array.
        list.refresh(files, new SparseArray<>());
        // Position 2 comes back as code 02, the second code, so one entry precedes the codes in
        // the list.
        view(views, FuckingSpinner.class).setSelection(2);
        ((RadioButton) view(views, FuckingRadioGroup.class).getChildAt(1)).setChecked(true);
        view(views, FuckingCheckBox.class).setChecked(true);
        view(views, FuckingTextView.class).setText("REF-1");
        Bitmap sign = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        view(views, SignBoard.class).Bitmap(sign);
        view(views, SignBoard.class).setBitmap(sign);
        view(views, FuckingSwitch.class).setChecked(true);

        // getValue returns a map of JSON strings by part, one for Arguments and one for LoginInfo.
        JSONObject args = new JSONObject(FuckingTool.getValue(activity, views).get("Arguments"));
        // 帳號 sits in group L, so it is sent under LoginInfo, not Arguments.
        JSONObject login = new JSONObject(FuckingTool.getValue(activity, views).get("LoginInfo"));
        assertEquals("250", args.getString("金額"));
        // a default too long for the field is sent resolved
        assertEquals("0912345678", args.getString("手機號碼"));
        assertEquals("A123456789", login.getString("帳號"));
        assertEquals(Base64.encodeToString("card".getBytes(), Base64.NO_WRAP), args.getString("證件"));
        // A picture row with no file is left out, not sent empty.
        assertFalse(args.has("空白證件"));
        assertEquals(Base64.encodeToString("doc2".getBytes(), Base64.NO_WRAP), args.getJSONArray("文件").getString(1));
        assertEquals("02", args.getString("職業"));
        assertEquals("F", args.getString("性別"));
        assertEquals("Y", args.getString("同意"));
        assertEquals("REF-1", args.getString("推薦碼"));
        // The signature is sent as PNG data, whose second byte is 'P'.
        assertTrue(Base64.decode(args.getString("簽名"), Base64.DEFAULT)[1] == 'P');
        // A ticked checkbox is sent as Y, and a switched-on switch as 1.
        assertEquals("1", args.getString("通知"));

        // a dynamic child hidden by its picker is left out
        JSONArray children = new JSONArray().put(row("T", "公司名稱", "觸發欄位值", "02"));
        // initDynamic builds a child row tied to the trigger value 02; its field is at index 1.
        ArrayList<View> dynamic = FuckingTool.initDynamic(activity, children);
        ((FuckingEditText) dynamic.get(1)).setText("遠百");
        assertEquals("遠百", new JSONObject(FuckingTool.getValue(activity, dynamic).get("Arguments")).getString("公司名稱"));
        for (View v : dynamic)
            v.setVisibility(View.GONE);
        // Once all of the child's views are GONE, its value is no longer sent.
        assertFalse(new JSONObject(FuckingTool.getValue(activity, dynamic).get("Arguments")).has("公司名稱"));
    }

    @Test
    public void checkValueStopsAtTheFirstRequiredKindLeftEmpty() throws Exception {
        ArrayList<View> views = form(
                row("T", "金額", "必須輸入", "Y", "不可為零", "Y"),
                row("P", "證件", "型態", "IH", "必須輸入", "Y"),
                row("Q", "文件", "型態", "IH", "必須輸入", "Y"),
                row("C", "職業", "代碼類別", "職業", "必須輸入", "Y"),
                row("O", "性別", "代碼類別", "性別", "必須輸入", "Y"),
                row("S", "推薦碼", "必須輸入", "Y"),
                row("W", "簽名", "必須輸入", "Y"));
        FuckingEditText amount = view(views, FuckingEditText.class);
        // 金額 yields two messages in turn: first empty, then zero. Each later required row yields
        // one.
        String[] messages = {"金額 不可空白", "金額 不可為零", "請上傳 證件", "請上傳 文件", "職業 不可空白", "性別 不可空白", "推薦碼 不可空白", "簽名 不可空白"};
        // fixes[i] clears messages[i], so the next checkValue reaches the following row.
        Runnable[] fixes = {
                () -> amount.setText("0"),
                () -> amount.setText("30"),
                () -> view(views, FuckingImageView.class).File(new File("card")),
                () -> {
                    SparseArray<File> files = new SparseArray<>();
                    files.put(0, new File("doc"));
                    view(views, FuckingRecyclerViewH.class).refresh(files, new SparseArray<>());
                },
                () -> view(views, FuckingSpinner.class).setSelection(1),
                () -> ((RadioButton) view(views, FuckingRadioGroup.class).getChildAt(0)).setChecked(true),
                () -> view(views, FuckingTextView.class).setText("REF-1"),
                () -> view(views, SignBoard.class).Bitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))};
        for (int i = 0; i < messages.length; i++) {
            // True means a problem was found and its dialog shown.
            assertTrue(messages[i], FuckingTool.checkValue(activity, views));
            assertEquals(messages[i], Screen.dialogMessage());
            // Dismissed, so the next dialogMessage reads the new dialog.
            Screen.dialog().dismiss();
            fixes[i].run();
        }
        // False once every required row holds a value.
        assertFalse(FuckingTool.checkValue(activity, views));
    }
}
