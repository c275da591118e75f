/*
 * LicenseException subtype, so catching LicenseException also catches it; it adds only the message
 * constructor.
 */
package query;

import license.LicenseException;

public class LicenseTypeException extends LicenseException {
    public LicenseTypeException(String message) {
        super(message);
    }
}
