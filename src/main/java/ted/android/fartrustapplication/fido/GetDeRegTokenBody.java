/*
 * Plain holder with one public field that callers set directly.
 */
package ted.android.fartrustapplication.fido;

/**
 * Body of POST api/v2/uaf/token/device: the account whose registration on this device is removed.
 */
public class GetDeRegTokenBody {
    public String userAccount;
}
