/*
 * LicenseException subtype distinguished only by its type; it has no further fields.
 */
package app.error;

import license.LicenseException;

public final class ErrorTypeD extends LicenseException {
	public ErrorTypeD(String message) {
		super(message);
	}
}
