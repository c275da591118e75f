/*
 * LicenseException subtype with no extra state, so handlers can catch it separately.
 */
package app.error;

import license.LicenseException;

public final class ErrorTypeB extends LicenseException {
	public ErrorTypeB(String message) {
		super(message);
	}
}
