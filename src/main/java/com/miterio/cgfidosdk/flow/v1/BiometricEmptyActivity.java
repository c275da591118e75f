/*
 * Shows a device-credential or biometric prompt for the aaid and transaction id passed as intent
 * extras, then reports the outcome to a registered listener and closes. The listener, aaid and
 * transaction id are static, so a caller registers a BiometricResultListener through setCallback
 * before launching or re-delivering the intent. onCreate or onNewIntent reads the extras and calls
 * startAuthentication, whose prompt callbacks run on the activity's executor thread. An error or a
 * success tells the listener and then calls finishActivity, which clears the listener under the
 * shared lock.
 */
package com.miterio.cgfidosdk.flow.v1;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;

import com.miterio.fidouaf.R;
import com.miterio.fidouaf.client.ErrorCode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import welrora.UafMessages;

public class BiometricEmptyActivity extends AppCompatActivity {

    /**
     * Monitor shared by setCallback and finishActivity, so replacing the listener and clearing it
     * on finish never interleave.
     */
    public static final Object lock = new Object();
    public interface BiometricCallback {
    }

    /**
     * Declared with the empty BiometricCallback type, but setCallback only accepts a
     * BiometricResultListener, so the casts in the prompt callbacks hold for every value stored
     * here.
     */
    public static BiometricCallback callback;
    /**
     * Last values read from an intent; they are echoed to the listener and also used when
     * setCallback reports a displaced listener.
     */
    public static String aaid;
    public static String transactionId;
    /** The prompts' callback thread, shut down when the activity is destroyed. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static BiometricCallback getCallback() {
        return callback;
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Both extras are required; if either is missing no prompt is shown and the activity is
        // not finished here.
        if (intent.hasExtra("aaid") && intent.hasExtra("transaction_id")) {
            aaid = intent.getStringExtra("aaid");
            transactionId = intent.getStringExtra("transaction_id");
            startAuthentication(aaid, transactionId);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A re-delivered intent overwrites the static ids and starts a fresh prompt for them.
        if (intent.hasExtra("aaid") && intent.hasExtra("transaction_id")) {
            aaid = intent.getStringExtra("aaid");
            transactionId = intent.getStringExtra("transaction_id");
            startAuthentication(aaid, transactionId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    /**
     * Clearing the listener before finishing means the next setCallback finds null and does not
     * report a repeated call.
     */
    public static void finishActivity(BiometricEmptyActivity activity){
        synchronized (lock) {
            callback = null;
            activity.finish();
        }
    }

    public final void startAuthentication(String aaid, String transactionId){
        BiometricPrompt.AuthenticationCallback authenticationCallback
                = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                ErrorCode fidoError;
                // Maps prompt errors to FIDO codes, which mapErrorCode then converts for the
                // listener; for example ERROR_TIMEOUT becomes USER_NOT_RESPONSIVE, and an unlisted
                // code becomes UNKNOWN.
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
                Logger.LOG.error(("[" + BiometricEmptyActivity.getCallback() + "] transaction id " + transactionId + " biometric authentication error return status code: " + fidoError.id + " " + errString));
                ((BiometricResultListener) getCallback())
                        .onFailure(aaid,transactionId, UafMessages.mapErrorCode(fidoError.id), errString + "");
                finishActivity(BiometricEmptyActivity.this);
            }

            @Override
            public void onAuthenticationFailed() {
                // A rejected attempt only logs; the prompt stays open for another try, and only an
                // error or a success ends the flow.
                super.onAuthenticationFailed();
                Logger.LOG.error(("biometric authentication failed return status code: " + ErrorCode.AUTHENTICATOR_ACCESS_DENIED));
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Logger.LOG.info(("[" + getCallback() +"]transaction id " + transactionId + " biometric authentication succeeded return status code: " + ErrorCode.NO_ERROR));
                ((BiometricResultListener) getCallback()).onSuccess(aaid,transactionId);
                finishActivity(BiometricEmptyActivity.this);
            }
        };

        // Authentication callbacks run on the activity's single background thread, so the listener
        // and finishActivity are called off the main thread.
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, authenticationCallback);

        String tittle = getResources().getString(R.string.cg_bio_reg_title);
        String description = getResources().getString(R.string.cg_bio_reg_desc);

        // No negative button text is set because device credential is allowed, and the androidx
        // builder rejects that combination.
        BiometricPrompt.PromptInfo.Builder promptInfoBuilder =
                new BiometricPrompt.PromptInfo.Builder()
                        .setConfirmationRequired(true)//用戶驗證與否
                        .setTitle(tittle)
                        .setSubtitle(description);
        // From API 30 only the device PIN, pattern or password is accepted; below that any
        // biometric class or the device credential is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            promptInfoBuilder.setAllowedAuthenticators(DEVICE_CREDENTIAL);
        } else {
            promptInfoBuilder.setAllowedAuthenticators(BIOMETRIC_STRONG | BIOMETRIC_WEAK | DEVICE_CREDENTIAL);
        }
        BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();
        biometricPrompt.authenticate(promptInfo);
    }
    public static void setCallback(BiometricResultListener biometricCallback) {
        synchronized (lock) {
            // A listener still present means an earlier flow never finished, so it is told of
            // failure with UNKNOWN before being replaced.
            if (callback != null) {
                ((BiometricResultListener) callback).onFailure(aaid, transactionId, ErrorCode.UNKNOWN.id,"重複呼叫");
            }
            callback = biometricCallback;
        }
    }

}
