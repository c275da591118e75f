/*
 * Authenticates the user with a biometric prompt, signs a base64 document hash with the stored key
 * of the user account and posts the signature to the server. A caller sets a ResultCallback
 * through setCallback and assigns serverManager, then launches with seven intent extras. onCreate
 * opens the AuthenticatorDataController and hands the intent to handleIntent, which stores token,
 * app id and transaction id in static fields and calls startAuthentication. On API 28 and later
 * BiometricPrompt is used, either binding the key's Signature as a CryptoObject (strong) or
 * creating it after a weak match; older devices use FingerprintAuthenticationDialogFragment. A
 * successful match flows through signHash and sendSignedHash to the server, while each failure
 * goes to reportError and finishWithoutCallback.
 */
package com.miterio.cgfidosdk.flow.v1;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;

import com.miterio.cgfidosdk.model.ServerErrorResponse;
import com.miterio.cgfidosdk.net.IServerManager;
import com.miterio.cgfidosdk.sdk.CGFidoRpSdk.SignDocHashFlow.ResultCallback;
import com.miterio.exception.CGError;
import com.miterio.exception.CGException;
import com.miterio.fidouaf.R;
import com.miterio.fidouaf.authenticator.AuthenticatorDataController;
import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.miterio.fidouaf.authenticator.bio.FingerprintAuthenticationDialogFragment;
import com.miterio.fidouaf.authenticator.bio.FingerprintResult;
import com.miterio.fidouaf.client.ErrorCode;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.Signature;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import welrora.DeviceInfo;
import welrora.UafMessages;

/**
 * 以生物辨識驗證使用者後，對 Doc Hash 簽章並回傳 Server。
 */
public class SignDocHashActivity extends AppCompatActivity {

    /**
     * Monitor shared by setCallback and finishWithoutCallback, so registering a callback and
     * clearing it on finish never interleave.
     */
    public static final Object lock = new Object();

    public interface SignCallback {}

    /**
     * Declared with the empty SignCallback type, but setCallback only stores a ResultCallback,
     * which is why every use casts to it; onCreate's error paths call it, so it must be set before
     * launch.
     */
    public static SignCallback callback;
    /**
     * Assigned by callers rather than in this class, read by sendSignedHash and cleared on finish.
     */
    public static IServerManager serverManager;
    public static String appId;
    /**
     * Static so the static sendSignedHash can send them with the request; each handled intent
     * overwrites them.
     */
    public static String transactionId;
    public static String token;

