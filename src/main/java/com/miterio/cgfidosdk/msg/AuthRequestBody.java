/*
 * Adds nothing to RegRequestBody; authenticate and signDocHash read its token, account and
 * transaction fields.
 */
package com.miterio.cgfidosdk.msg;

public class AuthRequestBody extends RegRequestBody {
}
