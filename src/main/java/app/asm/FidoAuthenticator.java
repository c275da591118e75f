/*
 * Defines what the ASM needs from one authenticator: its metadata and availability, lookups of key
 * ids and registrations by appId and user account, the UAF register, authenticate and deregister
 * operations, and local cleanup. register and authenticate take the FidoClientActivity that hosts
 * any user interaction, while every lookup returns its answer directly.
 */
package app.asm;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.DeregisterIn;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.Policy;
import com.miterio.fidouaf.sdk.AvailableAuthenticator;
import com.miterio.fidouaf.sdk.RegisteredAuthenticator;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations one authenticator exposes, queried by appId and user account.
 */
public interface FidoAuthenticator {
    Authenticator getAuthenticator();

    boolean isAvailable();

    /**
     * Called before the other operations use stored data.
     */
    void initialize() throws CGException;

    boolean hasKeyInKeyStore(String appId, List<String> keyIds);

    ArrayList getKeyIds(String appId);

    ArrayList getRegisteredAuthenticators(Policy policy, String appId);

    boolean hasPreferredAuthenticator(Policy policy, String appId);

    boolean isRegistered(String appId, String userAccount);

    RegisteredAuthenticator getRegisteredAuthenticator(String appId, String userAccount);

    AvailableAuthenticator getAvailableAuthenticator();

    /**
     * The result arrives through the callback, not a return value.
     */
    void register(AsmRequest request, FidoClientActivity fidoClientActivity, AsmCallback callback);

    /**
     * As with register, the outcome is delivered through the callback.
     */
    void authenticate(AsmRequest request, FidoClientActivity fidoClientActivity, AsmCallback callback);

    /**
     * Nothing is returned, so callers get no per-key outcome.
     */
    void deregister(AsmRequest<List<DeregisterIn>> request);

    /**
     * Takes the same appId and user account pair as isRegistered and getKeyId, so an account is
     * identified the same way for lookup and for removal.
     */
    void unregisterAccount(String appId, String userAccount);

    /**
     * Along with initialize, the only operation that declares CGException, so a caller must handle
     * a failed reset, while lookups and deregistration report no checked failure.
     */
    void resetAll() throws CGException;

    String getKeyId(String appId, String userAccount);
}
