/*
 * A UAF extension: its ID, its data and whether an unknown extension means failure.
 */
package com.miterio.fidouaf.general.msgs;

public class Extension {
    public String id;
    public String data;
    public Boolean fail_if_unknown;
}
