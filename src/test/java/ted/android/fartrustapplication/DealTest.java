/*
 * Drives instalment deals from a scanned code to their outcome against a WsServer started for each
 * test, whose url reaches the app through the fartrust.ws.url system property. scanner logs in and
 * opens the scan screen, qr asks the server's service for a new deal's code, and
 * ScanSignTest.decode feeds that code to the scanner. deal and started pick up the screen an
 * activity started for a result and build it with Robolectric. message waits for a dialog's exact
 * text and presses OK. Started screens are not run on their own, so each test builds them and
 * hands results back with receiveResult.
 */
package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.miterio.fidouaf.FidoTestSupport;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import standin.ws.WsServer;

/**
 * Instalment deals from the home menu (掃碼分期 → ScanDealActivity): a shop's QR code opens
 * DealActivity, which is confirmed with the password (→ SuccessActivity) or with FIDO (ending at
 * the licence refusal and its report); the 180 s countdown's polling and its status branches.
 */
@RunWith(RobolectricTestRunner.class)
public class DealTest {

    /**
     * A new server for each test; qr reaches its service to create deals, and stopServer stops it.
     */
    private WsServer server;

    @Before
    public void startServer() throws Exception {
        server = new WsServer();
        // Set before any activity is built, so every call of this test goes to this server.
        System.setProperty("fartrust.ws.url", server.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Reset before each test, so each one starts from the same FIDO support state.
        FidoTestSupport.reset();
    }

    @After
    public void stopServer() throws InterruptedException {
        // the calls still under way finish and post their replies, and ButterKnife's click
        // debounce resets, before the server goes and the next test starts
        Screen.finishTasks();
        // Stopped only after Screen.finishTasks, so replies still under way do not meet a closed
        // server.
        server.stop();
    }

    /** The QR code a shop shows for a deal it has just made at the service (the stand-in's shop side). */
    private String qr(String item, String amount) throws Exception {
        // newDeal returns an array, and its first element is the text the scanner decodes. With
        // 36000 over 12 instalments, the deal screen shows 3000 per instalment.
        return server.service.newDeal(Map.of("特約商店", "遠東百貨", "商品內容", item, "交易金額", amount, "分期期數", "12"))[0];
    }

    /**
     * Logs in with password Test1234 and opens the 掃碼分期 menu entry. It returns only once the scan
     * screen's manager field is set through reflection, so no code is decoded before the scanner
     * exists.
     */
    private static ScanDealActivity scanner(String account) throws InterruptedException {
        IndexActivity index = Screen.login(account, "Test1234");
        Screen.menu(index, "掃碼分期");
        ScanDealActivity scan = Screen.next(index, ScanDealActivity.class);
        Screen.await(() -> ReflectionHelpers.getField(scan, "manager") != null, "the scanner");
        return scan;
    }

    /** The deal screen the scan started, shown from the stand-in's rows. */
    private static DealActivity deal(Activity scan) throws InterruptedException {
        // A one-element array lets the lambda keep the start it found for use after await returns.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // A request code of 0 or more skips plain starts, which are recorded with -1.
        Screen.await(() -> (next[0] = shadowOf(scan).getNextStartedActivityForResult()) != null && next[0].requestCode >= 0, "the deal");
        assertEquals(DealActivity.class.getName(), next[0].intent.getComponent().getClassName());
        // The scan screen must start the deal with request code 87; any other start fails here.
        assertEquals(87, next[0].requestCode);
        return show(next[0].intent);
    }

    private static DealActivity show(Intent intent) throws InterruptedException {
        // setup runs the create, start and resume steps. The rows come from the service
        // afterwards, so the wait on 商品內容 keeps callers from reading empty fields.
        DealActivity deal = Robolectric.buildActivity(DealActivity.class, intent).setup().get();
        Screen.await(() -> Screen.field(deal, "商品內容") != null, "the deal's rows");
        return deal;
    }

    private static void message(String text) throws InterruptedException {
        // Waits for this exact text, then presses OK, so the next step begins with no dialog open.
        Screen.await(() -> text.equals(Screen.dialogMessage()), text);
        Screen.ok();
    }

    /** Runs the screen the activity started for a result and gives it. */
    private static <T extends Activity> T started(Activity activity, Class<T> type) throws InterruptedException {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // plain starts (request code -1) are recorded too; the newest start for a result is the one
        Screen.await(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null && next[0].requestCode >= 0, type.getSimpleName());
        assertEquals(type.getName(), next[0].intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0].intent).setup().get();
    }

