/*
 * Immutable failure record for deregistration; CGFidoRpSdk and AuthStatusCallback fill it with the
 * aaid and an SDK or RP error code.
 */
package com.miterio.cgfidosdk.msg;

public class DeRegFail {
    public final String aaid;
    public final int errorCode;
    public final String errorMessage;

    public DeRegFail(String aaid, int errorCode, String errorMessage) {
        this.aaid = aaid;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
