/*
 * Handed to AuthCallback.onTransaction together with the FlowProcessor that resumes the flow.
 */
package com.miterio.cgfidosdk.msg;

import com.miterio.fidouaf.authenticator.msgs.Transaction;

import java.util.List;

/**
 * The transactions the user is asked to confirm before authentication.
 */
public class TransactionData {
    public List<Transaction> transactions;
}
