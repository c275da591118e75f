package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ws.WsServer;

/**
 * From the home screen's gear: the settings, the basic info (基本資料) with its function buttons,
 * the member QR code they lead to, and the device deregistration, which ends at the FIDO licence
 * refusal and goes back to the login as the code does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingInfoTest {

    private WsServer server;

    @Before
    public void startServer() throws Exception {
        server = new WsServer();
        System.setProperty("fartrust.ws.url", server.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() throws InterruptedException {
        // the calls still under way finish and post their replies, and ButterKnife's click
        // debounce resets, before the server goes and the next test starts
        Screen.finishTasks();
        server.stop();
    }

    @Test
    public void settingsInfoQrCodeAndDeregistration() throws Exception {
        IndexActivity index = Screen.login("A123456789", "Test1234");
        index.findViewById(R.id.setting).performClick();
        // Built from the intent the gear started, so SettingActivity gets the extras the app
        // passed.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, next(index)).setup().get();
        List<TextView> rows = Screen.find(setting.findViewById(R.id.layout), TextView.class);
        // The helper drops empty texts, so only the four row labels remain.
        assertEquals("[基本資料, 修改密碼, 手機號碼變更, 快速登入設定]", texts(rows).toString());

        rows.get(0).performClick();
        Intent basic = next(setting);
        assertEquals(InfoActivity.class.getName(), basic.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, basic).setup().get();
        List<Button> buttons = new ArrayList<>();
        // The buttons appear only after the reply, so the list is refilled on each poll; clearing
        // it first prevents duplicates.
        Screen.await(() -> {
            buttons.clear();
            buttons.addAll(Screen.find(info.findViewById(R.id.layout), Button.class));
            return !buttons.isEmpty();
        }, "the basic info");
        String shown = texts(Screen.find(info.findViewById(R.id.layout), TextView.class)).toString();
        // Labels and values alternate in text order.
        assertTrue(shown, shown.contains("使用者名稱, 王小明, 帳號, A123456789, 手機號碼, 0912345678, 地址, 臺北市中正區重慶南路一段1號"));
        assertEquals("[修改密碼, 註銷裝置, 會員條碼]", texts(buttons).toString());

        // 會員條碼 (QRCode) submits at once; the reply's code is shown as a QR code
        buttons.get(2).performClick();
        Intent form = next(info);
        // The "auto" extra makes the form submit without a click.
        assertTrue(form.getBooleanExtra("auto", false));
        ApplicationActivity qrForm = Robolectric.buildActivity(ApplicationActivity.class, form).setup().get();
        Intent[] shownCode = new Intent[1];
        // The one-element array carries the intent out of the lambda; polling stops at the first
        // started activity.
        Screen.await(() -> (shownCode[0] = shadowOf(qrForm).getNextStartedActivity()) != null, "the QR code screen");
        assertEquals(QRCodeActivity.class.getName(), shownCode[0].getComponent().getClassName());
        // The code text starts with FT| and the account.
        assertTrue(shownCode[0].getStringExtra("qrCode").startsWith("FT|A123456789|"));
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, shownCode[0]).setup().get();
        assertEquals("產生條碼", ((TextView) qr.findViewById(R.id.mid)).getText().toString());
        ImageView code = qr.findViewById(R.id.qrView);
        Screen.await(() -> code.getDrawable() != null, "the drawn QR code");

        // 註銷裝置: the stand-in ends the session, then the FIDO deregistration meets the licence
        // refusal and the app returns to the login either way
        Screen.settle(50);
        buttons.get(1).performClick();
        Intent delete = next(info);
        // The "isDelete" extra marks the deregistration form.
        assertTrue(delete.getBooleanExtra("isDelete", false));
        ApplicationActivity deleteForm = Robolectric.buildActivity(ApplicationActivity.class, delete).setup().get();
        Screen.await(() -> deleteForm.findViewById(118773) != null, "the deregistration form");
        Button send = deleteForm.findViewById(118773);
        assertEquals("註銷本裝置", send.getText().toString());
        send.performClick();
        Screen.await(() -> "已註銷本裝置".equals(Screen.dialogMessage()), "the stand-in's reply");
        ((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] after = new Intent[1];
        Screen.await(() -> (after[0] = shadowOf(deleteForm).getNextStartedActivity()) != null, "the way back to the login");
        assertEquals(LoginActivity.class.getName(), after[0].getComponent().getClassName());
        assertTrue(deleteForm.isFinishing());
        assertEquals("N", server.service.field("A123456789", "FIDO"));
    }

    /** A basic-data reply whose columns are all hidden: no rows, the function buttons still shown. */
    @Test
    public void infoWithEveryColumnHidden() throws Exception {
        server.stop();
        // The basic-data column list is replaced by one hidden column, H_帳號.
        server = new WsServer(Screen.data(d -> {
            com.google.gson.JsonArray hidden = new com.google.gson.JsonArray();
            hidden.add("H_帳號");
            d.add("基本資料欄位", hidden);
        }));
        System.setProperty("fartrust.ws.url", server.url());
        IndexActivity index = Screen.login("A123456789", "Test1234");
        index.findViewById(R.id.setting).performClick();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, next(index)).setup().get();
        Screen.find(setting.findViewById(R.id.layout), TextView.class).get(0).performClick();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, next(setting)).setup().get();
        String unknown = info.getString(R.string.unknown_error);
        List<Button> buttons = new ArrayList<>();
        Screen.await(() -> {
            buttons.clear();
            buttons.addAll(Screen.find(info.findViewById(R.id.layout), Button.class));
            // Ends on three buttons or on the unknown_error dialog, so a failed reply ends the
            // wait early.
            return buttons.size() == 3 || unknown.equals(Screen.dialogMessage());
        }, "the basic info");
        assertEquals("[修改密碼, 註銷裝置, 會員條碼]", texts(buttons).toString());
        // All the TextViews are the buttons, so there are no label and value rows.
        assertEquals("[修改密碼, 註銷裝置, 會員條碼]", texts(Screen.find(info.findViewById(R.id.layout), TextView.class)).toString());
    }

    private static Intent next(AppCompatActivity activity) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call yields the
        // next one started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * Keeps only visible views with non-empty text.
     */
    private static List<String> texts(List<? extends TextView> views) {
        List<String> out = new ArrayList<>();
        for (TextView v : views)
            if (v.getVisibility() == View.VISIBLE && v.getText().length() > 0)
                out.add(v.getText().toString());
        return out;
    }
}
