/*
 * Registration reply: header, final challenge parameters and one assertion per authenticator.
 */
package com.miterio.fidouaf.client.msgs;

import java.util.List;

public class RegistrationResponse {
    public OperationHeader header;
    public String fcParams;
    public List<AuthenticatorRegistrationAssertion> assertions;
}
