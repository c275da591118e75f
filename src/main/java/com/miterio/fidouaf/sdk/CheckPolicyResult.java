/*
 * Details passed with a failed policy check: error code, UAF type and component name.
 */
package com.miterio.fidouaf.sdk;

public class CheckPolicyResult {
    public short errorCode;
    public String uafType;
    public String componentName;
}
