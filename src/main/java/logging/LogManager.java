package logging;

/**
 * applog.manager.LogManager under the name the handlers use.
 */
public class LogManager extends applog.manager.LogManager {
}
