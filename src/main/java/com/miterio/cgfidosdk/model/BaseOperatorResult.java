/*
 * uafRequest stays a string, so CGFidoRpSdk.register and AuthStatusCallback pass it on to be
 * wrapped or parsed a second time.
 */
package com.miterio.cgfidosdk.model;

/**
 * An RP reply: {"uafMessage":{"uafRequest":"[...]","statusCode":1200}}. uafRequest is the UAF
 * request array as JSON text; statusCode 1200 means success.
 */
public class BaseOperatorResult {
    public UafMessage uafMessage;

    public UafMessage getUafMessage() {
        return uafMessage;
    }

    public static class UafMessage {
        public String uafRequest;
        public int statusCode;
    }
}
