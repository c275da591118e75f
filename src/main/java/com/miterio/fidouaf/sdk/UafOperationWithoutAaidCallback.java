/*
 * Lets a caller that named no authenticator learn which one ran, on success and on failure alike.
 */
package com.miterio.fidouaf.sdk;

/**
 * As UafOperationCallback, with the aaid of the authenticator that was chosen.
 */
public interface UafOperationWithoutAaidCallback {
    void onOperationComplete(String aaid, UafOperationResult result);

    void onOperationFailed(String aaid, UafOperationResult result);
}
