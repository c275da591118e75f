/*
 * LicenseException subtype adding only its own type; the message goes to the parent.
 */
package app.error;

import license.LicenseException;

public final class ErrorTypeA extends LicenseException {
	public ErrorTypeA(String message) {
		super(message);
	}
}
