/*
 * LicenseException subtype that just forwards its message to the parent constructor.
 */
package app.error;

import license.LicenseException;

public final class ErrorTypeC extends LicenseException {
	public ErrorTypeC(String message) {
		super(message);
	}
}
