/*
 * Kinds of UAF client intent; each request type has a matching _RESULT reply.
 */
package com.miterio.fidouaf.client.msgs;

public enum UAFIntentType {
    DISCOVER, DISCOVER_RESULT, CHECK_POLICY, CHECK_POLICY_RESULT, UAF_OPERATION, UAF_OPERATION_RESULT
}
