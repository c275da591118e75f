package log.manager;

/**
 * applog.manager.LogManager under the name the security classes use.
 */
public class LogManager extends applog.manager.LogManager {
}
