/*
 * Maps integer status codes to readable messages. Zero means success, and failures are numbered
 * from 25001 upward in bands. The static initializer fills two tables once: one holds built-in
 * English text for each code, the other holds an Android string resource id for the same code.
 * Lookups go through getErrorMessage or getErrorMessageWithFormat. When a Context is available,
 * either stored through setApplicationContext or passed as an argument, the resource string is
 * used and the built-in text is the fallback. Until setApplicationContext is called, the overloads
 * without a Context parameter read only the built-in table.
 */
package com.miterio.exception;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Holds only static members: the code constants, the two lookup tables and the shared Context, so
 * every lookup is a static call.
 */
public class CGError {
    /**
     * Marks the int parameters of the lookup methods. It has source retention and no members, so
     * it is gone after compilation and restricts no values; an unlisted int such as 25004 reaches
     * the lookups unchanged.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CGErrorCode {

    }

    /**
     * Zero is the only non-failure code, yet it has entries in both tables like any failure, so
     * getErrorMessage(CG_SUCCESS) yields "Success" when no Context is set.
     */
    public static final int CG_SUCCESS = 0;

    /**
     * Failure codes start here and run upward but are not contiguous. Values such as 25004, 25057
     * to 25064, 25068, 25069 and 25077 have no constant and no table entry, and every lookup
     * method returns null for them.
     */
    public static final int CG_ERROR_GENERAL = 25001;

    public static final int CG_ERROR_DEVICE_IN_DEBUG = 25002;

    public static final int CG_ERROR_GET_DEVICE_ID_FAILED = 25003;

    public static final int CG_ERROR_INVALID_PARAM = 25005;

    public static final int CG_ERROR_KEY_STORE_GET_FAIL = 25006;

    public static final int CG_ERROR_KEY_STORE_SET_FAIL = 25007;

    public static final int CG_ERROR_KEY_CHAIN_GET_FAIL = 25008;

    public static final int CG_ERROR_KEY_CHAIN_SET_FAIL = 25009;

    public static final int CG_ERROR_WAIT_USER_ACTION = 25010;

    /**
     * Timeout on the user side; the connection timeout is the separate code 25012 declared next.
     */
    public static final int CG_ERROR_USER_TIME_OUT = 25011;

    /**
     * Declared among the early codes, but its messages are registered with the connection group
     * further down, next to CG_ERROR_CONNECT_FAILED. The position of a put has no effect on
     * lookup, only its key does.
     */
    public static final int CG_ERROR_CONNECT_TIME_OUT = 25012;

    /**
     * The four codes 25013 to 25016 cover SDK start-up states, and each has its own message. This
     * class only labels them and raises none of them.
     */
    public static final int CG_ERROR_SDK_NOT_INIT = 25013;

    public static final int CG_ERROR_SDK_ALREADY_INIT = 25014;

    public static final int CG_ERROR_SDK_INITIALIZING = 25015;

    public static final int CG_ERROR_SDK_INITIAL_FAILED = 25016;

    public static final int CG_ERROR_UNSUPPORTED_VERSION = 25017;

    public static final int CG_ERROR_UNSUPPORTED_MODE = 25018;

    public static final int CG_ERROR_VIOLATION_PROTOCOL = 25019;

    public static final int CG_ERROR_CLIENT_NOT_TRUSTED = 25020;

    public static final int CG_ERROR_ACCESS_DENIED = 25021;

    public static final int CG_ERROR_NOT_FIND_CLIENT_ID = 25022;

    public static final int CG_ERROR_DATA_PARSE_ERROR = 25023;

    public static final int CG_ERROR_IK_ERROR = 25024;

    public static final int CG_ERROR_PROFILE_DUPLICATE = 25025;

    public static final int CG_ERROR_NO_PROFILE = 25026;

    public static final int CG_ERROR_APP_CANCEL = 25027;

    public static final int CG_ERROR_USER_CANCEL = 25028;

    public static final int CG_ERROR_NO_TOKEN = 25029;

    /**
     * This code and the next are separate, with separate table entries: 25030 reads "get token
     * failed" and 25031 reads "token fail" in the built-in table. Which text the user sees depends
     * on which constant the caller passes.
     */
    public static final int CG_ERROR_GET_TOKEN_FAILED = 25030;

    public static final int CG_ERROR_GET_TOKEN_FAIL = 25031;

    public static final int CG_ERROR_PROCESS_STILL_RUNNING = 25032;

    public static final int CG_ERROR_SERVER_NOT_TRUSTED = 25033;

    public static final int CG_ERROR_NOT_IMPLEMENTED = 25034;

    public static final int CG_ERROR_THIRDPARTY_LIB_ERROR = 25035;

    public static final int CG_ERROR_ENCODE_ERROR = 25036;

    public static final int CG_ERROR_DECODE_ERROR = 25037;

    public static final int CG_ERROR_INSUFFICIENT_PERMISSION = 25038;

    public static final int CG_ERROR_AUTHENTICATOR_KEY_NOT_FOUND = 25039;

    public static final int CG_ERROR_SERVER_SIDE_ERROR = 25040;

    public static final int CG_ERROR_USER_NOT_MATCH = 25041;

    public static final int CG_ERROR_PIN_INCORRECT = 25042;

    public static final int CG_ERROR_NO_CERTIFICATE = 25043;

    public static final int CG_ERROR_TOKEN_EXPIRED = 25044;

    public static final int CG_ERROR_SIGN_ERROR = 25045;

    public static final int CG_ERROR_INVALID_CERTIFICATE = 25046;

    public static final int CG_ERROR_TOKEN_IS_LOCKED = 25047;

    public static final int CG_ERROR_UNEXPECTED_ERROR_WHEN_LOGIN = 25048;

    public static final int CG_ERROR_GET_PARAM_FAIL = 25049;

    public static final int CG_ERROR_GENERATE_DATA_STORE_FAIL = 25050;

    public static final int CG_ERROR_READ_DATA_STORE_FAIL = 25051;

    public static final int CG_ERROR_NOT_FIND_MATCH_DATA = 25052;

    public static final int CG_ERROR_NFC_NOT_AVAILABLE = 25053;

    public static final int CG_ERROR_IO_ERROR = 25054;

    public static final int CG_ERROR_KEY_STORE_NOT_FIND_MATCH_KEY = 25055;

    /**
     * After this code the certificate-related constants resume at 25065. Their messages sit in the
     * Certificate group at the end of each table, not with the common codes.
     */
    public static final int CG_ERROR_GET_CERTIFICATE_FAIL = 25056;

