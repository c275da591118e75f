/*
 * One authenticator's signed authentication assertion, with its scheme and optional extensions.
 */
package com.miterio.fidouaf.client.msgs;

import com.miterio.fidouaf.general.msgs.Extension;

import java.util.List;

public class AuthenticatorSignAssertion {
    public String assertionScheme;
    public String assertion;
    public List<Extension> exts;
}
