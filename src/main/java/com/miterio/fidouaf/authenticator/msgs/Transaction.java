/*
 * A transaction to confirm: its content and the type of that content.
 */
package com.miterio.fidouaf.authenticator.msgs;

public class Transaction {
    public String contentType;
    public String content;
}
