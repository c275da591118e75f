/*
 * Derives a keystore alias from an app id and key id and returns an ECDSA Signature already
 * initialised with the private key stored under that alias; the caller still supplies the data and
 * calls sign. KeyPermanentlyInvalidatedException is passed through unchanged so callers can react
 * to an invalidated key. Every other failure is logged and rethrown as a plain Exception.
 */
package welrora;

import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import com.miterio.cgfidosdk.flow.v1.Logger;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;

public final class SignatureHelper {

    /**
     * Alias is "cg_authenticator_" plus the SHA-256 of appId in URL-safe Base64 with no padding or
     * wrapping, then ":" and keyId. The 32-byte hash gives 43 characters.
     * Returns null only when the digest is unavailable.
     */
    public static String buildKeyAlias(String appId, String keyId) {
        String appIdHash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            // getBytes without a charset uses the platform default encoding.
            digest.update(appId.getBytes());
            appIdHash = "cg_authenticator_" + Base64.encodeToString(digest.digest(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException e) {
            Logger.LOG.error("AppID hash could not be generated: " + e);
        }
        if (appIdHash != null) {
            return appIdHash + ":" + keyId;
        } else {
            return null;
        }
    }

    public static Signature createSignature(String keyId, String appId) throws Exception {
        Signature signature;
        try {
            String keyAlias = buildKeyAlias(appId, keyId);
            if (keyAlias == null) {
                Logger.LOG.error("can't find key alias when generate signature for crypto object keyId: " + keyId + " and appId: " + appId);
                throw new Exception("can't find key alias when generate signature for crypto object");
            }
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) opens the AndroidKeyStore provider, which has no file or password to
            // load.
            keyStore.load(null);
            // An absent alias gives null here and a NullPointerException on the next line, which
            // the generic handler turns into the plain Exception.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) (keyStore.getEntry(keyAlias, null));
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();
            // 取得用以初始化Crypto的signature, 用作之後產生Assertion
            signature = Signature.getInstance("NONEwithECDSA");
            signature.initSign(privateKey);
        } catch (KeyPermanentlyInvalidatedException e) {
            throw e;
        } catch (Exception e) {
            Logger.LOG.error("could not generate signature for crypto object keyId: " + keyId + " and appId: " + appId + " " + e);
            throw new Exception("could not generate signature for crypto object: " + e.getMessage());
        }

        return signature;
    }
}
