/*
 * One shared LogcatLogger for the RP SDK; the CGFidoRpSdk constructor calls its detectDebug.
 */
package com.miterio.cgfidosdk.flow.v1;

import calrono.LogcatLogger;

/**
 * The RP SDK's logger.
 */
public final class Logger {
    public static final LogcatLogger LOG = new LogcatLogger();
}
