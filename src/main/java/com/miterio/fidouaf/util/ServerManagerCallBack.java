/*
 * Three outcomes of a server call, each delivered with its text: the body, the error body or the
 * failure reason.
 */
package com.miterio.fidouaf.util;

/**
 * Result of one server call: a 200 body, an error body, or no usable response.
 */
public interface ServerManagerCallBack {
    void responseSuccess(String response);

    void responseError(String response);

    void otherFailure(String error);
}
