/*
 * Runs the app's account screens end to end under Robolectric against a WsServer started for each
 * test on data the test edits, then reads the server's records back to check what each screen
 * sent. Robolectric only records the intents an activity starts, so each test builds the next
 * activity from that intent itself. Between clicks, tests wait through Screen helpers for form
 * fields, dialogs and started intents. serve() must come before start(), because it points the app
 * at the new server through the fartrust.ws.url system property; stopServer() drains the calls
 * still running before stopping the server.
 */
package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ws.WsServer;

/**
 * The account jobs from the start (LoginActivity under Robolectric against the web service
 * stand-in), through the screens as the program joins them: code tables and the remembered
 * account, FIDO quick login, registration, forgotten and changed password, the verification
 * form, the one-time password, the deep links, and the form checks they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The account the tests log into; account() matches 帳號 against it exactly.
     */
    private static final String ID = "A123456789";
    private WsServer server;

    @Before
    public void grant() throws Exception {
        // FidoTestSupport is reset before each test, so the FIDO client starts from the same state
        // in every test.
        com.miterio.fidouaf.FidoTestSupport.reset();
        // POST_NOTIFICATIONS is granted to the application before any screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() throws InterruptedException {
        // the calls still under way finish and post their replies, and ButterKnife's click
        // debounce resets, before the server goes and the next test starts
        Screen.finishTasks();
        // server is null when a test never called serve() or stopped the server itself, as
        // announcementAlone does.
        if (server != null)
            server.stop();
    }

    /** Starts the stand-in on its data file, changed by edit, and points the app at it. */
    private void serve(Consumer<JsonObject> edit) throws Exception {
        server = new WsServer(Screen.data(edit));
        System.setProperty("fartrust.ws.url", server.url());
    }

    private static void account(JsonObject data, String key, String value) {
        // Changes every account entry whose 帳號 equals ID; with no match, the data is left as it
        // was.
        for (JsonElement e : data.getAsJsonArray("accounts"))
            if (e.getAsJsonObject().get("帳號").getAsString().equals(ID))
                e.getAsJsonObject().addProperty(key, value);
    }

    private static FuckingButton button(Activity a, String name) {
        // Searches the whole decor view, so buttons outside R.id.layout are found too; the match
        // is on Name().
        return Screen.find(a.getWindow().getDecorView(), FuckingButton.class, b -> name.equals(b.Name()));
    }

    private static <T extends View> T first(Activity a, Class<T> type) {
        // Only views under R.id.layout are searched, and get(0) throws when there is no view of
        // the type.
        return Screen.find(a.findViewById(R.id.layout), type).get(0);
    }

    /** Waits for the form field name, then for the replies still on their way. */
    private static void awaitField(Activity a, String name) throws InterruptedException {
        Screen.await(() -> Screen.field(a, name) != null, "the form field " + name);
        Screen.settle(200);
    }

    /** Waits for a message dialog holding text and closes it with its OK button. */
    private static String confirm(String text) throws InterruptedException {
        // dialogMessage is asked twice because it is null until a dialog shows. Using contains
        // lets callers pass a fragment and check the full message returned.
        Screen.await(() -> Screen.dialogMessage() != null && Screen.dialogMessage().contains(text), "the message " + text);
        String message = Screen.dialogMessage();
        // The message is read before OK closes the dialog.
        Screen.ok();
        return message;
    }

    /** The next activity from started by the program, created from its intent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    private static Intent started(Activity from, Class<?> type) throws InterruptedException {
        // A one-element array lets the polling lambda hand the intent back. getNextStartedActivity
        // removes what it returns, so the intent is kept on the first hit.
        Intent[] next = new Intent[1];
        Screen.await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, type.getSimpleName());
        // If a different screen was started, the test fails here with its class name rather than
        // later.
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static LoginActivity start() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The 密碼 field marks the login form as built.
        awaitField(login, "密碼");
        return login;
    }

    /**
     * Code tables (FTWS007) are saved at the start for the forms' pickers; the version is current,
     * so no update is asked. A remembered account comes back with its saved fields, and its FIDO
     * check runs: the client's licence refusal leaves the flag empty and the manual form stays.
     * With the flag the licensed client would give ("Y"), the check turns the screen to quick
     * login, whose attempt ends at the licence refusal, reported to the fido_login_result row and
     * answered with the service's refusal; the manual form can be had back.
     */
    @Test
    public void rememberedAccountAndQuickLogin() throws Exception {
        // The account's FIDO flag is Y in the server data for this test.
        serve(data -> account(data, "FIDO", "Y"));
        LoginActivity login = start();
        assertNull(Screen.dialogMessage());
        // The 職業 table is saved after the form appears, so the test polls MySave until it is
        // there.
        Screen.await(() -> !new MySave(login).get("職業").isEmpty(), "the code tables");
        assertEquals("[{\"key\":\"01\",\"value\":\"軍公教\"},{\"key\":\"02\",\"value\":\"服務業\"},{\"key\":\"03\",\"value\":\"製造業\"},{\"key\":\"04\",\"value\":\"自由業\"}]",
                new MySave(login).get("職業"));
        // Ticking remember before login is what brings the account and password back on the next
        // login screen.
        login.findViewById(R.id.remember).performClick();
        // Typed in lower case; the remembered account read back later is ID in upper case.
        Screen.field(login, "帳號").setText("a123456789");
        Screen.field(login, "密碼").setText("Test1234");
        login.findViewById(R.id.login).performClick();
        // Login counts as successful once IndexActivity is started; that activity is not built,
        // since only the remembered fields matter here.
        started(login, IndexActivity.class);

        LoginActivity again = start();
        assertTrue(((android.widget.CheckBox) again.findViewById(R.id.remember)).isChecked());
        assertEquals(ID, Screen.field(again, "帳號").getText().toString());
        assertEquals("Test1234", Screen.field(again, "密碼").getText().toString());
        // Gives the FIDO check on the remembered account time to run and answer before the form is
        // inspected.
        Screen.settle(1500);
        assertEquals(View.GONE, again.findViewById(R.id.groupButton).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.login).getVisibility());

        // the follow-up of the check as it runs once a licensed client reports the key held ("Y")
        java.lang.reflect.Method check = LoginActivity.class.getDeclaredMethod("checkFido", JSONObject.class, HashMap.class);
        check.setAccessible(true);
        HashMap<String, String> map = new HashMap<>();
        map.put("LoginInfo", "{}");
        map.put("Arguments", new JSONObject().put("帳號", ID).put(again.getString(R.string.device_register), "Y").toString());
        check.invoke(again, new JSONObject(new MySave(again).get(again.getString(R.string.fido_search))), map);
        Screen.await(() -> again.findViewById(R.id.groupButton).getVisibility() == View.VISIBLE, "quick-login mode");
        assertEquals(View.GONE, again.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, Screen.field(again, "密碼").getVisibility());
        assertFalse(Screen.field(again, "帳號").isEnabled());

        again.findViewById(R.id.fast).performClick();
        String refusal = confirm("快速登入失敗");
        // (?s) lets .+ run across line breaks; the message ends with digits, a comma and text
        // inside full-width parentheses.
        assertTrue(refusal, refusal.matches("(?s)快速登入失敗，請以密碼登入（\\d+,.+）"));
        assertNull(shadowOf(again).getNextStartedActivity());
        // A refused quick login leaves the account's FIDO flag at Y on the server.
        assertEquals("Y", server.service.field(ID, "FIDO"));
        // R.id.input brings back the password field and the login button.
        again.findViewById(R.id.input).performClick();
        assertEquals(View.VISIBLE, Screen.field(again, "密碼").getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.login).getVisibility());
    }

    /**
     * Registration: Login's register button, the terms, the form with its picker filled from the
     * code tables, a required field left empty, then the service's reply and BlankActivity with
     * its CALL page; the new account can log in and is sent to the SMS check first.
     */
    @Test
    public void registration() throws Exception {
        // The server data is used as it is, with no edits.
        serve(data -> { });
        LoginActivity login = start();
        Screen.await(() -> !new MySave(login).get("職業").isEmpty(), "the code tables");
        login.findViewById(R.id.register).performClick();
        Intent terms = started(login, AnnounceActivity.class);
        assertEquals("聲明條款", terms.getStringExtra("string"));
        // Login closes itself once the terms are started.
        assertTrue(login.isFinishing());
        AnnounceActivity announce = Robolectric.buildActivity(AnnounceActivity.class, terms).setup().get();
        Screen.await(() -> Screen.describe(announce).contains("本服務提供分期付款申請"), "the terms");
        announce.findViewById(R.id.ok).performClick();

        RegisterActivity register = next(announce, RegisterActivity.class);
        awaitField(register, "確認密碼");
        assertEquals("註冊", ((TextView) register.findViewById(R.id.register)).getText().toString());
        FuckingSpinner job = first(register, FuckingSpinner.class);
        // There are five entries for four saved codes, so position 0 is an extra entry. Position 2
        // holds 服務業, whose key 02 is what the server records after registration.
        assertEquals(5, job.getCount());
        assertEquals("服務業", job.getItemAtPosition(2).toString());

        register.findViewById(R.id.register).performClick();
        // Both 帳號 and 職業 are empty, yet only 帳號 is reported; the 職業 message comes only after the
        // text fields are filled.
        assertEquals("帳號 不可空白", confirm("不可空白"));
        Screen.field(register, "帳號").setText("K123456789");
        Screen.field(register, "使用者名稱").setText("林小華");
        Screen.field(register, "手機號碼").setText("0987654321");
        Screen.field(register, "密碼").setText("Pass5678");
        Screen.field(register, "確認密碼").setText("Pass5678");
        register.findViewById(R.id.register).performClick();
        assertEquals("職業 不可空白", confirm("不可空白"));
        job.setSelection(2);
        register.findViewById(R.id.register).performClick();
        Screen.await(() -> "註冊完成，請以新帳號登入".equals(Screen.dialogMessage()), "the registration reply");
        // Nothing is started while the reply dialog is open; BlankActivity follows only after its
        // OK.
        assertNull(shadowOf(register).getNextStartedActivity());
        confirm("註冊完成");
        Intent blank = started(register, BlankActivity.class);
        // The page URL is the service URL with /service/WebService.asmx replaced by /img/done.png.
        assertEquals(server.url().replace("/service/WebService.asmx", "/img/done.png"), blank.getStringExtra("url"));
        assertEquals("林小華", server.service.field("K123456789", "使用者名稱"));
        assertEquals("02", server.service.field("K123456789", "職業"));

        LoginActivity login2 = start();
        Screen.field(login2, "帳號").setText("K123456789");
        Screen.field(login2, "密碼").setText("Pass5678");
        login2.findViewById(R.id.login).performClick();
        // A fresh account goes to OtpActivity instead of the home screen, with a url extra naming
        // the FTWS109 call.
        Intent otp = started(login2, OtpActivity.class);
        assertEquals("FTWS109", otp.getStringExtra("url"));
    }

    /**
     * Forgotten password: a phone that doesn't match is refused; the right one sets a temporary
     * password sent by SMS, then BlankActivity; logging in with it shows the unread SMS as the
     * home screen's popup (Result 2), closed by its button.
     */
    @Test
    public void forgottenPassword() throws Exception {
        serve(data -> data.add("messages", new com.google.gson.JsonArray()));
        LoginActivity login = start();
        login.findViewById(R.id.forget).performClick();
        ForgetActivity forget = next(login, ForgetActivity.class);
        awaitField(forget, "手機號碼");
        assertEquals("發送臨時密碼", ((TextView) forget.findViewById(R.id.button)).getText().toString());
        Screen.field(forget, "帳號").setText(ID);
        Screen.field(forget, "手機號碼").setText("0900000000");
        forget.findViewById(R.id.button).performClick();
        // A mismatched phone is refused, and the stored password stays Test1234.
        assertEquals("帳號或手機號碼不符", confirm("不符"));
        assertEquals("Test1234", server.service.field(ID, "密碼"));
        Screen.field(forget, "手機號碼").setText("0912345678");
        forget.findViewById(R.id.button).performClick();
        // Worked mask: 0912345678 keeps its first four and last three digits, giving 0912***678.
        assertEquals("臨時密碼已以簡訊寄至 0912***678", confirm("臨時密碼"));
        started(forget, BlankActivity.class);
        String temporary = server.service.field(ID, "密碼");
        // The server sets a temporary password made of T and six digits.
        assertTrue(temporary, temporary.matches("T\\d{6}"));

        IndexActivity index = Screen.login(ID, temporary);
        // The popup is recognised by the temporary password appearing in its message.
        Screen.await(() -> Screen.dialogMessage() != null && Screen.dialogMessage().contains(temporary), "the SMS popup");
        Screen.ok();
        // After OK, no dialog remains and the home screen stays open.
        assertNull(Screen.dialog());
        assertFalse(index.isFinishing());
    }

    /** The terms on their own: read before applying (isApply) OK just closes them; back otherwise returns to login. */
    @Test
    public void announcementAlone() throws Exception {
        serve(data -> { });
        start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnnounceActivity.class)
                .putExtra("string", "聲明條款").putExtra("isApply", true);
        AnnounceActivity read = Robolectric.buildActivity(AnnounceActivity.class, intent).setup().get();
        Screen.await(() -> Screen.describe(read).contains("個人資料僅用於本服務"), "the terms");
        // The title reads 會員服務條款 and the button 同意, not the text of the string extra.
        assertEquals("會員服務條款", ((TextView) read.findViewById(R.id.mid)).getText().toString());
        assertEquals("同意", ((TextView) read.findViewById(R.id.ok)).getText().toString());
        read.findViewById(R.id.ok).performClick();
        assertTrue(read.isFinishing());
        assertNull(shadowOf(read).getNextStartedActivity());

        // putExtra changes this same intent and returns it, so the activity built later from
        // intent also has isApply false.
        AnnounceActivity terms = Robolectric.buildActivity(AnnounceActivity.class, intent.putExtra("isApply", false)).setup().get();
        // Lets the terms request answer before back is pressed.
        Screen.settle(300);
        terms.findViewById(R.id.back).performClick();
        started(terms, LoginActivity.class);
        // the service gone: the request fails with the network message
        server.stop();
        // Set to null so stopServer does not stop the server a second time.
        server = null;
        // Only setup is needed here; the failure shows up as the net_error dialog.
        Robolectric.buildActivity(AnnounceActivity.class, intent).setup();
        confirm(RuntimeEnvironment.getApplication().getString(R.string.net_error));
    }

    /**
     * From the home screen's settings: the password change (a wrong old password refused, then
     * changed at the service) and the verification form (row 註冊, the phone change: a malformed
     * number refused, then changed at the service and the remembered field saved).
     */
    @Test
    public void passwordChangeAndVerification() throws Exception {
        serve(data -> { });
        IndexActivity index = Screen.login("A123456789", "Test1234");
        index.findViewById(R.id.setting).performClick();
        SettingActivity setting = next(index, SettingActivity.class);
        String items = Screen.describe(setting);
        // Both setting rows must be present before item() opens either of them.
        assertTrue(items, items.contains("修改密碼") && items.contains("手機號碼變更"));

        item(setting, "修改密碼").performClick();
        PasswordActivity password = next(setting, PasswordActivity.class);
        awaitField(password, "確認密碼");
        Screen.field(password, "舊密碼").setText("Wrong000");
        Screen.field(password, "新密碼").setText("New56789");
        Screen.field(password, "確認密碼").setText("New56789");
        password.findViewById(R.id.ok).performClick();
        assertEquals("舊密碼錯誤", confirm("舊密碼"));
        // A refused change keeps the password screen open; the accepted one finishes it.
        assertFalse(password.isFinishing());
        Screen.field(password, "舊密碼").setText("Test1234");
        password.findViewById(R.id.ok).performClick();
        confirm("密碼已修改");
        assertTrue(password.isFinishing());
        assertEquals("New56789", server.service.field(ID, "密碼"));

        item(setting, "手機號碼變更").performClick();
        VerifyActivity verify = next(setting, VerifyActivity.class);
        awaitField(verify, "手機號碼");
        Screen.field(verify, "手機號碼").setText("0987");
        // The 變更 button is looked up by Name() across the whole window.
        button(verify, "變更").performClick();
        // A four-digit number is refused with the format message.
        assertEquals("手機號碼格式錯誤", confirm("格式錯誤"));
        Screen.field(verify, "手機號碼").setText("0987654321");
        button(verify, "變更").performClick();
        confirm("手機號碼已變更");
        assertEquals("0987654321", server.service.field(ID, "手機號碼"));
        // Changing the phone sets the account's 手機已驗證 back to N on the server.
        assertEquals("N", server.service.field(ID, "手機已驗證"));
        // The remembered ##手機號碼 in MySave is updated too; formChecks uses the same key as a form
        // default.
        assertEquals("0987654321", new MySave(verify).get("##手機號碼"));
    }

    private static View item(Activity a, String text) {
        // Each direct child of R.id.layout is expected to hold an R.id.textView; the first whose
        // text equals text is returned.
        ViewGroup layout = a.findViewById(R.id.layout);
        for (int i = 0; i < layout.getChildCount(); i++)
            if (((TextView) layout.getChildAt(i).findViewById(R.id.textView)).getText().toString().equals(text))
                return layout.getChildAt(i);
        // If no row has that text, the test fails with the text in the message.
        throw new AssertionError("no item " + text);
    }

    /** The SMS check after login, on the stand-in's account whose phone is not yet verified. */
    private OtpActivity otp() throws InterruptedException {
        // Callers first set the account's 手機已驗證 to N, which makes login lead to OtpActivity.
        LoginActivity login = start();
        Screen.field(login, "帳號").setText(ID);
        Screen.field(login, "密碼").setText("Test1234");
        login.findViewById(R.id.login).performClick();
        OtpActivity otp = next(login, OtpActivity.class);
        // The masked phone 0912***678 shows that the form has received its data.
        Screen.await(() -> Screen.describe(otp).contains("0912***678"), "the masked phone");
        // A short wait for replies still arriving after the masked phone appears.
        Screen.settle(200);
        return otp;
    }

    /**
     * One-time password: the code is sent and shown, the countdown runs and holds back a resend,
     * the resent code is shown in its place, a wrong code is refused, the right one asks for the
     * FIDO registration, which ends at the licence refusal; its report (fido_result) answers
     * "index": home without the login popup.
     */
    @Test
    public void oneTimePassword() throws Exception {
        // The phone is marked unverified, so login leads to the SMS check.
        serve(data -> account(data, "手機已驗證", "N"));
        OtpActivity otp = otp();
        assertEquals("簡訊驗證", ((TextView) otp.findViewById(R.id.mid)).getText().toString());
        // The code sent is read from the server's account record and must appear in the form.
        String code = server.service.field(ID, "驗證碼");
        assertTrue(Screen.describe(otp).contains("您的簡訊驗證碼為 " + code));
        FuckingCountDown countDown = first(otp, FuckingCountDown.class);
        // Worked: from 05 : 00, 61 seconds of main-looper time give 03 : 59, which matches 03 :
        // 5x; the first reading allows 04 or 05 minutes.
        assertTrue(countDown.getText().toString(), countDown.getText().toString().matches("0[45] : \\d\\d"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(countDown.getText().toString(), countDown.getText().toString().matches("03 : 5\\d"));

        // A resend while the countdown runs leaves the server's code unchanged.
        button(otp, "重新發送").performClick();
        Screen.settle(500);
        assertEquals(code, server.service.field(ID, "驗證碼"));
        // 240 more seconds, 301 in all, runs the countdown out, so the next resend gives a new
        // code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
        button(otp, "重新發送").performClick();
        Screen.await(() -> !code.equals(server.service.field(ID, "驗證碼")), "a new code");
        String code2 = server.service.field(ID, "驗證碼");
        Screen.await(() -> Screen.describe(otp).contains("您的簡訊驗證碼為 " + code2), "the new code shown");

        // The first code, now replaced, is refused.
        Screen.field(otp, "驗證碼").setText(code);
        button(otp, "確認").performClick();
        assertEquals("驗證碼錯誤", confirm("驗證碼錯誤"));
        Screen.field(otp, "驗證碼").setText(code2);
        button(otp, "確認").performClick();
        // The right code leads on to FIDO registration, which the client refuses; the report holds
        // digits, a comma and text.
        String report = confirm("快速登入設定失敗");
        assertTrue(report, report.matches("(?s)快速登入設定失敗：\\d+,.+"));
        Intent home = started(otp, IndexActivity.class);
        // isShow false opens the home screen without its login popup.
        assertFalse(home.getBooleanExtra("isShow", true));
        // After the failed registration, the phone is verified on the server and the account's
        // FIDO flag is N.
        assertEquals("Y", server.service.field(ID, "手機已驗證"));
        assertEquals("N", server.service.field(ID, "FIDO"));
    }

    /**
     * A form without a countdown row: the code is shown with no error and a resend goes out at
     * once; an account with FIDO set up is sent to a fresh home screen (index_first).
     */
    @Test
    public void oneTimePasswordWithoutCountdown() throws Exception {
        serve(data -> {
            account(data, "手機已驗證", "N");
            account(data, "FIDO", "Y");
            // Rows of the 簡訊驗證 form whose 顯示控制項 is TM are removed, going backwards so that
            // removals don't shift rows not yet visited.
            com.google.gson.JsonArray rows = data.getAsJsonObject("forms").getAsJsonObject("簡訊驗證").getAsJsonArray("Row");
            for (int i = rows.size() - 1; i >= 0; i--)
                if (rows.get(i).getAsJsonObject().has("顯示控制項") && rows.get(i).getAsJsonObject().get("顯示控制項").getAsString().equals("TM"))
                    rows.remove(i);
        });
        OtpActivity otp = otp();
        // No dialog shown so far may carry the unknown_error text.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            assertFalse(message != null && message.getText().toString().equals(otp.getString(R.string.unknown_error)));
        }
        // The form has no FuckingCountDown once the TM rows are gone.
        assertTrue(Screen.find(otp.findViewById(R.id.layout), FuckingCountDown.class).isEmpty());
        String code = server.service.field(ID, "驗證碼");
        // Without a countdown, a resend changes the code at once.
        button(otp, "重新發送").performClick();
        Screen.await(() -> !code.equals(server.service.field(ID, "驗證碼")), "a new code");
        Screen.field(otp, "驗證碼").setText(server.service.field(ID, "驗證碼"));
        button(otp, "確認").performClick();
        Intent home = started(otp, IndexActivity.class);
        // With FIDO set to Y, the home screen is started with isShow true, and the SMS check
        // closes.
        assertTrue(home.getBooleanExtra("isShow", true));
        assertTrue(otp.isFinishing());
    }

    /**
     * Deep links: each fartrustapp://link/<segment>?d=<encrypted args> made by the service opens
     * login; after it the home screen routes the segment: CreditApply and CaseQuery from the
     * menu, CreditQuery and CreditUnLock by their function rows, TransConfirm to the deal with
     * the link's fields.
     */
    @Test
    public void deepLinks() throws Exception {
        serve(data -> { });
        // Each route gives the link segment, its arguments, the activity the home screen should
        // start, and the MySave key whose saved 函式url must equal that activity's url extra.
        String[][] routes = {
                {"CreditApply", "{\"來源\":\"SMS\"}", ApplicationActivity.class.getName(), "額度申請"},
                {"CreditQuery", "{\"來源\":\"SMS\"}", SearchActivity.class.getName(), "額度查詢"},
                {"CaseQuery", "{\"來源\":\"SMS\"}", SearchActivity.class.getName(), "案件查詢_2"},
                {"CreditUnLock", "{\"來源\":\"SMS\"}", ApplicationActivity.class.getName(), "額度解鎖"},
                {"TransConfirm", "交易流水號=T0001&交易金額=30000", DealActivity.class.getName(), "分期交易明細"}};
        IndexActivity index = null;
        for (String[] route : routes) {
            // The service builds each link with its encrypted arguments.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(server.service.link(route[0], route[1])));
            DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class, view).setup().get();
            Intent toLogin = started(link, LoginActivity.class);
            assertTrue(link.isFinishing());
            // DeepLinkActivity leaves the raw arguments in Hawk under args and opens login with no
            // extras.
            assertEquals(route[1], Hawk.get("args"));
            assertNull(toLogin.getExtras());
            if (index == null) {
                index = Screen.login("A123456789", "Test1234");
            } else {
                // signed in already: the home screen as login opens it (no second login)
                index = Robolectric.buildActivity(IndexActivity.class).setup().get();
            }
            IndexActivity home = index;
            Intent[] next = new Intent[1];
            // A one-element array carries the started intent out of the polling lambda, as in
            // started().
            Screen.await(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null, route[0]);
            assertEquals(route[0], route[2], next[0].getComponent().getClassName());
            assertEquals(route[0], new JSONObject(new MySave(home).get(route[3])).getString("函式url"), next[0].getStringExtra("url"));
            // No segment is left in Hawk after the home screen routes it.
            assertNull(Hawk.get("segment"));
            // TransConfirm turns the query pairs into 確認分期交易 with H_ before each key; for example,
            // 交易流水號=T0001 becomes H_交易流水號 T0001.
            if (route[0].equals("TransConfirm"))
                assertEquals("{\"確認分期交易\":{\"H_交易流水號\":\"T0001\",\"H_交易金額\":\"30000\"}}", next[0].getStringExtra("content"));
        }
    }

    /** A form row with the stand-in's defaults for the keys not given (pairs of key, value). */
    private static JSONObject row(String... pairs) throws Exception {
        // Read from stubs/standin/ws/data.json relative to the working directory; its formRow
        // supplies the default keys.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/standin/ws/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JSONObject row = new JSONObject(data.getAsJsonObject("formRow").toString());
        // Pairs must come in an even count, since an odd last key makes pairs[i + 1] throw.
        for (int i = 0; i < pairs.length; i += 2)
            row.put(pairs[i], pairs[i + 1]);
        return row;
    }

    /**
     * The form checks the jobs rest on (FuckingTool.checkValue): an empty required field, a zero
     * where zero is refused, a required picker left on its blank entry, each with its message; a
     * default too long for its field stays out of it yet fills the request.
     */
    @Test
    public void formChecks() throws Exception {
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        // A one-entry 職業 table, so picker position 1 holds key 01 after the blank entry at
        // position 0.
        new MySave(activity).set("職業", "[{\"key\":\"01\",\"value\":\"軍公教\"}]");
        // The saved phone that the 聯絡電話 default ##手機號碼 refers to.
        new MySave(activity).set("##手機號碼", "0912345678");
        org.json.JSONArray rows = new org.json.JSONArray()
                .put(row("參數名稱", "金額", "Tag名稱", "金額", "型態", "N", "必須輸入", "Y", "不可為零", "Y"))
                .put(row("顯示控制項", "C", "參數名稱", "職業", "Tag名稱", "職業", "必須輸入", "Y", "代碼類別", "職業"))
                .put(row("參數名稱", "聯絡電話", "Tag名稱", "聯絡電話", "必須輸入", "Y", "輸入長度", "4", "預設値", "##手機號碼"));
        // init builds the views, and the three inputs sit at positions 1, 3 and 5 of the list.
        ArrayList<View> form = FuckingTool.init(activity, rows);
        FuckingEditText amount = (FuckingEditText) form.get(1);
        FuckingSpinner job = (FuckingSpinner) form.get(3);
        // The default has ten digits, more than the field's length of 4, so the field stays empty.
        assertEquals("", ((TextView) form.get(5)).getText().toString());

        // checkValue returns true when a check fails and has shown its message, and false when all
        // checks pass.
        assertTrue(FuckingTool.checkValue(activity, form));
        assertEquals("金額 不可空白", confirm("不可空白"));
        amount.setText("0");
        assertTrue(FuckingTool.checkValue(activity, form));
        assertEquals("金額 不可為零", confirm("不可為零"));
        amount.setText("1200");
        assertTrue(FuckingTool.checkValue(activity, form));
        assertEquals("職業 不可空白", confirm("不可空白"));
        job.setSelection(1);
        assertFalse(FuckingTool.checkValue(activity, form));
        // Arguments hold 1200, the key 01 for the picker, and the saved phone for 聯絡電話 even though
        // its field is empty.
        assertEquals("{\"金額\":\"1200\",\"職業\":\"01\",\"聯絡電話\":\"0912345678\"}",
                FuckingTool.getValue(activity, form).get("Arguments"));
    }
}
