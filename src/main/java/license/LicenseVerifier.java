/*
 * Verifies a compact ES256 JWT license and returns its license claim as a License. The string
 * verify splits the token into header, payload and signature and checks that the header names
 * ES256 and JWT. It then verifies the ECDSA signature over the first two parts. Only after that
 * does it read the payload: it passes the jti id to the subclass hook checkId, rejects an expired
 * token and extracts the license object. Subclasses supply the two Base64 decoders and the id
 * check, and the File overload reads the file into text and delegates.
 */
package license;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import verification.LicenseExpiredException;
import verification.LicenseSignatureException;
import verification.LicenseVerifyException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

public abstract class LicenseVerifier {
    private static final String HEADER_ALG_FOR_JWT = "alg";
    private static final String HEADER_TYP_FOR_JWT = "typ";
    private static final String APP_ID_FOR_JWT = "jti";
    private static final String EXPIRE_FOR_JWT = "exp";
    private static final String LICENSE_FOR_JWT = "license";


    /**
     * Used for the header, the payload and the public key; base64UrlSafeDecode is used only for
     * the signature.
     */
    public abstract byte[] base64Decode(String str);

    public abstract byte[] base64UrlSafeDecode(String str);

    /**
     * Called with the jti value only after the signature has passed; rejecting the id means
     * throwing.
     */
    public abstract void checkId(String id) throws LicenseVerifyException;

    /**
     * 校验过期
     */
    private void checkExpire(JsonElement payload) throws LicenseException {
        if (!payload.isJsonObject())
            throw new LicenseException("license format error, payload incorrect");
        JsonObject payloadObj = payload.getAsJsonObject();
        // A payload without an exp claim never expires.
        if (payloadObj.has(LicenseVerifier.EXPIRE_FOR_JWT)) {
            long expire = payloadObj.get(LicenseVerifier.EXPIRE_FOR_JWT).getAsLong();
            // exp is in seconds since the epoch and Date takes milliseconds, so 1700000000 becomes
            // 1700000000000.
            Date expireDate = new Date(expire * 1000);
            Date now = new Date(System.currentTimeMillis());
            // Only a current time strictly after the expiry throws, so the exact expiry
            // millisecond still counts as valid.
            boolean afterEqualsValue = now.compareTo(expireDate) > 0;
            if (afterEqualsValue) {
                throw new LicenseExpiredException("The license is expire at " + expireDate.toString());
            }
        }
    }

    /**
     * 校验头部
     */
    private void checkHeader(String header) throws LicenseException {
        JsonElement headerEle = JsonParser.parseString(new String(base64Decode(header), StandardCharsets.UTF_8));
        if (!headerEle.isJsonObject())
            throw new LicenseException("license format error, header incorrect");
        JsonObject headerObj = headerEle.getAsJsonObject();

        if (!headerObj.has(LicenseVerifier.HEADER_ALG_FOR_JWT) || !headerObj.has(LicenseVerifier.HEADER_TYP_FOR_JWT))
            throw new LicenseException("license format error, header incorrect");

        // Both values are lower-cased before comparing, so "ES256"/"JWT" and "es256"/"jwt" both
        // pass; any other alg or typ is rejected before the signature is checked.
        if (!(headerObj.get(LicenseVerifier.HEADER_ALG_FOR_JWT).getAsString().toLowerCase().equals("es256") &&
                headerObj.get(LicenseVerifier.HEADER_TYP_FOR_JWT).getAsString().toLowerCase().equals("jwt"))) {
            throw new LicenseException("license format error, header incorrect");
        }

    }

    /**
     * 获取应用ID
     */
    private String getId(JsonElement payload) throws LicenseException {
        // There is no object check here because verify has already confirmed that the payload is
        // an object.
        JsonObject payloadObj = payload.getAsJsonObject();
        if (payloadObj.has(LicenseVerifier.APP_ID_FOR_JWT))
            return payloadObj.get(LicenseVerifier.APP_ID_FOR_JWT).getAsString();
        throw new LicenseException("license format error, app id is missing");
    }