    public static final int CG_ERROR_CERT_EXIST = 25065;

    public static final int CG_ERROR_CERT_NOT_EXPIRED = 25066;

    public static final int CG_ERROR_CERT_IS_EXPIRED = 25067;

    public static final int CG_ERROR_CARD_NOT_EXIST = 25070;

    public static final int CG_ERROR_USER_NOT_FOUND = 25071;

    public static final int CG_ERROR_AUTHENTICATION_BASE_HAS_BEEN_CHANGED = 25072;

    public static final int CG_ERROR_USER_REPEATS_OPERATION = 25073;

    public static final int CG_ERROR_READER_NOT_FOUND = 25074;

    public static final int CG_ERROR_READER_CONNECT_FAIL = 25075;

    public static final int CG_ERROR_DEVICE_NOT_TRUSTED = 25076;

    public static final int CG_ERROR_SIGNED_CONTENT_TOO_LONG = 25078;

    /**
     * Encryption band, 25100 to 25103. The values before and after it are unassigned.
     */
    public static final int CG_ERROR_DECRYPT_ERROR = 25100;

    public static final int CG_ERROR_ENCRYPT_ERROR = 25101;

    public static final int CG_ERROR_ENC_KEY_ERROR = 25102;

    public static final int CG_ERROR_GENERATE_KEY_FAIL = 25103;

    /**
     * License codes occupy 25130 to 25137 with no gaps.
     */
    public static final int CG_ERROR_LICENSE_NOT_VERIFIED = 25130;

    public static final int CG_ERROR_LICENSE_EXPIRED = 25131;

    public static final int CG_ERROR_NO_LICENSED_AUTHENTICATORS = 25132;

    public static final int CG_ERROR_LICENSE_NOT_FOUND = 25133;

    public static final int CG_ERROR_LICENSE_FORMAT_IS_WRONG = 25134;

    public static final int CG_ERROR_LICENSE_NOT_PERMITTED_THIS_OPERATION = 25135;

    public static final int CG_ERROR_LICENSE_KEY_IS_INVALID = 25136;

    public static final int CG_ERROR_LICENSE_SIGN_TYPE_NOT_MATCH = 25137;

    /**
     * Connection codes 25150 to 25152. The earlier CG_ERROR_CONNECT_TIME_OUT (25012) is registered
     * alongside them in both tables.
     */
    public static final int CG_ERROR_CONNECT_FAILED = 25150;

    public static final int CG_ERROR_NFC_CONNECTION_ERROR = 25151;

    public static final int CG_ERROR_NFC_CONNECTION_TIMEOUT = 25152;

    public static final int CG_ERROR_SERVER_RETURN_ERROR = 25200;

    public static final int CG_ERROR_SERVER_RETURN_HTTP_NOT_OK = 25201;

    public static final int CG_ERROR_SERVER_RETURN_INVALID_MESSAGE = 25202;

    /**
     * The push-related band starts at 25401; 25400 itself has no constant.
     */
    public static final int CG_ERROR_NO_GOOGLE_PLAY_SERVICE = 25401;

    public static final int CG_ERROR_GET_PUSH_ID_IO_FAIL = 25402;

    public static final int CG_ERROR_PUSH_ID_IS_CHANGED = 25403;

    public static final int CG_ERROR_PUSH_IS_NOT_SET = 25404;

    /**
     * Base code of the 25500 band. Unlike most codes, its built-in text is a format template with
     * %d and %s, which getErrorMessageWithFormat fills. Example: the arguments (7, "denied") give
     * "FIDO response (code=7, msg=denied)" when no Context is set.
     */
    public static final int CG_ERROR_FIDO = 25500;

    public static final int CG_ERROR_AUTH_LOCKOUT = 25501;// Authenticator lockout temporary

    public static final int CG_ERROR_AUTH_NOT_AVAILABLE = 25502;// Authenticator not available

    public static final int CG_ERROR_AUTH_NOT_REGISTERED = 25503;// Authenticator not registered

    public static final int CG_ERROR_AUTH_FAILED = 25504;// Authentication failed

    public static final int CG_ERROR_AUTH_FALLBACK_OPTION = 25505;// User selected a fallback option

    public static final int CG_ERROR_AUTH_PASSCODE_NOT_SET = 25506;// Passcode not set

    public static final int CG_ERROR_AUTH_ALREADY_REGISTERED = 25507;// Authenticator already registered

    public static final int CG_ERROR_AUTH_LOCKOUT_PERMANENT = 25508;// Authenticator lockout permanent

    public static final int CG_ERROR_INCONSISTENT_PASSWORD = 25509;// Inconsistent password

    public static final int CG_ERROR_ENTER_PASSWORD_AGAIN = 25510;// Please enter your password again

    public static final int CG_ERROR_WRONG_PASSWORD_FORMAT = 25511;// Wrong password format

    public static final int CG_ERROR_DEVICE_SECURITY_DISABLED = 25512;// Device passcode/Touch ID/Face ID is not enabled.

    public static final int CG_ERROR_AUTH_NOT_LOCKOUT = 25513;// Authenticator not lockout

    public static final int CG_ERROR_BIOMETRICS_NOT_ENABLE = 25514;// Biometrics not enable

    public static final int CG_ERROR_CRYPTO_ERROR = 25515;// Crypto related errors.

    public static final int CG_ERROR_GET_FACET_ID_FAIL = 25516;// Get facet id fail

    public static final int CG_ERROR_AUTHENTICATE_LEVEL_CHANGED = 25517;// Authenticate level changed.

    public static final int CG_ERROR_ISECURE_TRANSPORT_CONTENT = 25518;// Insecure transport mechanism or content.

    public static final int CG_ERROR_NO_SUITABLE_AUTHENTICATOR = 25519;// No suitable FIDO authenticator was found.

    public static final int CG_ERROR_AUTHENTICATION_KEY_NOT_FOUND = 25520;// The required FIDO authentication key could not be found.

    public static final int CG_ERROR_INVALID_TRANSACTION_CONTENT = 25521;// Invalid FIDO transaction content.

    public static final int CG_ERROR_INSUFFCIENT_RESOURCES = 25522;// Insufficient resources in FIDO authenticator.

    public static final int CG_ERROR_AUTHENTICATE_INTERRUPT = 25523;// Authenticate interrupt

    public static final int CG_ERROR_DEVICE_HW_NOT_SUPPORT_THIS_AUTHENTICATION = 25524;// Device HW not support this authentication

    public static final int CG_ERROR_DEVICE_HW_UNAVAILABLE = 25525;// Device HW inavailable

