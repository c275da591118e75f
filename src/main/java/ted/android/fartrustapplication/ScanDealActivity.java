/*
 * Runs the scan step of a deal. onCreate reads the name, url and code extras and looks up the
 * stored JSON entry for code. It then sends an FTWS011B request carrying the saved token, and only
 * when that request answers does checkPermission run, followed by setScan, which starts continuous
 * barcode decoding. Each scan pauses the camera and parses the text with _XML.toJSONObject. A
 * payload holding the 確認分期交易 key opens DealActivity; any other payload shows an error dialog whose
 * callback resumes scanning. An OK result from DealActivity closes this screen too, and onResume
 * and onPause keep the camera tied to the activity lifecycle.
 */
package ted.android.fartrustapplication;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanDealActivity extends AppCompatActivity {
    /**
     * Alias for this, used inside the anonymous BarcodeCallback and the lambdas, where a bare this
     * would not be the activity.
     */
    private final AppCompatActivity activity = this;
    /**
     * Request code for the camera permission request; onRequestPermissionsResult only acts when
     * this value comes back.
     */
    private final int PERMISSION_CAMERA = 5566;
    private final String[] permission = {Manifest.permission.CAMERA};
    /**
     * Passed on unchanged to DealActivity as its url extra.
     */
    private String url;
    /**
     * Created only in setScan, the same method that starts decoding, so barcodeResult never runs
     * before it exists.
     */
    private BeepManager manager;
    private MySave save;
    @BindView(R.id.mid) AppCompatTextView mid;
    @BindView(R.id.scanView) DecoratedBarcodeView scanView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_scan_deal);
        ButterKnife.bind(activity);

        // Must exist before checkFido, which reads both the stored entry and the token from it.
        save = new MySave(activity);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            mid.setText(extras.getString("name"));
            url = extras.getString("url");
            try {
                // If the stored entry is not valid JSON, the exception lands in the catch below,
                // so no request is sent and the camera is never started.
                checkFido(extras.getString("code"));
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @OnClick(R.id.cancel) void cancel() {
        finish();
    }

    /**
     * Turns the stored entry for code into its 自定功能代碼 value and posts it with the login info as
     * two JSON-string fields, LoginInfo and Arguments.
     */
    private void checkFido(String code) throws JSONException {
        JSONObject object = new JSONObject(save.get(code));
        HashMap<String, String> body = new HashMap<>();
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("程式代碼", "YOUR_APP_ID");
        loginInfo.put("免驗證通行碼", save.getToken());
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "YOUR_APP_ID");
        arguments.put("自定功能代碼", object.getString("自定功能代碼"));
        body.put("LoginInfo", loginInfo.toString());
        body.put("Arguments", arguments.toString());
        // The response body is ignored; getting an answer is enough to move on to the permission
        // check.
        new ApiTask(activity, "FTWS011B", body, response -> checkPermission()).start();
    }

    private void checkPermission() {
        // When permission is already granted, scanning starts at once; otherwise the answer
        // arrives later in onRequestPermissionsResult with PERMISSION_CAMERA.
        if(ContextCompat.checkSelfPermission(activity, permission[0]) == PackageManager.PERMISSION_GRANTED) setScan();
        else ActivityCompat.requestPermissions(activity, permission, PERMISSION_CAMERA);
    }

    private void setScan() {
        // Decoding is continuous, so the callback can fire again and again; barcodeResult pauses
        // the view to handle one code at a time.
        scanView.decodeContinuous(callback);
        scanView.getCameraSettings().setAutoFocusEnabled(true);
        manager = new BeepManager(activity);
    }

    private final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            manager.playBeepSoundAndVibrate();
            // Pausing first means no second result arrives while the dialog or DealActivity is
            // showing; the error paths resume through the dialog callback.
            scanView.pause();
            if((result != null) && (result.getText() != null)) {
                String text = result.getText();
                try {
                    JSONObject object = _XML.toJSONObject(text);
                    Log.w("ted", "scan = " + object);
                    if(object.has("確認分期交易")) {
                        Intent intent = new Intent(activity, DealActivity.class);
                        intent.putExtra("content", object.toString());
                        intent.putExtra("title", mid.getText().toString());
                        intent.putExtra("url", url);
                        // Request code 87 is the one onActivityResult checks before finishing.
                        startActivityForResult(intent, 87);
                    }
                    else MyTool.showDialog(activity, R.string.qr_error, false, () -> scanView.resume());
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    MyTool.showDialog(activity, R.string.qr_error, false, () -> scanView.resume());
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // On a cancelled deal this screen stays open, and onResume restarts the scanner when the
        // user comes back.
        if(resultCode != Activity.RESULT_OK) return;

        // the deal screen finished successfully, so this screen closes too
        if(requestCode == 87) finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == PERMISSION_CAMERA) {
            // Granted starts scanning. A denial where the system will no longer show a rationale
            // (for example after "don't ask again") offers the app's settings page. Any other
            // denial shows a dialog that asks again through checkPermission.
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) setScan();
            else if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]))
                MyTool.showDialog(activity, R.string.setting_permission, true, () -> {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Points the settings screen at this app's own package.
                    intent.setData(Uri.fromParts("package", BuildConfig.APPLICATION_ID, null));
                    startActivity(intent);
                });
            else if(grantResults[0] != PackageManager.PERMISSION_GRANTED)
                MyTool.showDialog(activity, R.string.allow_permission, true, this::checkPermission);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts the camera each time the screen becomes visible, including on return from
        // DealActivity or the settings page.
        scanView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases the camera while the screen is hidden.
        scanView.pause();
    }
}
