/*
 * Adapter interface: implementers write onSuccess taking Object, and the inherited typed success
 * call forwards its BaseOperatorResult there.
 */
package rpremote;

import com.miterio.cgfidosdk.model.BaseOperatorResult;

import telvilix.OperatorCallback;

/**
 * The deregistration flow's form of telvilix.OperatorCallback: success arrives as onSuccess.
 */
public interface ServerCallback extends OperatorCallback<BaseOperatorResult> {
    void onSuccess(Object output);

    @Override
    default void success(BaseOperatorResult result) {
        onSuccess(result);
    }
}
