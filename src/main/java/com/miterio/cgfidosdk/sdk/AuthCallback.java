package com.miterio.cgfidosdk.sdk;

import com.miterio.cgfidosdk.flow.FlowProcessor;
import com.miterio.cgfidosdk.msg.AuthFail;
import com.miterio.cgfidosdk.msg.AuthSuccess;
import com.miterio.cgfidosdk.msg.TransactionData;

public interface AuthCallback {
    void success(AuthSuccess authSuccess);

    void fail(AuthFail authFail);

    /** The flow goes on only when the app answers the processor with true. */
    void onTransaction(FlowProcessor<Boolean> processor, TransactionData transactionData);
}
