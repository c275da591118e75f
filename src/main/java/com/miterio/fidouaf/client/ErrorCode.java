/*
 * Each constant stores its numeric code as a short, and get maps a code back to its constant; the
 * codes 0x8, 0xa and 0xb have no constant.
 */
package com.miterio.fidouaf.client;

/**
 * UAF client error codes (FIDO UAF 1.1 ErrorCode), followed by this client's own codes.
 */
public enum ErrorCode {
    NO_ERROR(0x0),
    WAIT_USER_ACTION(0x1),
    INSECURE_TRANSPORT(0x2),
    USER_CANCELLED(0x3),
    UNSUPPORTED_VERSION(0x4),
    NO_SUITABLE_AUTHENTICATOR(0x5),
    PROTOCOL_ERROR(0x6),
    UNTRUSTED_FACET_ID(0x7),
    KEY_DISAPPEARED_PERMANENTLY(0x9),
    AUTHENTICATOR_ACCESS_DENIED(0xc),
    INVALID_TRANSACTION_CONTENT(0xd),
    USER_NOT_RESPONSIVE(0xe),
    INSUFFICIENT_AUTHENTICATOR_RESOURCES(0xf),
    USER_LOCKOUT(0x10),
    USER_NOT_ENROLLED(0x11),
    SDK_NOT_INITIALIZED(0x20),
    GET_FACET_ID_FAIL(0x21),
    GET_FACET_ID_FROM_RP_FAIL(0x22),
    INVALID_PARAMETER(0x23),
    CRYPTO_ERROR(0x24),
    STORE_DATA_ACCESS_FAIL(0x25),
    USER_ENROLLED_ALREADY(0x26),
    AUTHENTICATE_LEVEL_CHANGED(0x27),
    SIGNED_CONTENT_TOO_LONG(0x28),
    UNKNOWN(0xff);

    public final short id;

    ErrorCode(int id) {
        // Narrowed to short; every listed code fits.
        this.id = (short) id;
    }

    /**
     * An id that no constant carries gives UNKNOWN.
     */
    public static ErrorCode get(short id) {
        // Linear scan over values(); for example, get((short) 0x11) returns USER_NOT_ENROLLED,
        // while get((short) 0x8) falls through to UNKNOWN.
        for (ErrorCode code : values()) {
            if (code.id == id) {
                return code;
            }
        }
        return UNKNOWN;
    }
}
