/*
 * Immutable result passed to AuthCallback.success; messages is a raw List, so the compiler does
 * not check its element type.
 */
package com.miterio.cgfidosdk.msg;

import java.util.List;

public class AuthSuccess {
    public final String aaid;
    public final String appId;
    public final String challenge;
    /** The UAF response messages sent to the RP. */
    public final List messages;

    public AuthSuccess(String aaid, String appId, String challenge, List messages) {
        this.aaid = aaid;
        this.appId = appId;
        this.challenge = challenge;
        this.messages = messages;
    }
}
