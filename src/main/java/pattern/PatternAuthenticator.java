/*
 * Implements a pattern-lock authenticator on top of AuthenticatorHandler. Its static metadata
 * describes the authenticator to the base class and supplies the AAID for matching criteria.
 * Authentication first checks the lockout state, then shows one PatternLockDialog either in
 * transaction mode or in plain mode, and registration shows it for a single key. In each case a
 * PatternCallback object carries the request and the result callback, so signing or error mapping
 * happens through it. Deregistration, account removal and reset clear the pattern's own data and
 * then defer to the base class.
 */
package pattern;

import android.content.Context;
import android.util.Base64;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.request.DeregisterIn;
import com.miterio.fidouaf.authenticator.pattern.PatternLockDialog;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.general.msgs.Version;

import app.asm.AuthenticateCallback;
import app.asm.AuthenticatorHandler;
import app.asm.RegisterCallback;

import applog.manager.LogManager;

import fido.security.KeyStoreAuthenticator;
import fido.security.SecureStorage;

import tlv.TagType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PatternAuthenticator extends AuthenticatorHandler {
    /**
     * Built once in the static block and shared by every instance; the constructor passes it to
     * the base class, and getAaidForCriteria returns its aaid.
     */
    public static final Authenticator AUTHENTICATOR_INFO;

    static {
        ArrayList<Version> supportedUAFVersions = new ArrayList<>();
        // UAF versions 1.1 and 1.0 are both advertised, in that order.
        supportedUAFVersions.add(new Version((short) 1, (short) 1));
        supportedUAFVersions.add(new Version((short) 1, (short) 0));

        ArrayList<Short> attestationTypes = new ArrayList<>();
        // The single attestation type is the surrogate basic tag's id, narrowed to short.
        attestationTypes.add(Short.valueOf((short) TagType.TAG_ATTESTATION_BASIC_SURROGATE.id));

        AUTHENTICATOR_INFO = new Authenticator();
        AUTHENTICATOR_INFO.title = "Example Pattern Authenticator";
        AUTHENTICATOR_INFO.aaid = "0076#0003";
        AUTHENTICATOR_INFO.description = "Example Pattern Authenticator";
        AUTHENTICATOR_INFO.supportedUAFVersions = supportedUAFVersions;
        AUTHENTICATOR_INFO.assertionScheme = "UAFV1TLV";
        AUTHENTICATOR_INFO.authenticationAlgorithm = (short) 2;
        AUTHENTICATOR_INFO.attestationTypes = attestationTypes;
        AUTHENTICATOR_INFO.userVerification = 128L;
        AUTHENTICATOR_INFO.keyProtection = (short) 1;
        AUTHENTICATOR_INFO.matcherProtection = (short) 1;
        AUTHENTICATOR_INFO.attachmentHint = 1L;
        AUTHENTICATOR_INFO.isSecondFactorOnly = false;
        AUTHENTICATOR_INFO.tcDisplay = (short) 1;
        AUTHENTICATOR_INFO.tcDisplayContentType = "text/plain";
        // Empty lists rather than null are used for the PNG characteristics here and for the
        // extension IDs below.
        AUTHENTICATOR_INFO.tcDisplayPNGCharacteristics = Collections.emptyList();
        AUTHENTICATOR_INFO.icon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAKAAAACgCAIAAAAErfB6AAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsMAAA7DAcdvqGQAAAcmSURBVHhe7ZY9iyZFFIU3FMPFQKNBEGHwg41EEDMTzTba0EQzEzEzEDQxMNjEwMRAMBMEwUQQwUjEWDT3I3f/wOthbs3h7K3unu5XDTyc4mHot6q6Pu5zq3puXVzeCcZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5/4Lg5154+d7rb4D7H39C3nzrbXaoVoCerGy8evde9XnplddaU8FBitZa4F12wICtlbDP4ly1nfc//Kg28ulnn3/x5Vd4QM3creC+tBKwc2N7s20B4Jtvv6sHTrSf8wVjEdj5b7//cVoptUP8Hb9PpzV5gONoZhDsrVpZWoeidVucDsEdzdcrLBA7xPTnX34dbUtF+2Odo1Ymeufd90bVVdH+BBON5tOpJQ1e315A67+HcwRjPz/8+NOYc73UGWLQoVAHUTBg9UGZraDmrwcPRvN1WYxdWxWmbh0AYjSaJUtga54CBWvGmAWe9QDhZLMPK5HxVVkFJ49NRDOD1wy2wxTX0hawcS2tcVgw5mixwDYQtbW5sbLqhs23JsLE12ARjF+tWvBK6wZG23XBOlsHwNGwsKppVrCGje0QHjW1OEua85WZweW1c4969FnM4DM4JrjZxd7mDTRG1xUlBUM8J4Hmu06NELSeiMhokzJPOhquz7ceaJSdd+DiNav3EMt8i7TMaMtevHX+CQcEY1eaoRsnkujqN1KBw7b46oywi/SqZxSeP8JvgZbWTdeD1GlK9h+axWuWB1ETEc98C7TMwE/tvDO9DnFAsEZwju8ifAWeWhNRbe1i1BkrtcePKXCA3wIcbo2ajqkDIrh6+df4O5mvWcB7CMPq/0p6i+htjHzS9ewM6VEOCNbjuzPZuU+8i80swig3Z3q8ME5V0iJKuxJG7ZVRCkDRm4avY0A9TCj4yW4Ag2CPinZo12zB+MCiiuTiAZMARV9BwRTsBrA7nR1sXIEb7BWs4d44jkqL4I1FgwXUJU+hnjnsmZ3xXJWVJbpalHKj60EG6DXbpgZ6B7DgFTTpOEjQ6q8z4hl9Fm8RGsXutkOq22eZ//O4kb2CGUEUzN1aF9EI7ikMVntX6/E8alfqqUpTob5tOiae14YCev60VDcdh0nGV3he51tEjWKojZC2BGWZE/FG/kPB3CHTE4M0EPrqg4Kf1Q3pz0zX+w1ocHW3zHcEeu5ZC9CII4IbgtHKFepbtUKt4Su8e9FaNU0SNqV5U4OPH0uCqwPQEJ3xX9g5glvQ1+CHSr+CDY0yK+eYkrVljKqHP8zMEhT45nrK91quNOYVYnnwAegScC4My0q9RTBO+wDj3h4/Nr96mha86vezV7B+eFBunEn781TNMARMYd22RpCMtqtSNbTeMk9zn0ccpRJOJ0LRzFD4Ilc4o4dV6zUdoZBfZa6zflbRzFCY7u2f0J3sFQw0RlgiFLYOip6PtdgB7pkuOQsisjiF/vNS55uHrCUEXtfOLEw4HjsU7GhxnaP5+np88aln715cFuzDQzbfBDoFC9epZxpLXTw2vHg2rpkNDgjWfETBgrBnVCKOCA0eALZaQWfebVw+mviVv3od1TgzmmcVdNbMh0AjyEKRmoUo2BGWjcraCx709Yr+/dsXf966XdQggN3mb6TuiIXrxEpaCmIoLgDoB4J5eYgDgsHiclupTTLv2qlSdDRkiR44vqWfsblUt/Hj4eux0Byqgim0A9bQQrxYeKl+/8jjZffrR5/gIDym8xFcvEVQyQ54ZfGUt4JB9K39HBMMEDJk2WJQsFBkXKkaVeufFsBTXuHjT24G71bNWsHZRZrX89oNpiceZe6GubDsjSijqcw98/TzPL4fPPZkvc4cQreqabRbhLlCsACcCh6JuSAg5x1fcFgwwcZ4kwD8ZBNWzPpStQiiVn0qfHyFQ7HDGujAZegClI11NlrPQvtDMD/AeK5KbrZ2MaPR2OgGWs9io/8ezhcc/hdEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBFtzeedvMPMVn+tkQUgAAAAASUVORK5CYII=";
        AUTHENTICATOR_INFO.supportedExtensionIDs = new ArrayList<>();
    }

    /**
     * One dialog per authenticator serves authentication, transaction confirmation and
     * registration, and also answers the lockout check and removes stored pattern data.
     */
    public final PatternLockDialog patternManager = new PatternLockDialog();

    public PatternAuthenticator(Context context, KeyStoreAuthenticator crypto) {
        super(context, PatternAuthenticator.AUTHENTICATOR_INFO, crypto);
    }

    @Override
    public final boolean isAvailable() {
        // Always true: no device capability is checked.
        return true;
    }

    @Override
    public final void doAuthenticate(AsmRequest request, FidoClientActivity fidoContext, AuthenticateCallback callback) {
        // Checked before any dialog is shown; a locked-out user gets USER_LOCKOUT and nothing else
        // happens.
        if (patternManager.isLocked(context)) {
            callback.onError(ErrorCode.USER_LOCKOUT, "");
            return;
        }

        // Transaction mode applies only when the list exists and has at least one entry; with two
        // entries, only index 0 is displayed.
        if (((AuthenticateIn) request.args).transaction != null && !((AuthenticateIn) request.args).transaction.isEmpty()) {
            // The decoded bytes are read as UTF-8 text.
            String text = new String(Base64.decode(((AuthenticateIn) request.args).transaction.get(0).content, Base64.URL_SAFE), StandardCharsets.UTF_8);

            // The dialog gets the decoded text with the request's keyIDs, plus an
            // AuthTransactionCallback for signing or error reporting.
            patternManager.showForTransaction(((AuthenticateIn) request.args).keyIDs, text
                    , fidoContext.getSupportFragmentManager()
                    , new AuthTransactionCallback(this, request, callback));

            // Returning here keeps the plain authentication dialog from also being shown.
            return;
        }

        // Without transaction text, the same keyIDs go to showForAuthentication, and
        // AuthSignatureCallback does the signing.
        patternManager.showForAuthentication(((AuthenticateIn) request.args).keyIDs
                , fidoContext.getSupportFragmentManager()
                , new AuthSignatureCallback(this, request, callback));
    }

    @Override
    public final void doRegister(String keyId, AsmRequest request, FidoClientActivity fidoContext, RegisterCallback callback) {
        // Registration has no lockout check; the dialog is tied to the single keyId given, and
        // RegisterSignatureCallback keeps that keyId for signing.
        patternManager.showForKey(keyId
                , fidoContext.getSupportFragmentManager()
                , new RegisterSignatureCallback(this, keyId, request, callback));
    }

    @Override
    public final String getAaidForCriteria(MatchCriteria criteria, String appID, Boolean isRegistration) {
        // A null criteria returns null without any matching; otherwise matchesAuthenticator
        // decides, using the appID and the registration flag.
        if (criteria != null && criteria.matchesAuthenticator(this, appID, isRegistration)) {
            return PatternAuthenticator.AUTHENTICATOR_INFO.aaid;
        }

        return null;
    }

    @Override
    public final void resetAll() throws CGException {
        // The base reset runs first; if it throws CGException, the pattern preferences below are
        // left as they are.
        super.resetAll();
        SecureStorage.clearPreferences(context, "cg_fido_pattern_data");
    }

    @Override
    public final void deregister(AsmRequest<List<DeregisterIn>> request) {
        // Each keyID is removed on its own: a CGException is logged and the loop moves on, so one
        // failure neither stops the others nor skips super.deregister.
        for (DeregisterIn unReg : request.args) {
            try {
                patternManager.removePatternAndReset(context, unReg.keyID);
            } catch (CGException e) {
                LogManager.error("remove pattern fail: " + e.getMessage());
            }
        }

        super.deregister(request);
    }

    /**
     * Unregister an account under an Application ID.
     *
     * @param appID       the Application ID.
     * @param userAccount the User Account.
     */
    @Override
    public final void unregisterAccount(final String appID, final String userAccount) {
        // The key is looked up by appID and userAccount; when no record is found, pattern removal
        // is skipped but the base unregistration still runs.
        AuthenticatorStoreData data = dataController.getAuthenticatorStoreDataByUserAccount(appID, userAccount);
        if (data != null) {
            try {
                patternManager.removePatternData(context, data.keyId);
            } catch (CGException e) {
                LogManager.error("remove pattern fail: " + e.getMessage());
            }
        }

        super.unregisterAccount(appID, userAccount);
    }

}
