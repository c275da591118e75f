/*
 * When no instance can be parsed, its readers report CG_ERROR_SERVER_RETURN_INVALID_MESSAGE with
 * the raw body instead.
 */
package com.miterio.cgfidosdk.model;

/**
 * An RP error body: {"errorCode":..,"errorMessage":".."}.
 */
public class ServerErrorResponse {
    public int errorCode;
    public String errorMessage;
}
