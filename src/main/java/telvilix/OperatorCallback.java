/*
 * Implementations receive either success with the typed result or fail with a code and message.
 */
package telvilix;

/**
 * Result of one RP exchange of the telvilix flows.
 */
public interface OperatorCallback<T> {
    void success(T result);

    void fail(int errorCode, String errorMessage);
}
