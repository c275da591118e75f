/*
 * Receives the outcome of one UAF operation, completion or failure, each carrying a
 * UafOperationResult.
 */
package com.miterio.fidouaf.sdk;

public interface UafOperationCallback {
    void onOperationComplete(UafOperationResult result);

    void onOperationFailed(UafOperationResult result);
}
