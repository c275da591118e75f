/*
 * Operation kinds that an AsmRequest carries in its requestType field.
 */
package com.miterio.fidouaf.authenticator.msgs;

public enum Request {
    Register, Authenticate, Deregister
}
