/*
 * Both outcomes carry aaid and transactionId; only onFailure adds an error code and message.
 */
package com.miterio.cgfidosdk.flow.v1;

/**
 * Outcome of BiometricEmptyActivity's prompt.
 */
public interface BiometricResultListener extends BiometricEmptyActivity.BiometricCallback {
    void onSuccess(String aaid, String transactionId);

    void onFailure(String aaid, String transactionId, int errorCode, String errorMessage);
}
