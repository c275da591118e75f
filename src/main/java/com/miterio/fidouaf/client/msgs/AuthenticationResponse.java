/*
 * Authentication reply: header, final challenge parameters and one signed assertion per
 * authenticator.
 */
package com.miterio.fidouaf.client.msgs;

import java.util.List;

public class AuthenticationResponse {
    public OperationHeader header;
    public String fcParams;
    public List<AuthenticatorSignAssertion> assertions;
}
