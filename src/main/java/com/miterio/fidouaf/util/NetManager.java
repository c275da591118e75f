/*
 * Hook the client calls to fetch a trusted facet list; ClientUtil holds the implementation in a
 * static field.
 */
package com.miterio.fidouaf.util;

import facets.ClientUtil;

/**
 * The network the client uses to read an appID's trusted facet list (a GET on the appID URL).
 */
public interface NetManager {
    void getTrustedFacets(String appId, String transactionId, ClientUtil.FacetCallback callback);
}
