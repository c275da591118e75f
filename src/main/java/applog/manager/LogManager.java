/*
 * The static clients list is shared by every caller and read on each log call. Every level helper
 * funnels into log, using the fixed tag or, for debugTagged, a composed one. defaultController is
 * the single instance through which initialize, the only instance method, is reached.
 */
package applog.manager;

import android.util.Log;

import cglog.base.LogClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The FIDO client's log: every line goes to the registered clients, or to logcat while none is
 * registered. log.manager.LogManager is this class under the name the licence manager uses.
 */
public class LogManager {
    public static final String TAG = "CgFido";
    private static final List<LogClient> clients = new ArrayList<>();
    private static final LogManager defaultController = new LogManager();

    public static LogManager getDefaultController() {
        return defaultController;
    }

    /**
     * Drops the clients registered so far.
     */
    public synchronized void initialize() {
        // Once the list is cleared, output falls back to logcat until registerClient is called
        // again.
        clients.clear();
    }

    public static synchronized void registerClient(LogClient client) {
        // Duplicates are not checked, so a client registered twice receives every line twice.
        clients.add(client);
    }

    public static void debug(String message) {
        log(Log.DEBUG, TAG, message);
    }

    public static void info(String message) {
        log(Log.INFO, TAG, message);
    }

    public static void error(String message) {
        log(Log.ERROR, TAG, message);
    }

    public static void debugTagged(String tag, String message) {
        // For the tag "net", the logcat tag becomes "CgFido-net".
        log(Log.DEBUG, TAG + "-" + tag, message);
    }

    private static synchronized void log(int level, String tag, String message) {
        if (clients.isEmpty()) {
            // String.valueOf turns a null message into the text null before it reaches logcat;
            // clients receive the message unchanged.
            Log.println(level, tag, String.valueOf(message));
        }
        for (LogClient client : clients) {
            client.write(level, tag, message);
        }
    }
}