    public static final int CG_ERROR_SECURITY_UPDATE_REQUIRED = 25526;// Security update required

    public static final int CG_ERROR_UNABLE_TO_PROCESS = 25527;// Unable to process.

    public static final int CG_ERROR_GET_FACET_ID_FROM_RP_FAIL = 25528;// Get facet id from rp fail

    /**
     * Also a %d/%s template in the built-in table. getErrorMessage returns it with the conversions
     * still in place, as "RP response (code=%d, msg=%s)", so only the format lookup fills it.
     */
    public static final int CG_ERROR_RP = 25600;

    /**
     * Registration codes 25700 and 25701 close the list; the next constant is the highest value
     * declared.
     */
    public static final int CG_ERROR_REGISTER_FAIL = 25700;

    public static final int CG_ERROR_USER_ENROLLED_ALREADY = 25701;

    /**
     * Built-in text keyed by code. SparseArray.get returns null for a code that was never put, and
     * that null is what every lookup method ends up returning for an unknown code.
     */
    private static final SparseArray<String> ERROR_MESSAGE = new SparseArray<>();

    /**
     * Android string resource id for each code. SparseIntArray.get returns 0 for an absent key,
     * and 0 is never a valid resource id. The lookups therefore treat 0 as "no mapping" and fall
     * back to ERROR_MESSAGE.
     */
    private static final SparseIntArray STRING_RES_MAPPING = new SparseIntArray();

    /**
     * Shared Context for the overloads that take no Context. It starts null and changes only
     * through setApplicationContext. While it is null, those overloads read ERROR_MESSAGE only.
     */
    private static Context applicationContext = null;

