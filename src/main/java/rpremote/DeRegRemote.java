/*
 * Two-step contract: send fetches the authentication request and sendResult posts the client's
 * answer, used in that order.
 */
package rpremote;

import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.msg.RegRequestBody;

import telvilix.OperatorCallback;

/**
 * Fetches the authentication request that precedes a deregistration and posts its result
 * (telvilix.DeRegisterAuthFlow).
 */
public interface DeRegRemote {
    void send(RegRequestBody body, String json, OperatorCallback<BaseOperatorResult> callback);

    void sendResult(String json, OperatorCallback<BaseOperatorResult> callback);
}
