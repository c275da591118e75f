/*
 * Drives FIDO registration and its cancellation through forms, against a WsServer started for each
 * test. The test logs in, opens settings, taps the 快速登入設定 row, and gets an ApplicationActivity
 * whose url extra is fido. Pressing the form's view 118773 brings a report dialog whose code must
 * fall in CGError's licence range. After OK, the form's 取消快速登入 button opens a second form, and
 * that form goes through the same press, report and check.
 */
package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.miterio.exception.CGError;
import com.miterio.fidouaf.FidoTestSupport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ws.WsServer;

/**
 * FIDO registration and cancellation from a form (Settings → 快速登入設定, and its 取消快速登入
 * button): each ends at the FIDO client's licence refusal, which the form reports to the
 * fido_result / fido_cancel_result functions as "code,message"; the stand-in answers from it.
 */
@RunWith(RobolectricTestRunner.class)
public class FidoFormTest {

    /**
     * A new server for each test, stopped in stopServer.
     */
    private WsServer server;

    @Before
    public void startServer() throws Exception {
        server = new WsServer();
        System.setProperty("fartrust.ws.url", server.url());
        // Reset before each test, so each one starts from the same FIDO support state.
        FidoTestSupport.reset();
    }

    @After
    public void stopServer() throws InterruptedException {
        // the calls still under way finish and post their replies, and ButterKnife's click
        // debounce resets, before the server goes and the next test starts
        Screen.finishTasks();
        // Stopped only after Screen.finishTasks, so late replies do not meet a closed server.
        server.stop();
    }

    /** The licence code reported after the given prefix, checked to be a licence refusal. */
    private static void assertLicenceRefusal(String message, String prefix) {
        // The prefix is quoted, so the full-width colon and other characters match literally.
        // Group 1 takes the digits before the first comma; for prefix + "123,text", code is 123.
        Matcher m = Pattern.compile(Pattern.quote(prefix) + "(\\d+),.+").matcher(message);
        assertTrue(message, m.matches());
        int code = Integer.parseInt(m.group(1));
        // Both ends are inclusive, so any code from the first constant through the last counts as
        // a licence refusal.
        assertTrue(message, code >= CGError.CG_ERROR_LICENSE_NOT_VERIFIED && code <= CGError.CG_ERROR_LICENSE_SIGN_TYPE_NOT_MATCH);
    }

    private static ApplicationActivity form(Intent intent) throws InterruptedException {
        // Checks that the intent targets the form before building it, so a wrong start fails with
        // a clear message.
        assertEquals(ApplicationActivity.class.getName(), intent.getComponent().getClassName());
        ApplicationActivity form = Robolectric.buildActivity(ApplicationActivity.class, intent).setup().get();
        // The form's views are built after setup, so the test waits for view 118773 before
        // pressing it.
        Screen.await(() -> form.findViewById(118773) != null, "the form");
        return form;
    }

    @Test
    public void registerAndCancelEndAtTheLicenceRefusal() throws Exception {
        IndexActivity index = Screen.login("A123456789", "Test1234");
        index.findViewById(R.id.setting).performClick();
        // Settings is built from the start the home screen recorded.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();
        // the settings row is its own text view
        View fido = Screen.find(setting.findViewById(R.id.layout), TextView.class, t -> "快速登入設定".contentEquals(t.getText()));
        fido.performClick();
        ApplicationActivity register = form(shadowOf(setting).getNextStartedActivity());
        assertEquals("fido", register.getIntent().getStringExtra("url"));

        register.findViewById(118773).performClick();
        // Waits on the prefix alone; assertLicenceRefusal then checks the rest of the text.
        Screen.await(() -> Screen.dialogMessage() != null && Screen.dialogMessage().startsWith("快速登入設定"), "the registration report");
        assertLicenceRefusal(Screen.dialogMessage(), "快速登入設定失敗：");
        Screen.ok();
        // After OK, the home screen is started with isShow false, and the form finishes.
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(false, next.getBooleanExtra("isShow", true));
        assertTrue(register.isFinishing());

        // the form's 取消快速登入 button opens the cancel form; its reply asks for fido_cancel
        Screen.find(register.getWindow().getDecorView(), FuckingButton.class, b -> "取消快速登入".equals(b.Name())).performClick();
        ApplicationActivity cancel = form(shadowOf(register).getNextStartedActivity());
        cancel.findViewById(118773).performClick();
        Screen.await(() -> Screen.dialogMessage() != null && Screen.dialogMessage().startsWith("取消快速登入"), "the cancel report");
        assertLicenceRefusal(Screen.dialogMessage(), "取消快速登入失敗：");
        Screen.ok();
        // The cancel form also finishes after its report is dismissed.
        assertTrue(cancel.isFinishing());
    }
}
