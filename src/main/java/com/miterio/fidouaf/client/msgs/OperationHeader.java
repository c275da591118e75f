package com.miterio.fidouaf.client.msgs;

import com.miterio.fidouaf.general.msgs.Extension;
import com.miterio.fidouaf.general.msgs.Version;

import java.util.List;

/**
 * Header shared by every UAF request and response: protocol version, operation, app, server data
 * and extensions.
 */
public class OperationHeader {
    public Version upv;
    public Operation op;
    public String appID;
    public String serverData;
    public List<Extension> exts;
}
