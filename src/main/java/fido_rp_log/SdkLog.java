package fido_rp_log;

import com.miterio.cgfidosdk.flow.v1.Logger;

public final class SdkLog {
    public static void log(String data) {
        Logger.LOG.debug(data);
    }
}
