/*
 * The fields are mutable and start null; register reads userAccount and transactionId, and
 * signDocHash copies all three into intent extras.
 */
package com.miterio.cgfidosdk.msg;

/**
 * What the app hands a flow: the RP token (sent as the bearer), the account and the transaction.
 */
public class RegRequestBody {
    public String token;
    public String userAccount;
    public String transactionId;
}
