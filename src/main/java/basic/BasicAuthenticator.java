/*
 * Both operations obtain a Signature first and then show one non-cancelable AlertDialog built by
 * confirm. OK passes the Signature to callback.onSigned, and Cancel reports USER_CANCELLED. A
 * signature failure ends with CRYPTO_ERROR before any dialog appears. The static
 * AUTHENTICATOR_INFO supplies both the metadata and the aaid used for policy matching.
 */
package basic;

import android.content.Context;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.general.msgs.Version;

import app.asm.AuthenticateCallback;
import app.asm.AuthenticatorHandler;
import app.asm.RegisterCallback;
import fido.security.KeyStoreAuthenticator;
import applog.manager.LogManager;
import tlv.TagType;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * User-presence UAF authenticator: the user confirms the operation in a dialog, and the key needs
 * no user authentication.
 */
public final class BasicAuthenticator extends AuthenticatorHandler {
    /**
     * Filled once in the static block and passed to the superclass constructor; the dialog's title
     * and default text are read back through the inherited authenticator field.
     */
    public static final Authenticator AUTHENTICATOR_INFO = new Authenticator();

    static {
        AUTHENTICATOR_INFO.title = "Example Basic Authenticator";
        AUTHENTICATOR_INFO.aaid = "0076#0002";
        AUTHENTICATOR_INFO.description = "Example Basic Authenticator";
        AUTHENTICATOR_INFO.supportedUAFVersions = Arrays.asList(new Version((short) 1, (short) 1), new Version((short) 1, (short) 0));
        // Matches the assertion scheme and the attestation tag that RegisterAssembler produces.
        AUTHENTICATOR_INFO.assertionScheme = "UAFV1TLV";
        AUTHENTICATOR_INFO.authenticationAlgorithm = (short) 2;
        AUTHENTICATOR_INFO.attestationTypes = Collections.singletonList((short) TagType.TAG_ATTESTATION_BASIC_SURROGATE.id);
        // USER_VERIFY_PRESENCE
        AUTHENTICATOR_INFO.userVerification = 1L;
        AUTHENTICATOR_INFO.keyProtection = (short) 1;
        AUTHENTICATOR_INFO.matcherProtection = (short) 1;
        AUTHENTICATOR_INFO.attachmentHint = 1L;
        AUTHENTICATOR_INFO.isSecondFactorOnly = false;
        AUTHENTICATOR_INFO.tcDisplay = (short) 1;
        AUTHENTICATOR_INFO.tcDisplayContentType = "text/plain";
        AUTHENTICATOR_INFO.tcDisplayPNGCharacteristics = Collections.emptyList();
        AUTHENTICATOR_INFO.supportedExtensionIDs = new ArrayList<>();
    }

    public BasicAuthenticator(Context context, KeyStoreAuthenticator crypto) {
        super(context, AUTHENTICATOR_INFO, crypto);
    }

    @Override
    public boolean isAvailable() {
        // The dialog needs no sensor or enrolment, so this authenticator is never unavailable.
        return true;
    }

    @Override
    public void doRegister(String newKeyId, AsmRequest request, FidoClientActivity activity, RegisterCallback callback) {
        try {
            // The Signature is fetched before the dialog, so a key store failure, or a request
            // whose args are not RegisterIn, reports CRYPTO_ERROR and shows nothing; the
            // registration dialog shows the authenticator's description.
            confirm(activity, authenticator.description, cryptoStore.getSignature(newKeyId, ((RegisterIn) request.args).appID), callback);
        } catch (Exception e) {
            LogManager.error("reg get signature fail: " + e.getMessage());
            callback.onError(ErrorCode.CRYPTO_ERROR, "");
        }
    }

    @Override
    public void doAuthenticate(AsmRequest request, FidoClientActivity activity, AuthenticateCallback callback) {
        AuthenticateIn in = (AuthenticateIn) request.args;
        // Only the first transaction's content is shown, read as URL-safe Base64 of UTF-8 text; a
        // null or empty list falls back to the description.
        String message = (in.transaction != null && !in.transaction.isEmpty())
                ? new String(Base64.decode(in.transaction.get(0).content, Base64.URL_SAFE), StandardCharsets.UTF_8)
                : authenticator.description;
        try {
            // Any exception from sign, whatever its type, maps to CRYPTO_ERROR; there is no
            // separate case for an invalidated key.
            confirm(activity, message, sign(in.appID, in.keyIDs), callback);
        } catch (Exception e) {
            LogManager.error("auth get signature fail: " + e.getMessage());
            callback.onError(ErrorCode.CRYPTO_ERROR, "");
        }
    }

    /**
     * Each button click fires one callback, and setCancelable(false) stops a back press or an
     * outside tap from closing the dialog without calling either.
     */
    private void confirm(FidoClientActivity activity, String message, final Signature signature, final ResultCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(authenticator.title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.onSigned(signature))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.onError(ErrorCode.USER_CANCELLED, ""))
                .setCancelable(false)
                .show();
    }

    @Override
    public String getAaidForCriteria(MatchCriteria criteria, String appId, Boolean isRegistration) {
        // A null criteria gives null; otherwise the aaid is returned only when
        // matchesAuthenticator accepts this authenticator.
        if (criteria != null && criteria.matchesAuthenticator(this, appId, isRegistration)) {
            return AUTHENTICATOR_INFO.aaid;
        }
        return null;
    }
}
