/*
 * Creates three authenticator handlers and indexes them by AAID: a biometric one, plus two that
 * share a single key store. refreshAllowed must run before any lookup. It initializes every
 * handler, then copies into the allowed map those whose AAID the license manager accepts. The
 * lookup and key-ID methods read only that allowed map, so before a refresh they find nothing.
 */
package app.asm;

import android.content.Context;

import basic.BasicAuthenticator;
import app.fido.biometric.BiometricUafAuthenticator;
import applog.manager.LogManager;
import com.miterio.exception.CGError;
import com.miterio.exception.CGException;
import com.miterio.fidouaf.exception.CGFidoException;
import com.miterio.fidouaf.sdk.config.FidoClientConfig;
import com.miterio.fidouaf.sdk.config.authenticator.biometric.BiometricAuthenticator;
import com.miterio.fidouaf.sdk.license.LicenseManager;
import fido.security.KeyStoreAuthenticator;
import pattern.PatternAuthenticator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds all authenticators by AAID and the ones the license allows.
 */
public final class AuthenticatorRegistry {
	/**
	 * Filled by init and keyed by each handler's AAID, so a later handler with the same AAID would
	 * replace an earlier one.
	 */
	public final HashMap<String, FidoAuthenticator> authenticatorsByAaid = new HashMap<>();
	/**
	 * Filled by refreshAllowed. Entries are added there but never removed, so an AAID allowed on
	 * one refresh stays in this map.
	 */
	public final HashMap<String, FidoAuthenticator> allowedAuthenticators = new HashMap<>();

	public AuthenticatorRegistry(Context context, FidoClientConfig fidoClientConfig) {
		init(context, fidoClientConfig);
	}

	public final void init(Context context, FidoClientConfig clientConfig) {
		KeyStoreAuthenticator biometricKeyStoreAuthenticator = new KeyStoreAuthenticator();
		BiometricUafAuthenticator biometricAuthenticator = new BiometricUafAuthenticator(context, biometricKeyStoreAuthenticator);

		// The same config is stored on the handler and then sets its key store's flag.
		// userAuthRequired is the inverse of isAllowWeakType, so allowing weak types turns user
		// authentication off.
		BiometricAuthenticator biometricAuthenticatorConfig = biometricAuthenticator.biometricAuthenticator = clientConfig.getAuthenticator().getBiometricAuthenticator();

		((KeyStoreAuthenticator) biometricAuthenticator.cryptoStore).userAuthRequired = !biometricAuthenticatorConfig.isAllowWeakType();

		authenticatorsByAaid.put(biometricAuthenticator.authenticator.aaid, biometricAuthenticator);

		// The basic and pattern handlers share this one key store, which never requires user
		// authentication, unlike the biometric handler's own store.
		KeyStoreAuthenticator sharedKeyStoreAuthenticator = new KeyStoreAuthenticator();
		sharedKeyStoreAuthenticator.userAuthRequired = false;

		AuthenticatorHandler basicAuthenticator = new BasicAuthenticator(context, sharedKeyStoreAuthenticator);
		authenticatorsByAaid.put(basicAuthenticator.authenticator.aaid, basicAuthenticator);
		AuthenticatorHandler patternAuthenticator = new PatternAuthenticator(context, sharedKeyStoreAuthenticator);
		authenticatorsByAaid.put(patternAuthenticator.authenticator.aaid, patternAuthenticator);
	}

	public final void refreshAllowed() throws CGException {
		Collection allAuthenticators = authenticatorsByAaid.values();
		Iterator i = allAuthenticators.iterator();
		FidoAuthenticator authenticator;

		// The update clause calls initialize on the element just taken by next, so each handler is
		// initialized once before any license check.
		for (; i.hasNext(); authenticator.initialize()) {
			authenticator = (FidoAuthenticator) i.next();
		}

		// A second iterator is needed because the first one is exhausted.
		i = allAuthenticators.iterator();

		while (i.hasNext()) {
			authenticator = (FidoAuthenticator) i.next();
			// The key used here is the AAID from getAuthenticator, not the key of
			// authenticatorsByAaid.
			if (LicenseManager.getInstance().isAaidAllowed(authenticator.getAuthenticator().aaid)) {
				allowedAuthenticators.put(authenticator.getAuthenticator().aaid, authenticator);
			}
		}

	}

	/**
	 * Throws CGFidoException CG_ERROR_GENERAL both for an unknown AAID and for one the license does not
	 * allow.
	 */
	public final FidoAuthenticator getAuthenticator(String aaid) throws CGFidoException {
		if (this.getAllowedAuthenticatorsMap().get(aaid) == null) {
			throw new CGFidoException(CGError.CG_ERROR_GENERAL, "aaid: " + aaid + " authenticator not found");
		} else {
			return this.getAllowedAuthenticatorsMap().get(aaid);
		}
	}

	/**
	 * Rebuilds a fresh copy on each call, so callers can change it without touching the registry;
	 * getAuthenticator builds it twice per lookup.
	 */
	public final HashMap<String, FidoAuthenticator> getAllowedAuthenticatorsMap() {
		HashMap authenticators = new HashMap();
		for (Iterator iterator = this.allowedAuthenticators.values().iterator(); iterator.hasNext(); ) {
			FidoAuthenticator authenticator = (FidoAuthenticator) iterator.next();
			authenticators.put(authenticator.getAuthenticator().aaid, authenticator);
		}
		return authenticators;
	}

	/**
	 * Merges the key IDs of every allowed handler and drops duplicates with a linear contains
	 * check. For example, handlers giving [k1, k2] and [k2, k3] yield [k1, k2, k3]; the order of
	 * handlers follows HashMap iteration.
	 */
	public final ArrayList<String> getAllKeyIds(String appId) {
		ArrayList allAuthenticatorKeyIds = new ArrayList();
        for (FidoAuthenticator authenticator : this.getAllowedAuthenticatorsMap().values()) {
            ArrayList keyIdList = authenticator.getKeyIds(appId);
            for (Object o : keyIdList) {
                String keyIdData = (String) o;
                if (!allAuthenticatorKeyIds.contains(keyIdData)) {
                    allAuthenticatorKeyIds.add(keyIdData);
                }
            }
        }
        LogManager.debug("getAllAuthenticatorKeyIds: " + allAuthenticatorKeyIds);
        return allAuthenticatorKeyIds;
    }

    public final String getKeyData(String appId, String username, String aaid) {

        try {
            return getAuthenticator(aaid).getKeyId(appId, username);
        } catch (CGFidoException ignored) {

        }
        // Reached only when getAuthenticator throws, meaning the AAID is unknown or not allowed.
        // Callers then get an empty string rather than an exception.
        return "";
    }
}
