/*
 * Registration request wrapper whose only field is the serialized context string.
 */
package com.miterio.fidouaf.sdk.protocol.msg;

public class RegisterRequestProtocolMessage {
    /**
     * The RegisterContext as a JSON string.
     */
    public String context;
}
