/*
 * The operation kinds an OperationHeader names: register, authenticate and deregister.
 */
package com.miterio.fidouaf.client.msgs;

public enum Operation {
    Reg, Auth, Dereg
}
