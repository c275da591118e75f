/*
 * Receives a DiscoverResult whether discovery completed or failed.
 */
package com.miterio.fidouaf.sdk;

public interface DiscoverCallback {
    void onDiscoverComplete(DiscoverResult result);

    void onDiscoverFailed(DiscoverResult result);
}
