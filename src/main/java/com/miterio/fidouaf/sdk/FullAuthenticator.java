/*
 * Plain data holder describing one authenticator the client knows, with whether it is registered.
 */
package com.miterio.fidouaf.sdk;

public class FullAuthenticator {
    public String name;
    public String description;
    public String icon;
    public String aaid;
    public boolean isRegistered;
}
