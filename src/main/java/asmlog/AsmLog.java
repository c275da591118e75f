package asmlog;

/**
 * applog.manager.LogManager under the name the assemblers use.
 */
public class AsmLog extends applog.manager.LogManager {
    public static void log(String message) {
        debug(message);
    }
}
