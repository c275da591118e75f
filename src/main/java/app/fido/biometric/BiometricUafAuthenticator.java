/*
 * Registration and authentication both obtain a Signature first and then show a BiometricPrompt.
 * Its success passes that Signature to callback.onSigned, and toErrorCode translates its terminal
 * errors. isStrong reads the key store's userAuthRequired flag each time and drives three choices
 * that must agree: the class isAvailable checks, the class the prompt allows, and whether the
 * prompt is bound to a CryptoObject. A failure before the prompt ends the operation with an error
 * callback and shows no UI.
 */
package app.fido.biometric;

import android.content.Context;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.miterio.fidouaf.R;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.general.msgs.Version;
import com.miterio.fidouaf.sdk.config.authenticator.biometric.BiometricAuthenticator;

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
 * Biometric UAF authenticator: the user is verified by the device's BiometricPrompt. When its key
 * store requires user authentication, the prompt unlocks the signature as a CryptoObject (strong
 * biometrics); otherwise any biometric is accepted.
 */
public final class BiometricUafAuthenticator extends AuthenticatorHandler {
    /**
     * Filled once in the static block below and shared by every instance; it is public and
     * mutable, so a change made anywhere shows in every instance's metadata and in the aaid
     * getAaidForCriteria returns.
     */
    public static final Authenticator AUTHENTICATOR_INFO = new Authenticator();

    static {
        AUTHENTICATOR_INFO.title = "Example Biometric Authenticator";
        AUTHENTICATOR_INFO.aaid = "0076#0001";
        AUTHENTICATOR_INFO.description = "Example Biometric Authenticator";
        AUTHENTICATOR_INFO.supportedUAFVersions = Arrays.asList(new Version((short) 1, (short) 1), new Version((short) 1, (short) 0));
        // Matches the assertionScheme RegisterAssembler writes into RegisterOut.
        AUTHENTICATOR_INFO.assertionScheme = "UAFV1TLV";
        // Agrees with the signature algorithm 0x0002 named in RegisterAssembler's assertion-info
        // comment.
        AUTHENTICATOR_INFO.authenticationAlgorithm = (short) 2;
        // Lists only the surrogate attestation tag, the one RegisterAssembler emits.
        AUTHENTICATOR_INFO.attestationTypes = Collections.singletonList((short) TagType.TAG_ATTESTATION_BASIC_SURROGATE.id);
        // USER_VERIFY_FINGERPRINT
        AUTHENTICATOR_INFO.userVerification = 2L;
        AUTHENTICATOR_INFO.keyProtection = (short) 2;
        AUTHENTICATOR_INFO.matcherProtection = (short) 2;
        AUTHENTICATOR_INFO.attachmentHint = 1L;
        AUTHENTICATOR_INFO.isSecondFactorOnly = false;
        AUTHENTICATOR_INFO.tcDisplay = (short) 1;
        AUTHENTICATOR_INFO.tcDisplayContentType = "text/plain";
        AUTHENTICATOR_INFO.tcDisplayPNGCharacteristics = Collections.emptyList();
        AUTHENTICATOR_INFO.supportedExtensionIDs = new ArrayList<>();
    }

    public BiometricAuthenticator biometricAuthenticator;

    public BiometricUafAuthenticator(Context context, KeyStoreAuthenticator crypto) {
        super(context, AUTHENTICATOR_INFO, crypto);
    }

    /**
     * Read on every call instead of cached, so availability and the prompt follow the key store's
     * current userAuthRequired value.
     */
    private boolean isStrong() {
        return ((KeyStoreAuthenticator) cryptoStore).userAuthRequired;
    }

