/*
 * Adds nothing beyond its type; the message is handed to LicenseException.
 */
package verification;

import license.LicenseException;

public class LicenseExpiredException extends LicenseException {
    public LicenseExpiredException(String message) {
        super(message);
    }
}
