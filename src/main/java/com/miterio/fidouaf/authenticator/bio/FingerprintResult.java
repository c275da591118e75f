/*
 * Receives the dialog's outcome: the unlocked Signature on success, otherwise an ErrorCode.
 */
package com.miterio.fidouaf.authenticator.bio;

import com.miterio.fidouaf.client.ErrorCode;

import java.security.Signature;

public interface FingerprintResult {
    void success(Signature signature);

    void error(ErrorCode errorCode);
}
