// Stand-in for the OCR server that OcrRecognizer posts to: a small HTTP server on 127.0.0.1 (a free
// port) that takes the OCRContent JSON, checks that its Image is a base64 JPEG and answers in the
// local recognizer's result shape (CardType and CardSide from the request, Code 0 and no fields, as
// it reads no text; Code -1 when the image is not a JPEG). Anything but a POST gets HTTP 405.
package sdk.image.recognition.recognizer.engine.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class OcrServerStandIn {
    public final HttpServer server;

    public OcrServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ocr";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        byte[] image = Base64.getDecoder().decode(request.get("Image").getAsString());
        boolean jpeg = image.length > 2 && (image[0] & 255) == 0xFF && (image[1] & 255) == 0xD8;
        JsonObject answer = new JsonObject();
        answer.addProperty("Direction", "");
        answer.addProperty("ImageID", "");
        answer.add("CardType", request.get("CardType"));
        answer.add("CardSide", request.get("CardSide"));
        answer.addProperty("Code", jpeg ? 0 : -1);
        answer.addProperty("Describe", jpeg ? "OK" : "Image is not a JPEG");
        answer.add("FieldList", new JsonArray());
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
