/*
 * Static helpers for the screens: dp conversion, font-scale pinning, dialogs that may be shown
 * from any thread, defaults looked up in MySave, file copying and Base64, deep-link decryption and
 * notification ids. For FIDO, each public entry point first gets an initialised client from
 * fidoClient and stops if that failed. Flows that use the server then ask fidoToken for a token
 * and a transaction id and fill the SDK request with them. Every outcome reaches the caller's
 * fidoResponse as success() or fail(code, msg). Background work always posts its result back to
 * the main thread.
 */
package ted.android.fartrustapplication;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.miterio.cgfidosdk.flow.FlowProcessor;
import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.msg.AuthFail;
import com.miterio.cgfidosdk.msg.AuthRequestBody;
import com.miterio.cgfidosdk.msg.AuthSuccess;
import com.miterio.cgfidosdk.msg.DeRegFail;
import com.miterio.cgfidosdk.msg.DeRegRequestBody;
import com.miterio.cgfidosdk.msg.DeRegSuccess;
import com.miterio.cgfidosdk.msg.RegRequestBody;
import com.miterio.cgfidosdk.msg.TransactionData;
import com.miterio.cgfidosdk.sdk.AuthCallback;
import com.miterio.cgfidosdk.sdk.CGFidoRpSdk;
import com.miterio.cgfidosdk.sdk.DeRegCallback;
import com.miterio.exception.CGError;
import com.miterio.exception.CGException;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.DeRegisterCallback;
import com.miterio.fidouaf.util.ServerManagerCallBack;

import facets.ClientUtil;
import telvilix.OperatorCallback;
import ted.android.fartrustapplication.fido.GetDeRegTokenBody;
import ted.android.fartrustapplication.fido.GetTokenBody;
import ted.android.fartrustapplication.fido.RpServerManager;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens.
 */
class MyTool {

    /**
     * Receives the files that newFileS managed to copy, on the main thread.
     */
    interface files {
        void onComplete(ArrayList<File> list);
    }

    /**
     * Seeded with the current time in seconds, so a new process starts from a different value than
     * an earlier run did, and then increased by one for each notice.
     */
    private static final AtomicInteger noticeId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    /**
     * Rounds to the nearest pixel: at density 2.75, 10 dp is 27.5, which rounds to 28.
     */
    static int density(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps the layout at the font size it was made for, whatever the system font scale is.
     */
    static void adjustFontScale(AppCompatActivity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        // The configuration is only touched when the user has scaled fonts, for example 1.3 is set
        // back to 1.
        if (configuration.fontScale != 1f) {
            configuration.fontScale = 1f;
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // sp sizes are computed from scaledDensity, so setting it equal to density makes 1 sp
            // the same as 1 dp.
            metrics.scaledDensity = metrics.density;
            activity.getResources().updateConfiguration(configuration, metrics);
        }
    }

    static void showDialog(Context context, int resId, boolean cancelable, Runnable action) {
        showDialog(context, context.getString(resId), cancelable, action);
    }

    /**
     * A message with an OK button that runs action (may be null). A cancelable dialog with an
     * action also gets a cancel button. Safe to call from any thread.
     */
    static void showDialog(Context context, String message, boolean cancelable, Runnable action) {
        // Off the main thread the same call is reposted to the main looper and this one returns at
        // once, so the dialog appears a little later.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> showDialog(context, message, cancelable, action));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            if (action != null)
                action.run();
        });
        // Without an action, OK only closes the dialog, so a cancel button would add nothing; a
        // non-cancelable dialog offers OK alone.
        if (cancelable && action != null)
            builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    static String getText(AppCompatEditText editText) {
        // getText() may return null, which becomes "".
        return editText.getText() == null ? "" : editText.getText().toString();
    }

    /**
     * A default of "##name" is the value saved under that key (e.g. "##手機號碼"); any other text is
     * itself. Never null.
     */
    static String getDefault(Context context, String string) {
        if (string == null)
            return "";
        // The whole string, marker included, is used as the key, so "##手機號碼" is looked up exactly
        // as written and gives "" when nothing was saved.
        if (string.startsWith("##"))
            return new MySave(context).get(string);
        return string;
    }

