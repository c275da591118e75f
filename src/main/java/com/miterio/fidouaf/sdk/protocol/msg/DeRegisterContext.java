/*
 * Username and key ids that make up a deregistration request's context.
 */
package com.miterio.fidouaf.sdk.protocol.msg;

public class DeRegisterContext {
    public String username;
    public String keyIDs;
}
