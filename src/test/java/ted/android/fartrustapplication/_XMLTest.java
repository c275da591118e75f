/*
 * Checks _XML.toJSONObject against the shapes its readers expect. A repeated element becomes an
 * array and a single one an object. Messages and Output come back as JSON text to parse again, and
 * empty or self-closing elements come back as the empty string. Attributes become fields and mixed
 * text collects under content. Malformed XML must throw JSONException.
 */
package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The shapes ApiTask, BillTask and the screens read from _XML.toJSONObject.
 */
public class _XMLTest {

    @Test
    public void replyShapesAsApiTaskReadsThem() throws JSONException {
        // Covers an entity, a repeated Row, a single Row, an empty element and a self-closing one.
        String reply = "<?xml version=\"1.0\"?><Response><Result>1</Result>"
                + "<Messages><Message>a &amp; b</Message></Messages>"
                + "<Output><DataTable><Row><Key>00</Key></Row><Row><Key>01</Key></Row></DataTable>"
                + "<One><Row><Key>0912</Key></Row></One><Empty></Empty><Blank/></Output></Response>";
        JSONObject response = _XML.toJSONObject(reply).getJSONObject("Response");
        assertEquals("1", response.getString("Result"));
        // Messages and Output come back as JSON text that ApiTask parses again.
        assertEquals("a & b", new JSONObject(response.getString("Messages")).getString("Message"));
        JSONObject output = new JSONObject(response.getString("Output"));
        JSONArray rows = output.getJSONObject("DataTable").getJSONArray("Row");
        // Two Row elements become a JSON array of length 2.
        assertEquals(2, rows.length());
        assertEquals("00", rows.getJSONObject(0).getString("Key"));
        // A single Row is an object, not a one-element array, so readers must handle both shapes.
        assertEquals("0912", output.getJSONObject("One").getJSONObject("Row").getString("Key"));
        assertEquals("", output.getString("Empty"));
        // Self-closing and empty elements both give "".
        assertEquals("", output.getString("Blank"));
        // An empty Messages or Output is "", as ApiTask tests with isEmpty.
        JSONObject bare = _XML.toJSONObject("<Response><Result>0</Result><Messages></Messages><Output/></Response>").getJSONObject("Response");
        assertEquals("", bare.getString("Messages"));
        assertEquals("", bare.getString("Output"));
    }

    @Test
    public void textAttributesAndMarkup() throws JSONException {
        // The comment is dropped, the CDATA kept literally, and the character references decoded
        // to A and B.
        JSONObject o = _XML.toJSONObject("<!-- c --><a x=\"1\">t<![CDATA[<b>]]> &lt;&#65;&#x42;<b>v</b></a>");
        JSONObject a = o.getJSONObject("a");
        assertEquals("1", a.getString("x"));
        // The text pieces join into content, with the child element b kept apart.
        assertEquals("t<b> <AB", a.getString("content"));
        assertEquals("v", a.getString("b"));
        // Text without markup yields no content field.
        assertFalse(_XML.toJSONObject("not xml").has("content"));
        // Tag names in Chinese characters are accepted.
        assertTrue(_XML.toJSONObject("<確認分期交易><H_a>1</H_a></確認分期交易>").has("確認分期交易"));
    }

    @Test
    public void misshapedXmlThrows() {
        // A wrong closing tag, an unclosed tag, an unquoted attribute and a closer with no opener
        // must each throw.
        for (String bad : new String[]{"<a><b></a>", "<a>", "<a x=1></a>", "<a></b>"}) {
            try {
                _XML.toJSONObject(bad);
                fail(bad);
            } catch (JSONException expected) {
                // ScanDealActivity shows qr_error on this
            }
        }
    }
}
