/*
 * Identifies one registration to remove by authenticator, app and key.
 */
package com.miterio.fidouaf.authenticator.msgs.request;

public class DeregisterIn {
    public String aaid;
    public String appID;
    public String keyID;
}
