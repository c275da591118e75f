/*
 * Username and transaction text that make up an authentication request's context.
 */
package com.miterio.fidouaf.sdk.protocol.msg;

public class AuthenticateContext {
    public String username;
    public String transaction;
}
