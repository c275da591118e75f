/*
 * Bridges the pattern dialog to the result of a plain authentication, one without transaction
 * text. execute asks the owning PatternAuthenticator to sign with the appID and keyIDs of the
 * AuthenticateIn request, then hands the Signature to the result callback. Any failure in that
 * step, and any error code from the pattern view, is turned into a client ErrorCode with an empty
 * message.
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

public final class AuthSignatureCallback implements PatternCallback {
    public final PatternAuthenticator authenticator;
    public final AsmRequest request;
    public final AuthenticatorHandler.ResultCallback callback;

    public AuthSignatureCallback(PatternAuthenticator authenticator, AsmRequest request, AuthenticateCallback callback) {
        this.authenticator = authenticator;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void execute() {
        try {
            // request.args is cast to AuthenticateIn inside the try, so a null or wrongly typed
            // argument ends in the general catch and is reported as CRYPTO_ERROR.
            Signature signature = authenticator.sign(((AuthenticateIn) request.args).appID, ((AuthenticateIn) request.args).keyIDs);
            callback.onSigned(signature);
        } catch (android.security.keystore.KeyPermanentlyInvalidatedException e) {
            LogManager.error("auth get signature for crypto object fail: " + e.getMessage());
            callback.onError(ErrorCode.AUTHENTICATOR_ACCESS_DENIED, "");
        } catch (Exception e) {
            LogManager.error("auth get signature for crypto object fail: " + e.getMessage());
            callback.onError(ErrorCode.CRYPTO_ERROR, "");
        }
    }

    @Override
    public final void onError(int errorCode) {
        // CG_ERROR_USER_CANCEL and CG_ERROR_GENERATE_DATA_STORE_FAIL map to USER_CANCELLED and
        // STORE_DATA_ACCESS_FAIL; every other code maps to AUTHENTICATOR_ACCESS_DENIED.
        LogManager.error("PatternViewCallback auth error: " + errorCode);

        // Map the pattern view's error code to a client error code.
        callback.onError(errorCode != CGError.CG_ERROR_USER_CANCEL
                ? errorCode != CGError.CG_ERROR_GENERATE_DATA_STORE_FAIL ? ErrorCode.AUTHENTICATOR_ACCESS_DENIED : ErrorCode.STORE_DATA_ACCESS_FAIL
                : ErrorCode.USER_CANCELLED, "");
    }
}
