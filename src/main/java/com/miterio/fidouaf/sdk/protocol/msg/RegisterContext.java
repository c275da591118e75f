/*
 * Registration request context; the username is its only field.
 */
package com.miterio.fidouaf.sdk.protocol.msg;

public class RegisterContext {
    public String username;
}
