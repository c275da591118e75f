/*
 * Holds a license as raw JSON text and answers path queries against it. query parses the text
 * again on every call and follows nested object names down to a value, which LicenseValue can then
 * test for integer bit flags.
 */
package sdk.license.parser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import sdk.license.parser.exception.query.ObjectNotFoundException;
import sdk.license.parser.exception.query.ValueNotIntException;

public class License {

	public String licenseJson;

	public License(License license) {
		licenseJson = license.licenseJson;
	}

	public License(String license) {
		licenseJson = license;
	}

	public class LicenseValue {

		public final JsonElement value;

		public LicenseValue(JsonElement element) {
			value = element;
		}

		/**
		 * True only when every bit in flags is set. For value 6, flags 2 gives 6&2=2, which is
		 * true, but flags 3 gives 6&3=2, which is false; flags 0 always gives true.
		 */
		public boolean hasFlags(int flags) throws ValueNotIntException {

			try {
				int value = this.value.getAsInt();
				return ((value & flags) == flags);
			} catch (ClassCastException | IllegalStateException e) {
				throw new ValueNotIntException(this.value + " not int");
			}

		}
	}

	/**
	 * Walks down the license JSON along the given object names and returns the last one.
	 */
	public LicenseValue query(String... objectNames) throws ObjectNotFoundException {

		if (objectNames == null || objectNames.length == 0) {
			throw new java.security.InvalidParameterException();
		}

		JsonElement e;
		// The top level must be a JSON object. Malformed text throws from Gson rather than as
		// ObjectNotFoundException.
		JsonObject l = JsonParser.parseString(licenseJson).getAsJsonObject();

		for (int i = 0; i < objectNames.length; i++) {

			e = l.get(objectNames[i]);

			if (e == null) {
				throw new ObjectNotFoundException("Object " + objectNames[i] + " not found");
			}

			if (i == objectNames.length - 1) {
				return new LicenseValue(e);
			}

			// Every name except the last must name a JSON object, or getAsJsonObject throws
			// IllegalStateException.
			l = e.getAsJsonObject();
		}

		// Not reached: with at least one name, the loop returns or throws on its last pass.
		return null;
	}
}
