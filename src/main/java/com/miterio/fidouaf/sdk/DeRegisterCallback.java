/*
 * Told when deregistration finishes, or why it failed, by code and message.
 */
package com.miterio.fidouaf.sdk;

public interface DeRegisterCallback {
    void onDeRegisterComplete();

    void onDeRegisterFailed(int errorCode, String message);
}
