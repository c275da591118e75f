/*
 * Authentication request wrapper whose only field is the serialized context string.
 */
package com.miterio.fidouaf.sdk.protocol.msg;

public class AuthenticateRequestProtocolMessage {
    /**
     * The AuthenticateContext as a JSON string.
     */
    public String context;
}
