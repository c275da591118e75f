/*
 * Input of an Authenticate call: the target app, the allowed key IDs, the final challenge and the
 * transactions to confirm.
 */
package com.miterio.fidouaf.authenticator.msgs.request;

import com.miterio.fidouaf.authenticator.msgs.Transaction;

import java.util.List;

public class AuthenticateIn {
    public String appID;
    public List<String> keyIDs;
    public String finalChallenge;
    public List<Transaction> transaction;
}
