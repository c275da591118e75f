/*
 * Parses XML text into a JSONObject by moving a single cursor, pos, through the string.
 * toJSONObject finds each top-level '<', and skipMarkup steps over markup that is not an element.
 * element then reads one element, recursing for its children, and hands the result to accumulate.
 * Text is gathered in a buffer and moved into "content" whenever a child or the end tag is
 * reached. Malformed input throws JSONException naming the position or element.
 */
package ted.android.fartrustapplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * XML text to org.json: an element becomes a key; repeated siblings become a JSONArray; an element
 * with only text becomes that text (kept as a string), an empty one ""; attributes become keys;
 * text beside child elements goes under "content".
 */
class _XML {

    private final String xml;
    /**
     * Index of the next unread character; every helper reads and advances it, so calls must follow
     * document order.
     */
    private int pos;

    private _XML(String xml) {
        this.xml = xml;
    }

    static JSONObject toJSONObject(String string) throws JSONException {
        JSONObject object = new JSONObject();
        _XML x = new _XML(string);
        while (x.pos < x.xml.length()) {
            int lt = x.xml.indexOf('<', x.pos);
            if (lt < 0)
                break;
            x.pos = lt;
            // Text between top-level elements is ignored. A stray end tag here yields an empty
            // name and throws.
            if (!x.skipMarkup())
                x.element(object);
        }
        return object;
    }

    /**
     * Skips a declaration, comment, DOCTYPE or processing instruction at pos.
     */
    private boolean skipMarkup() throws JSONException {
        if (xml.startsWith("<?", pos)) {
            pos = after("?>");
        } else if (xml.startsWith("<!--", pos)) {
            pos = after("-->");
        } else if (xml.startsWith("<!", pos) && !xml.startsWith("<![CDATA[", pos)) {
            pos = after(">");
        } else {
            return false;
        }
        return true;
    }

    private int after(String end) throws JSONException {
        int i = xml.indexOf(end, pos);
        if (i < 0)
            throw new JSONException("Unclosed markup at " + pos);
        return i + end.length();
    }

    /**
     * Reads the element starting at pos and adds it to parent.
     */
    private void element(JSONObject parent) throws JSONException {
        pos++;
        String name = name();
        if (name.isEmpty())
            throw new JSONException("Misshaped element at " + pos);
        JSONObject object = new JSONObject();
        // attributes
        while (true) {
            space();
            if (pos >= xml.length())
                throw new JSONException("Unclosed tag " + name);
            char c = xml.charAt(pos);
            if (c == '/') {
                if (!xml.startsWith("/>", pos))
                    throw new JSONException("Misshaped tag " + name);
                pos += 2;
                // A self-closing tag gives "" with no attributes or its attribute object
                // otherwise. For example, <a/> gives "a":"" and <a x="1"/> gives "a":{"x":"1"}.
                accumulate(parent, name, object.length() == 0 ? "" : object);
                return;
            }
            if (c == '>') {
                pos++;
                break;
            }
            String attribute = name();
            space();
            if (attribute.isEmpty() || pos >= xml.length() || xml.charAt(pos) != '=')
                throw new JSONException("Misshaped attribute in " + name);
            pos++;
            space();
            char quote = pos < xml.length() ? xml.charAt(pos) : 0;
            if (quote != '"' && quote != '\'')
                throw new JSONException("Unquoted attribute in " + name);
            // The value runs to the next quote of the same kind, so the other kind may appear
            // inside it.
            int end = xml.indexOf(quote, pos + 1);
            if (end < 0)
                throw new JSONException("Unclosed attribute in " + name);
            // Values stay strings after entity decoding. A repeated attribute name overwrites the
            // earlier one, because put is used.
            object.put(attribute, unescape(xml.substring(pos + 1, end)));
            pos = end + 1;
        }
        // content
        StringBuilder text = new StringBuilder();
        while (true) {
            int lt = xml.indexOf('<', pos);
            if (lt < 0)
                throw new JSONException("Unclosed element " + name);
            // Text is unescaped, but CDATA below is appended raw, so entities inside CDATA stay as
            // written.
            text.append(unescape(xml.substring(pos, lt)));
            pos = lt;
            if (xml.startsWith("<![CDATA[", pos)) {
                int end = xml.indexOf("]]>", pos);
                if (end < 0)
                    throw new JSONException("Unclosed CDATA in " + name);
                // Skips the 9 characters of "<![CDATA[" and copies everything up to "]]>"
                // verbatim.
                text.append(xml, pos + 9, end);
                pos = end + 3;
            } else if (xml.startsWith("</", pos)) {
                pos += 2;
                String close = name();
                space();
                if (!close.equals(name) || pos >= xml.length() || xml.charAt(pos) != '>')
                    throw new JSONException("Mismatched " + name + " and " + close);
                pos++;
                break;
            } else if (!skipMarkup()) {
                // Pending text is flushed before the child, so text on both sides of a child
                // becomes a content array. For example, <a>x<b/>y</a> gives
                // {"content":["x","y"],"b":""}.
                flush(object, text);
                element(object);
            }
        }
        flush(object, text);
        // Examples: <a>5</a> gives "a":"5" as a string, <a></a> gives "a":"", and <a x="1">5</a>
        // keeps {"x":"1","content":"5"}.
        if (object.length() == 0)
            accumulate(parent, name, "");
        else if (object.length() == 1 && object.opt("content") instanceof String)
            accumulate(parent, name, object.getString("content"));
        else
            accumulate(parent, name, object);
    }

    private static void flush(JSONObject object, StringBuilder text) throws JSONException {
        // trim drops whitespace-only runs between children and the outer whitespace of kept text.
        String s = text.toString().trim();
        if (!s.isEmpty())
            accumulate(object, "content", s);
        text.setLength(0);
    }

    /**
     * The first value is stored as is; a second turns the key into [old, new], and later ones
     * append. A single child therefore never becomes a one-element array.
     */
    private static void accumulate(JSONObject object, String key, Object value) throws JSONException {
        Object old = object.opt(key);
        if (old == null)
            object.put(key, value);
        else if (old instanceof JSONArray)
            ((JSONArray) old).put(value);
        else
            object.put(key, new JSONArray().put(old).put(value));
    }

    /**
     * Returns "" when pos already sits on a stop character; the callers treat that as misshaped.
     */
    private String name() {
        int start = pos;
        while (pos < xml.length()) {
            char c = xml.charAt(pos);
            if (Character.isWhitespace(c) || c == '>' || c == '/' || c == '=' || c == '<')
                break;
            pos++;
        }
        return xml.substring(start, pos);
    }

    private void space() {
        while (pos < xml.length() && Character.isWhitespace(xml.charAt(pos)))
            pos++;
    }

    private static String unescape(String s) {
        if (s.indexOf('&') < 0)
            return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) {
                sb.append(c);
                continue;
            }
            String entity = s.substring(i + 1, semi);
            String value;
            switch (entity) {
                case "amp": value = "&"; break;
                case "lt": value = "<"; break;
                case "gt": value = ">"; break;
                case "quot": value = "\""; break;
                case "apos": value = "'"; break;
                default:
                    value = null;
                    try {
                        if (entity.startsWith("#x"))
                            value = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
                        else if (entity.startsWith("#"))
                            value = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
                    } catch (IllegalArgumentException e) {
                        value = null;
                    }
            }
            // For an unknown entity only the '&' is copied and the scan resumes after it, so
            // "&foo;" passes through unchanged.
            if (value == null) {
                sb.append(c);
            } else {
                sb.append(value);
                i = semi;
            }
        }
        return sb.toString();
    }
}
