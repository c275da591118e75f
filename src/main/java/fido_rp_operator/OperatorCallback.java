/*
 * Adapter interface: implementers supply onSuccess, and the inherited success call is routed to it
 * by default.
 */
package fido_rp_operator;

/**
 * The auth and dereg flows' form of telvilix.OperatorCallback: success arrives as onSuccess.
 */
public interface OperatorCallback<T> extends telvilix.OperatorCallback<T> {
    void onSuccess(T result);

    @Override
    default void success(T result) {
        onSuccess(result);
    }
}