    /**
     * The file's bytes in Base64, or "" when there is none or it can't be read; a required field
     * (must) tells the user why.
     */
    static String toBase64(Context context, File file, boolean must) {
        int error;
        // A null file is reported as a path error instead of being thrown.
        if (file == null) {
            error = R.string.error_path;
        } else {
            try (InputStream in = new FileInputStream(file)) {
                return Base64.encodeToString(read(in), Base64.NO_WRAP);
            } catch (IOException e) {
                e.printStackTrace();
                error = R.string.error_file;
            } catch (OutOfMemoryError e) {
                error = R.string.error_memory;
            }
        }
        // Optional fields fail quietly and just get "".
        if (must)
            showDialog(context, error, true, null);
        return "";
    }

    static File compressImage(Context context, Bitmap bitmap) throws IOException {
        return compressImage(context, bitmap, false);
    }

    /**
     * Writes bitmap to a new file in the cache: PNG when png is set (signatures keep their
     * transparency), else JPEG.
     */
    static File compressImage(Context context, Bitmap bitmap, boolean png) throws IOException {
        // The name comes from the clock, so each file is new unless another with the same
        // extension was made in the same millisecond.
        File file = new File(context.getCacheDir(), System.currentTimeMillis() + (png ? ".png" : ".jpeg"));
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 80 gives up some detail to save size. PNG is lossless, so its
            // quality of 100 has no effect.
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 80, out);
        }
        return file;
    }

    /**
     * Copies the picked images into cache files off the main thread; files gets them on the main
     * thread. An image that can't be read is left out.
     */
    static void newFileS(Context context, List<Uri> uriS, files files) {
        // The thread uses the application context, so the copy does not keep the calling activity
        // alive.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            ArrayList<File> list = new ArrayList<>();
            for (int i = 0; i < uriS.size(); i++) {
                // The index in the name keeps the files of one batch apart even within a single
                // millisecond.
                File file = new File(app.getCacheDir(), System.currentTimeMillis() + "_" + i + ".jpeg");
                // openInputStream may return null for a Uri it cannot open. The exception this
                // causes, like any other here, skips only that image, and the rest of the batch
                // still copies.
                try (InputStream in = app.getContentResolver().openInputStream(uriS.get(i));
                     OutputStream out = new FileOutputStream(file)) {
                    out.write(read(in));
                    list.add(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Posted even when every copy failed, so the caller always gets a list, possibly
            // empty, and may update views from it.
            new Handler(Looper.getMainLooper()).post(() -> files.onComplete(list));
        }).start();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // For a non-empty buffer read blocks until at least one byte arrives, so > 0 only ends the
        // loop at end of stream (-1).
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Opens url in the app's web screen.
     */
    static void showWebView(Context context, String url) {
        Intent intent = new Intent(context, BlankActivity.class);
        // The address is passed to the web screen in the "url" extra.
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    static String versionName(Context context) {
        try {
            // Gives "" if the package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    static int getNoticeId() {
        // Concurrent callers, such as several NotifyWorker runs, each get a different id.
        return noticeId.incrementAndGet();
    }

    /**
     * Undoes the deep link's argument encryption: URL-safe Base64 of a 16-byte IV followed by
     * AES/CBC/PKCS5Padding ciphertext, keyed by SHA-256 of the setting fartrust.link.key. Gives
     * "" when the text does not decrypt.
     */
    static String decrypt(String string) {
        try {
            // URL_SAFE reads - and _ in place of + and /. For example, 48 decoded bytes are a
            // 16-byte IV followed by two 16-byte cipher blocks.
            byte[] data = Base64.decode(string, Base64.URL_SAFE | Base64.NO_WRAP);
            // SHA-256 turns a setting of any length into the 32-byte key that AES-256 needs.
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest(System.getProperty("fartrust.link.key", "fartrust-link-key").getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // If fewer than 16 bytes were decoded, copyOf pads the IV with zeros. doFinal then
            // gets a negative length and throws, which leads to the catch below.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Malformed Base64, a wrong key and bad padding all end here and return "".
            e.printStackTrace();
            return "";
        }
    }

    static void LOG(String string) {
        // All API traces share the tag api at debug level.
        Log.d("api", string);
    }

    /**
     * Every FIDO helper reports its outcome here. The codes in fail come either from the SDK or
     * from the CGError constants used in this class.
     */
    interface fidoResponse {
        void success();

        void fail(int code, String msg);
    }

    /**
     * The FIDO quick-login authenticator (the biometric one) and the RP server (setting
     * fartrust.rp.url).
     */
    private static final String AAID = "0076#0001";

    /**
     * Read on every call, so a changed system property applies to the next request.
     */
    private static String rpUrl() {
        return System.getProperty("fartrust.rp.url", "https://uaf.example/rp/");
    }

    /**
     * The FIDO client, initialised (licence first); a refusal is reported to response and gives
     * null.
     */
    private static CgFidoClient fidoClient(AppCompatActivity activity, fidoResponse response) {
        CgFidoClient client = CgFidoClient.getInstance(activity);
        try {
            // The SDK asks for the facet list of appId through this lambda. The list is fetched
            // with a plain GET on a new thread, and the text or the error is handed back on the
            // main thread.
            client.initialize((appId, transactionId, callback) -> new Thread(() -> {
                try (InputStream in = new java.net.URL(appId).openStream()) {
                    String facets = new String(read(in), StandardCharsets.UTF_8);
                    new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(facets));
                } catch (Exception e) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(String.valueOf(e)));
                }
            }).start());
            return client;
        } catch (CGException e) {
            response.fail(e.getErrorCode(), e.getMessage());
            return null;
        }
    }

    private static CGFidoRpSdk fidoSdk(AppCompatActivity activity, CgFidoClient client) {
        // Both server managers in this class point at the same rpUrl().
        lorrelor.RpServerManager manager = new lorrelor.RpServerManager();
        manager.setRPServerUrl(rpUrl());
        return new CGFidoRpSdk(activity, client, manager);
    }

    /**
     * A token for the saved account from the app's token server (deRegister: the device token),
     * handed to next with its transaction id as a request body.
     */
    private static void fidoToken(AppCompatActivity activity, boolean deRegister, fidoResponse response, tokenReady next) {
        // Read once at the start, so the request uses the account that was saved when the flow
        // began.
        String account = new MySave(activity).getAccount();
        ServerManagerCallBack callBack = new ServerManagerCallBack() {
            @Override
            public void responseSuccess(String string) {
                try {
                    JSONObject object = new JSONObject(string);
                    // A missing token is a JSON error and goes to fail. A missing transactionId
                    // becomes "" through optString.
                    next.run(account, object.getString("token"), object.optString("transactionId"));
                } catch (JSONException e) {
                    response.fail(CGError.CG_ERROR_SERVER_RETURN_INVALID_MESSAGE, string);
                }
            }

            @Override
            public void responseError(String string) {
                try {
                    // The error body should be JSON with an errorCode. Anything else, such as an
                    // HTML page, is passed on whole as the message, with the invalid-message code.
                    JSONObject object = new JSONObject(string);
                    response.fail(object.getInt("errorCode"), object.optString("errorMessage"));
                } catch (JSONException e) {
                    response.fail(CGError.CG_ERROR_SERVER_RETURN_INVALID_MESSAGE, string);
                }
            }

            @Override
            public void otherFailure(String error) {
                // A failure with no reply at all maps to the connect-failed code.
                response.fail(CGError.CG_ERROR_CONNECT_FAILED, error);
            }
        };
        RpServerManager manager = new RpServerManager(rpUrl());
        if (deRegister) {
            GetDeRegTokenBody body = new GetDeRegTokenBody();
            body.userAccount = account;
            manager.getTokenForDeReg(body, callBack);
        } else {
            GetTokenBody body = new GetTokenBody();
            body.userAccount = account;
            manager.getToken(body, callBack);
        }
    }

    /**
     * Receives the account read at the start of fidoToken, together with the server's token and
     * transaction id.
     */
    private interface tokenReady {
        void run(String account, String token, String transactionId);
    }

    /**
     * Generic over RegRequestBody, so one helper fills the registration, authentication and
     * deregistration bodies and returns the same object with its own type.
     */
    private static <T extends RegRequestBody> T body(T body, String account, String token, String transactionId) {
        body.userAccount = account;
        body.token = token;
        body.transactionId = transactionId;
        return body;
    }

    /**
     * Registers this device's authenticator for the saved account with the RP server.
     */
    static void fidoRegister(AppCompatActivity activity, fidoResponse response) {
        CgFidoClient client = fidoClient(activity, response);
        // fidoClient has already reported the failure to response.
        if (client == null)
            return;
        // A new CGFidoRpSdk is built for each request, bound to the client initialised above.
        fidoToken(activity, false, response, (account, token, transactionId) ->
                fidoSdk(activity, client).register(AAID, body(new RegRequestBody(), account, token, transactionId),
                        new OperatorCallback<BaseOperatorResult>() {
                            @Override
                            public void success(BaseOperatorResult result) {
                                response.success();
                            }

                            @Override
                            public void fail(int errorCode, String errorMessage) {
                                response.fail(errorCode, errorMessage);
                            }
                        }));
    }

    /**
     * Authenticates the saved account: a login with empty documentId/documentHash, else signs the
     * document hash.
     */
    static void fidoAuth(AppCompatActivity activity, String documentId, String documentHash, fidoResponse response) {
        CgFidoClient client = fidoClient(activity, response);
        if (client == null)
            return;
        fidoToken(activity, false, response, (account, token, transactionId) -> {
            AuthRequestBody request = body(new AuthRequestBody(), account, token, transactionId);
            // Only the hash decides the path: an empty documentHash means a plain login, even when
            // documentId is set.
            if (TextUtils.isEmpty(documentHash)) {
                fidoSdk(activity, client).authenticate(AAID, request, new AuthCallback() {
                    @Override
                    public void success(AuthSuccess authSuccess) {
                        response.success();
                    }

                    @Override
                    public void fail(AuthFail authFail) {
                        response.fail(authFail.errorCode, authFail.errorMessage);
                    }

                    @Override
                    public void onTransaction(FlowProcessor<Boolean> processor, TransactionData transactionData) {
                        // Any transaction data the SDK presents is accepted at once, with no
                        // further prompt.
                        processor.process(true);
                    }
                });
            } else {
                // The facet id is derived from this app's own package name.
                fidoSdk(activity, client).signDocHash(ClientUtil.getFacetId(activity, activity.getPackageName()), request,
                        documentId, documentHash, false, new CGFidoRpSdk.SignDocHashFlow.ResultCallback() {
                            @Override
                            public void reportSuccess(String string) {
                                response.success();
                            }

                            @Override
                            public void reportError(int errorCode, String errorMessage) {
                                response.fail(errorCode, errorMessage);
                            }
                        });
            }
        });
    }

    /**
     * Deregisters the saved account's authenticator with the RP server.
     */
    static void fidoUnRegister(AppCompatActivity activity, fidoResponse response) {
        CgFidoClient client = fidoClient(activity, response);
        if (client == null)
            return;
        // true asks fidoToken for the deregistration token instead of the login token.
        fidoToken(activity, true, response, (account, token, transactionId) ->
                fidoSdk(activity, client).deRegister(AAID, body(new DeRegRequestBody(), account, token, transactionId),
                        new DeRegCallback() {
                            @Override
                            public void success(DeRegSuccess deRegSuccess) {
                                response.success();
                            }

                            @Override
                            public void fail(DeRegFail deRegFail) {
                                response.fail(deRegFail.errorCode, deRegFail.errorMessage);
                            }

                            @Override
                            public void customAuthVerified(FlowProcessor<Boolean> processor) {
                                // the app has no verification of its own
                                processor.process(false);
                            }
                        }));
    }

    /**
     * Removes the saved account's key from this device only.
     */
    static void fidoLocalUnRegister(AppCompatActivity activity, fidoResponse response) {
        CgFidoClient client = fidoClient(activity, response);
        if (client == null)
            return;
        // No token is fetched and no server manager is built; only the local client is asked to
        // remove the key for this facet, account and AAID.
        client.deregister(ClientUtil.getFacetId(activity, activity.getPackageName()), new MySave(activity).getAccount(), AAID,
                new DeRegisterCallback() {
                    @Override
                    public void onDeRegisterComplete() {
                        response.success();
                    }

                    @Override
                    public void onDeRegisterFailed(int errorCode, String message) {
                        response.fail(errorCode, message);
                    }
                });
    }

    /**
     * Whether account's authenticator is registered on this device, as the device_register flag
     * reads it: success when it is not (flag "N"), fail(already registered, "") when it is ("Y"),
     * fail(code, msg) when the client can't tell ("").
     */
    static void fidoIsRegister(AppCompatActivity activity, String account, fidoResponse response) {
        CgFidoClient client = fidoClient(activity, response);
        if (client == null)
            return;
        // isRegistered answers synchronously, so response is called before this method returns.
        if (client.isRegistered(ClientUtil.getFacetId(activity, activity.getPackageName()), account, AAID))
            response.fail(CGError.CG_ERROR_AUTH_ALREADY_REGISTERED, "");
        else
            response.success();
    }
}
