/*
 * Input of a Register call; attestationType is boxed, so it may be null.
 */
package com.miterio.fidouaf.authenticator.msgs.request;

public class RegisterIn {
    public String appID;
    public String username;
    public String finalChallenge;
    public Short attestationType;
}
