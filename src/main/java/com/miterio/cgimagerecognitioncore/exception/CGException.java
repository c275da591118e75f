/*
 * Checked exception that carries a numeric error code beside its message; the image core raises it
 * with code 25001.
 */
package com.miterio.cgimagerecognitioncore.exception;

public class CGException extends Exception {
    private final int errorCode;

    public CGException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
