/*
 * Scans a barcode with the camera once the camera permission is granted and returns its text.
 * onCreate reads the caller's index and checks the permission; a grant, at once or from the
 * request, calls setScan to start continuous decoding. On a decoded text the callback beeps,
 * pauses the view and shows the text in a dialog whose action returns index and content with
 * RESULT_OK.
 */
package ted.android.fartrustapplication;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class ScanActivity extends AppCompatActivity {
    private final AppCompatActivity activity = this;
    /**
     * Request code that onRequestPermissionsResult checks to recognise this activity's own camera
     * request.
     */
    private final int PERMISSION_CAMERA = 5566;
    private final String[] permission = new String[]{Manifest.permission.CAMERA};
    @BindView(R.id.scanView)
    DecoratedBarcodeView scanView;
    /**
     * Passed back to the caller unchanged with the scanned text.
     */
    private int index;
    private BeepManager manager;
    private final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            manager.playBeepSoundAndVibrate();
            // Pausing stops further decodes while the dialog is up; the dialog's action resumes
            // the view before finishing.
            scanView.pause();
            if (result != null) {
                String content = result.getText();
                if (content != null) {
                    MyTool.showDialog(activity, content, false, () -> {
                        scanView.resume();
                        Intent intent = new Intent();
                        intent.putExtra("index", index);
                        intent.putExtra("content", content);
                        setResult(RESULT_OK, intent);
                        finish();
                    });
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_scan);
        ButterKnife.bind(activity);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            index = bundle.getInt("index");
        }
        checkPermission();
    }

    private void checkPermission() {
        if (ContextCompat.checkSelfPermission(activity, permission[0]) == PackageManager.PERMISSION_GRANTED) {
            setScan();
        } else {
            ActivityCompat.requestPermissions(activity, permission, PERMISSION_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CAMERA) {
            // Only the camera is requested, so the first grant result decides.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setScan();
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                    // Permission permanently denied: send the user to the app's settings page
                    MyTool.showDialog(activity, R.string.setting_permission, true, () -> {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    });
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // While the system can still ask again, the dialog's action calls
                    // checkPermission, repeating the request until it is granted or permanently
                    // denied.
                    MyTool.showDialog(activity, R.string.allow_permission, true, this::checkPermission);
                }
            }
        }
    }

    private void setScan() {
        // The callback beeps through manager, so both are set up together here; until setScan
        // runs, nothing is decoded and manager stays null.
        scanView.decodeContinuous(callback);
        manager = new BeepManager(activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanView.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scan view gets the key first; only keys it does not consume reach the default
        // handling.
        return scanView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