    public welrora.SignatureHelper keyHelper;
    public AuthenticatorDataController authenticatorDataController;
    /** The prompts' callback thread, shut down when the activity is destroyed. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static SignCallback getCallback() {
        return callback;
    }

    public static String getTransactionId() {
        return transactionId;
    }

    /**
     * Clears the callback and server manager before finishing, so the next setCallback sees no
     * leftover callback; callers that need a result report it before calling this.
     */
    public final void finishWithoutCallback(){
        synchronized (lock) {
            SignDocHashActivity.callback = null;
            serverManager = null;
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keyHelper=new welrora.SignatureHelper();
        // The controller is opened with the same AAID that sendSignedHash reports in
        // authenticatorInfo.
        authenticatorDataController = new AuthenticatorDataController(this, "0076#0001");
        try {
            authenticatorDataController.init();
        } catch (CGException e) {
            ((ResultCallback) getCallback()).reportError(CGError.CG_ERROR_SDK_INITIAL_FAILED,"初始化失敗");
            finishWithoutCallback();
            return;
        }

        Intent intent = getIntent();
        handleIntent(intent);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    public static void finishActivity(SignDocHashActivity activity){
        activity.finishWithoutCallback();
    }

    public static AuthenticatorDataController getController(SignDocHashActivity activity){
        return activity.authenticatorDataController;
    }

    /**
     * The Signature must already be initialised for signing by createSignature or unlocked by the
     * prompt; any exception from decoding or signing yields null, which sendSignedHash reports as
     * CG_ERROR_SIGN_ERROR.
     */
    public static byte[] signHash(SignDocHashActivity activity, String docHash, Signature signature) {
        try {
            //获取client传来的文件hash 已经做完base64
            byte[] bdocHash = Base64.decode(docHash, Base64.NO_WRAP);
            signature.update(bdocHash);
            return signature.sign();
        } catch (Exception ex) {
            Logger.LOG.error("could not sign doc hash: " + ex);
            return null;
        }
    }

    /**
     * Builds a body such as
     * {"deviceInfo":{...},"authenticatorInfo":{"aaid":"0076#0001","keyId":k},"documentId":d,"b64Hash":h,"signature":base64sig}
     * and posts it with the static transaction id and token; on this path the activity is not
     * finished here but handed to SendHashCallback.
     */
    public static void sendSignedHash(SignDocHashActivity activity, String docHash, String docId, String keyId, byte[] bSignature){
        if (bSignature == null) {
            ((ResultCallback) getCallback()).reportError(CGError.CG_ERROR_SIGN_ERROR,"could not sign doc hash");
            activity.finishWithoutCallback();
        } else {
            JsonObject deviceInfo = DeviceInfo.get();
            JsonObject authenticatorInfo = new JsonObject();
            authenticatorInfo.addProperty("aaid", "0076#0001");
            authenticatorInfo.addProperty("keyId", keyId);

            JsonObject rootJson = new JsonObject();
            rootJson.add("deviceInfo", deviceInfo);
            rootJson.add("authenticatorInfo", authenticatorInfo);
            rootJson.addProperty("documentId", docId);
            rootJson.addProperty("b64Hash", docHash);
            rootJson.addProperty("signature", Base64.encodeToString(bSignature, Base64.NO_WRAP));
            SendHashCallback sendHashCallback = new SendHashCallback(activity);
            String signedHashReq = UafMessages.gson.toJson(rootJson);
            serverManager.sendSignedDocHash(transactionId, token, signedHashReq, sendHashCallback);
        }
    }

    /**
     * Returns a ServerErrorResponse only for a JSON object carrying both errorCode and
     * errorMessage; input such as {"errorCode":1}, a JSON array or non-JSON text returns null, the
     * last two after logging.
     */
    public static ServerErrorResponse parseServerError(SignDocHashActivity activity, String serverErrorMessage) {
        try {
            JsonObject json =  JsonParser.parseString(serverErrorMessage).getAsJsonObject();
            if (json.has("errorCode") && json.has("errorMessage")) {
                return UafMessages.gson.fromJson(serverErrorMessage, ServerErrorResponse.class);
            }
        } catch (Exception e) {
            Logger.LOG.error("非預期的 Server 回傳錯誤訊息格式");
        }
        return null;
    }

    public final void handleIntent(Intent intent) {
        // All seven extras must be present, including is_allow_weak_type, even though its value
        // falls back to false.
        if (intent.hasExtra("token") && intent.hasExtra("app_id") && intent.hasExtra("transaction_id")
                && intent.hasExtra("user_account") && intent.hasExtra("doc_hash") && intent.hasExtra("doc_id")
                && intent.hasExtra("is_allow_weak_type")) {
            token = intent.getStringExtra("token");
            appId = intent.getStringExtra("app_id");
            transactionId = intent.getStringExtra("transaction_id");
            String userAccount = intent.getStringExtra("user_account");
            String docHash = intent.getStringExtra("doc_hash");
            String docId = intent.getStringExtra("doc_id");
            boolean isAllowWeakType = intent.getBooleanExtra("is_allow_weak_type", false);
            startAuthentication(userAccount, docHash, docId, appId, isAllowWeakType);
        } else {
            ((ResultCallback) getCallback()).reportError(CGError.CG_ERROR_INVALID_PARAM, "缺少必要參數");
            finishWithoutCallback();
        }
    }

    /**
     * 生物驗證詢問對話框
     */
    public final void startAuthentication(String userAccount, String docHash, String docId, String appId, boolean isAllowWeakType){
        BiometricPrompt.AuthenticationCallback authenticationCallback
                = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                ErrorCode fidoError;
                // Same mapping as the other prompt; for example ERROR_LOCKOUT_PERMANENT becomes
                // USER_LOCKOUT before mapErrorCode converts it for reportError.
                switch (errorCode) {
                    // The user cancelled or pressed the negative button
                    case BiometricPrompt.ERROR_USER_CANCELED:
                    case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                        fidoError = ErrorCode.USER_CANCELLED;
                        break;
                    // Too many failed attempts, locked out temporarily or permanently
                    case BiometricPrompt.ERROR_LOCKOUT:
                    case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                        fidoError = ErrorCode.USER_LOCKOUT;
                        break;
                    // No biometrics or device credential enrolled
                    case BiometricPrompt.ERROR_NO_BIOMETRICS:
                    case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                        fidoError = ErrorCode.USER_NOT_ENROLLED;
                        break;
                    // The prompt timed out
                    case BiometricPrompt.ERROR_TIMEOUT:
                        fidoError = ErrorCode.USER_NOT_RESPONSIVE;
                        break;
                    // Not enough storage left to complete the operation
                    case BiometricPrompt.ERROR_NO_SPACE:
                        fidoError = ErrorCode.INSUFFICIENT_AUTHENTICATOR_RESOURCES;
                        break;
                    default:
                        fidoError = ErrorCode.UNKNOWN;
                        break;
                }
                Logger.LOG.error(("[" + getCallback() + "] transaction id " + getTransactionId() + " biometric authentication error return status code: " + fidoError.id + " " + errString));
                ((ResultCallback) getCallback()).reportError(UafMessages.mapErrorCode(fidoError.id), errString + "");
                finishActivity(SignDocHashActivity.this);
            }

            @Override
            public void onAuthenticationFailed() {
                // A rejected attempt only logs and leaves the prompt open for retry.
                super.onAuthenticationFailed();
                Logger.LOG.error(("biometric authentication failed return status code: " + ErrorCode.AUTHENTICATOR_ACCESS_DENIED));
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // BiometricPrompt does not accept a CryptoObject with weak biometrics, so in weak
                // mode the key's Signature is created only after the match; any failure there is
                // reported as CRYPTO_ERROR.
                if(isAllowWeakType){
                    try {
                        AuthenticatorStoreData asData = getController(SignDocHashActivity.this).getAuthenticatorStoreDataByUserAccount(appId, userAccount);
                        Signature signature = createSignature(asData, appId);
                        byte[] bSignature = signHash(SignDocHashActivity.this, docHash, signature);
                        sendSignedHash(SignDocHashActivity.this, docHash, docId, asData.keyId, bSignature);
                    }catch (Exception ex){
                        ((ResultCallback) getCallback()).reportError(UafMessages.mapErrorCode(ErrorCode.CRYPTO_ERROR.id), ex.toString());
                        finishActivity(SignDocHashActivity.this);
                    }
                }else{
                    // In strong mode the prompt unlocked the Signature passed as CryptoObject, so
                    // that instance signs; the stored data is looked up again only to get its
                    // keyId.
                    AuthenticatorStoreData asData = getController(SignDocHashActivity.this).getAuthenticatorStoreDataByUserAccount(appId, userAccount);
                    byte[] bSignature = signHash(SignDocHashActivity.this, docHash, result.getCryptoObject().getSignature());
                    sendSignedHash(SignDocHashActivity.this, docHash, docId, asData.keyId, bSignature);
                }
            }
        };

        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, authenticationCallback);

