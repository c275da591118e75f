/*
 * Carries the same token, account and transaction fields as RegRequestBody, typed for deRegister.
 */
package com.miterio.cgfidosdk.msg;

public class DeRegRequestBody extends RegRequestBody {
}
