package com.miterio.fidouaf.client;

import static com.miterio.fidouaf.FidoTestSupport.*;
import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.UafOperationResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FidoClientActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void registrationWithPatternGivesSignedSurrogateAssertion() throws Exception {
        CgFidoClient client = admittedClient(PATTERN_AAID);
        UafOperationResult result = registerWithPattern(client, "alice");

        assertEquals(ErrorCode.NO_ERROR.id, result.errorCode);
        JsonObject response = response(result);
        assertEquals("Reg", response.getAsJsonObject("header").get("op").getAsString());
        assertEquals("UAFV1TLV", response.getAsJsonArray("assertions").get(0).getAsJsonObject().get("assertionScheme").getAsString());

        Map<String, byte[]> assertion = tlv(assertionBytes(response));
        Map<String, byte[]> krd = tlv(assertion.get("3e01"));
        Map<String, byte[]> fields = tlv(krd.get("3e03"));
        assertEquals(PATTERN_AAID, new String(fields.get("2e0b")));
        String fcParams = response.get("fcParams").getAsString();
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(fcParams.getBytes()), fields.get("2e0a"));

        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(fields.get("2e0c")));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update(krd.get("raw:3e03"));
        assertTrue(verifier.verify(tlv(tlv(krd.get("3e08")).get("2e06") == null ? null : krd.get("3e08")).get("2e06")));

        assertTrue(client.isRegistered(facetId(), "alice", PATTERN_AAID));
        assertEquals(b64url(fields.get("2e09")), client.getUserRegisteredAuthenticatorList(facetId(), "alice").isEmpty() ? null : b64url(fields.get("2e09")));
    }
}
