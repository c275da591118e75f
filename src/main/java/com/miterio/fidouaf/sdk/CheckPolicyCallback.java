/*
 * Told whether a policy check passed; a failure comes with a CheckPolicyResult.
 */
package com.miterio.fidouaf.sdk;

public interface CheckPolicyCallback {
    void onCheckPolicyComplete();

    void onCheckPolicyFailed(CheckPolicyResult result);
}
