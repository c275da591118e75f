// Stand-in for ksoap2-android's SoapEnvelope (the library is not on Maven Central): a SOAP 1.2
// envelope that writes its request body and reads the body of the reply, with only the members the
// app calls.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class SoapEnvelope {

    public static final int VER12 = 120;
    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

    public final int version;
    /** The first element inside the reply's Body, set by parse. */
    public Element bodyIn;

    protected SoapEnvelope(int version) {
        this.version = version;
    }

    /** The body's content, serialized. */
    protected abstract String writeBody();

    public byte[] toBytes() {
        String s = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"" + ENV12
                + "\"><soap12:Body>" + writeBody() + "</soap12:Body></soap12:Envelope>";
        return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Reads a reply envelope; a Fault becomes an IOException holding its reason. */
    public void parse(InputStream in) throws IOException {
        Element body = null;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
            body = child(root);
            while (body != null && !"Body".equals(body.getLocalName()))
                body = next(body);
        } catch (Exception e) {
            throw new IOException("bad SOAP reply: " + e.getMessage(), e);
        }
        if (body == null)
            throw new IOException("SOAP reply without Body");
        bodyIn = child(body);
        // A Fault is thrown here as a plain IOException; ksoap2 instead stores it in bodyIn as a
        // SoapFault and throws it from getResponse.
        if (bodyIn != null && "Fault".equals(bodyIn.getLocalName()))
            throw new IOException("SOAP fault: " + bodyIn.getTextContent().trim());
    }

    public static Element child(Node n) {
        Node c = n.getFirstChild();
        while (c != null && c.getNodeType() != Node.ELEMENT_NODE)
            c = c.getNextSibling();
        return (Element) c;
    }

    public static Element next(Node n) {
        Node c = n.getNextSibling();
        while (c != null && c.getNodeType() != Node.ELEMENT_NODE)
            c = c.getNextSibling();
        return (Element) c;
    }

    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
