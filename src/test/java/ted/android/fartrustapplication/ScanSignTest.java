/*
 * Tests the form's scan and sign buttons on an ApplicationActivity opened through
 * ApplicationFormTest.openForm. Each tap starts a child screen for a result. The test builds that
 * child from the recorded request, drives it, and returns its result to the form with
 * receiveResult before checking the form's fields. No camera runs, so decode pushes a result
 * straight into the barcode view's callback, and signing draws a stroke with touch events. Finally
 * the form is sent, and the recommended code is read back from the case the server kept.
 */
package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import standin.ws.Kept;
import standin.ws.WsServer;

/**
 * Scanning into a form field (ScanActivity; the camera is the device, so the decoded barcode is
 * handed to the scanner's callback as its decoder would) and signing (SignActivity, the bitmap
 * back into the form's SignBoard, clear), then the form submitted with both.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanSignTest {

    /**
     * A new server for each test, stopped in stopServer only after pending tasks are drained.
     */
    private WsServer server;

    @Before
    public void startServer() throws Exception {
        server = new WsServer();
        System.setProperty("fartrust.ws.url", server.url());
        // The camera is granted by default; the scan test revokes it on purpose for its first
        // attempt and grants it again afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() throws InterruptedException {
        // the calls still under way finish and post their replies, and ButterKnife's click
        // debounce resets, before the server goes and the next test starts
        Screen.finishTasks();
        server.stop();
    }

    /**
     * The decoder's result for a barcode holding text, delivered to the view's callback. The
     * device is on silent: under Robolectric the beep's sound file can't be closed (its
     * FileDescriptor access needs java.io opened to it).
     */
    static void decode(Activity scanner, String text) {
        ((BeepManager) ReflectionHelpers.getField(scanner, "manager")).setBeepEnabled(false);
        // The barcode view keeps the callback its decoder would call in a private field, so the
        // field is read by reflection.
        DecoratedBarcodeView view = scanner.findViewById(R.id.scanView);
        BarcodeCallback callback = ReflectionHelpers.getField(view.getBarcodeView(), "callback");
        // The result has no raw bytes or points and its source image is null, so only the text and
        // the QR format carry information.
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    /**
     * Sends one continuous stroke as three events that share the down time t: down at (10,10),
     * move to (60,40) 10 ms later, and up at (120,20) 20 ms later.
     */
    private static void stroke(View board) {
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 20, 0));
    }

    /** Runs the child screen the form started and hands its result back. */
    private static <T extends Activity> T open(Activity form, Class<T> type, int requestCode) {
        // The form must have started the child for a result; the request code tells which child is
        // answering, 87 for scanning and 78 for signing here.
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        assertEquals(requestCode, request.requestCode);
        // The child is built from the very intent the form sent, so extras such as index and
        // bitmap reach it.
        return Robolectric.buildActivity(type, request.intent).setup().get();
    }

    private static void back(Activity form, Activity child) {
        // Hands the child's result code and data to the form's onActivityResult. The child's own
        // intent is passed so Robolectric can match it to the recorded request and its request
        // code.
        shadowOf(form).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @Test
    public void scanAndSignIntoTheForm() throws Exception {
        ApplicationActivity form = ApplicationFormTest.openForm("額度申請");
        View root = form.getWindow().getDecorView();
        // Fields are located by their Name(); the scan and sign buttons are located by their tags
        // "S" and "W".
        FuckingTextView code = Screen.find(root, FuckingTextView.class, v -> "推薦碼".equals(v.Name()));
        SignBoard board = Screen.find(root, SignBoard.class, v -> "簽名".equals(v.Name()));

        // camera refused for good: the scanner sends the user to this app's settings page
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Screen.find(root, AppCompatButton.class, b -> "S".equals(b.getTag())).performClick();
        ScanActivity refused = open(form, ScanActivity.class, 87);
        // Simulates the permission reply directly, with request code 5566 and DENIED; the scanner
        // then shows a dialog, and its OK opens this app's details page in the system settings.
        refused.onRequestPermissionsResult(5566, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        Screen.ok();
        Intent settings = shadowOf(refused).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The "package:" URI names this app's own package.
        assertEquals("package:" + form.getPackageName(), settings.getData().toString());
        refused.finish();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Screen.find(root, AppCompatButton.class, b -> "S".equals(b.getTag())).performClick();
        ScanActivity scan = open(form, ScanActivity.class, 87);
        // The decoded text first shows in a dialog; OK finishes the scanner with its result, and
        // back() copies that result into the recommended-code field.
        decode(scan, "REF-2024-0001");
        assertEquals("REF-2024-0001", Screen.dialogMessage());
        Screen.ok();
        assertTrue(scan.isFinishing());
        back(form, scan);
        assertEquals("REF-2024-0001", code.getText().toString());

        AppCompatButton sign = Screen.find(root, AppCompatButton.class, b -> "W".equals(b.getTag()));
        sign.performClick();
        SignActivity pad = open(form, SignActivity.class, 78);
        stroke(pad.findViewById(R.id.signBoard));
        pad.findViewById(R.id.ok).performClick();
        back(form, pad);
        // After OK the board holds a bitmap returned from the sign screen.
        assertNotNull(board.Bitmap());

        // signing again hands the signature over; clearing it empties the form's board
        sign.performClick();
        pad = open(form, SignActivity.class, 78);
        // Opening the sign screen again passes the form's current signature as PNG bytes in the
        // "bitmap" extra.
        assertNotNull(pad.getIntent().getByteArrayExtra("bitmap"));
        pad.findViewById(R.id.clear).performClick();
        pad.findViewById(R.id.ok).performClick();
        back(form, pad);
        // Clear followed by OK returns the clear flag with the board's index, and the form empties
        // that board, so its bitmap becomes null.
        assertNull(board.Bitmap());

        ApplicationFormTest.sendCase(form, "12000");
        // Kept.lastCase reads the named field from the last case the server received, proving the
        // scanned code was submitted.
        assertEquals("REF-2024-0001", Kept.lastCase(server, "推薦碼"));
    }
}
