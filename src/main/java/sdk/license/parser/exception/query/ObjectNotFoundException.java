/*
 * Checked exception carrying only a message for license query code, so callers must catch or
 * declare it.
 */
package sdk.license.parser.exception.query;

public class ObjectNotFoundException extends Exception {
    public ObjectNotFoundException(String message) {
        super(message);
    }
}
