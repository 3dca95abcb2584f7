// Stand-in for the app's upload API (POST /api/api.asmx/uploadimage), whose server can't be had
// here: a small HTTP server on 127.0.0.1, for the tests only. It reads the form that callvolly
// sends and answers {"Response":"<code>"}: 400 for a user id that its caller did not hand it, 402
// for an image that is empty or not base64, else 200, keeping the decoded picture for the caller.
package uploadapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class UploadApi implements AutoCloseable {

    private final HttpServer server;
    private final Set<String> knownUserIds;
    public final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

    public UploadApi(String... knownUserIds) throws IOException {
        this.knownUserIds = Set.of(knownUserIds);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/api.asmx/uploadimage", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        byte[] answer = ("{\"Response\":\"" + answer(form.get("userid"), form.get("image")) + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private String answer(String userId, String image) {
        if (!knownUserIds.contains(userId)) {
            return "400";
        }
        byte[] picture;
        try {
            picture = Base64.getDecoder().decode(image == null ? "" : image.replaceAll("\\s", ""));
        } catch (IllegalArgumentException notBase64) {
            return "402";
        }
        if (picture.length == 0) {
            return "402";
        }
        pictures.put(userId, picture);
        return "200";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
