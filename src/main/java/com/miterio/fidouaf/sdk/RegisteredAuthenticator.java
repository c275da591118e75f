/*
 * Plain data holder for an authenticator already registered, with its registration and last-use
 * times.
 */
package com.miterio.fidouaf.sdk;

import java.util.Date;

public class RegisteredAuthenticator {
    public String aaid;
    public String name;
    public String description;
    public String icon;
    public Date lastUsed;
    public Date registeredTime;
}
