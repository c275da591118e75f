/*
 * Serves as the shared base for an ASM authenticator. It checks that the authenticator is
 * available and that the request arguments are present, creates or looks up key ids through the
 * Crypto store, and then hands the user-facing step to a subclass through doRegister or
 * doAuthenticate, passing a callback that wraps the outcome. Registration records are stored per
 * appId and user account by an AuthenticatorDataController built for this authenticator's aaid.
 * The policy queries turn match criteria into aaids through the subclass's getAaidForCriteria.
 * Reset, deregistration and account removal delete keystore entries first and stored records
 * afterwards.
 */
package app.asm;

import android.content.Context;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.AuthenticatorDataController;
import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.request.DeregisterIn;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.client.msgs.Policy;
import com.miterio.fidouaf.sdk.AvailableAuthenticator;
import com.miterio.fidouaf.sdk.RegisteredAuthenticator;

import applog.manager.LogManager;
import fido.security.Crypto;
import fido.security.KeyStoreAuthenticator;
import fido.security.MessageUtils;

import java.security.KeyStore;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply doRegister, doAuthenticate and getAaidForCriteria. The public flows are final,
 * so their precondition checks run before any subclass step.
 */
public abstract class AuthenticatorHandler implements FidoAuthenticator {

    /**
     * Holds the registration records (key id, app, user account and timestamps) for this
     * authenticator only, because it is bound to the aaid in the constructor.
     */
    public final AuthenticatorDataController dataController;
    public Context context;
    public Authenticator authenticator;
    public Crypto cryptoStore;

    public AuthenticatorHandler(Context context, Authenticator authenticator, KeyStoreAuthenticator cryptoStore) {
        this.authenticator = authenticator;
        // Keeps the application context rather than the caller's context, so the handler does not
        // hold on to a short-lived component.
        this.context = context.getApplicationContext();
        // This line reads this.authenticator.aaid, so the authenticator must already be assigned
        // above it, or this line would throw.
        this.dataController = new AuthenticatorDataController(this.context, this.authenticator.aaid);
        this.cryptoStore = cryptoStore;
    }

    @Override
    public final void initialize() throws CGException {
        dataController.init();
    }

    @Override
    public final boolean isRegistered(String appId, String userAccount) {
        // Counts as registered only when a stored record exists for the app and account pair. The
        // keystore is not consulted.
        return null != dataController.getAuthenticatorStoreDataByUserAccount(appId, userAccount);
    }

    @Override
    public final RegisteredAuthenticator getRegisteredAuthenticator(String appId, String userAccount) {
        // Returns null when no record exists. Otherwise it merges static metadata from the
        // authenticator with the record's lastUsed and registeredTime.
        AuthenticatorStoreData data = dataController.getAuthenticatorStoreDataByUserAccount(appId, userAccount);
        if (data == null) {
            return null;
        }
        // transform into RegisteredAuthenticator
        RegisteredAuthenticator ra = new RegisteredAuthenticator();
        ra.aaid = authenticator.aaid;
        ra.description = authenticator.description;
        ra.icon = authenticator.icon;
        ra.lastUsed = data.lastUsed;
        ra.name = authenticator.title;
        ra.registeredTime = data.registeredTime;
        return ra;
    }

    /**
     * Called only after the key pair for newKeyId has been generated. The subclass reports its
     * outcome through the given RegisterCallback.
     */
    public abstract void doRegister(String newKeyId, AsmRequest request, FidoClientActivity fidoClientActivity, RegisterCallback callback);

    @Override
    public final void register(final AsmRequest request, final FidoClientActivity fidoClientActivity, final AsmCallback callback) {
        // Checks run in a fixed order: availability, then arguments, then duplicate registration,
        // then key generation. Each failure calls onFailure once and returns, so doRegister is
        // never reached.
        if (!isAvailable()) {
            LogManager.error("is available on device: " + isAvailable());
            callback.onFailure(AsmResponses.errorResponse(ErrorCode.USER_NOT_ENROLLED, request.exts,
                    "authenticator is not available on device"));
            return;
        }

        // A null args, or a RegisterIn whose appID is null, is reported as INVALID_PARAMETER
        // before any key work is done.
        if (request.args == null || ((RegisterIn) request.args).appID == null) {
            LogManager.error("request args: " + request.args);
            callback.onFailure(AsmResponses.errorResponse(ErrorCode.INVALID_PARAMETER,
                    request.exts, "asm reg request in invalid: " + request));
            return;
        }

        // Only an id is produced here. The key pair itself is generated below, and only once the
        // duplicate check has passed.
        String newKeyId = cryptoStore.generateKeyId(((RegisterIn) request.args).appID);
        if (isRegistered(((RegisterIn) request.args).appID, ((RegisterIn) request.args).username)) {
            LogManager.error("user register already");
            callback.onFailure(AsmResponses.errorResponse(ErrorCode.USER_ENROLLED_ALREADY,
                    request.exts,
                    "user register already"));
            return;
        }
        // A null key id, or a failed generateKeyPair, is reported as CRYPTO_ERROR.
        if (null == newKeyId || !cryptoStore.generateKeyPair(newKeyId, ((RegisterIn) request.args).appID)) {
            LogManager.error("newKeyId is null: " + newKeyId);
            callback.onFailure(AsmResponses.errorResponse(ErrorCode.CRYPTO_ERROR,
                    request.exts,
                    "authenticator reg generate newKeyId is null"));
            return;
        }

        // The callback receives this handler, the request and newKeyId, so it can finish the
        // registration with the key that was just generated.
        doRegister(newKeyId, request, fidoClientActivity, new RegisterCallback(this, request, newKeyId, callback));
    }