    static {
        // SUCCESS
        ERROR_MESSAGE.put(CG_SUCCESS, "Success");

        // Common
        ERROR_MESSAGE.put(CG_ERROR_ACCESS_DENIED, "Access denied");
        // The order of puts in this block does not matter, because SparseArray keeps its keys
        // sorted. A second put for the same code would replace the earlier text rather than add a
        // second entry.
        ERROR_MESSAGE.put(CG_ERROR_DEVICE_IN_DEBUG, "Device is in debug mode.");
        ERROR_MESSAGE.put(CG_ERROR_GET_DEVICE_ID_FAILED, "Get Device ID failed");
        ERROR_MESSAGE.put(CG_ERROR_GENERAL, "General error");
        ERROR_MESSAGE.put(CG_ERROR_IK_ERROR, "IK error");
        ERROR_MESSAGE.put(CG_ERROR_INVALID_PARAM, "Invalid param");
        ERROR_MESSAGE.put(CG_ERROR_KEY_CHAIN_GET_FAIL, "Key chain get failed");
        ERROR_MESSAGE.put(CG_ERROR_KEY_CHAIN_SET_FAIL, "Key chain set failed");
        ERROR_MESSAGE.put(CG_ERROR_KEY_STORE_GET_FAIL, "Key store get failed");
        ERROR_MESSAGE.put(CG_ERROR_KEY_STORE_SET_FAIL, "Key store set failed");
        ERROR_MESSAGE.put(CG_ERROR_WAIT_USER_ACTION,
                "Waiting on user action to proceed.");
        ERROR_MESSAGE.put(CG_ERROR_USER_TIME_OUT,
                "The user took too long to perform an operation.");
        ERROR_MESSAGE.put(CG_ERROR_SDK_NOT_INIT, "SDK not initialized.");
        ERROR_MESSAGE.put(CG_ERROR_SDK_ALREADY_INIT, "SDK already initialized.");
        ERROR_MESSAGE.put(CG_ERROR_SDK_INITIALIZING, "SDK is initializing.");
        ERROR_MESSAGE.put(CG_ERROR_SDK_INITIAL_FAILED, "SDK inital failed");
        ERROR_MESSAGE.put(CG_ERROR_UNSUPPORTED_VERSION, "Unsupported version.");
        ERROR_MESSAGE.put(CG_ERROR_UNSUPPORTED_MODE, "Unsupported mode");
        ERROR_MESSAGE.put(CG_ERROR_VIOLATION_PROTOCOL,
                "A violation of the protocol occurred.");
        ERROR_MESSAGE.put(CG_ERROR_CLIENT_NOT_TRUSTED,
                "The caller of the client is not trusted.");
        ERROR_MESSAGE.put(CG_ERROR_NOT_FIND_CLIENT_ID, "Client ID not found");
        ERROR_MESSAGE.put(CG_ERROR_DATA_PARSE_ERROR, "Data parse error");
        ERROR_MESSAGE.put(CG_ERROR_PROFILE_DUPLICATE, "Profile duplicate");
        ERROR_MESSAGE.put(CG_ERROR_NO_PROFILE, "No Profile");
        ERROR_MESSAGE.put(CG_ERROR_APP_CANCEL, "app canceled");
        ERROR_MESSAGE.put(CG_ERROR_USER_CANCEL, "user canceled");
        ERROR_MESSAGE.put(CG_ERROR_NO_TOKEN, "no token");
        ERROR_MESSAGE.put(CG_ERROR_GET_TOKEN_FAILED, "get token failed");
        ERROR_MESSAGE.put(CG_ERROR_GET_TOKEN_FAIL, "token fail");
        ERROR_MESSAGE.put(CG_ERROR_PROCESS_STILL_RUNNING, "process still running");
        ERROR_MESSAGE.put(CG_ERROR_SERVER_NOT_TRUSTED, "Untrusted server side");
        ERROR_MESSAGE.put(CG_ERROR_NOT_IMPLEMENTED,
                "The function is not implemented");
        // The code=xxx and msg=oooo parts are literal text with no % conversions. String.format
        // with any arguments returns this sentence unchanged on the built-in path.
        ERROR_MESSAGE.put(CG_ERROR_THIRDPARTY_LIB_ERROR,
                "Unexpected third-party library error. (code=xxx, msg=oooo, src=Daon)");
        ERROR_MESSAGE.put(CG_ERROR_ENCODE_ERROR, "Encode error");
        ERROR_MESSAGE.put(CG_ERROR_DECODE_ERROR, "Decode Error");
        // Unlike the other entries, this text tells the user specifically about camera permission,
        // so every use of this code shows that wording.
        ERROR_MESSAGE.put(CG_ERROR_INSUFFICIENT_PERMISSION,
                "This app requires access to your camera. Please check your settings to enable camera permission and try again.");
        ERROR_MESSAGE.put(CG_ERROR_AUTHENTICATOR_KEY_NOT_FOUND, "Authenticator key not found");
        // Uses the same literal-placeholder style as the third-party entry: built-in formatting
        // leaves code=xxx and msg=oooo as written.
        ERROR_MESSAGE.put(CG_ERROR_SERVER_SIDE_ERROR, "Server side error(code=xxx, msg=oooo)");
        ERROR_MESSAGE.put(CG_ERROR_USER_NOT_MATCH, "User not match");
        ERROR_MESSAGE.put(CG_ERROR_PIN_INCORRECT, "Pin incorrect");
        ERROR_MESSAGE.put(CG_ERROR_NO_CERTIFICATE, "No Certificate");
        ERROR_MESSAGE.put(CG_ERROR_TOKEN_EXPIRED, "Token expired");
        ERROR_MESSAGE.put(CG_ERROR_SIGN_ERROR, "Sign error");
        ERROR_MESSAGE.put(CG_ERROR_INVALID_CERTIFICATE, "Invalid certificate");
        ERROR_MESSAGE.put(CG_ERROR_TOKEN_IS_LOCKED, "Token is locked");
        ERROR_MESSAGE.put(CG_ERROR_UNEXPECTED_ERROR_WHEN_LOGIN, "Unexpected error when login");
        ERROR_MESSAGE.put(CG_ERROR_GET_PARAM_FAIL, "Get parameter Fail");
        ERROR_MESSAGE.put(CG_ERROR_GENERATE_DATA_STORE_FAIL, "Generate data store fail");
        ERROR_MESSAGE.put(CG_ERROR_READ_DATA_STORE_FAIL, "Read data store fail");
        ERROR_MESSAGE.put(CG_ERROR_NOT_FIND_MATCH_DATA, "Not find match data");
        ERROR_MESSAGE.put(CG_ERROR_NFC_NOT_AVAILABLE, "NFC Service not available");
        ERROR_MESSAGE.put(CG_ERROR_IO_ERROR, "IO error");
        ERROR_MESSAGE.put(CG_ERROR_DECRYPT_ERROR, "Decrypt error");
        ERROR_MESSAGE.put(CG_ERROR_ENCRYPT_ERROR, "Encrypt error");
        ERROR_MESSAGE.put(CG_ERROR_ENC_KEY_ERROR, "Encrypt key error");
        ERROR_MESSAGE.put(CG_ERROR_GENERATE_KEY_FAIL, "Generate key fail");

        ERROR_MESSAGE.put(CG_ERROR_LICENSE_NOT_VERIFIED,
                "License not verifed");
        ERROR_MESSAGE.put(CG_ERROR_LICENSE_EXPIRED, "License expired.");
        ERROR_MESSAGE.put(CG_ERROR_NO_LICENSED_AUTHENTICATORS,
                "No licensed authenticators.");
        ERROR_MESSAGE.put(CG_ERROR_LICENSE_NOT_FOUND, "License file not found");
        ERROR_MESSAGE.put(CG_ERROR_LICENSE_FORMAT_IS_WRONG, "The format of the License file is wrong");
        ERROR_MESSAGE.put(CG_ERROR_LICENSE_NOT_PERMITTED_THIS_OPERATION, "License not permitted this operation");
        ERROR_MESSAGE.put(CG_ERROR_LICENSE_KEY_IS_INVALID, "License key is invalid");
        ERROR_MESSAGE.put(CG_ERROR_LICENSE_SIGN_TYPE_NOT_MATCH, "License sign type not match");

        ERROR_MESSAGE.put(CG_ERROR_CONNECT_FAILED, "Connection failed");
        ERROR_MESSAGE.put(CG_ERROR_CONNECT_TIME_OUT, "Connect time out");
        ERROR_MESSAGE.put(CG_ERROR_NFC_CONNECTION_ERROR, "NFC connect error");
        ERROR_MESSAGE.put(CG_ERROR_NFC_CONNECTION_TIMEOUT, "NFC connect timeout");

        ERROR_MESSAGE.put(CG_ERROR_SERVER_RETURN_ERROR, "Server return error");
        ERROR_MESSAGE.put(CG_ERROR_SERVER_RETURN_HTTP_NOT_OK, "Server return http not ok");
        ERROR_MESSAGE.put(CG_ERROR_SERVER_RETURN_INVALID_MESSAGE, "Server return invalid message");

        ERROR_MESSAGE.put(CG_ERROR_NO_GOOGLE_PLAY_SERVICE, "No google play service");
        ERROR_MESSAGE.put(CG_ERROR_GET_PUSH_ID_IO_FAIL, "Get Push ID failed");
        ERROR_MESSAGE.put(CG_ERROR_PUSH_ID_IS_CHANGED, "Push ID is changed");
        ERROR_MESSAGE.put(CG_ERROR_PUSH_IS_NOT_SET, "Push ID is not set");

        // FIDO
        ERROR_MESSAGE.put(CG_ERROR_FIDO, "FIDO response (code=%d, msg=%s)");
        // The per-reason entries from 25501 to 25528 are plain sentences without conversions,
        // unlike the base CG_ERROR_FIDO template above. Formatting them with arguments leaves them
        // unchanged.
        ERROR_MESSAGE.put(CG_ERROR_AUTH_LOCKOUT, "Authenticator lockout temporary");
        ERROR_MESSAGE.put(CG_ERROR_AUTH_NOT_AVAILABLE, "Authenticator not available");
        ERROR_MESSAGE.put(CG_ERROR_AUTH_NOT_REGISTERED, "Authenticator not registered");
        ERROR_MESSAGE.put(CG_ERROR_AUTH_FAILED, "Authentication failed");
        ERROR_MESSAGE.put(CG_ERROR_AUTH_FALLBACK_OPTION, "User selected a fallback option.");
        ERROR_MESSAGE.put(CG_ERROR_AUTH_PASSCODE_NOT_SET, "Passcode not set.");
        ERROR_MESSAGE.put(CG_ERROR_AUTH_ALREADY_REGISTERED, "Authenticator already registered");
        ERROR_MESSAGE.put(CG_ERROR_AUTH_LOCKOUT_PERMANENT, "Authenticator lockout permanent");
        ERROR_MESSAGE.put(CG_ERROR_INCONSISTENT_PASSWORD, "Inconsistent password");
        ERROR_MESSAGE.put(CG_ERROR_ENTER_PASSWORD_AGAIN, "Please enter your password again");
        ERROR_MESSAGE.put(CG_ERROR_WRONG_PASSWORD_FORMAT, "Wrong password format");
        ERROR_MESSAGE.put(CG_ERROR_DEVICE_SECURITY_DISABLED, "Device passcode/Touch ID/Face ID is not enabled.");
        ERROR_MESSAGE.put(CG_ERROR_AUTH_NOT_LOCKOUT, "Authenticator not lockout");
        ERROR_MESSAGE.put(CG_ERROR_BIOMETRICS_NOT_ENABLE, "Biometrics not enable");
        ERROR_MESSAGE.put(CG_ERROR_CRYPTO_ERROR, "Crypto related errors.");
        ERROR_MESSAGE.put(CG_ERROR_GET_FACET_ID_FAIL, "Get facet id fail.");
        ERROR_MESSAGE.put(CG_ERROR_AUTHENTICATE_LEVEL_CHANGED, "Authenticate level changed.");
        ERROR_MESSAGE.put(CG_ERROR_ISECURE_TRANSPORT_CONTENT, "Insecure transport mechanism or content.");
        ERROR_MESSAGE.put(CG_ERROR_NO_SUITABLE_AUTHENTICATOR, "No suitable FIDO authenticator was found.");
        ERROR_MESSAGE.put(CG_ERROR_AUTHENTICATION_KEY_NOT_FOUND, "The required FIDO authentication key could not be found.");
        ERROR_MESSAGE.put(CG_ERROR_INVALID_TRANSACTION_CONTENT, "Invalid FIDO transaction content.");
        ERROR_MESSAGE.put(CG_ERROR_INSUFFCIENT_RESOURCES, "Insufficient resources in FIDO authenticator.");
        ERROR_MESSAGE.put(CG_ERROR_AUTHENTICATE_INTERRUPT, "Authenticate interrupt.");
        ERROR_MESSAGE.put(CG_ERROR_DEVICE_HW_NOT_SUPPORT_THIS_AUTHENTICATION, "Device HW not support this authentication.");
        ERROR_MESSAGE.put(CG_ERROR_DEVICE_HW_UNAVAILABLE, "Device HW inavailable.");
        ERROR_MESSAGE.put(CG_ERROR_SECURITY_UPDATE_REQUIRED, "Security update required.");
        ERROR_MESSAGE.put(CG_ERROR_UNABLE_TO_PROCESS, "Unable to process.");
        ERROR_MESSAGE.put(CG_ERROR_GET_FACET_ID_FROM_RP_FAIL, "Get facet id from rp fail..");


        // RP
        ERROR_MESSAGE.put(CG_ERROR_RP, "RP response (code=%d, msg=%s)");

        // Register
        ERROR_MESSAGE.put(CG_ERROR_REGISTER_FAIL, "Register fail");
        ERROR_MESSAGE.put(CG_ERROR_USER_ENROLLED_ALREADY, "User register already");

        // Certificate
        ERROR_MESSAGE.put(CG_ERROR_KEY_STORE_NOT_FIND_MATCH_KEY, "Key store not find match key");
        // Besides certificates, the Certificate group holds card, user, reader and device codes up
        // to 25078. The group heading is only a label for the puts.
        ERROR_MESSAGE.put(CG_ERROR_GET_CERTIFICATE_FAIL, "Get certificate fail");
        ERROR_MESSAGE.put(CG_ERROR_CERT_EXIST, "Cert exist");
        ERROR_MESSAGE.put(CG_ERROR_CERT_NOT_EXPIRED, "Cert not expired");
        ERROR_MESSAGE.put(CG_ERROR_CERT_IS_EXPIRED, "Cert is expired");
        ERROR_MESSAGE.put(CG_ERROR_CARD_NOT_EXIST, "Card does not exist");
        ERROR_MESSAGE.put(CG_ERROR_USER_NOT_FOUND, "User not found");
        ERROR_MESSAGE.put(CG_ERROR_AUTHENTICATION_BASE_HAS_BEEN_CHANGED, "Authentication base has been changed");
        ERROR_MESSAGE.put(CG_ERROR_USER_REPEATS_OPERATION, "User repeats operation");
        ERROR_MESSAGE.put(CG_ERROR_READER_NOT_FOUND, "Reader not found");
        ERROR_MESSAGE.put(CG_ERROR_READER_CONNECT_FAIL, "Reader connect fail");
        ERROR_MESSAGE.put(CG_ERROR_DEVICE_NOT_TRUSTED, "The device is not trusted.");
        ERROR_MESSAGE.put(CG_ERROR_SIGNED_CONTENT_TOO_LONG, "The content to be signed is too long");

        // SUCCESS
        STRING_RES_MAPPING.put(CG_SUCCESS, R.string.cg_success);

        // Common
        STRING_RES_MAPPING.put(CG_ERROR_ACCESS_DENIED, R.string.cg_error_access_denied);
        // Resource ids mirror ERROR_MESSAGE code for code and in the same order. When a Context is
        // available these ids are used first, so the resource text, resolved for that Context's
        // configuration, replaces the built-in English text.
        STRING_RES_MAPPING.put(CG_ERROR_DEVICE_IN_DEBUG, R.string.cg_error_device_in_debug);
        STRING_RES_MAPPING.put(CG_ERROR_GET_DEVICE_ID_FAILED, R.string.cg_error_get_device_id_failed);
        STRING_RES_MAPPING.put(CG_ERROR_GENERAL, R.string.cg_error_general);
        STRING_RES_MAPPING.put(CG_ERROR_IK_ERROR, R.string.cg_error_ik_error);
        STRING_RES_MAPPING.put(CG_ERROR_INVALID_PARAM, R.string.cg_error_invalid_param);
        STRING_RES_MAPPING.put(CG_ERROR_KEY_CHAIN_GET_FAIL, R.string.cg_error_key_chain_get_fail);
        STRING_RES_MAPPING.put(CG_ERROR_KEY_CHAIN_SET_FAIL, R.string.cg_error_key_chain_set_fail);
        STRING_RES_MAPPING.put(CG_ERROR_KEY_STORE_GET_FAIL, R.string.cg_error_key_store_get_fail);
        STRING_RES_MAPPING.put(CG_ERROR_KEY_STORE_SET_FAIL, R.string.cg_error_key_store_set_fail);
        STRING_RES_MAPPING.put(CG_ERROR_WAIT_USER_ACTION, R.string.cg_error_wait_user_action);
        STRING_RES_MAPPING.put(CG_ERROR_USER_TIME_OUT, R.string.cg_error_user_time_out);
        STRING_RES_MAPPING.put(CG_ERROR_SDK_NOT_INIT, R.string.cg_error_sdk_not_init);
        STRING_RES_MAPPING.put(CG_ERROR_SDK_ALREADY_INIT, R.string.cg_error_sdk_already_init);
        STRING_RES_MAPPING.put(CG_ERROR_SDK_INITIALIZING, R.string.cg_error_sdk_initializing);
        STRING_RES_MAPPING.put(CG_ERROR_SDK_INITIAL_FAILED, R.string.cg_error_sdk_initial_failed);
        STRING_RES_MAPPING.put(CG_ERROR_UNSUPPORTED_VERSION, R.string.cg_error_unsupported_version);
        STRING_RES_MAPPING.put(CG_ERROR_UNSUPPORTED_MODE, R.string.cg_error_unsupported_mode);
        STRING_RES_MAPPING.put(CG_ERROR_VIOLATION_PROTOCOL, R.string.cg_error_violation_protocol);
        STRING_RES_MAPPING.put(CG_ERROR_CLIENT_NOT_TRUSTED, R.string.cg_error_client_not_trusted);
        STRING_RES_MAPPING.put(CG_ERROR_NOT_FIND_CLIENT_ID, R.string.cg_error_not_find_client_id);
        STRING_RES_MAPPING.put(CG_ERROR_DATA_PARSE_ERROR, R.string.cg_error_data_parse_error);
        STRING_RES_MAPPING.put(CG_ERROR_PROFILE_DUPLICATE, R.string.cg_error_profile_duplicate);
        STRING_RES_MAPPING.put(CG_ERROR_NO_PROFILE, R.string.cg_error_no_profile);
        STRING_RES_MAPPING.put(CG_ERROR_APP_CANCEL, R.string.cg_error_app_cancel);
        STRING_RES_MAPPING.put(CG_ERROR_USER_CANCEL, R.string.cg_error_user_cancel);
        STRING_RES_MAPPING.put(CG_ERROR_NO_TOKEN, R.string.cg_error_no_token);
        STRING_RES_MAPPING.put(CG_ERROR_GET_TOKEN_FAILED, R.string.cg_error_get_token_failed);
        STRING_RES_MAPPING.put(CG_ERROR_GET_TOKEN_FAIL, R.string.cg_error_get_token_fail);
        STRING_RES_MAPPING.put(CG_ERROR_PROCESS_STILL_RUNNING, R.string.cg_error_process_still_running);
        STRING_RES_MAPPING.put(CG_ERROR_SERVER_NOT_TRUSTED, R.string.cg_error_server_not_trusted);
        STRING_RES_MAPPING.put(CG_ERROR_NOT_IMPLEMENTED, R.string.cg_error_not_implemented);
        STRING_RES_MAPPING.put(CG_ERROR_THIRDPARTY_LIB_ERROR, R.string.cg_error_thirdparty_lib_error);
        STRING_RES_MAPPING.put(CG_ERROR_ENCODE_ERROR, R.string.cg_error_encode_error);
        STRING_RES_MAPPING.put(CG_ERROR_DECODE_ERROR, R.string.cg_error_decode_error);
        STRING_RES_MAPPING.put(CG_ERROR_INSUFFICIENT_PERMISSION, R.string.cg_error_insufficient_permission);
        STRING_RES_MAPPING.put(CG_ERROR_AUTHENTICATOR_KEY_NOT_FOUND, R.string.cg_error_authenticator_key_not_found);
        STRING_RES_MAPPING.put(CG_ERROR_SERVER_SIDE_ERROR, R.string.cg_error_server_side_error);
        STRING_RES_MAPPING.put(CG_ERROR_USER_NOT_MATCH, R.string.cg_error_user_not_match);
        STRING_RES_MAPPING.put(CG_ERROR_PIN_INCORRECT, R.string.cg_error_pin_incorrect);
        STRING_RES_MAPPING.put(CG_ERROR_NO_CERTIFICATE, R.string.cg_error_no_certificate);
        STRING_RES_MAPPING.put(CG_ERROR_TOKEN_EXPIRED, R.string.cg_error_token_expired);
        STRING_RES_MAPPING.put(CG_ERROR_SIGN_ERROR, R.string.cg_error_sign_error);
        STRING_RES_MAPPING.put(CG_ERROR_INVALID_CERTIFICATE, R.string.cg_error_invalid_certificate);
        STRING_RES_MAPPING.put(CG_ERROR_TOKEN_IS_LOCKED, R.string.cg_error_token_is_locked);
        STRING_RES_MAPPING.put(CG_ERROR_UNEXPECTED_ERROR_WHEN_LOGIN, R.string.cg_error_unexpected_error_when_login);
        STRING_RES_MAPPING.put(CG_ERROR_GET_PARAM_FAIL, R.string.cg_error_get_param_fail);
        STRING_RES_MAPPING.put(CG_ERROR_GENERATE_DATA_STORE_FAIL, R.string.cg_error_generate_data_store_fail);
        STRING_RES_MAPPING.put(CG_ERROR_READ_DATA_STORE_FAIL, R.string.cg_error_read_data_store_fail);
        STRING_RES_MAPPING.put(CG_ERROR_NOT_FIND_MATCH_DATA, R.string.cg_error_not_find_match_data);
        STRING_RES_MAPPING.put(CG_ERROR_NFC_NOT_AVAILABLE, R.string.cg_error_nfc_not_available);
        STRING_RES_MAPPING.put(CG_ERROR_IO_ERROR, R.string.cg_error_io_error);
        STRING_RES_MAPPING.put(CG_ERROR_DECRYPT_ERROR, R.string.cg_error_decrypt_error);
        STRING_RES_MAPPING.put(CG_ERROR_ENCRYPT_ERROR, R.string.cg_error_encrypt_error);
        STRING_RES_MAPPING.put(CG_ERROR_ENC_KEY_ERROR, R.string.cg_error_enc_key_error);
        STRING_RES_MAPPING.put(CG_ERROR_GENERATE_KEY_FAIL, R.string.cg_error_generate_key_fail);

        STRING_RES_MAPPING.put(CG_ERROR_LICENSE_NOT_VERIFIED, R.string.cg_error_license_not_verified);
        STRING_RES_MAPPING.put(CG_ERROR_LICENSE_EXPIRED, R.string.cg_error_license_expired);
        STRING_RES_MAPPING.put(CG_ERROR_NO_LICENSED_AUTHENTICATORS, R.string.cg_error_no_licensed_authenticators);
        STRING_RES_MAPPING.put(CG_ERROR_LICENSE_NOT_FOUND, R.string.cg_error_license_not_found);
        STRING_RES_MAPPING.put(CG_ERROR_LICENSE_FORMAT_IS_WRONG, R.string.cg_error_license_format_is_wrong);
        STRING_RES_MAPPING.put(CG_ERROR_LICENSE_NOT_PERMITTED_THIS_OPERATION, R.string.cg_error_license_not_permitted_this_operation);
        STRING_RES_MAPPING.put(CG_ERROR_LICENSE_KEY_IS_INVALID, R.string.cg_error_license_key_is_invalid);
        STRING_RES_MAPPING.put(CG_ERROR_LICENSE_SIGN_TYPE_NOT_MATCH, R.string.cg_error_license_sign_type_not_match);

        STRING_RES_MAPPING.put(CG_ERROR_CONNECT_FAILED, R.string.cg_error_connect_failed);
        STRING_RES_MAPPING.put(CG_ERROR_CONNECT_TIME_OUT, R.string.cg_error_connect_time_out);
        STRING_RES_MAPPING.put(CG_ERROR_NFC_CONNECTION_ERROR, R.string.cg_error_nfc_connection_error);
        STRING_RES_MAPPING.put(CG_ERROR_NFC_CONNECTION_TIMEOUT, R.string.cg_error_nfc_connection_timeout);
        STRING_RES_MAPPING.put(CG_ERROR_SERVER_RETURN_ERROR, R.string.cg_error_server_return_error);
        STRING_RES_MAPPING.put(CG_ERROR_SERVER_RETURN_HTTP_NOT_OK, R.string.cg_error_server_return_http_not_ok);
        STRING_RES_MAPPING.put(CG_ERROR_SERVER_RETURN_INVALID_MESSAGE, R.string.cg_error_server_return_invalid_message);

        STRING_RES_MAPPING.put(CG_ERROR_NO_GOOGLE_PLAY_SERVICE, R.string.cg_error_no_google_play_service);
        STRING_RES_MAPPING.put(CG_ERROR_GET_PUSH_ID_IO_FAIL, R.string.cg_error_get_push_id_io_fail);
        STRING_RES_MAPPING.put(CG_ERROR_PUSH_ID_IS_CHANGED, R.string.cg_error_push_id_is_changed);
        STRING_RES_MAPPING.put(CG_ERROR_PUSH_IS_NOT_SET, R.string.cg_error_push_is_not_set);

        // FIDO
        STRING_RES_MAPPING.put(CG_ERROR_FIDO, R.string.cg_error_fido);
        // Each FIDO sub-code maps to its own resource, as does the base code just above. Whether a
        // resource carries conversions is set by the resource file, and the format lookup falls
        // back to the unformatted string if the arguments do not fit.
        STRING_RES_MAPPING.put(CG_ERROR_AUTH_LOCKOUT, R.string.cg_error_auth_lockout);
        STRING_RES_MAPPING.put(CG_ERROR_AUTH_NOT_AVAILABLE, R.string.cg_error_auth_not_available);
        STRING_RES_MAPPING.put(CG_ERROR_AUTH_NOT_REGISTERED, R.string.cg_error_auth_not_registered);
        STRING_RES_MAPPING.put(CG_ERROR_AUTH_FAILED, R.string.cg_error_auth_failed);
        STRING_RES_MAPPING.put(CG_ERROR_AUTH_FALLBACK_OPTION, R.string.cg_error_auth_fallback_option);
        STRING_RES_MAPPING.put(CG_ERROR_AUTH_PASSCODE_NOT_SET, R.string.cg_error_auth_passcode_not_set);
        STRING_RES_MAPPING.put(CG_ERROR_AUTH_ALREADY_REGISTERED, R.string.cg_error_auth_already_registered);
        STRING_RES_MAPPING.put(CG_ERROR_AUTH_LOCKOUT_PERMANENT, R.string.cg_error_auth_lockout_permanent);
        STRING_RES_MAPPING.put(CG_ERROR_INCONSISTENT_PASSWORD, R.string.cg_error_inconsistent_password);
        STRING_RES_MAPPING.put(CG_ERROR_ENTER_PASSWORD_AGAIN, R.string.cg_error_enter_password_again);
        STRING_RES_MAPPING.put(CG_ERROR_WRONG_PASSWORD_FORMAT, R.string.cg_error_wrong_password_format);
        STRING_RES_MAPPING.put(CG_ERROR_DEVICE_SECURITY_DISABLED, R.string.cg_error_device_security_disabled);
        STRING_RES_MAPPING.put(CG_ERROR_AUTH_NOT_LOCKOUT, R.string.cg_error_auth_not_lockout);
        STRING_RES_MAPPING.put(CG_ERROR_BIOMETRICS_NOT_ENABLE, R.string.cg_error_biometrics_not_enable);
        STRING_RES_MAPPING.put(CG_ERROR_CRYPTO_ERROR, R.string.cg_error_crypto_error);
        STRING_RES_MAPPING.put(CG_ERROR_GET_FACET_ID_FAIL, R.string.cg_error_get_facet_id_fail);
        STRING_RES_MAPPING.put(CG_ERROR_AUTHENTICATE_LEVEL_CHANGED, R.string.cg_error_authenticate_level_changed);
        STRING_RES_MAPPING.put(CG_ERROR_ISECURE_TRANSPORT_CONTENT, R.string.cg_error_isecure_transport_content);
        STRING_RES_MAPPING.put(CG_ERROR_NO_SUITABLE_AUTHENTICATOR, R.string.cg_error_no_suitable_authenticator);
        STRING_RES_MAPPING.put(CG_ERROR_AUTHENTICATION_KEY_NOT_FOUND, R.string.cg_error_authentication_key_not_found);
        STRING_RES_MAPPING.put(CG_ERROR_INVALID_TRANSACTION_CONTENT, R.string.cg_error_invalid_transaction_content);
        STRING_RES_MAPPING.put(CG_ERROR_INSUFFCIENT_RESOURCES, R.string.cg_error_insuffcient_resources);
        STRING_RES_MAPPING.put(CG_ERROR_AUTHENTICATE_INTERRUPT, R.string.cg_error_authenticate_interrupt);
        STRING_RES_MAPPING.put(CG_ERROR_DEVICE_HW_NOT_SUPPORT_THIS_AUTHENTICATION, R.string.cg_error_device_hw_not_support_this_authentication);
        STRING_RES_MAPPING.put(CG_ERROR_DEVICE_HW_UNAVAILABLE, R.string.cg_error_device_hw_unavailable);
        STRING_RES_MAPPING.put(CG_ERROR_SECURITY_UPDATE_REQUIRED, R.string.cg_error_security_update_required);
        STRING_RES_MAPPING.put(CG_ERROR_UNABLE_TO_PROCESS, R.string.cg_error_unable_to_process);
        STRING_RES_MAPPING.put(CG_ERROR_GET_FACET_ID_FROM_RP_FAIL, R.string.cg_error_get_facet_id_from_rp_fail);

        // RP
        STRING_RES_MAPPING.put(CG_ERROR_RP, R.string.cg_error_rp);

        // Register
        STRING_RES_MAPPING.put(CG_ERROR_REGISTER_FAIL, R.string.cg_error_register_fail);
        STRING_RES_MAPPING.put(CG_ERROR_USER_ENROLLED_ALREADY, R.string.cg_error_user_enrolled_already);

        // Certificate
        STRING_RES_MAPPING.put(CG_ERROR_KEY_STORE_NOT_FIND_MATCH_KEY, R.string.cg_error_key_store_not_find_match_key);
        STRING_RES_MAPPING.put(CG_ERROR_GET_CERTIFICATE_FAIL, R.string.cg_error_get_certificate_fail);
        STRING_RES_MAPPING.put(CG_ERROR_CERT_EXIST, R.string.cg_error_cert_exist);
        STRING_RES_MAPPING.put(CG_ERROR_CERT_NOT_EXPIRED, R.string.cg_error_cert_not_expired);
        STRING_RES_MAPPING.put(CG_ERROR_CERT_IS_EXPIRED, R.string.cg_error_cert_is_expired);
        STRING_RES_MAPPING.put(CG_ERROR_CARD_NOT_EXIST, R.string.cg_error_card_not_exist);
        STRING_RES_MAPPING.put(CG_ERROR_USER_NOT_FOUND, R.string.cg_error_user_not_found);
        STRING_RES_MAPPING.put(CG_ERROR_AUTHENTICATION_BASE_HAS_BEEN_CHANGED, R.string.cg_error_authentication_base_has_been_changed);
        STRING_RES_MAPPING.put(CG_ERROR_USER_REPEATS_OPERATION, R.string.cg_error_user_repeats_operation);
        STRING_RES_MAPPING.put(CG_ERROR_READER_NOT_FOUND, R.string.cg_error_reader_not_found);
        STRING_RES_MAPPING.put(CG_ERROR_READER_CONNECT_FAIL, R.string.cg_error_reader_connect_fail);
        STRING_RES_MAPPING.put(CG_ERROR_DEVICE_NOT_TRUSTED, R.string.cg_error_device_not_trusted);
        STRING_RES_MAPPING.put(CG_ERROR_SIGNED_CONTENT_TOO_LONG, R.string.cg_error_signed_content_too_long);
    }

