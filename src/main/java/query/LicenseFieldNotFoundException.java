/*
 * LicenseException subtype, so catching LicenseException also catches it; it adds only the message
 * constructor.
 */
package query;

import license.LicenseException;

public class LicenseFieldNotFoundException extends LicenseException {
    public LicenseFieldNotFoundException(String message) {
        super(message);
    }
}
