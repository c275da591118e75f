/*
 * Every Store and generator instance reads and writes the one static ENTRIES map. It maps each
 * alias to a key, a certificate (null for AES keys) and a creation date, so a key shows in
 * KeyStore as soon as it is generated. Unlike the device, it has no RSA or HMAC generator.
 */
package standin.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: EC key pairs
 * (KeyPairGenerator "EC" with a KeyGenParameterSpec), AES keys (KeyGenerator "AES", as
 * MasterKeys and EncryptedSharedPreferences ask for) and the KeyStore "AndroidKeyStore" that holds
 * them, in memory for this process. The keys are software keys: user-authentication settings are
 * not enforced. Registered by the tests (and the start) with install(), never by the app.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final Map<String, Object[]> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "in-memory stand-in for AndroidKeyStore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", EcGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new EcGenerator();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new AesGenerator();
            }
        });
    }

    /**
     * Registers a fresh provider (replacing one of an earlier class loader) with no keys.
     */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        ENTRIES.clear();
    }

    private static KeyGenParameterSpec spec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }
        return (KeyGenParameterSpec) params;
    }

    /**
     * The self-describing certificate the key store gives for a key pair; it carries the public
     * key and no signature.
     */
    static final class StandInCertificate extends Certificate {
        private final PublicKey publicKey;

        /**
         * Typed X.509 but not an X509Certificate, so a cast to that class fails here, unlike on
         * Android; getEncoded gives the public key's encoding, not certificate DER.
         */
        StandInCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws CertificateException {
            throw new CertificateException("stand-in certificate carries no signature");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws CertificateException {
            throw new CertificateException("stand-in certificate carries no signature");
        }

        @Override
        public String toString() {
            return "StandInCertificate[" + publicKey + "]";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                // Only a curve in the spec counts: a key size of 384 with no curve still gives
                // P-256 here, where Android's keystore would pick secp384r1.
                generator.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                // The private key is an ordinary software key whose getEncoded gives its bytes;
                // Android's keystore keys return null there.
                ENTRIES.put(spec.getKeystoreAlias(), new Object[]{pair.getPrivate(), new StandInCertificate(pair.getPublic()), new Date()});
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("EC key generation failed: " + e, e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // No key size in the spec gives 256 bits (32 bytes) here; Android's keystore defaults
            // AES to 128 bits.
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(spec.getKeystoreAlias(), new Object[]{key, null, new Date()});
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : (Key) entry[0];
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : (Certificate) entry[1];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : (Date) entry[2];
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Object[] entry = ENTRIES.get(alias);
            if (entry == null) {
                return null;
            }
            if (entry[0] instanceof PrivateKey) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) entry[0], engineGetCertificateChain(alias));
            }
            return new KeyStore.SecretKeyEntry((SecretKey) entry[0]);
        }

        /**
         * Importing keys or certificates throws here; Android's keystore accepts them through
         * setEntry.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the generators");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the generators");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the generators");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Object[]> entry : ENTRIES.entrySet()) {
                    if (cert.equals(entry.getValue()[1])) {
                        return entry.getKey();
                    }
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the stand-in key store lives in memory");
        }

        /**
         * The stream is ignored here; Android's keystore rejects a non-null one.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
