/*
 * Gives each tag name its numeric value through the public id field. The enum's ordinal is not the
 * tag value.
 */
package tlv;

/**
 * UAF V1 TLV tags (FIDO UAF Registry of Predefined Values), and the client's own tag for signed
 * custom data.
 */
public enum TagType {
    TAG_UAFV1_REG_ASSERTION(0x3E01),
    TAG_UAFV1_AUTH_ASSERTION(0x3E02),
    TAG_UAFV1_KRD(0x3E03),
    TAG_UAFV1_SIGNED_DATA(0x3E04),
    TAG_SIGNATURE(0x2E06),
    TAG_ATTESTATION_BASIC_SURROGATE(0x3E08),
    TAG_KEYID(0x2E09),
    TAG_FINAL_CHALLENGE(0x2E0A),
    TAG_AAID(0x2E0B),
    TAG_PUB_KEY(0x2E0C),
    TAG_COUNTERS(0x2E0D),
    TAG_ASSERTION_INFO(0x2E0E),
    TAG_AUTHENTICATOR_NONCE(0x2E0F),
    TAG_TRANSACTION_CONTENT_HASH(0x2E10),
    TAG_CUSTOM_SIGN_DATA(0x2E20);

    /**
     * The tag number; for example, TAG_KEYID.id is 0x2E09.
     */
    public final int id;

    TagType(int id) {
        this.id = id;
    }
}
