/*
 * Finishes an authentication once the authenticator has produced a signing object. It finds the
 * stored key record for the request's app and key IDs, builds the signed assertion, stamps the
 * record's last-use time and saves it, then hands the response to the AsmCallback. Three cases
 * each end in a single onFailure call: no record found, an exception from building or saving, and
 * an authenticator error arriving through onError.
 */
package app.asm;

import com.miterio.fidouaf.authenticator.AuthenticatorDataController;
import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.authenticator.msgs.response.AuthenticateOut;
import com.miterio.fidouaf.client.ErrorCode;

import applog.manager.LogManager;
import ellara.AuthenticateAssembler;

import java.security.Signature;
import java.security.SignatureException;
import java.util.Date;

public final class AuthenticateCallback implements AuthenticatorHandler.ResultCallback {

	public final AuthenticatorHandler handler;
	public final AsmRequest request;
	public final AsmCallback callback;
	/**
	 * Only its extensions are used, and they are attached to each failure response; the assertion
	 * itself is built from request.
	 */
	public final AsmRequest authenticateRequest;

	public AuthenticateCallback(AuthenticatorHandler handler, AsmRequest request, AsmCallback callback, AsmRequest authenticateRequest) {
		this.handler = handler;
		this.request = request;
		this.callback = callback;
		this.authenticateRequest = authenticateRequest;
	}

    @Override
    public final void onSigned(Signature signature) {

		AuthenticatorDataController dataController = handler.dataController;
		// request.args must be an AuthenticateIn. The record is chosen by app ID together with the
		// list of allowed key IDs.
		AuthenticatorStoreData authenticatorData = dataController.getAuthenticatorStoreDataByKeyIds(((AuthenticateIn) request.args).appID, ((AuthenticateIn) request.args).keyIDs);

		if (authenticatorData == null) {
			callback.onFailure(AsmResponses.errorResponse(ErrorCode.NO_SUITABLE_AUTHENTICATOR, authenticateRequest.exts, "authenticator auth success but can't find any authenticator data"));
			return;
		}

		AuthenticateAssembler authenticateAssembler = new AuthenticateAssembler(authenticatorData, handler.authenticator, handler.cryptoStore);

		AsmResponse<AuthenticateOut> response;

		try {
			response = authenticateAssembler.buildAssertion(request, signature);
			// The timestamp is set only after buildAssertion succeeds, so a failed signature
			// leaves the stored last-use time unchanged.
			authenticateAssembler.authenticatorStore.lastUsed = new Date(System.currentTimeMillis());
			handler.dataController.updateAuthenticatorStoreData(authenticateAssembler.authenticatorStore.appId, authenticateAssembler.authenticatorStore.userAccount, authenticateAssembler.authenticatorStore);
		} catch (SignatureException e) {
			// A SignatureException from building the assertion is reported as
			// AUTHENTICATE_LEVEL_CHANGED rather than UNKNOWN.
			LogManager.error("asm auth signature fail: " + e.getMessage());
			callback.onFailure(AsmResponses.errorResponse(ErrorCode.AUTHENTICATE_LEVEL_CHANGED, authenticateRequest.exts, "asm auth signature fail: " + e.getMessage()));
			return;
		} catch (Exception e) {
			// Any other exception is reported as UNKNOWN, including one from saving the updated
			// record; in that case the already built response is dropped.
			e.printStackTrace();
			LogManager.error("asm auth fail: " + e.getMessage());
			callback.onFailure(AsmResponses.errorResponse(ErrorCode.UNKNOWN, authenticateRequest.exts, "asm auth fail: " + e.getMessage()));
			return;
		}

		callback.onSuccess(response);
	}

	@Override
	public final void onError(ErrorCode errorCode, CharSequence errString) {
		// errString is appended to a fixed prefix to form the message, and the authenticator's
		// error code is passed through unchanged.
		callback.onFailure(AsmResponses.errorResponse(errorCode, authenticateRequest.exts, "authenticator auth fail: " + errString));
	}
}
