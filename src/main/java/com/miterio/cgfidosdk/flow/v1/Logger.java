package com.miterio.cgfidosdk.flow.v1;

import calrono.LogcatLogger;

/**
 * The RP SDK's logger; the static facades in fido_rp_log and rplog write through it.
 */
public final class Logger {
    public static final LogcatLogger LOG = new LogcatLogger();
}