    @Test
    public void scanConfirmWithPasswordAndSucceed() throws Exception {
        ScanDealActivity scan = scanner("A123456789");
        // A plain link and an XML payload are both refused with 無法辨識此條碼, and the same scan screen
        // goes on to take the real code.
        ScanSignTest.decode(scan, "https://shop.example/pay?id=1");
        message("無法辨識此條碼");
        ScanSignTest.decode(scan, "<付款><金額>100</金額></付款>");
        message("無法辨識此條碼");
        ScanSignTest.decode(scan, qr("筆記型電腦", "36000"));

        DealActivity deal = deal(scan);
        assertEquals("筆記型電腦", Screen.field(deal, "商品內容").getText().toString());
        // 36000 / 12 = 3000 per instalment.
        assertEquals("3000", Screen.field(deal, "每期金額").getText().toString());
        // A123456789 confirms with a password, so the password field is shown.
        assertEquals(View.VISIBLE, deal.findViewById(R.id.password).getVisibility());

        deal.findViewById(R.id.confirm).performClick();
        // Confirming before the consent checkbox is ticked gives this message, and nothing is
        // started.
        message("請先勾選同意聲明條款");
        deal.findViewById(R.id.checkbox).performClick();
        EditText password = deal.findViewById(R.id.password);
        password.setText("Test123");
        deal.findViewById(R.id.confirm).performClick();
        // A wrong password is refused, and the field stays open for another try.
        message("密碼錯誤");
        password.setText("Test1234");
        deal.findViewById(R.id.confirm).performClick();

        SuccessActivity success = started(deal, SuccessActivity.class);
        Screen.await(() -> Screen.describe(success).contains("筆記型電腦"), "the completed deal");
        assertTrue(Screen.describe(success).contains("36000"));
        success.findViewById(R.id.close).performClick();
        // The success screen's result is handed to the deal by hand. The deal then finishes, and
        // its result code, passed on to the scan screen, closes that screen too.
        shadowOf(deal).receiveResult(success.getIntent(), shadowOf(success).getResultCode(), shadowOf(success).getResultIntent());
        assertTrue(deal.isFinishing());
        shadowOf(scan).receiveResult(deal.getIntent(), shadowOf(deal).getResultCode(), null);
        assertTrue(scan.isFinishing());
    }

    /** A FIDO account confirms without its password; the authenticator's licence refusal is reported and the deal stays open. */
    @Test
    public void confirmWithFidoEndsAtTheLicenceRefusal() throws Exception {
        // B223456789 confirms with FIDO, so the password group is hidden.
        ScanDealActivity scan = scanner("B223456789");
        ScanSignTest.decode(scan, qr("平板電腦", "18000"));
        DealActivity deal = deal(scan);
        // Gives the screen 200 ms to settle which confirmation it shows before the group is
        // checked.
        Screen.settle(200);
        assertEquals(View.GONE, deal.findViewById(R.id.group).getVisibility());
        deal.findViewById(R.id.checkbox).performClick();
        deal.findViewById(R.id.confirm).performClick();
        Screen.await(() -> Screen.dialogMessage() != null && Screen.dialogMessage().startsWith("交易驗證失敗："), "the report");
        // The report is the prefix, five digits starting 251, a comma, then a message.
        assertTrue(Screen.dialogMessage(), Screen.dialogMessage().matches("交易驗證失敗：251\\d\\d,.+"));
        Screen.ok();
        // After OK, the home screen is started with isShow false (the lookup defaults to true, so
        // false must have been set), and the deal screen finishes.
        Intent next = shadowOf(deal).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("isShow", true));
        assertTrue(deal.isFinishing());
    }

    /**
     * The countdown polls the deal's status every 10 s: confirmed elsewhere (11) opens the success
     * screen, cancelled elsewhere (01) says so and closes, still pending at 0 (00) cancels it.
     */
    @Test
    public void countdownStatusBranches() throws Exception {
        ScanDealActivity scan = scanner("A123456789");
        ScanSignTest.decode(scan, qr("筆記型電腦", "36000"));
        DealActivity waiting = deal(scan);
        // the same deal confirmed from a second screen
        DealActivity other = show(waiting.getIntent());
        other.findViewById(R.id.checkbox).performClick();
        ((EditText) other.findViewById(R.id.password)).setText("Test1234");
        other.findViewById(R.id.confirm).performClick();
        started(other, SuccessActivity.class);
        // Ten seconds of main-looper time bring the waiting screen's next poll, which finds the
        // deal confirmed and opens its own success screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        started(waiting, SuccessActivity.class);

        ScanSignTest.decode(scan, qr("平板電腦", "18000"));
        DealActivity cancelled = deal(scan);
        DealActivity canceller = show(cancelled.getIntent());
        canceller.findViewById(R.id.cancel).performClick();
        // The cancel must reach the service before the poll, so the test waits for the cancelling
        // screen to close first.
        Screen.await(canceller::isFinishing, "the cancel");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        message("交易已取消");
        assertTrue(cancelled.isFinishing());

        ScanSignTest.decode(scan, qr("冷氣機", "24000"));
        DealActivity late = deal(scan);
        // The countdown shows 02:59 once the deal screen is up.
        assertEquals("02:59", ((android.widget.TextView) late.findViewById(R.id.time)).getText().toString());
        // 181 s runs the 180 s countdown to 00:00. The screen then cancels the deal and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        Screen.await(late::isFinishing, "the time-out's cancel");
        assertEquals("00:00", ((android.widget.TextView) late.findViewById(R.id.time)).getText().toString());
        // the deal is cancelled now: shown again, its first poll says so
        DealActivity again = show(late.getIntent());
        // The reopened screen's first poll, at 10 s, already finds the deal cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        message("交易已取消");
        assertTrue(again.isFinishing());
    }
}
