/*
 * Checked base exception of the licence classes, carrying only a message.
 */
package license;

/**
 * A licence that cannot be read, verified or queried.
 */
public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
