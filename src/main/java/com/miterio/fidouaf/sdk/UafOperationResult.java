/*
 * Outcome of one UAF operation: the error code, the operation type, the protocol message, a
 * component name and a text message.
 */
package com.miterio.fidouaf.sdk;

public class UafOperationResult {
    public short errorCode;
    public String uafType;
    /**
     * {"uafProtocolMessage": message}, or "" when there is no message.
     */
    public String uafMessage;
    public String componentName;
    public String message;
}