    public abstract void doAuthenticate(AsmRequest request,
                                        FidoClientActivity fidoClientActivity, AuthenticateCallback callback);

    @Override
    public final void authenticate(final AsmRequest authRequest, final FidoClientActivity fidoClientActivity,
                                   final AsmCallback asmCallback) {
        LogManager.debug("startAuthentication");
        // Unavailability is reported with the same USER_NOT_ENROLLED code that register uses.
        if (!isAvailable()) {
            LogManager.error("is available on device: " + isAvailable());
            asmCallback.onFailure(AsmResponses.errorResponse(ErrorCode.USER_NOT_ENROLLED,
                    authRequest.exts,
                    "authenticator is not available on device"));
            return;
        }

        // several key ids may be stored for the app; the first one is used
        List<String> storedKeyIds = cryptoStore.getStoredKeyIds(
                ((AuthenticateIn) authRequest.args).appID, ((AuthenticateIn) authRequest.args).keyIDs
        );
        // A null result is treated as an empty list, so the following check reports
        // KEY_DISAPPEARED_PERMANENTLY instead of failing with an exception.
        if (null == storedKeyIds) {
            storedKeyIds = new ArrayList<>();
        }
        LogManager.debug("storedKeyIds size: " + storedKeyIds.size());

        if (storedKeyIds.isEmpty()) {
            asmCallback.onFailure(AsmResponses.errorResponse(ErrorCode.KEY_DISAPPEARED_PERMANENTLY,
                    authRequest.exts,
                    "auth storedKeyIds is empty"));
            return;
        }

        // Only logs here. All stored ids are still copied into the request passed on below.
        if (storedKeyIds.size() > 1) {
            LogManager.info("auth find multi key id, using first key");
        }

        // Replaces the caller's keyIDs with the ids that getStoredKeyIds returned. For example, if
        // the caller asks for [a, b] and only b is returned, the subclass sees [b].
        final List<String> newKeyIDs = new ArrayList<>(storedKeyIds);

        // A fresh request copies the header fields and the transaction, challenge and appID. The
        // original authRequest is also handed to AuthenticateCallback alongside it.
        AsmRequest<AuthenticateIn> cryptoRequest = new AsmRequest<>();
        cryptoRequest.authenticatorIndex = authRequest.authenticatorIndex;
        cryptoRequest.exts = authRequest.exts;
        cryptoRequest.asmVersion = authRequest.asmVersion;
        cryptoRequest.requestType = authRequest.requestType;
        AuthenticateIn cryptoArgs = new AuthenticateIn();
        cryptoArgs.transaction = ((AuthenticateIn) authRequest.args).transaction;
        cryptoArgs.keyIDs = newKeyIDs;
        cryptoArgs.finalChallenge = ((AuthenticateIn) authRequest.args).finalChallenge;
        cryptoArgs.appID = ((AuthenticateIn) authRequest.args).appID;
        cryptoRequest.args = cryptoArgs;

        doAuthenticate(cryptoRequest, fidoClientActivity,
                new AuthenticateCallback(this, cryptoRequest, asmCallback, authRequest));
    }

    @Override
    public final AvailableAuthenticator getAvailableAuthenticator() {
        // transform into AvailableAuthenticator
        AvailableAuthenticator aa = new AvailableAuthenticator();
        aa.aaid = authenticator.aaid;
        aa.description = authenticator.description;
        aa.icon = authenticator.icon;
        aa.name = authenticator.title;
        return aa;
    }

