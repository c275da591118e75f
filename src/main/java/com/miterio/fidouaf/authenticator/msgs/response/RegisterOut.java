/*
 * Register output: the registration assertion and its assertion scheme.
 */
package com.miterio.fidouaf.authenticator.msgs.response;

public class RegisterOut {
    public String assertionScheme;
    public String assertion;
}
