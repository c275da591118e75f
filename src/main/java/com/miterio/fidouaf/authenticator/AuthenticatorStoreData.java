/*
 * Mutable record with public fields and no behaviour; counter starts at 0, and both dates stay
 * null until set.
 */
package com.miterio.fidouaf.authenticator;

import java.util.Date;

/**
 * One registration kept by an authenticator: the key of an account under an appId.
 */
public class AuthenticatorStoreData {
    public String appId;
    public String keyId;
    public String userAccount;
    public int counter;
    public Date lastUsed;
    public Date registeredTime;
}
