package com.miterio.cgfidosdk.flow.v1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miterio.cgfidosdk.flow.FlowProcessor;

/**
 * Receives BiometricEmptyActivity outcomes for one DeRegFlow and turns them into server reports.
 */
public final class BiometricResultHandler implements BiometricResultListener {
    public final DeRegFlow flow;
    public final Context context;

    public BiometricResultHandler(DeRegFlow flow, Context context) {
        this.flow = flow;
        this.context = context;
    }

    @Override
    public final void onSuccess(String aaid, String transaction_id) {
        flow.sendAuthStatus(false, aaid, transaction_id);
    }

    @Override
    public final void onFailure(final String aaid, final String transaction_id, int errorCode, final String errMsg) {
        Logger.LOG.debug(transaction_id + "rp sdk get result: " + aaid + " " + transaction_id + " " + errorCode + " " + errMsg);
        // When the app may verify the user itself, its answer decides the report. Verified sends
        // authResult true, refused sends errorCode and errMsg, both with isAuthByCustomer true.
        if (flow.sdkInfo.isAvailableAuthDeregByCustomer) {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // Let the app verify the user itself on the main thread
            Handler handler = new Handler(context.getMainLooper());
            handler.post(() -> flow.callback.customAuthVerified(
                    new FlowProcessor<>(isVerified -> {
                        if (isVerified) {
                            flow.sendAuthStatus(true, aaid, transaction_id);
                        } else {
                            DeRegFlow.sendAuthResult(flow, aaid, transaction_id, errorCode, errMsg, true);
                        }
                    })));
        } else {
            DeRegFlow.sendAuthResult(flow, aaid, transaction_id, errorCode, errMsg, false);
        }
    }
}
