/*
 * Callback for a deregistration request: success and fail each carry their own message object, and
 * customAuthVerified hands over a FlowProcessor typed on Boolean.
 */
package com.miterio.cgfidosdk.sdk;

import com.miterio.cgfidosdk.flow.FlowProcessor;
import com.miterio.cgfidosdk.msg.DeRegFail;
import com.miterio.cgfidosdk.msg.DeRegSuccess;

public interface DeRegCallback {
    void success(DeRegSuccess deRegSuccess);

    void fail(DeRegFail deRegFail);

    /** Asked when the user may be verified by the app itself; true means verified. */
    void customAuthVerified(FlowProcessor<Boolean> processor);
}
