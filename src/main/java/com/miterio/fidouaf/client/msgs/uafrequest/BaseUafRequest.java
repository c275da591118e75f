/*
 * Base of the UAF request types, holding the shared OperationHeader.
 */
package com.miterio.fidouaf.client.msgs.uafrequest;

import com.miterio.fidouaf.client.msgs.OperationHeader;

public class BaseUafRequest {
    public OperationHeader header;
}
