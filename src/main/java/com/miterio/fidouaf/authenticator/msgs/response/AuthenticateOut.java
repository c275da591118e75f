/*
 * Authenticate output: the assertion and the scheme it is encoded in.
 */
package com.miterio.fidouaf.authenticator.msgs.response;

public class AuthenticateOut {
    public String assertionScheme;
    public String assertion;
}
