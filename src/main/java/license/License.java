/*
 * Holds the license content JSON text taken from a verified token and answers path lookups into
 * it. Each query call parses the stored text again and walks nested objects one field name at a
 * time. The final element is wrapped in a LicenseValue, whose containsString checks whether that
 * element is an array holding a given string.
 */
package license;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import query.LicenseFieldNotFoundException;
import query.LicenseTypeException;

import java.security.InvalidParameterException;

public class License {
    /**
     * An empty string stands for a license with no content; query treats it as an empty object, so
     * every lookup fails with field not found.
     */
    private String licenseJson;

    public License(String licenseJson) {
        this.licenseJson = licenseJson;
    }

    public final class LicenseValue {
        public final JsonElement element;

        public LicenseValue(JsonElement element) {
            this.element = element;
        }

        public final boolean containsString(String s) throws LicenseTypeException {
            try {
                // Membership uses JSON equality, so only a string element equal to s matches; a
                // non-array element makes getAsJsonArray throw, reported as LicenseTypeException.
                return this.element.getAsJsonArray().contains(new JsonPrimitive(s));
            } catch (ClassCastException | IllegalStateException e) {
                throw new LicenseTypeException(this.element + " not String");
            }
        }
    }

    /**
     * 查询 许可证内容
     */
    public LicenseValue query(String... fields) throws LicenseFieldNotFoundException {
        if (fields == null || fields.length == 0)
            throw new InvalidParameterException();

        JsonObject json = "".equals(licenseJson) ? new JsonObject() : JsonParser.parseString(licenseJson).getAsJsonObject();
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            JsonElement element = json.get(field);
            if (element == null)
                throw new LicenseFieldNotFoundException("Object " + field + " not found");
            if (i == fields.length - 1) {
                return new LicenseValue(element);
            }
            // Every field except the last must name an object; for example query("a","b") on
            // {"a":{"b":["x"]}} steps into a and returns the array under b.
            json = element.getAsJsonObject();
        }
        return null;
    }


    /**
     * The copy shares the same content string, which is fine because License never changes it.
     */
    public License(License other) {
        this.licenseJson = other.licenseJson;
    }


}
