// Stand-in for the app's SOAP 1.2 web service (an ASMX endpoint that cannot be had here): an HTTP
// server on 127.0.0.1 that reads the SOAP method and its _Xml parameter
// (<Parameters><LoginInfo>..</LoginInfo><Arguments>..</Arguments></Parameters>), lets Service
// compute the answer from the request and the data it keeps, and returns
// <Response><Result/><Messages/><Output/></Response> as the method's result string.
package standin.ws;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WsServer {

    static final String ENV = "http://www.w3.org/2003/05/soap-envelope";
    private final HttpServer http;
    public final Service service;

    /** Starts on a free loopback port with the data file shipped beside this class (run from the project folder). */
    public WsServer() throws IOException {
        this(new java.io.FileInputStream(System.getProperty("standin.ws.data", "stubs/standin/ws/data.json")));
    }

    public WsServer(InputStream data) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        service = new Service(data, "http://127.0.0.1:" + http.getAddress().getPort());
        http.createContext("/service/WebService.asmx", this::soap);
        http.createContext("/img/", this::image);
        http.createContext("/shop/deal", this::shopDeal);
        http.createContext("/page/", this::page);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** The endpoint URL, the value for the setting fartrust.ws.url. */
    public String url() {
        return service.base + "/service/WebService.asmx";
    }

    public void stop() {
        http.stop(0);
    }

    private void soap(HttpExchange ex) throws IOException {
        String reply;
        int status = 200;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(in)).getDocumentElement();
            Element body = child(env, "Body");
            Element call = body == null ? null : first(body);
            if (call == null)
                throw new IllegalArgumentException("no method in the SOAP body");
            String method = call.getLocalName();
            Element xml = child(call, "_Xml");
            JsonObject params = xml == null ? new JsonObject() : parameters(xml.getTextContent());
            String result = response(service.call(method, params));
            reply = "<soap:Body><" + method + "Response xmlns=\"http://service.example/\"><" + method + "Result>"
                    + esc(result) + "</" + method + "Result></" + method + "Response></soap:Body>";
        } catch (Exception e) {
            status = 500;
            reply = "<soap:Body><soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">"
                    + esc(String.valueOf(e)) + "</soap:Text></soap:Reason></soap:Fault></soap:Body>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\">" + reply
                + "</soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    /** A shop makes a deal (query 特約商店, 商品內容, 交易金額, 分期期數): answers its QR text and its deep link, one a line. */
    private void shopDeal(HttpExchange ex) throws IOException {
        Map<String, String> q = new java.util.HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String p : query == null ? new String[0] : query.split("&")) {
            String[] kv = p.split("=", 2);
            q.put(java.net.URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        byte[] out;
        int status = 200;
        try {
            out = String.join("\n", service.newDeal(q)).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    /**
     * Serves a file uploaded with a case at its attachment URL, and a solid placeholder picture for
     * the other image URLs in the data (icons, banners, shops).
     */
    private void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath();
        byte[] upload = service.uploads.get(name);
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        if (upload != null) {
            b.write(upload);
        } else {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(new java.awt.Color(0x2060A0 ^ (name.hashCode() & 0x5F5F5F)));
            g.fillRect(0, 0, 96, 96);
            javax.imageio.ImageIO.write(img, "png", b);
        }
        ex.getResponseHeaders().set("Content-Type", upload != null ? "application/octet-stream" : "image/png");
        ex.sendResponseHeaders(200, b.size());
        try (OutputStream o = ex.getResponseBody()) {
            b.writeTo(o);
        }
    }

    /** Serves a page of the data's 頁面 (the HTML news items link here). */
    private void page(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/page/".length());
        JsonElement html = service.data.getAsJsonObject("頁面").get(name);
        byte[] out = (html == null ? "" : html.getAsString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(html == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    /** The _Xml text as {LoginInfo:{k:v}, Arguments:{k:v}}; an element holding Rows becomes an array of their texts. */
    static JsonObject parameters(String xml) throws Exception {
        JsonObject params = new JsonObject();
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        for (Element block = first(root); block != null; block = next(block)) {
            JsonObject o = new JsonObject();
            for (Element e = first(block); e != null; e = next(e)) {
                Element row = first(e);
                if (row != null && "Row".equals(row.getTagName())) {
                    JsonArray a = new JsonArray();
                    for (; row != null; row = next(row))
                        a.add(row.getTextContent());
                    o.add(e.getTagName(), a);
                } else
                    o.addProperty(e.getTagName(), e.getTextContent());
            }
            params.add(block.getTagName(), o);
        }
        return params;
    }

    /**
     * The result string. Ampersands stay bare: ApiTask escapes every '&' itself before parsing.
     */
    static String response(Service.Reply r) {
        StringBuilder sb = new StringBuilder("<Response><Result>").append(r.result).append("</Result><Messages>");
        if (r.message != null)
            sb.append("<Message>").append(text(r.message)).append("</Message>");
        sb.append("</Messages><Output>");
        if (r.output != null)
            write(sb, r.output);
        return sb.append("</Output></Response>").toString();
    }

    /** Objects become elements per key, an array repeats its key's element, a primitive is text. */
    static void write(StringBuilder sb, JsonObject o) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getValue().isJsonArray()) {
                for (JsonElement item : e.getValue().getAsJsonArray())
                    element(sb, e.getKey(), item);
            } else
                element(sb, e.getKey(), e.getValue());
        }
    }

    private static void element(StringBuilder sb, String name, JsonElement v) {
        sb.append('<').append(name).append('>');
        if (v.isJsonObject())
            write(sb, v.getAsJsonObject());
        else if (!v.isJsonNull())
            sb.append(text(v.getAsString()));
        sb.append("</").append(name).append('>');
    }

    private static String text(String s) {
        return s.replace("<", "&lt;").replace(">", "&gt;");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Element child(Element e, String local) {
        for (Element c = first(e); c != null; c = next(c))
            if (local.equals(c.getLocalName()) || local.equals(c.getTagName()))
                return c;
        return null;
    }

    private static Element first(Node n) {
        Node c = n.getFirstChild();
        while (c != null && c.getNodeType() != Node.ELEMENT_NODE)
            c = c.getNextSibling();
        return (Element) c;
    }

    private static Element next(Node n) {
        Node c = n.getNextSibling();
        while (c != null && c.getNodeType() != Node.ELEMENT_NODE)
            c = c.getNextSibling();
        return (Element) c;
    }

    /** Runs the stand-in alone until killed: prints its URL. */
    public static void main(String[] args) throws Exception {
        WsServer s = new WsServer();
        System.out.println(s.url());
    }
}
