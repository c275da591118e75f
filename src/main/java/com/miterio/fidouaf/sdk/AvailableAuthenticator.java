/*
 * Summary of one authenticator for display: name, description, icon and AAID.
 */
package com.miterio.fidouaf.sdk;

public class AvailableAuthenticator {
    public String name;
    public String description;
    public String icon;
    public String aaid;
}
