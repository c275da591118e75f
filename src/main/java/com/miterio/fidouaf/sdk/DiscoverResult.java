/*
 * Result handed to DiscoverCallback; errorCode is a primitive short, so it is 0 unless set.
 */
package com.miterio.fidouaf.sdk;

public class DiscoverResult {
    /**
     * The DiscoveryData as JSON.
     */
    public String discoveryData;
    public short errorCode;
    public String uafType;
    public String componentName;
}