    @Override
    public boolean isAvailable() {
        // BIOMETRIC_WEAK is also met by strong sensors, so the weak case is the more permissive
        // check; the strong case accepts only sensors that can unlock keystore keys.
        int type = isStrong() ? BiometricManager.Authenticators.BIOMETRIC_STRONG : BiometricManager.Authenticators.BIOMETRIC_WEAK;
        // Any status other than BIOMETRIC_SUCCESS, such as missing hardware or nothing enrolled,
        // reports the authenticator as unavailable.
        return BiometricManager.from(context).canAuthenticate(type) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    @Override
    public void doRegister(String newKeyId, AsmRequest request, FidoClientActivity activity, RegisterCallback callback) {
        Signature signature;
        try {
            // The cast to RegisterIn sits inside the try, so a request of the wrong type is
            // reported as CRYPTO_ERROR, the same as a key store failure.
            signature = cryptoStore.getSignature(newKeyId, ((RegisterIn) request.args).appID);
        } catch (Exception e) {
            LogManager.error("reg get signature fail: " + e.getMessage());
            // Returns before prompting, so a signature failure shows no dialog and the callback
            // sees only this error with no message text.
            callback.onError(ErrorCode.CRYPTO_ERROR, "");
            return;
        }
        prompt(activity, activity.getString(R.string.cg_bio_reg_title), activity.getString(R.string.cg_bio_reg_desc), signature, callback);
    }

    @Override
    public void doAuthenticate(AsmRequest request, FidoClientActivity activity, AuthenticateCallback callback) {
        AuthenticateIn in = (AuthenticateIn) request.args;
        Signature signature;
        try {
            // Runs before the prompt, so a missing or unusable key never asks the user for a
            // biometric.
            signature = sign(in.appID, in.keyIDs);
        } catch (android.security.keystore.KeyPermanentlyInvalidatedException e) {
            LogManager.error("auth get signature fail: " + e.getMessage());
            callback.onError(ErrorCode.AUTHENTICATOR_ACCESS_DENIED, "");
            return;
        } catch (Exception e) {
            LogManager.error("auth get signature fail: " + e.getMessage());
            callback.onError(ErrorCode.CRYPTO_ERROR, "");
            return;
        }
        // The first transaction's text is what the user confirms.
        String description = (in.transaction != null && !in.transaction.isEmpty())
                ? new String(Base64.decode(in.transaction.get(0).content, Base64.URL_SAFE), StandardCharsets.UTF_8)
                : activity.getString(R.string.cg_bio_auth_desc);
        // With a null or empty transaction list the localized default text is shown; otherwise the
        // content is read as URL-safe Base64 of UTF-8 text, and any later transactions are not
        // shown.
        prompt(activity, activity.getString(R.string.cg_bio_auth_title), description, signature, callback);
    }

    private void prompt(FidoClientActivity activity, String title, String description, final Signature signature, final ResultCallback callback) {
        // Read once so that the allowed class and the CryptoObject decision below cannot disagree
        // within one prompt.
        final boolean strong = isStrong();
        // The negative button text is required because only biometric classes are allowed;
        // pressing it ends with ERROR_NEGATIVE_BUTTON, which toErrorCode turns into
        // USER_CANCELLED.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setDescription(description)
                .setNegativeButtonText(activity.getString(android.R.string.cancel))
                .setAllowedAuthenticators(strong ? BiometricManager.Authenticators.BIOMETRIC_STRONG : BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .build();
        // Callbacks run on the main thread. onAuthenticationFailed is not overridden, so a
        // rejected finger leaves the prompt open, and only success or a terminal error reaches the
        // callback.
        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // The prompt unlocks the very Signature it was given as the CryptoObject.
                callback.onSigned(signature);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // The prompt's own message text is forwarded along with the translated code.
                callback.onError(toErrorCode(errorCode), errString);
            }
        });
        if (strong) {
            // Binding the Signature as a CryptoObject is what authorizes a key that requires user
            // authentication for this one operation.
            biometricPrompt.authenticate(info, new BiometricPrompt.CryptoObject(signature));
        } else {
            // Without a CryptoObject the prompt only gates the UI; the Signature works because the
            // key requires no user authentication in this mode.
            biometricPrompt.authenticate(info);
        }
    }

    /**
     * Several prompt errors fold into one code: ERROR_LOCKOUT and ERROR_LOCKOUT_PERMANENT both
     * give USER_LOCKOUT, and any unlisted code, such as ERROR_HW_UNAVAILABLE, gives UNKNOWN.
     */
    private static ErrorCode toErrorCode(int promptError) {
        switch (promptError) {
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
            case BiometricPrompt.ERROR_CANCELED:
                return ErrorCode.USER_CANCELLED;
            case BiometricPrompt.ERROR_LOCKOUT:
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                return ErrorCode.USER_LOCKOUT;
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
                return ErrorCode.USER_NOT_ENROLLED;
            case BiometricPrompt.ERROR_TIMEOUT:
                return ErrorCode.USER_NOT_RESPONSIVE;
            case BiometricPrompt.ERROR_NO_SPACE:
                return ErrorCode.INSUFFICIENT_AUTHENTICATOR_RESOURCES;
            default:
                return ErrorCode.UNKNOWN;
        }
    }

    @Override
    public String getAaidForCriteria(MatchCriteria criteria, String appId, Boolean isRegistration) {
        // A null criteria never matches and yields null; otherwise the aaid is returned only when
        // matchesAuthenticator accepts this authenticator for the appId and operation.
        if (criteria != null && criteria.matchesAuthenticator(this, appId, isRegistration)) {
            return AUTHENTICATOR_INFO.aaid;
        }
        return null;
    }
}
