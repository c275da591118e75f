/*
 * Lets tests read one field of the last entry in the cases array of the data held by WsServer's
 * service, through Service.str.
 */
package standin.ws;

import com.google.gson.JsonArray;

/** Test access to what the web service stand-in keeps. */
public final class Kept {

    private Kept() {
    }

    /** A field of the newest case the stand-in holds, or "". */
    public static String lastCase(WsServer server, String field) {
        JsonArray cases = server.service.data.getAsJsonArray("cases");
        return Service.str(cases.get(cases.size() - 1).getAsJsonObject(), field);
    }
}
