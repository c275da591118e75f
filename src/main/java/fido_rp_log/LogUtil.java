package fido_rp_log;

import com.miterio.cgfidosdk.flow.v1.Logger;

public final class LogUtil {
    public static void debug(String data) {
        Logger.LOG.debug(data);
    }

    public static void error(String data) {
        Logger.LOG.error(data);
    }
}
