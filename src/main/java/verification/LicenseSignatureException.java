/*
 * A separate LicenseException type whose constructor only forwards the message.
 */
package verification;

import license.LicenseException;

public class LicenseSignatureException extends LicenseException {
    public LicenseSignatureException(String message) {
        super(message);
    }
}
