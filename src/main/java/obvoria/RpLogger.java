/*
 * Logging contract with level shortcuts, a raw log call taking a tag and a level, and a
 * switch-off.
 */
package obvoria;

/**
 * A logger of the RP SDK; log(tag, level, data) writes one line at an android.util.Log level.
 */
public interface RpLogger {
    void disable();

    void info(String data);

    void error(String data);

    void debug(String data);

    void log(String tag, int level, String data);
}