    /**
     * Looks up a message through the shared Context when one is set, otherwise in the built-in
     * table. Text is returned as stored, so templates such as CG_ERROR_FIDO come back with %d and
     * %s unfilled. Example: before setApplicationContext, getErrorMessage(CG_ERROR_GENERAL)
     * returns "General error", and an unknown code returns null.
     */
    public static String getErrorMessage(@CGErrorCode int errCode) {
        // Delegating keeps a single resolution rule, resource first and built-in table second,
        // shared with callers who pass their own Context.
        if (applicationContext != null) {
            return getErrorMessage(errCode, applicationContext);
        } else {
            // Reached only when no Context was ever set, or it was reset to null. The text is then
            // fixed English whatever the device locale.
            return ERROR_MESSAGE.get(errCode);
        }
    }

    /**
     * Resolves through the given Context. A mapped code returns context.getString for its resource
     * id; an unmapped one returns the built-in text, or null if both tables miss. The Context is
     * dereferenced only on the mapped path, so it must be non-null for mapped codes and is never
     * touched for unmapped ones.
     */
    public static String getErrorMessage(@CGErrorCode int errCode, Context context) {
        int resId = STRING_RES_MAPPING.get(errCode);
        if (resId == 0) {
            // Covers codes with no resource entry. For a code in neither table this returns null,
            // the same result as the Context-free overload.
            return ERROR_MESSAGE.get(errCode);
        }
        return context.getString(resId);
    }

