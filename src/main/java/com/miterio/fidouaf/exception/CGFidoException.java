/*
 * A CGException for the FIDO part, adding nothing beyond the code and message.
 */
package com.miterio.fidouaf.exception;

import com.miterio.exception.CGException;

public class CGFidoException extends CGException {
    public CGFidoException(int errorCode, String message) {
        super(errorCode, message);
    }
}
