/*
 * Immutable record handed to AuthCallback.fail: the aaid that was tried, with the error code and
 * message.
 */
package com.miterio.cgfidosdk.msg;

public class AuthFail {
    public final String aaid;
    public final int errorCode;
    public final String errorMessage;

    public AuthFail(String aaid, int errorCode, String errorMessage) {
        this.aaid = aaid;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