    /**
     * Formats the code's message with args, using the shared Context when set; otherwise
     * String.format fills the built-in template. Example: CG_ERROR_FIDO with (7, "denied") gives
     * "FIDO response (code=7, msg=denied)". With ("x", "denied") the %d conversion throws, so the
     * raw template comes back. Extra arguments for a code without conversions are ignored:
     * CG_ERROR_GENERAL with (5) still yields "General error".
     */
    public static String getErrorMessageWithFormat(@CGErrorCode int errCode, Object... args) {
        if (applicationContext != null) {
            return getErrorMessageWithFormat(errCode, applicationContext, args);
        } else {
            try {
                // For an unknown code the template is null, String.format throws
                // NullPointerException, and the catch below returns null, matching
                // getErrorMessage.
                return String.format(ERROR_MESSAGE.get(errCode), args);
            } catch (Exception e) {
                // On a formatting failure, the template is returned as written.
                return ERROR_MESSAGE.get(errCode);
            }
        }
    }

    /**
     * A mapped code is formatted by Android resources through context.getString(resId, args); an
     * unmapped one by String.format over the built-in template. Both run inside one try, so a bad
     * or missing argument, such as a string for %d or too few args, does not escape from the first
     * attempt. The catch then retries the same source without arguments.
     */
    public static String getErrorMessageWithFormat(@CGErrorCode int errCode, Context context, Object... args) {
        // Read before the try so that the catch knows which source failed and can retry that same
        // one.
        int resId = STRING_RES_MAPPING.get(errCode);
        try {
            if (resId == 0) {
                // A null template for an unknown code makes String.format throw, and the catch
                // then returns null as well.
                return String.format(ERROR_MESSAGE.get(errCode), args);
            }
            // Formatting here uses the Context's resources and locale, so the output can differ
            // from the built-in English text for the same code.
            return context.getString(resId, args);
        } catch (Exception e) {
            // On a formatting failure, the message is returned as written.
            if (resId == 0) {
                // Same source as the failed attempt, so an unmapped code yields its raw built-in
                // template, with any conversions unfilled, or null.
                return ERROR_MESSAGE.get(errCode);
            }
            // This retry runs outside the try, so any exception it raises, for example from a
            // missing resource or a null Context, reaches the caller.
            return context.getString(resId);
        }
    }

    /**
     * Sets the Context shared by the overloads without a Context parameter; it takes effect on the
     * next lookup. Passing null returns those overloads to built-in text only. The reference is
     * stored exactly as passed.
     */
    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }
}
