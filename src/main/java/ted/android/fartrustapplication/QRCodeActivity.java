/*
 * Shows a titled screen with a code view built from intent extras. onCreate reads "title" and
 * "qrCode", then setQrView passes the string to qrView.init with the QR_CODE format; the back
 * button closes the screen. setQrView runs even without extras, and qrCode is then null.
 */
package ted.android.fartrustapplication;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.BarcodeFormat;

public class QRCodeActivity extends AppCompatActivity {
    private final AppCompatActivity activity = this;
    @BindView(R.id.mid)
    AppCompatTextView title;

    @BindView(R.id.qrView)
    FuckingQRView qrView;

    private String qrCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_qrcode);
        ButterKnife.bind(activity);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            title.setText(bundle.getString("title"));
            qrCode = bundle.getString("qrCode");
        }

        setQrView();
    }

    private void setQrView() {
        qrView.init(BarcodeFormat.QR_CODE, qrCode);
    }

    @OnClick({R.id.back})
    void back() {
        finish();
    }
}
