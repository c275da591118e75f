// Stand-in for ksoap2-android's SoapSerializationEnvelope: writes a SoapObject as the request body
// and gives the reply's result element as a SoapPrimitive.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET style: the properties share the method's namespace; otherwise they have none. */
    public boolean dotNet;
    private SoapObject bodyOut;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    @Override
    protected String writeBody() {
        StringBuilder sb = new StringBuilder();
        String tag = dotNet ? bodyOut.name : "n0:" + bodyOut.name;
        sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(bodyOut.namespace)).append("\">");
        for (Map.Entry<String, Object> e : bodyOut.properties.entrySet())
            sb.append('<').append(e.getKey()).append('>').append(escape(String.valueOf(e.getValue())))
                    .append("</").append(e.getKey()).append('>');
        return sb.append("</").append(tag).append('>').toString();
    }

    /** The first child of the reply's method element (e.g. FTWS021Result), or null. */
    public Object getResponse() throws IOException {
        if (bodyIn == null)
            throw new IOException("no reply");
        Element result = child(bodyIn);
        // A result with child elements still comes back here as a SoapPrimitive of its whole text,
        // where ksoap2 gives a SoapObject.
        return result == null ? null
                : new SoapPrimitive(result.getNamespaceURI(), result.getLocalName(), result.getTextContent());
    }
}
