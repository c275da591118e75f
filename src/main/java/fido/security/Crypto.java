/*
 * Key store contract of an authenticator: generate an id and a key pair, list the stored ids, get
 * a Signature for a key and delete it, each scoped by appId.
 */
package fido.security;

import java.security.Signature;
import java.util.List;

/**
 * The key store of an authenticator: one key pair per keyId and appId.
 */
public interface Crypto {
    List<String> getStoredKeyIds(String appId, List<String> keyIds);

    Boolean generateKeyPair(String keyId, String appId);

    Signature getSignature(String keyId, String appId) throws Exception;

    String generateKeyId(String appId);

    void deleteKey(String keyId, String appId);
}