    @Override
    public void resetAll() throws CGException {
        // delete the authenticator keys in the keystore, then the stored records
        try {
            // Deletes every alias carrying the cg_authenticator_ prefix, whatever app it belongs
            // to.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.startsWith("cg_authenticator_")) {
                    keyStore.deleteEntry(alias);
                    LogManager.debug("reset delete key: " + alias);
                }
            }
        } catch (Exception e) {
            // Keystore errors are logged and swallowed, so the stored records below are cleared
            // even when key deletion fails partway.
            LogManager.error("reset keystore fail: " + e.getMessage());
        }

        dataController.clearData();
    }

    @Override
    public final Authenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public final boolean hasKeyInKeyStore(String appId, List<String> keyIds) {
        try {
            // An empty list returns false without opening the keystore.
            if (!keyIds.isEmpty()) {
                Iterator<String> iterator = keyIds.iterator();
                // Only the first key id is checked with isValidBase64Url; if it fails, false is
                // returned without opening the keystore.
                if (!iterator.hasNext() || MessageUtils.isValidBase64Url(iterator.next())) {
                    // map the key ids to keystore aliases and look for any of them
                    List<String> keyAliases = new ArrayList<>();
                    for (String keyId : keyIds) {
                        // Ids for which keyAlias returns null are dropped. If every id maps to
                        // null, no alias can match and the method returns false.
                        String alias = KeyStoreAuthenticator.keyAlias(appId, keyId);
                        if (alias != null) {
                            keyAliases.add(alias);
                        }
                    }
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    Enumeration<String> aliases = keyStore.aliases();
                    while (aliases.hasMoreElements()) {
                        // Returns on the first keystore alias found in the mapped list, so a
                        // single surviving key is enough.
                        if (keyAliases.contains(aliases.nextElement())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            LogManager.error("key store fail: " + e.getMessage());
            // Any failure while loading or reading the keystore gives false, the same result as
            // "no key".
            return false;
        }
    }

    @Override
    public final boolean hasPreferredAuthenticator(Policy policy, String appId) {
        // Any accepted entry with more than one criterion makes the whole method return false. For
        // example, [[A], [B, C]] gives false even when A matches. An empty entry also takes that
        // branch.
        List<List<MatchCriteria>> accepted = policy.accepted;
        List<String> acceptedAaids = new ArrayList<>();
        for (List<MatchCriteria> criteriaList : accepted) {
            if (criteriaList.size() == 1) {
                final String aaidForCriteria = getAaidForCriteria(criteriaList.get(0), appId, true);
                if (aaidForCriteria != null) {
                    acceptedAaids.add(aaidForCriteria);
                }
            } else {
                return false;
            }
        }

        LogManager.debug("extractPreferredAuthenticatorAaidFromPolicy accepted: " + acceptedAaids);

        // A null disallowed list is treated as empty, so only the accepted aaids decide the
        // result.
        List<MatchCriteria> disallowed = (null != policy.disallowed) ? policy.disallowed : new ArrayList<MatchCriteria>();
        List<String> disallowedAaids = new ArrayList<>();
        for (MatchCriteria criteria : disallowed) {
            final String aaidForCriteria = getAaidForCriteria(criteria, appId, true);
            if (aaidForCriteria != null) {
                disallowedAaids.add(aaidForCriteria);
            }
        }

        LogManager.debug("extractPreferredAuthenticatorAaidFromPolicy disallowed: " + disallowedAaids);
        // removeAll drops every occurrence of a disallowed aaid. For example, accepted [X, X] with
        // disallowed [X] leaves an empty list, so the method returns false.
        acceptedAaids.removeAll(disallowedAaids);
        LogManager.debug("extractPreferredAuthenticatorAaidFromPolicy accepted remove disallowed: " + acceptedAaids);
        return !acceptedAaids.isEmpty();
    }

    @Override
    public final ArrayList getKeyIds(String appId) {
        // Builds a union of key ids without duplicates or nulls: ids from all records first, in
        // record order, then ids from the crypto store for appId.
        ArrayList<String> keyIds = new ArrayList<>();

        for (AuthenticatorStoreData data : dataController.getAllAuthenticatorStoreData()) {
            if (data.keyId != null && !keyIds.contains(data.keyId)) {
                keyIds.add(data.keyId);
            }
        }
        // The record loop above is not filtered by appId. Only this store query takes the app into
        // account.
        List<String> storedKeyIds = cryptoStore.getStoredKeyIds(appId, null);
        for (String storedKeyId : storedKeyIds) {
            if (storedKeyId != null && !keyIds.contains(storedKeyId)) {
                keyIds.add(storedKeyId);
            }
        }

        return keyIds;
    }

    /**
     * Returns the aaid this authenticator offers for the criteria, or null when the criteria do
     * not match. Both policy methods treat null as "not matched".
     */
    public abstract String getAaidForCriteria(MatchCriteria criteria, String appId, Boolean isRegistration);

    @Override
    public final ArrayList getRegisteredAuthenticators(Policy policy, String appId) {
        ArrayList<RegisteredAuthenticator> registeredAuthenticators = new ArrayList<>();
        // Only single-criterion entries that have a matching aaid and non-null keyIDs contribute.
        // Multi-criterion entries are skipped here, whereas hasPreferredAuthenticator returns
        // false for them.
        Iterator<List<MatchCriteria>> iterator = policy.accepted.iterator();

        while (iterator.hasNext()) {
            List<MatchCriteria> criteriaList = iterator.next();
            if (criteriaList.size() == 1) {
                if (getAaidForCriteria(criteriaList.get(0), appId, true) != null) {
                    if (criteriaList.get(0).keyIDs != null) {
                        // Adds one result per matching entry. Two entries that resolve to the same
                        // record therefore produce two equal RegisteredAuthenticator objects.
                        AuthenticatorStoreData data = dataController.getAuthenticatorStoreDataByKeyIds(appId, criteriaList.get(0).keyIDs);
                        if (data != null) {
                            RegisteredAuthenticator ra = new RegisteredAuthenticator();
                            ra.aaid = this.authenticator.aaid;
                            ra.description = this.authenticator.description;
                            ra.icon = this.authenticator.icon;
                            ra.lastUsed = data.lastUsed;
                            ra.name = this.authenticator.title;
                            ra.registeredTime = data.registeredTime;
                            registeredAuthenticators.add(ra);
                        }
                    }
                }
            }
        }

        return registeredAuthenticators;
    }

    @Override
    public void deregister(AsmRequest<List<DeregisterIn>> request) {
        AuthenticatorStoreData storeData;
        LogManager.debug("do asm deregistration");
        // Deletes the keys for every entry first. The record cleanup comes in a second pass below.
        for (DeregisterIn deregisterIn : request.args) {
            LogManager.debug("asm deregistration delete key: " + deregisterIn.keyID + " " + deregisterIn.appID);
            this.cryptoStore.deleteKey(deregisterIn.keyID, deregisterIn.appID);
        }

        AsmResponse r = new AsmResponse<>();
        r.statusCode = ErrorCode.NO_ERROR.id;
        r.exts = request.exts == null ? Collections.EMPTY_LIST : new ArrayList<>(request.exts);
        for (DeregisterIn deregisterIn : request.args) {
            // Finds the record by app and key id, then deletes it by that record's appId and
            // userAccount. Entries without a record are skipped.
            storeData = dataController.getAuthenticatorStoreDataByKeyId(deregisterIn.appID, deregisterIn.keyID);
            if (storeData != null) {
                dataController.deleteAuthenticatorStoreDataByName(storeData.appId, storeData.userAccount);
            }
        }
    }

    @Override
    public void unregisterAccount(String appId, String userAccount) {
        // delete the key and the stored record of the account
        AuthenticatorStoreData storeData;
        // When the account has no record, neither the key nor any data is touched.
        storeData = dataController.getAuthenticatorStoreDataByUserAccount(appId, userAccount);
        if (storeData != null) {
            this.cryptoStore.deleteKey(storeData.keyId, storeData.appId);
            dataController.deleteAuthenticatorStoreDataByName(storeData.appId, storeData.userAccount);
        }
    }

    @Override
    public final String getKeyId(String appId, String userAccount) {
        AuthenticatorStoreData storeData = dataController.getAuthenticatorStoreDataByUserAccount(appId, userAccount);
        if (storeData != null) {
            return storeData.keyId;
        }
        // Returns an empty string rather than null when the account has no record.
        return "";
    }

    public final Signature sign(String appID, List<String> keyIDs) throws Exception {
        // Throws a plain Exception when no record matches any of the key ids. Otherwise it uses
        // the matched record's keyId, which need not be the first entry of keyIDs.
        final AuthenticatorStoreData authenticatorStoreDataByKeyIds = dataController.getAuthenticatorStoreDataByKeyIds(appID, keyIDs);
        if (null == authenticatorStoreDataByKeyIds) {
            throw new Exception("Signature not found");
        }

        return this.cryptoStore.getSignature(authenticatorStoreDataByKeyIds.keyId, appID);
    }

    /**
     * Reports a signing outcome: onSigned carries the prepared Signature, and onError carries an
     * ErrorCode with a readable cause.
     */
    public interface ResultCallback {
        void onSigned(Signature signature);

        void onError(ErrorCode error, CharSequence cause);
    }
}
