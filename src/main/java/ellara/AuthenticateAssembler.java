/*
 * Builds a signed UAF authentication assertion as nested tag-length-value records. buildAssertion
 * takes the first stored key id found for the request's app id and key ids. It writes AAID,
 * assertion info, a random nonce, the hashed final challenge, the transaction content hash, the
 * key id, the next counter and any CustomSignedData extensions into a signed-data record. That
 * record is signed with the caller's already initialised Signature. With the signature record, it
 * goes into an outer assertion record that is Base64URL-encoded into the response. The shared
 * authenticatorStore counter is advanced before signing, so it moves on even when a later step
 * throws or the assertion is too long.
 */
package ellara;

import android.util.Base64;

import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.Transaction;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.authenticator.msgs.response.AuthenticateOut;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.general.msgs.Extension;

import applog.manager.LogManager;

import fido.security.ByteConverter;
import fido.security.Crypto;
import fido.security.KeyStoreAuthenticator;

import tlv.TagType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AuthenticateAssembler {

    public AuthenticatorStoreData authenticatorStore;
    public Authenticator authenticator;
    public Crypto crypto;

    public AuthenticateAssembler(AuthenticatorStoreData authenticatorStore, Authenticator authenticator, Crypto crypto) {
        this.authenticatorStore = authenticatorStore;
        this.authenticator = authenticator;
        this.crypto = crypto;
    }

    public AsmResponse<AuthenticateOut> buildAssertion(AsmRequest<AuthenticateIn> request, Signature signature) throws Exception {
        // crypto must be a KeyStoreAuthenticator, otherwise this cast throws ClassCastException.
        List<String> filterKeyIds = ((KeyStoreAuthenticator) this.crypto).getStoredKeyIds(request.args.appID, request.args.keyIDs);

        // With no matching key the call ends here, before the counter is touched.
        if (filterKeyIds.isEmpty()) {
            throw new Exception("can't find key by appid:" + request.args.appID + "  and keyids: " + request.args.keyIDs);
        }

        // Only the first match is used, and its id goes into the key id record below; the
        // Signature passed in is not checked against it.
        String keyId = filterKeyIds.get(0);

        // The outer tag is written now, but its length is written only once the signed data and
        // signature records are complete, since it covers both.
        ByteArrayOutputStream assertionOutputStream = new ByteArrayOutputStream();
        // 放入assertionScheme
        assertionOutputStream.write(ByteConverter.toShortBytes(TagType.TAG_UAFV1_AUTH_ASSERTION.id));

        ByteArrayOutputStream signedDataOutputStream = new ByteArrayOutputStream();

        // 放入AAID
        ByteArrayOutputStream aaidTLVOutputStream = new ByteArrayOutputStream();
        aaidTLVOutputStream.write(ByteConverter.toShortBytes(TagType.TAG_AAID.id));
        // getBytes with no charset uses the platform default encoding.
        byte[] aaid = authenticator.aaid.getBytes();
        aaidTLVOutputStream.write(ByteConverter.toShortBytes(aaid.length));
        aaidTLVOutputStream.write(aaid);
        signedDataOutputStream.write(aaidTLVOutputStream.toByteArray());

        // 放入Assertion Info
        List<Transaction> transactions = request.args.transaction;
        ByteArrayOutputStream assertionInfoTLVOutputStream = new ByteArrayOutputStream();
        // Assertion Info
        assertionInfoTLVOutputStream.write(ByteConverter.toShortBytes(TagType.TAG_ASSERTION_INFO.id));
        // The mode byte uses the same null-or-empty test as the transaction hash record below, so
        // mode 2 always comes with a 32-byte hash and mode 1 with an empty one.
        byte[] assertionInfoContent = new byte[]{
                // UAF Protocol Version 1.0
                1, 0,
                // Authentication Mode(0x02 with transaction; 0x01 without)
                (byte) ((transactions == null || transactions.isEmpty()) ? 1 : 2),
                // Authentication Algorithm(0x0002, little-endian)
                2, 0
        };
        assertionInfoTLVOutputStream.write(ByteConverter.toShortBytes(assertionInfoContent.length));
        assertionInfoTLVOutputStream.write(assertionInfoContent);
        signedDataOutputStream.write(assertionInfoTLVOutputStream.toByteArray());

        // 放入Authenticator Nonce
        ByteArrayOutputStream authenticatorNonceTlvOutputStream = new ByteArrayOutputStream();
        authenticatorNonceTlvOutputStream.write(ByteConverter.toShortBytes(TagType.TAG_AUTHENTICATOR_NONCE.id));
        // Eight fresh random bytes per call, so two assertions for the same challenge still
        // differ.
        byte[] nonceBytes = new byte[8];
        new SecureRandom().nextBytes(nonceBytes);
        authenticatorNonceTlvOutputStream.write(ByteConverter.toShortBytes(nonceBytes.length));
        authenticatorNonceTlvOutputStream.write(nonceBytes);
        signedDataOutputStream.write(authenticatorNonceTlvOutputStream.toByteArray());

        // 放入Final Challenge
        String finalChallenge = request.args.finalChallenge;
        ByteArrayOutputStream finalChallengeOutputStream = new ByteArrayOutputStream();
        finalChallengeOutputStream.write(ByteConverter.toShortBytes(TagType.TAG_FINAL_CHALLENGE.id));
        // The challenge is not sent as is: its default-charset bytes go through SHA-256 to a
        // 32-byte value; a null finalChallenge throws NullPointerException here.
        byte[] finalChallengeBytes = finalChallenge.getBytes();
        byte[] finalChallengeHashBytes = MessageDigest.getInstance("SHA-256").digest(finalChallengeBytes);
        finalChallengeOutputStream.write(ByteConverter.toShortBytes(finalChallengeHashBytes.length));
        finalChallengeOutputStream.write(finalChallengeHashBytes);
        signedDataOutputStream.write(finalChallengeOutputStream.toByteArray());

        // 放入Transaction Content Hash
        ByteArrayOutputStream transactionContentHashTLVOutputStream = new ByteArrayOutputStream();
        transactionContentHashTLVOutputStream.write(ByteConverter.toShortBytes(TagType.TAG_TRANSACTION_CONTENT_HASH.id));
        if (transactions != null && !transactions.isEmpty()) {
            // Only the first transaction is used; its content is Base64URL-decoded and hashed,
            // again giving 32 bytes.
            byte[] transactionContenBase64UrlDecodeBytes = Base64.decode(transactions.get(0).content,
                    Base64.URL_SAFE);
            byte[] transactionContentSHA256Bytes = MessageDigest.getInstance("SHA-256").digest(transactionContenBase64UrlDecodeBytes);
            transactionContentHashTLVOutputStream.write(ByteConverter.toShortBytes(transactionContentSHA256Bytes.length));
            transactionContentHashTLVOutputStream.write(transactionContentSHA256Bytes);
        } else {
            // Without transactions the record is still written, with length zero and no value.
            transactionContentHashTLVOutputStream.write(ByteConverter.toShortBytes(0));
        }
        signedDataOutputStream.write(transactionContentHashTLVOutputStream.toByteArray());

        // 放入KeyID
        ByteArrayOutputStream keyidTLVOutputStream = new ByteArrayOutputStream();
        keyidTLVOutputStream.write(ByteConverter.toShortBytes(TagType.TAG_KEYID.id));
        // keyId 為 Base64 URL 編碼, 需使用flag做轉換
        byte[] keyIdBytes = Base64.decode(keyId, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        keyidTLVOutputStream.write(ByteConverter.toShortBytes(keyIdBytes.length));
        keyidTLVOutputStream.write(keyIdBytes);
        signedDataOutputStream.write(keyidTLVOutputStream.toByteArray());

        // 放入Counter
        ByteArrayOutputStream counterTLVOutputStream = new ByteArrayOutputStream();
        counterTLVOutputStream.write(ByteConverter.toShortBytes(TagType.TAG_COUNTERS.id));
        // The length is fixed at 4 to match the int counter value.
        counterTLVOutputStream.write(ByteConverter.toShortBytes(4));
        // Example: a stored counter of 7 is written as 8, and 8 is kept for the next call.
        int nextCounter = authenticatorStore.counter + 1;
        counterTLVOutputStream.write(ByteConverter.toIntBytes(nextCounter));
        authenticatorStore.counter = nextCounter;
        signedDataOutputStream.write(counterTLVOutputStream.toByteArray());

        // 放入 CustomSignedData 擴充資料
        List<Extension> extensions = request.exts;
        if (extensions != null) {
            for (Extension extension : extensions) {
                // Every extension whose id is CustomSignedData adds its own record, in list order,
                // with its data encoded as UTF-8; a null id throws here.
                if (extension.id.equals("CustomSignedData")) {
                    byte[] customSignedDataBytes = extension.data.getBytes(StandardCharsets.UTF_8);
                    ByteArrayOutputStream customSignedDataOutputStream = new ByteArrayOutputStream();
                    customSignedDataOutputStream.write(ByteConverter.toShortBytes(TagType.TAG_CUSTOM_SIGN_DATA.id));
                    customSignedDataOutputStream.write(ByteConverter.toShortBytes(customSignedDataBytes.length));
                    customSignedDataOutputStream.write(customSignedDataBytes);
                    signedDataOutputStream.write(customSignedDataOutputStream.toByteArray());
                }
            }
        }
        byte[] signedDataBytes = signedDataOutputStream.toByteArray();
        // 將上面做完的放到SignedData TLV
        ByteArrayOutputStream signedDataTLVOutputStream = new ByteArrayOutputStream();
        signedDataTLVOutputStream.write(ByteConverter.toShortBytes(TagType.TAG_UAFV1_SIGNED_DATA.id));
        signedDataTLVOutputStream.write(ByteConverter.toShortBytes(signedDataBytes.length));
        signedDataTLVOutputStream.write(signedDataBytes);
        // signedDataBytes now holds the whole record, so its tag and length are part of what gets
        // signed below.
        signedDataBytes = signedDataTLVOutputStream.toByteArray();

        // 以傳入的signature進行簽名動作
        ByteArrayOutputStream signatureTLVOutputStream = new ByteArrayOutputStream();
        signatureTLVOutputStream.write(ByteConverter.toShortBytes(TagType.TAG_SIGNATURE.id));
        byte[] signatureBytes;
        // SignatureException propagates as is; any other failure is logged and becomes the
        // IllegalArgumentException below.
        try {
            signature.update(signedDataBytes);
            signatureBytes = signature.sign();
        } catch (SignatureException e) {
            throw e;
        } catch (Exception e) {
            LogManager.debug("could not generate signature: " + e);
            signatureBytes = null;
        }
        if (signatureBytes == null) throw new IllegalArgumentException("Assertion Signature could not be generated");
        signatureTLVOutputStream.write(ByteConverter.toShortBytes(signatureBytes.length));
        signatureTLVOutputStream.write(signatureBytes);
        byte[] signatureTLVBytes = signatureTLVOutputStream.toByteArray();

        // The outer length is the sum of both complete records, e.g. a 300-byte signed data record
        // and a 76-byte signature record give 376.
        assertionOutputStream.write(ByteConverter.toShortBytes(signedDataBytes.length + signatureTLVBytes.length));
        assertionOutputStream.write(signedDataBytes);
        assertionOutputStream.write(signatureTLVBytes);
        byte[] assertionBytes = assertionOutputStream.toByteArray();

        AsmResponse<AuthenticateOut> authenticateResponse = new AsmResponse<>();
        // Extensions are echoed back in a new list, or as an empty list when the request had none.
        authenticateResponse.exts = request.exts == null ? Collections.emptyList() : new ArrayList<>(request.exts);

        // The 4096 limit applies to the raw bytes before encoding; above it only a status code is
        // returned, with no responseData.
        if (assertionBytes.length > 4096) {
            authenticateResponse.statusCode = ErrorCode.SIGNED_CONTENT_TOO_LONG.id;
        } else {
            AuthenticateOut authenticateOut = new AuthenticateOut();
            authenticateOut.assertionScheme = "UAFV1TLV";
            // Encoded without padding or line breaks, the same flags used when the key id was
            // decoded above.
            authenticateOut.assertion = Base64.encodeToString(assertionBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            authenticateResponse.statusCode = ErrorCode.NO_ERROR.id;
            authenticateResponse.responseData = authenticateOut;
        }

        return authenticateResponse;
    }
}
