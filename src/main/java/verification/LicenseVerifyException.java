/*
 * Only a distinct catchable type; construction passes the message up unchanged.
 */
package verification;

import license.LicenseException;

public class LicenseVerifyException extends LicenseException {
    public LicenseVerifyException(String message) {
        super(message);
    }
}
