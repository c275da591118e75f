/*
 * Parsed with Gson in CGFidoRpSdk.deRegister; if deregStrategy is absent it stays 0, which falls
 * under FIDO authentication.
 */
package com.miterio.cgfidosdk.msg;

/**
 * The RP's settings for this SDK (GET api/v2/sdk/info). deregStrategy: 3 = no verification,
 * 2 = device credential, other = FIDO authentication.
 */
public class SdkInfo {
    public int deregStrategy;
    public boolean isAvailableAuthDeregByCustomer;
}
