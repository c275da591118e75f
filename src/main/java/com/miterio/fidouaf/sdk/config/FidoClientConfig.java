/*
 * Root of the FIDO client settings; its single authenticator section is created with it and
 * returned unchanged on every call.
 */
package com.miterio.fidouaf.sdk.config;

import com.miterio.fidouaf.sdk.config.authenticator.AuthenticatorConfig;

public class FidoClientConfig {
    private final AuthenticatorConfig authenticator = new AuthenticatorConfig();

    public AuthenticatorConfig getAuthenticator() {
        return authenticator;
    }
}
