/*
 * Wraps the whole UAF protocol message as one string field.
 */
package com.miterio.fidouaf.client.msgs;

public class UAFMessage {
    public String uafProtocolMessage;
}
