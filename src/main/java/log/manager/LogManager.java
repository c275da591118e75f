package log.manager;

/**
 * applog.manager.LogManager under the name the licence manager uses.
 */
public class LogManager extends applog.manager.LogManager {
}
