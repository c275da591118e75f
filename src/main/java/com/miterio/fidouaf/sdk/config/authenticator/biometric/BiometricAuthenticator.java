/*
 * Biometric settings; allowWeakType has no setter here, so it stays false for every instance.
 */
package com.miterio.fidouaf.sdk.config.authenticator.biometric;

/**
 * Settings of the biometric authenticator. By default its keys need a strong biometric.
 */
public class BiometricAuthenticator {
    private boolean allowWeakType = false;

    public boolean isAllowWeakType() {
        return allowWeakType;
    }
}
