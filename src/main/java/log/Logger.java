package log;

/**
 * applog.manager.LogManager under the name the ASM callbacks use.
 */
public class Logger extends applog.manager.LogManager {
}
