/*
 * Single-call contract: send the request body and JSON, then receive the server's answer through
 * the callback.
 */
package rpremote;

import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.msg.RegRequestBody;

import telvilix.OperatorCallback;

/**
 * Reports the deregistration's verification and gets the dereg request back
 * (telvilix.DeRegisterRequestFlow).
 */
public interface AuthSender {
    void send(RegRequestBody body, String json, OperatorCallback<BaseOperatorResult> callback);
}