    /**
     * 获取 license 具体内容
     */
    private String getLicense(JsonElement payload) throws LicenseException {
        if (!payload.isJsonObject())
            throw new LicenseException("license format error, payload incorrect");
        JsonObject payloadObj = payload.getAsJsonObject();
        if (payloadObj.has(LicenseVerifier.LICENSE_FOR_JWT)) {
            // An empty-string claim yields "", which License treats as no content. An object claim
            // is re-serialized compactly, and any other value, such as a number, an array or a
            // non-empty string, is rejected.
            if (payloadObj.get(LicenseVerifier.LICENSE_FOR_JWT).toString().equals("\"\"")) {
                return "";
            } else if (payloadObj.get(LicenseVerifier.LICENSE_FOR_JWT).isJsonObject()) {
                String license = payloadObj.get(LicenseVerifier.LICENSE_FOR_JWT).getAsJsonObject().toString();
                if ("".equals(license))
                    throw new LicenseException("License not contain license content");
                return license;
            } else {
                throw new LicenseException("license format error, license content is not json");
            }
        } else {
            throw new LicenseException("license format error, license is missing");
        }
    }

    /**
     * 校验签名
     */
    private boolean verifySignature(String publicKey, String header, String payload, String signature)
            throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException, InvalidKeyException, SignatureException {
        // The key text is the Base64 of an X.509-encoded EC public key, and KeyFactory "EC" turns
        // it into an ECPublicKey.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(base64Decode(publicKey));
        KeyFactory kf = KeyFactory.getInstance("EC");// 用来获取椭圆曲线秘钥对象
        ECPublicKey key = (ECPublicKey) kf.generatePublic(keySpec);
        Signature sign = Signature.getInstance("SHA256WithECDSA");
        sign.initVerify(key);
        // The signed input is the header and payload exactly as they appear in the token, still
        // encoded and joined by a dot, as JWS defines it.
        sign.update((header + "." + payload).getBytes());
        // A mismatch returns false, while malformed signature bytes throw SignatureException,
        // which verify maps to LicenseSignatureException.
        boolean verify = sign.verify(base64UrlSafeDecode(signature));
        return verify;
    }

    /**
     * 校验文件格式的 license
     */
    public License verify(String publicKey, File licenseFile) throws LicenseException {
        StringBuilder licenseJwtSb = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(licenseFile)))) {
            String lineTxt = null;
            while ((lineTxt = bufferedReader.readLine()) != null) {
                licenseJwtSb.append(lineTxt).append("\n");
            }
        } catch (IOException e) {
            // A read failure is reported with the I/O message, and no partial text is verified.
            throw new LicenseVerifyException("read license file fail: " + e.getMessage());
        }
        return verify(publicKey, licenseJwtSb.toString());
    }

    /**
     * 校验 license
     */
    public License verify(String publicKey, String license) throws LicenseException {
        try {
            // The token must have the form header.payload.signature; any segments after the third
            // are ignored.
            String[] jws = license.split("\\.");
            String header = jws[0];
            String payload = jws[1];
            String signature = jws[2];
            checkHeader(header);

            // The signature is checked before the payload is decoded, so no claim is read from an
            // unsigned or altered token.
            boolean verify = verifySignature(publicKey, header, payload, signature);
            if (!verify) {
                throw new LicenseVerifyException("This license not verified");
            }
            JsonElement payloadEle = JsonParser.parseString(new String(base64Decode(payload), StandardCharsets.UTF_8));
            if (!payloadEle.isJsonObject())
                throw new LicenseException("license format error, payload incorrect");

            String appId = getId(payloadEle);
            checkId(appId);
            // The order matters: an unknown id is reported before an expiry.
            checkExpire(payloadEle);
            return new License(getLicense(payloadEle));
        } catch (NoSuchAlgorithmException e) {
            throw new LicenseException("This device not support algorithm EC");
        } catch (InvalidKeySpecException | InvalidParameterSpecException e) {
            throw new LicenseSignatureException("Parse public key fail: " + e.getMessage());
        } catch (SignatureException | InvalidKeyException e) {
            throw new LicenseSignatureException("This license not verified: " + e.getMessage());
        }
    }
}
