package fido_rp_log;

import com.miterio.cgfidosdk.flow.v1.Logger;

public final class RpLog {
    public static void info(String data) {
        Logger.LOG.info(data);
    }

    public static void error(String data) {
        Logger.LOG.error(data);
    }
}
