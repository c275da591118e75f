package cglog.manager;

/**
 * applog.manager.LogManager under the name the client activity uses.
 */
public class CgLogManager extends applog.manager.LogManager {
}
