/*
 * Turns a registration request, the new key id and a Signature already set up with that key into
 * an AsmResponse whose RegisterOut carries the assertion as unpadded URL-safe Base64. The public
 * key comes from the certificate the AndroidKeyStore holds under the key's alias, so the key must
 * exist before this runs. tlv wraps every field. The KRD is built first because its exact bytes
 * are what the Signature signs, and the signed result is then nested inside the outer assertion
 * TLV.
 */
package assertion;

import android.util.Base64;

import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.authenticator.msgs.response.RegisterOut;
import com.miterio.fidouaf.client.ErrorCode;

import fido.security.ByteConverter;
import fido.security.Crypto;
import fido.security.KeyStoreAuthenticator;

import tlv.TagType;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds a UAFV1TLV registration assertion with surrogate attestation: TAG_UAFV1_REG_ASSERTION
 * holding the KRD TLV (AAID, assertion info, final challenge hash, key id, counters, public key)
 * and TAG_ATTESTATION_BASIC_SURROGATE with the KRD signed by the new key itself.
 */
public final class RegisterAssembler {

    public Authenticator authenticator;
    public Crypto crypto;

    public RegisterAssembler(Authenticator authenticator, Crypto crypto) {
        this.authenticator = authenticator;
        this.crypto = crypto;
    }

    /**
     * Writes the tag id and value.length through ByteConverter.toShortBytes, then the value
     * itself; for example, the SHA-256 challenge hash gets a length of 32 followed by its 32
     * bytes.
     */
    private static byte[] tlv(TagType tag, byte[] value) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteConverter.toShortBytes(tag.id));
        out.write(ByteConverter.toShortBytes(value.length));
        out.write(value);
        return out.toByteArray();
    }

    public AsmResponse<RegisterOut> buildRegistration(AsmRequest<RegisterIn> request, String newKeyId, Signature signature) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded before it can be queried; it takes no stream or
        // password, hence null.
        keyStore.load(null);
        // The lookup goes through KeyStoreAuthenticator.keyAlias, so appID and newKeyId must be
        // exactly those the key was created under.
        Certificate certificate = keyStore.getCertificate(KeyStoreAuthenticator.keyAlias(request.args.appID, newKeyId));
        if (certificate == null) {
            // Throws before any bytes are signed, so the Signature is left unused.
            throw new Exception("can't find key by appid: " + request.args.appID + " and keyid: " + newKeyId);
        }

        ByteArrayOutputStream krd = new ByteArrayOutputStream();
        krd.write(tlv(TagType.TAG_AAID, authenticator.aaid.getBytes()));
        // Authenticator version 1, authentication mode 1, signature algorithm 0x0002
        // (SECP256R1_ECDSA_SHA256_DER) and public key encoding 0x0101 (ECC_X962_DER), little-endian.
        krd.write(tlv(TagType.TAG_ASSERTION_INFO, new byte[]{1, 0, 1, 2, 0, 1, 1}));
        // The finalChallenge string is hashed with SHA-256, so this value is always 32 bytes long.
        krd.write(tlv(TagType.TAG_FINAL_CHALLENGE, MessageDigest.getInstance("SHA-256").digest(request.args.finalChallenge.getBytes())));
        // newKeyId travels as unpadded URL-safe Base64 text, and the KRD holds its decoded raw
        // bytes.
        krd.write(tlv(TagType.TAG_KEYID, Base64.decode(newKeyId, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
        // Sign counter and registration counter of a new key.
        ByteArrayOutputStream counters = new ByteArrayOutputStream();
        counters.write(ByteConverter.toIntBytes(0));
        counters.write(ByteConverter.toIntBytes(0));
        krd.write(tlv(TagType.TAG_COUNTERS, counters.toByteArray()));
        // getEncoded gives the public key's X.509 encoded form, taken from the stored certificate.
        krd.write(tlv(TagType.TAG_PUB_KEY, certificate.getPublicKey().getEncoded()));
        // The KRD is wrapped in its own TLV before signing, so the signature also covers its tag
        // and length header, and these same bytes are reused in the assertion.
        byte[] krdBytes = tlv(TagType.TAG_UAFV1_KRD, krd.toByteArray());

        // The Signature must already be set up for signing with the new key; update followed by
        // sign consumes it, so each Signature serves one assertion.
        signature.update(krdBytes);
        // The surrogate attestation nests a TAG_SIGNATURE TLV inside its own TLV.
        byte[] attestation = tlv(TagType.TAG_ATTESTATION_BASIC_SURROGATE, tlv(TagType.TAG_SIGNATURE, signature.sign()));

        ByteArrayOutputStream assertion = new ByteArrayOutputStream();
        assertion.write(krdBytes);
        assertion.write(attestation);
        byte[] assertionBytes = tlv(TagType.TAG_UAFV1_REG_ASSERTION, assertion.toByteArray());

        RegisterOut registerOut = new RegisterOut();
        registerOut.assertionScheme = "UAFV1TLV";
        // Uses the same flags as the key id decode: URL-safe, no line wraps, no padding.
        registerOut.assertion = Base64.encodeToString(assertionBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        AsmResponse<RegisterOut> response = new AsmResponse<>();
        response.statusCode = ErrorCode.NO_ERROR.id;
        response.responseData = registerOut;
        // Request extensions are copied into a new list, and a null exts becomes an empty list
        // rather than null.
        response.exts = request.exts == null ? Collections.emptyList() : new ArrayList<>(request.exts);
        return response;
    }
}
