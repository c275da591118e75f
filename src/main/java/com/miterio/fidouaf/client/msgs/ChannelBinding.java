/*
 * TLS channel binding data carried inside the final challenge parameters.
 */
package com.miterio.fidouaf.client.msgs;

public class ChannelBinding {
    public String serverEndPoint;
    public String tlsServerCertificate;
    public String tlsUnique;
    public String cid_pubkey;
}
