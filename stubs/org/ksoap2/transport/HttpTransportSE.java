// Stand-in for ksoap2-android's HttpTransportSE: posts a SOAP 1.2 envelope over HttpURLConnection
// and parses the reply into the envelope.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;

public class HttpTransportSE {

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] body = envelope.toBytes();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            int code = c.getResponseCode();
            // A SOAP fault comes with status 500 and is read from the error stream.
            InputStream in = code == 500 ? c.getErrorStream() : c.getInputStream();
            // Other statuses give a plain IOException here; ksoap2 throws its
            // HttpResponseException, which carries the status code.
            if (code != 200 && code != 500)
                throw new IOException("HTTP " + code);
            try (InputStream i = in) {
                envelope.parse(i);
            }
        } finally {
            c.disconnect();
        }
    }
}