        // API 28 and later use BiometricPrompt; older devices fall back to the fingerprint dialog
        // fragment below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String tittle = getResources().getString(R.string.cg_bio_auth_title);
            String description = getResources().getString(R.string.cg_bio_auth_desc);
            // Negative button text is required here because device credential is not among the
            // allowed authenticators.
            BiometricPrompt.PromptInfo.Builder promptInfoBuilder =
                    new BiometricPrompt.PromptInfo.Builder()
                            .setNegativeButtonText("取消")
                            .setConfirmationRequired(true)//用戶驗證與否
                            .setTitle(tittle)
                            .setSubtitle(description);
            if(isAllowWeakType){
                promptInfoBuilder.setAllowedAuthenticators(BIOMETRIC_WEAK);
            }else{
                promptInfoBuilder.setAllowedAuthenticators(BIOMETRIC_STRONG);
            }
            BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();
            try{
                if(isAllowWeakType){
                    biometricPrompt.authenticate(promptInfo);
                }else{
                    // Creating the Signature before the prompt means a missing key entry or an
                    // invalidated key is reported before any dialog appears.
                    AuthenticatorStoreData asData = authenticatorDataController.getAuthenticatorStoreDataByUserAccount(appId, userAccount);
                    Signature signature = createSignature(asData, appId);
                    biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(signature));
                }
            } catch (KeyPermanentlyInvalidatedException e) {
                Logger.LOG.error(("get signature for crypto object fail: " + e.getMessage()));
                ((ResultCallback) callback).reportError(CGError.CG_ERROR_AUTHENTICATION_BASE_HAS_BEEN_CHANGED, "get signature for crypto object fail: " + e.getMessage());
                finishWithoutCallback();
            } catch (Exception e) {
                Logger.LOG.error(("get signature for crypto object fail: " + e.getMessage()));
                ((ResultCallback) callback).reportError(CGError.CG_ERROR_CRYPTO_ERROR, "get signature for crypto object fail: " + e.getMessage());
                finishWithoutCallback();
            }
        }else{
            // The fallback always binds the Signature as a CryptoObject, whatever isAllowWeakType
            // says, and its success callback uses asData for the keyId.
            FingerprintAuthenticationDialogFragment fingerPrintDialog = new FingerprintAuthenticationDialogFragment();
            fingerPrintDialog.setTitle(getResources().getString(R.string.cg_bio_auth_title));
            try {
                AuthenticatorStoreData asData = authenticatorDataController.getAuthenticatorStoreDataByUserAccount(appId, userAccount);
                Signature signature = createSignature(asData, appId);
                fingerPrintDialog.setCryptoObject(new FingerprintManager.CryptoObject(signature));
                fingerPrintDialog.setFingerprintCallBack(new FingerprintResult() {
                    @Override
                    public void success(Signature signature) {
                        byte[] bSignature = signHash(SignDocHashActivity.this, docHash, signature);
                        sendSignedHash(SignDocHashActivity.this, docHash, docId, asData.keyId, bSignature);
                    }

                    @Override
                    public void error(ErrorCode error) {
                        Logger.LOG.error("error: " + error);
                        ((ResultCallback) getCallback()).reportError(UafMessages.mapErrorCode(error.id), "");
                        finishActivity(SignDocHashActivity.this);
                    }
                });
                fingerPrintDialog.show(getFragmentManager(), "DIALOG_FRAGMENT_TAG");

            } catch (KeyPermanentlyInvalidatedException e) {
                Logger.LOG.error(("generate signature for crypto object fail: " + e.getMessage()));
                ((ResultCallback) callback).reportError(CGError.CG_ERROR_AUTHENTICATION_BASE_HAS_BEEN_CHANGED, "");
                finishWithoutCallback();
            } catch (Exception e) {
                Logger.LOG.error(("generate signature for crypto object fail: " + e.getMessage()));
                ((ResultCallback) callback).reportError(CGError.CG_ERROR_CRYPTO_ERROR, "");
                finishWithoutCallback();
            }
        }
    }

    /**
     * A null entry means no key is stored for the user account, and it surfaces as an exception to
     * the caller's catch; otherwise the helper builds the Signature from keyId and appId.
     */
    public final Signature createSignature(AuthenticatorStoreData asData, String appId) throws Exception {
        if (asData == null)
            throw new Exception("Signature not found");
        return keyHelper.createSignature(asData.keyId, appId);
    }

    public static void setCallback(ResultCallback cb) {
        synchronized (lock) {
            // A callback still present means an earlier flow never finished, so it receives
            // UNKNOWN before being replaced.
            if (callback != null) {
                ((ResultCallback) callback).reportError(ErrorCode.UNKNOWN.id,"重複呼叫");
            }
            callback = cb;
        }
    }
}
