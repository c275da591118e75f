/*
 * Discovery answer filled in one step by the constructor. The constructor keeps the given lists
 * and version by reference without copying, so changes made to them afterwards show through.
 */
package com.miterio.fidouaf.client.msgs;

import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.general.msgs.Version;

import java.util.List;

public class DiscoveryData {
    public List<Version> supportedUAFVersions;
    public String clientVendor;
    public Version clientVersion;
    public List<Authenticator> availableAuthenticators;

    public DiscoveryData(List<Version> supportedUAFVersions, String clientVendor, Version clientVersion, List<Authenticator> availableAuthenticators) {
        this.supportedUAFVersions = supportedUAFVersions;
        this.clientVendor = clientVendor;
        this.clientVersion = clientVersion;
        this.availableAuthenticators = availableAuthenticators;
    }
}
