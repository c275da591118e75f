/*
 * Plain holder; callers set userAccount before the token request.
 */
package ted.android.fartrustapplication.fido;

/**
 * Body of POST api/v2/uaf/token: the account a FIDO transaction is opened for.
 */
public class GetTokenBody {
    public String userAccount;
}
