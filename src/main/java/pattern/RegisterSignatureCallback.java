/*
 * Carries a registration through the pattern dialog by keeping the key id, the request and the
 * result callback. execute fetches a Signature for that key id and the RegisterIn appID from the
 * authenticator's crypto store and passes it on. Signing failures and pattern-view error codes are
 * reported to the callback as client ErrorCodes with an empty message, using the same mapping as
 * the authentication callbacks.
 */
package pattern;

import com.miterio.exception.CGError;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.client.ErrorCode;

import app.asm.AuthenticatorHandler;
import app.asm.RegisterCallback;

import applog.manager.LogManager;

import fido.security.KeyStoreAuthenticator;

import java.security.Signature;

public final class RegisterSignatureCallback implements PatternCallback {
    public final PatternAuthenticator authenticator;
    /**
     * The key id passed from doRegister; execute signs with it.
     */
    public final String keyId;
    public final AsmRequest request;
    public final AuthenticatorHandler.ResultCallback callback;

    public RegisterSignatureCallback(PatternAuthenticator authenticator, String keyId, AsmRequest request, RegisterCallback callback) {
        this.authenticator = authenticator;
        this.keyId = keyId;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void execute() {
        try {
            // cryptoStore is cast to KeyStoreAuthenticator and args to RegisterIn inside the try,
            // so a mismatch in either is reported as CRYPTO_ERROR.
            Signature signature = ((KeyStoreAuthenticator) authenticator.cryptoStore).getSignature(keyId, ((RegisterIn) request.args).appID);
            callback.onSigned(signature);
        } catch (android.security.keystore.KeyPermanentlyInvalidatedException e) {
            LogManager.error("reg generate signature for crypto object fail: " + e.getMessage());
            callback.onError(ErrorCode.AUTHENTICATOR_ACCESS_DENIED, "");
        } catch (Exception e) {
            LogManager.error("reg generate signature for crypto object fail: " + e.getMessage());
            callback.onError(ErrorCode.CRYPTO_ERROR, "");
        }
    }

    @Override
    public final void onError(int errorCode) {
        // Logs the raw code; below, CG_ERROR_USER_CANCEL becomes USER_CANCELLED,
        // CG_ERROR_GENERATE_DATA_STORE_FAIL STORE_DATA_ACCESS_FAIL, and every other code
        // AUTHENTICATOR_ACCESS_DENIED.
        LogManager.error("PatternViewCallback reg error: " + errorCode);

        // Map the pattern view's error code to a client error code.
        callback.onError(errorCode != CGError.CG_ERROR_USER_CANCEL
                ? errorCode != CGError.CG_ERROR_GENERATE_DATA_STORE_FAIL ? ErrorCode.AUTHENTICATOR_ACCESS_DENIED : ErrorCode.STORE_DATA_ACCESS_FAIL
                : ErrorCode.USER_CANCELLED, "");
    }
}
