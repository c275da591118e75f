/*
 * Drives the application form end to end under Robolectric: each test logs in, opens a menu entry
 * and works the resulting ApplicationActivity against a WsServer whose address reaches the app
 * through the fartrust.ws.url system property. openForm, submit and sendCase are shared steps,
 * kept static so they can be called from other tests. Each step waits on Screen helpers for the
 * asynchronous service replies before it asserts anything. serve swaps the server for one built
 * from edited data, so a test must call it before opening any screen. The @After step drains
 * outstanding work before it stops the server.
 */
package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ws.WsServer;

/**
 * The standard form from the home menu (額度申請), against the web service stand-in: its fields
 * from the form rows, the prefill, a picker's dynamic fields, the terms box and its link, the
 * checks' messages, the extra button, the submit that the stand-in turns into a case and the
 * reply's routing.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationFormTest {

    /**
     * serve can replace this within a test, so stopServer always stops whichever instance is
     * current.
     */
    private WsServer server;

    @Before
    public void startServer() throws Exception {
        server = new WsServer();
        // This is set before any screen opens, since every test logs in only after this step.
        System.setProperty("fartrust.ws.url", server.url());
    }

    @After
    public void stopServer() throws InterruptedException {
        // the calls still under way finish and post their replies, and ButterKnife's click
        // debounce resets, before the server goes and the next test starts
        Screen.finishTasks();
        server.stop();
    }

    /**
     * Logs in, opens the named menu entry and returns the form once view 118773 exists. That view
     * appears only after the form's rows arrive, and the 200 ms settle lets the posts still queued
     * run before callers assert.
     */
    static ApplicationActivity openForm(String menuName) throws Exception {
        IndexActivity index = Screen.login("A123456789", "Test1234");
        Screen.menu(index, menuName);
        ApplicationActivity form = Screen.next(index, ApplicationActivity.class);
        Screen.await(() -> form.findViewById(118773) != null, "the form");
        Screen.settle(200);
        return form;
    }

    /**
     * Clicks view 118773 and waits until the open dialog shows exactly this message, then presses
     * OK so the next step starts with no dialog. Only an exact match ends the wait.
     */
    static void submit(Activity form, String message) throws InterruptedException {
        form.findViewById(118773).performClick();
        Screen.await(() -> message.equals(Screen.dialogMessage()), "the message " + message);
        Screen.ok();
    }

    /** Agrees to the terms, asks for amount with the first 職業 choice and sends the case, up to its message. */
    static void sendCase(Activity form, String amount) throws InterruptedException {
        // The checkbox comes first, because without it the checks stop at the terms message, as
        // creditApplication shows.
        form.findViewById(R.id.checkbox).performClick();
        Screen.field(form, "申請金額").setText(amount);
        // Index 1 is the first real choice and index 0 is the blank entry, as the count of one in
        // pickerWithoutCodes shows.
        Screen.find(form.getWindow().getDecorView(), FuckingSpinner.class, s -> "職業".equals(s.Name())).setSelection(1);
        Screen.settle(200);
        form.findViewById(118773).performClick();
        // Matches on the prefix because the message goes on past it. The dialog stays open, so
        // callers dismiss it themselves, as unknownStepAfterTheCase does before it waits on the
        // next dialog.
        Screen.await(() -> Screen.dialogMessage() != null && Screen.dialogMessage().startsWith("申請已送出"), "the case");
    }

    @Test
    public void creditApplication() throws Exception {
        ApplicationActivity form = openForm("額度申請");
        // DISPLAY_DATA prefill from the account, dynamic fields hidden until the picker chooses
        assertEquals("0912345678", Screen.field(form, "手機號碼").getText().toString());
        FuckingEditText company = Screen.field(form, "公司名稱");
        FuckingEditText practice = Screen.field(form, "執業項目");
        // Both dynamic fields start hidden. Choosing 職業 index 2 below shows only 公司名稱 and leaves
        // 執業項目 hidden.
        assertEquals(View.GONE, company.getVisibility());
        assertEquals(View.GONE, practice.getVisibility());

        // The checks report one at a time: the terms box first, then empty required fields, then
        // fields the picker revealed. Each submit exposes the next message.
        submit(form, "請先勾選同意告知事項");
        form.findViewById(R.id.checkbox).performClick();
        submit(form, "申請金額 不可空白");
        Screen.field(form, "申請金額").setText("30000");
        FuckingSpinner job = Screen.find(form.getWindow().getDecorView(), FuckingSpinner.class, s -> "職業".equals(s.Name()));
        // Index 2 is used rather than 1 so that 公司名稱 appears; sendCase uses index 1, which gets
        // through without it.
        job.setSelection(2);
        Screen.settle(200);
        assertEquals(View.VISIBLE, company.getVisibility());
        assertEquals(View.GONE, practice.getVisibility());
        submit(form, "公司名稱 不可空白");
        company.setText("遠東百貨");

        // the terms link opens the announcement the menu named
        TextView term = form.findViewById(R.id.term);
        // The term text carries a ClickableSpan, and calling its onClick directly needs no
        // laid-out touch position.
        ClickableSpan[] link = ((Spanned) term.getText()).getSpans(0, term.length(), ClickableSpan.class);
        link[0].onClick(term);
        // Robolectric records started intents instead of launching them, so the announcement is
        // read from the shadow and the form stays in front.
        Intent announce = shadowOf(form).getNextStartedActivity();
        assertEquals(AnnounceActivity.class.getName(), announce.getComponent().getClassName());
        assertEquals("聲明條款_額度申請", announce.getStringExtra("string"));

        // The form is still the active screen after the link, so the same view sends the case.
        form.findViewById(118773).performClick();
        Screen.await(() -> Screen.dialogMessage() != null && Screen.dialogMessage().startsWith("申請已送出"), "the case");
        Screen.ok();
        // the reply names the case's receipt page (ExecuteURL) and the SMS step after it (ExecuteFunc)
        Intent otp = shadowOf(form).getNextStartedActivity();
        assertEquals(OtpActivity.class.getName(), otp.getComponent().getClassName());
        Intent receipt = shadowOf(form).getNextStartedActivity();
        assertEquals(BlankActivity.class.getName(), receipt.getComponent().getClassName());
        assertTrue(receipt.getStringExtra("url").endsWith("/receipt.png"));
        // After routing the reply, the form finishes itself with RESULT_OK.
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    /** Restarts the stand-in on its data file, changed by edit, and points the app at it. */
    private void serve(java.util.function.Consumer<com.google.gson.JsonObject> edit) throws Exception {
        // The old server stops first, then a new one starts on the data that Screen.data returns
        // after edit has run on it. The property then points the app at the new URL.
        server.stop();
        server = new WsServer(Screen.data(edit));
        System.setProperty("fartrust.ws.url", server.url());
    }

    /**
     * The service names a step after the case that the app does not know: once its message is
     * closed, the failure is shown (as it is when the reply has no message).
     */
    @Test
    public void unknownStepAfterTheCase() throws Exception {
        // Every function whose 選單名稱 is 額度申請 is given a 後續功能 that the app has no handler for.
        serve(data -> {
            for (com.google.gson.JsonElement f : data.getAsJsonArray("functions"))
                if ("額度申請".equals(f.getAsJsonObject().get("選單名稱").getAsString()))
                    f.getAsJsonObject().addProperty("後續功能", "無此功能");
        });
        ApplicationActivity form = openForm("額度申請");
        sendCase(form, "30000");
        // Closes the case's message, which sendCase left open; the failure is shown only after
        // that.
        Screen.ok();
        Screen.await(() -> "發生未知的錯誤".equals(Screen.dialogMessage()), "the failure shown");
    }

    /** A picker whose code table the service does not send offers only the blank choice. */
    @Test
    public void pickerWithoutCodes() throws Exception {
        // Points the 職業 row's 代碼類別 at a table the service does not have. The has check skips rows
        // without Tag名稱, so getAsString is never called on a missing key.
        serve(data -> {
            for (com.google.gson.JsonElement r : data.getAsJsonObject("forms").getAsJsonObject("額度申請").getAsJsonArray("Row"))
                if (r.getAsJsonObject().has("Tag名稱") && "職業".equals(r.getAsJsonObject().get("Tag名稱").getAsString()))
                    r.getAsJsonObject().addProperty("代碼類別", "無此代碼");
        });
        ApplicationActivity form = openForm("額度申請");
        FuckingSpinner job = Screen.find(form.getWindow().getDecorView(), FuckingSpinner.class, s -> "職業".equals(s.Name()));
        // The single item is the blank choice, so the picker cannot be given a value.
        assertEquals(1, job.getAdapter().getCount());
        form.findViewById(R.id.checkbox).performClick();
        Screen.field(form, "申請金額").setText("30000");
        // With the picker left blank, the required check names 職業 instead of sending the case.
        submit(form, "職業 不可空白");
    }

    /** The form's extra button (Buttons.Row) with a 登入 function goes back to the login screen. */
    @Test
    public void extraButtonLogsOut() throws Exception {
        ApplicationActivity form = openForm("額度申請");
        TextView button = form.findViewById(118774);
        assertEquals("重新登入", button.getText().toString());
        button.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // The form closes after starting LoginActivity, so no form is left behind the login
        // screen.
        assertTrue(form.isFinishing());
    }

    /**
     * The annex screen from a form button: a case re-opened from 進件查詢 (進件重傳) has an 附件
     * button (FTWS022), which hands the case's fields on; this case has no attachments yet, which
     * the service says.
     */
    @Test
    public void annexFromTheResendForm() throws Exception {
        IndexActivity index = Screen.login("A123456789", "Test1234");
        Screen.menu(index, "進件查詢");
        AppSearchActivity search = Screen.next(index, AppSearchActivity.class);
        RecyclerView rows = search.findViewById(R.id.recyclerView);
        // Exactly one row is expected before position 0 is clicked.
        Screen.await(() -> rows.getAdapter() != null && rows.getChildCount() == 1, "the list");
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        // Robolectric does not launch started activities, so the resend form is built by hand from
        // the recorded intent.
        ApplicationActivity form = Robolectric.buildActivity(ApplicationActivity.class, intent).setup().get();
        // The button exists only after the form's rows arrive, which is why the find is repeated
        // inside the wait.
        Screen.await(() -> Screen.find(form.getWindow().getDecorView(), FuckingButton.class, b -> "附件".equals(b.Name())) != null, "the form");

        Screen.find(form.getWindow().getDecorView(), FuckingButton.class, b -> "附件".equals(b.Name())).performClick();
        Intent annex = shadowOf(form).getNextStartedActivity();
        assertEquals(AnnexActivity.class.getName(), annex.getComponent().getClassName());
        // title and data are parallel lists, so the index of H_案件編號 in title picks the case number
        // out of data.
        assertEquals("C20240301002", annex.getStringArrayListExtra("data").get(annex.getStringArrayListExtra("title").indexOf("H_案件編號")));
        // AnnexActivity is also built by hand, and its service call produces the no-attachment
        // dialog.
        Robolectric.buildActivity(AnnexActivity.class, annex).setup();
        Screen.await(() -> "此案件沒有附件".equals(Screen.dialogMessage()), "the service's answer");
    }
}
