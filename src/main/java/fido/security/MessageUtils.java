/*
 * Supplies the shared Gson instance used to parse and emit UAF messages, plus checks for Base64url
 * text and https URLs. Its Boolean, String, Short and Long deserializers reject certain JSON
 * values whose quoting does not fit the field type, so parsing fails instead of coercing.
 * parseUafMessage turns any such failure into a null result.
 */
package fido.security;

import android.util.Base64;

import com.miterio.fidouaf.client.msgs.UAFMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import applog.manager.LogManager;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.function.Supplier;

// Utility class for message's management
public final class MessageUtils {
    /**
     * HTML escaping is disabled, so characters such as '<', '>' and '=' are written as they are.
     */
    public static Gson gson = new GsonBuilder().disableHtmlEscaping()
            .registerTypeAdapter(Boolean.class, new JsonDeserializer<Boolean>() {
                @Override
                public Boolean deserialize(JsonElement jsonElement, Type typeOfT,
                                           JsonDeserializationContext context) throws JsonParseException {
                    // A quoted value such as "true" is rejected for a Boolean field, while a bare
                    // true passes.
                    if (jsonElement.toString().startsWith("\"") //
                            && jsonElement.toString().endsWith("\""))
                        throw new JsonParseException("type error");
                    else
                        return jsonElement.getAsBoolean();
                }
            }).registerTypeAdapter(String.class, new JsonDeserializer<String>() {
                @Override
                public String deserialize(JsonElement jsonElement, Type typeOfT,
                                          JsonDeserializationContext context) throws JsonParseException {
                    // Rejects only a value that neither starts nor ends with a quote, such as a
                    // bare 5 for a String field.
                    if (!jsonElement.toString().startsWith("\"") //
                            && !jsonElement.toString().endsWith("\""))
                        throw new JsonParseException("type error");
                    else
                        return jsonElement.getAsString();
                }
            }).registerTypeAdapter(Short.class, new JsonDeserializer<Short>() {
                @Override
                public Short deserialize(JsonElement jsonElement, Type typeOfT,
                                         JsonDeserializationContext context) throws JsonParseException {
                    // A quoted number such as "5" is rejected. A bare number is read with
                    // getAsShort.
                    if (jsonElement.toString().startsWith("\"") //
                            && jsonElement.toString().endsWith("\""))
                        throw new JsonParseException("type error");
                    else
                        return jsonElement.getAsShort();
                }
            }).registerTypeAdapter(Long.class, new JsonDeserializer<Long>() {
                @Override
                public Long deserialize(JsonElement jsonElement, Type typeOfT,
                                        JsonDeserializationContext context) throws JsonParseException {
                    // A quoted number is rejected. A bare number is read with getAsLong.
                    if (jsonElement.toString().startsWith("\"") //
                            && jsonElement.toString().endsWith("\""))
                        throw new JsonParseException("type error");
                    else
                        return jsonElement.getAsLong();
                }
            }).create();

    /**
     * Returns a UAFMessage, or null when parsing fails for malformed JSON or a type mismatch; the
     * raw message is logged on failure.
     */
    public static Object parseUafMessage(String uafMessage) {
        try {
            return gson.fromJson(uafMessage, UAFMessage.class);
        } catch (Exception e) {
            LogManager.error("convertToMessageObject error: [msg]" + uafMessage + "\n" +
                    "[error]" + e);
            return null;
        }
    }

    public static Boolean isValidBase64Url(String base64Url) {
        // The text must match the URL-safe character pattern, with no padding, and decode to 32 to
        // 2048 bytes. For example, 43 characters decode to 32 bytes and pass, while 42 decode to
        // 31 and fail.
        return base64Url.matches("[a-zA-Z0-9-_]+") //Check if is Url Base64
                && (((Supplier<Boolean>) () -> {
            try {

                return Base64.decode(base64Url, Base64.URL_SAFE).length >= 32 //
                        && Base64.decode(base64Url, Base64.URL_SAFE).length <= 2048 //
                        && Base64.decode(base64Url, Base64.URL_SAFE).length != 0;
            } catch (Exception e) {
                // A decoding error makes the check return false instead of throwing.
                return false;
            }
        })).get();
    }

    public static Boolean isHttpsUrl(String url) {
        try {
            // Null and malformed URLs return false. Only the scheme is checked, so any https URL
            // passes regardless of its host.
            if (url == null) {
                return false;
            }

            URL urls = new URL(url);
            return "https".equals(urls.getProtocol());
        } catch (Exception e) {
            LogManager.error("Malformed url: " + e);
            return false;
        }
    }
}
