/*
 * Bridges OkHttp's logging interceptor to the SDK logger, sending every HTTP log line at debug
 * level.
 */
package lorrelor;

import com.miterio.cgfidosdk.flow.v1.Logger;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Writes RpServerManager's HTTP log to the SDK logger.
 */
public final class HttpLogger implements HttpLoggingInterceptor.Logger {
    @Override
    public void log(String message) {
        Logger.LOG.debug(message);
    }
}
