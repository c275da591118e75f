/*
 * Completes a registration in two guarded steps once the authenticator has signed: first it
 * assembles the RegisterOut response, then it saves a new key record for the app and user.
 * onSuccess runs only after both steps pass. Each failure path, and an authenticator error
 * arriving through onError, removes the generated key and ends in one onFailure call. request.args
 * must be a RegisterIn, and cryptoStore must be a KeyStoreAuthenticator.
 */
package app.asm;

import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.authenticator.msgs.response.RegisterOut;
import com.miterio.fidouaf.client.ErrorCode;

import applog.manager.LogManager;
import fido.security.KeyStoreAuthenticator;
import assertion.RegisterAssembler;

import java.security.Signature;
import java.util.Date;

/**
 * Finishes a registration after the user was verified: builds the response and stores the new key's data.
 */
public final class RegisterCallback implements AuthenticatorHandler.ResultCallback {

	public final AuthenticatorHandler handler;
	public final AsmRequest request;
	/**
	 * Alias of the key created for this registration; it is written as the stored record's keyId.
	 */
	public final String newKeyId;
	public final AsmCallback callback;

	public RegisterCallback(AuthenticatorHandler handler, AsmRequest request, String newKeyId, AsmCallback callback) {
		this.handler = handler;
		this.request = request;
		this.newKeyId = newKeyId;
		this.callback = callback;
	}

    @Override
    public final void onSigned(Signature signature) {
		// If building or storing fails, the new key is deleted as in onError.
		RegisterAssembler registerAssembler = new RegisterAssembler(handler.authenticator, handler.cryptoStore);

		AsmResponse<RegisterOut> response;

		try {
			// A failure here is reported as UNKNOWN. Nothing has been stored yet, so only the key
			// needs removing.
			response = registerAssembler.buildRegistration(request, newKeyId, signature);
		} catch (Exception e) {
			LogManager.error("asm reg fail: " + e.getMessage());
			((KeyStoreAuthenticator) handler.cryptoStore).deleteKey(newKeyId, ((RegisterIn) request.args).appID);
			callback.onFailure(AsmResponses.errorResponse(ErrorCode.UNKNOWN, request.exts, "asm reg fail: " + e.getMessage()));
			return;
		}

		try {
			String appID = ((RegisterIn) request.args).appID;
			String username = ((RegisterIn) request.args).username;
			AuthenticatorStoreData data = new AuthenticatorStoreData();
			data.appId = appID;
			data.keyId = newKeyId;
			data.userAccount = username;
			// A new record starts its counter at zero. Both timestamps get the same Date object,
			// so the last-use time equals the registration time.
			data.counter = 0;
			data.lastUsed = data.registeredTime = new Date(System.currentTimeMillis());
			// The record is stored under the app ID and username; an exception here is reported as
			// STORE_DATA_ACCESS_FAIL.
			handler.dataController.addAuthenticatorStoreData(appID, username, data);
		} catch (Exception e) {
			LogManager.error("store data fail: " + e.getMessage());
			((KeyStoreAuthenticator) handler.cryptoStore).deleteKey(newKeyId, ((RegisterIn) request.args).appID);
			callback.onFailure(AsmResponses.errorResponse(ErrorCode.STORE_DATA_ACCESS_FAIL, request.exts, "authenticator reg success but store data fail: " + e.getMessage()));
			return;
		}

		callback.onSuccess(response);
	}

	@Override
	public final void onError(ErrorCode code, CharSequence errMsg) {
		((KeyStoreAuthenticator) handler.cryptoStore).deleteKey(newKeyId, ((RegisterIn) request.args).appID);
		// The key is removed before reporting, and the authenticator's own error code is passed
		// through unchanged.
		callback.onFailure(AsmResponses.errorResponse(code, request.exts, "reg fail: " + errMsg));
	}
}
