// Stand-in for the math OCR service. It cannot read math from pixels: it answers the LaTeX that a
// PNG carries in a tEXt chunk "latex" (and "confidence", default 1). Bytes that are no PNG answer
// "image_not_supported", a PNG with no "latex" text "image_no_content".
package ocr;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class OcrServer {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private final HttpServer server;

    private OcrServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the service on 127.0.0.1 at a free port */
    public static OcrServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer = answer(exchange.getRequestBody().readAllBytes()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return new OcrServer(server);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static String answer(byte[] image) {
        if (image.length < 8 || !Arrays.equals(Arrays.copyOf(image, 8), PNG_SIGNATURE)) {
            return "{\"error\": \"image_not_supported\"}";
        }
        Map<String, String> text = new HashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(image);
        for (int chunk = 8; chunk + 12 <= image.length; chunk += 12 + buffer.getInt(chunk)) {
            if (new String(image, chunk + 4, 4, StandardCharsets.ISO_8859_1).equals("tEXt")) {
                String data = new String(image, chunk + 8, buffer.getInt(chunk), StandardCharsets.ISO_8859_1);
                int separator = data.indexOf('\0');
                text.put(data.substring(0, separator), data.substring(separator + 1));
            }
        }
        String latex = text.get("latex");
        if (latex == null) {
            return "{\"error\": \"image_no_content\"}";
        }
        return "{\"latex\": \"" + latex.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\", \"latex_confidence\": " + text.getOrDefault("confidence", "1") + "}";
    }
}
