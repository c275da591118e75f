/*
 * Names one registration to remove by authenticator ID and key ID.
 */
package com.miterio.fidouaf.client.msgs;

public class DeregisterAuthenticator {
    public String aaid;
    public String keyID;
}
