/*
 * A UAF protocol version with major and minor numbers, both set by the constructor.
 */
package com.miterio.fidouaf.general.msgs;

public class Version {
    public short major;
    public short minor;

    public Version(short major, short minor) {
        this.major = major;
        this.minor = minor;
    }
}
