package rplog;

import com.miterio.cgfidosdk.flow.v1.Logger;

public final class FidoLog {
    public static void log(String data) {
        Logger.LOG.debug(data);
    }
}
