/*
 * Manages EC signing keys in the Android KeyStore for the Crypto interface, one key for each appId
 * and keyId pair. Every operation maps the pair to an alias through keyAlias, so callers must pass
 * identical appId and keyId strings to reach the same key. generateKeyId produces a random keyId,
 * and generateKeyPair creates the key under its alias. getSignature later loads that key into a
 * SHA256withECDSA Signature, and deleteKey removes it. userAuthRequired is read only during key
 * generation, so changing it affects only keys created afterwards.
 */
package fido.security;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import applog.manager.LogManager;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public final class KeyStoreAuthenticator implements Crypto {

    /**
     * Defaults to true. It is ignored on the listed ASUS models on API 26, where keys are created
     * without user authentication.
     */
    public boolean userAuthRequired = true;


    // Gets the keystore alias for a certain appId and keyId combination
    // appId becomes hashed and Base64 encoded, it is ensured that every alias begins with its own prefix
    public static String keyAlias(String appId, String keyId) {
        // The alias is the prefix, then the Base64url SHA-256 of appId (43 characters for the
        // 32-byte digest), then ':' and the keyId. The result is null only when SHA256 is
        // unavailable.
        String appIdHash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA256");
            md.update(appId.getBytes());
            byte[] digest = md.digest();
            appIdHash = "cg_authenticator_" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            LogManager.error("AppID hash could not be generated: " + e);
        }

        return (appIdHash != null ? (appIdHash + ":" + keyId) : null);
    }

    @Override
    public List<String> getStoredKeyIds(String appId, List<String> keyIds) {
        // Get KeyStore aliases, and filter with the keyID list supplied (&appId)
        List<String> resultKeyIds = new ArrayList<>();
        try {
            LogManager.debug("getStoredKeyIds out appId: " + appId);

            if (keyIds == null) {
                LogManager.debug("getStoredKeyIds out keyIds: null");
            } else {
                LogManager.debug("getStoredKeyIds out keyIds: " + keyIds);
            }

            // Load KeyStore

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Check for alias match with keyId & appId
            List<String> storedAliases = Collections.list(keyStore.aliases());

            LogManager.debug("storedAliases: " + storedAliases);

            // With null or empty keyIds nothing is matched, and an empty list is returned even if
            // keys exist for appId.
            if (keyIds != null && !keyIds.isEmpty()) {
                List<String> keyAliases = new ArrayList<>();
                for (String keyId : keyIds) {
                    // Duplicate keyIds collapse into one alias, so each stored key is reported at
                    // most once.
                    if (!keyAliases.contains(keyAlias(appId, keyId))) {
                        keyAliases.add(keyAlias(appId, keyId));
                    }
                }

                LogManager.debug("keyAliases: " + keyAliases);
                for (String alias : storedAliases) {
                    for (String keyAlias : keyAliases) {
                        if (alias.equals(keyAlias)) {
                            // The keyId is recovered from the part after the colon that keyAlias
                            // inserted.
                            String keyId = alias.split(":")[1];
                            resultKeyIds.add(keyId);
                        }
                    }
                }
                return resultKeyIds;
            }
        } catch (Exception e) {
            // Any KeyStore failure yields an empty list instead of an exception.
            LogManager.error("get stored key id fail: " + e);
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }

    @Override
    public Boolean generateKeyPair(String keyId, String appId) {
        try {
            String keyAlias = keyAlias(appId, keyId);

            // Creates P-256 (secp256r1) EC pairs for signing only, with DIGEST_NONE allowed
            // alongside the SHA-2 digests.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");

            KeyGenParameterSpec.Builder parameterBuilder =
                    new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_SIGN) //
                            .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512) //
                            .setAlgorithmParameterSpec(new java.security.spec.ECGenParameterSpec("secp256r1"));


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API 30 on, each use needs strong biometric authentication, because the
                // timeout is 0. Before that, a validity of -1 asks for authentication on every
                // use.
                parameterBuilder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
            } else {
                parameterBuilder.setUserAuthenticationValidityDurationSeconds(-1);
            }

            boolean isAsus = Build.MANUFACTURER.toLowerCase().contains("asus");

            boolean isOreo = (Build.VERSION.SDK_INT == Build.VERSION_CODES.O);

            // Both sides are lowercased, so the model match ignores case.
            boolean isListedModel = (Build.MODEL.toLowerCase().equals("ASUS_Z012DA".toLowerCase())) || (Build.MODEL.toLowerCase().equals("ASUS_Z017DA".toLowerCase())) ? true : false;

            // These ASUS models on API 26 get keys without user authentication
            if (isAsus && isOreo && isListedModel) {
                parameterBuilder.setUserAuthenticationRequired(false);
            } else {
                parameterBuilder.setUserAuthenticationRequired(userAuthRequired);
            }

            // Generation stores the pair under keyAlias. Any failure is logged and returns false.
            generator.initialize(parameterBuilder.build());
            generator.generateKeyPair();
            return true;
        } catch (Exception e) {
            LogManager.error("KeyPair could not be generated: " + e);
            return false;
        }
    }

    @Override
    public Signature getSignature(String keyId, String appId) throws Exception {
        Signature signature = null;
        try {

            String keyAlias = keyAlias(appId, keyId);
            // keyAlias is null only when hashing failed.
            if (keyAlias == null) {
                LogManager.error("can't find key alias when generate signature for crypto object keyId: " + keyId + " and appId: " + appId);
                throw new Exception("can't find key alias when generate signature for crypto object");
            }
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Get private key
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, null);

            // Initialize signature object
            signature = Signature.getInstance("SHA256withECDSA");
            // If no key exists for the alias, getEntry gives null, and the resulting failure ends
            // in the general catch below.
            signature.initSign(privateKeyEntry.getPrivateKey());
        } catch (KeyPermanentlyInvalidatedException kpie) {
            // Rethrown unchanged so callers can tell a permanently invalidated key apart from
            // other failures.
            throw kpie;
        } catch (Exception e) {
            LogManager.error("could not generate signature for crypto object keyId: " + keyId + " and appId: " + appId + " " + e);
            // Other failures are wrapped in a plain Exception that carries the original message.
            throw new Exception("could not generate signature for crypto object: " + e.getMessage());
        }
        return signature;
    }

    @Override
    public String generateKeyId(String appId) {
        String keyID = null;

        try {

            // 30 random bytes are Base64-encoded, appended to appId and hashed with SHA-256. A
            // successful keyId is therefore 43 Base64url characters long.
            byte[] randomBytes = new byte[30];

            SecureRandom sr = new SecureRandom();
            sr.nextBytes(randomBytes);

            String hashInput = appId + Base64.encodeToString(randomBytes, Base64.DEFAULT);

            MessageDigest md;
            md = MessageDigest.getInstance("SHA256");

            md.update(hashInput.getBytes());

            byte[] keyIDBytes = md.digest();
            keyID = Base64.encodeToString(keyIDBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            keyID = null;
            LogManager.error("KeyID could not be generated: " + e);
        }

        return keyID;
    }

    @Override
    public void deleteKey(String keyId, String appId) {
        try {
            String keyAlias = keyAlias(appId, keyId);

            // A null alias deletes nothing.
            if (keyAlias != null) {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    // Matching is by prefix: with keyId "ab", an alias ending ":abc" for the same
                    // appId is also deleted.
                    if (alias.startsWith(keyAlias)) {
                        keyStore.deleteEntry(alias);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so the caller is not told whether anything was removed.
            LogManager.error("Could not delete key with keyId: " + keyId + " and appId: " + appId + " " + e);
        }
    }

    /**
     * Affects only keys generated after this call.
     */
    public void setUserAuthenticationRequired(boolean required) {
        this.userAuthRequired = required;
    }
}
