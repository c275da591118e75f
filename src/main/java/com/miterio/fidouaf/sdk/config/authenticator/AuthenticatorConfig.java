/*
 * Authenticator section of the client settings, holding the biometric settings it creates with
 * itself and hands out as the same instance on each call.
 */
package com.miterio.fidouaf.sdk.config.authenticator;

import com.miterio.fidouaf.sdk.config.authenticator.biometric.BiometricAuthenticator;

public class AuthenticatorConfig {
    private final BiometricAuthenticator biometricAuthenticator = new BiometricAuthenticator();

    public BiometricAuthenticator getBiometricAuthenticator() {
        return biometricAuthenticator;
    }
}
