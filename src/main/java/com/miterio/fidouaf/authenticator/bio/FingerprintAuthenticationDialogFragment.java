/*
 * Callers set the title, CryptoObject and callback before showing the dialog. Each onResume starts
 * a FingerprintManager authentication with a new CancellationSignal, and onPause cancels it, so
 * scanning runs only while the fragment is resumed. Success passes the unlocked Signature to
 * FingerprintResult. Missing enrolment, errors and the cancel button go through finish, which
 * clears the callback before reporting.
 */
package com.miterio.fidouaf.authenticator.bio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.miterio.fidouaf.client.ErrorCode;

/**
 * The fingerprint dialog of devices below API 28: FingerprintManager unlocks the CryptoObject's
 * signature while the dialog is shown.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment {
    private String title;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintResult callback;
    private CancellationSignal cancellationSignal;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setFingerprintCallBack(FingerprintResult callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        FingerprintManager manager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null || !manager.hasEnrolledFingerprints()) {
            // With no fingerprint service or no enrolled finger, USER_NOT_ENROLLED is reported and
            // no scan starts.
            finish(ErrorCode.USER_NOT_ENROLLED);
            return;
        }
        cancellationSignal = new CancellationSignal();
        manager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dismissAllowingStateLoss();
                // The Signature is read back from the result's CryptoObject, so a CryptoObject
                // wrapping a Signature must have been set.
                callback.success(result.getCryptoObject().getSignature());
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Lockout maps to USER_LOCKOUT, timeout maps to USER_NOT_RESPONSIVE, and every
                // other code maps to USER_CANCELLED.
                finish(errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT ? ErrorCode.USER_LOCKOUT
                        : errorCode == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT ? ErrorCode.USER_NOT_RESPONSIVE
                        : ErrorCode.USER_CANCELLED);
            }
        }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set to null after cancelling so that a repeated pause does not cancel again; the next
        // onResume creates a new signal.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        finish(ErrorCode.USER_CANCELLED);
    }

    private void finish(ErrorCode errorCode) {
        if (callback != null) {
            // Taking and clearing the callback first means a later error or cancel reports nothing
            // more.
            FingerprintResult result = callback;
            callback = null;
            dismissAllowingStateLoss();
            result.error(errorCode);
        }
    }
}
