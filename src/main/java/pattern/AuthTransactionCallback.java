/*
 * Performs the signing step for a transaction-confirmation authentication, which
 * PatternAuthenticator chooses when the request carries transaction text. Its code matches the
 * plain-authentication callback: execute signs with the request's appID and keyIDs through the
 * owning authenticator and passes the Signature on. Signing failures and pattern-view error codes
 * become client ErrorCodes with an empty message; only the log text differs.
 */
package pattern;

import com.miterio.exception.CGError;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.client.ErrorCode;

import app.asm.AuthenticateCallback;
import app.asm.AuthenticatorHandler;

import applog.manager.LogManager;

import java.security.Signature;

/**
 * For Transaction-Phase.
 */
public final class AuthTransactionCallback implements PatternCallback {
    public final PatternAuthenticator authenticator;
    public final AsmRequest request;
    public final AuthenticatorHandler.ResultCallback callback;

    /**
     * Stores references only; nothing runs until execute or onError is called.
     */
    public AuthTransactionCallback(PatternAuthenticator authenticator, AsmRequest request, AuthenticateCallback callback) {
        this.authenticator = authenticator;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void execute() {
        try {
            // A null or non-AuthenticateIn request.args fails inside the try and is reported as
            // CRYPTO_ERROR.
            Signature signature = authenticator.sign(((AuthenticateIn) request.args).appID, ((AuthenticateIn) request.args).keyIDs);
            callback.onSigned(signature);
        } catch (android.security.keystore.KeyPermanentlyInvalidatedException e) {
            LogManager.error("auth(transaction) get signature for crypto object fail: " + e.getMessage());
            callback.onError(ErrorCode.AUTHENTICATOR_ACCESS_DENIED, "");
        } catch (Exception e) {
            LogManager.error("auth(transaction) get signature for crypto object fail: " + e.getMessage());
            callback.onError(ErrorCode.CRYPTO_ERROR, "");
        }
    }

    @Override
    public final void onError(int errorCode) {
        // Same mapping as registration: CG_ERROR_USER_CANCEL becomes USER_CANCELLED,
        // CG_ERROR_GENERATE_DATA_STORE_FAIL STORE_DATA_ACCESS_FAIL, and anything else
        // AUTHENTICATOR_ACCESS_DENIED.
        LogManager.error("PatternViewCallback auth(transaction) error: " + errorCode);

        // Map the pattern view's error code to a client error code.
        callback.onError(errorCode != CGError.CG_ERROR_USER_CANCEL
                ? errorCode != CGError.CG_ERROR_GENERATE_DATA_STORE_FAIL ? ErrorCode.AUTHENTICATOR_ACCESS_DENIED : ErrorCode.STORE_DATA_ACCESS_FAIL
                : ErrorCode.USER_CANCELLED, "");
    }
}
