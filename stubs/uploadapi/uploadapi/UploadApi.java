// Stand-in for the app's upload API (POST /api/api.asmx/uploadimage), whose server can't be had
// here: a small HTTPS server on 127.0.0.1, for the tests only, with a certificate that keytool
// makes for app.lucky-star.example, and a proxy in front that tunnels each CONNECT to it. It reads
// the form that uploadPicture sends and answers {"Response":"<code>"}: 400 for a user id that its
// caller did not hand it, 402 for an image that is empty or not base64, else 200, keeping the
// decoded picture for the caller.
package uploadapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class UploadApi implements AutoCloseable {

    private final HttpsServer server;
    private final ServerSocket proxy;
    // Serves the certificate, and trusts it: the tests hand it to the app's connections.
    public final SSLContext tls;
    // Made once for all instances: each keytool run takes a second or more.
    private static SSLContext madeTls;
    private static final String HOST = "app.lucky-star.example";
    private final Set<String> knownUserIds;
    public final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

    public UploadApi(String... knownUserIds) throws IOException, GeneralSecurityException, InterruptedException {
        this.knownUserIds = Set.of(knownUserIds);
        tls = tlsFor();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/api.asmx/uploadimage", this::handle);
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::tunnel);
    }

    // The port of the proxy, for https.proxyPort.
    public int port() {
        return proxy.getLocalPort();
    }

    private static synchronized SSLContext tlsFor() throws IOException, GeneralSecurityException, InterruptedException {
        if (madeTls != null) {
            return madeTls;
        }
        Path store = Files.createTempDirectory("uploadapi").resolve("api.p12");
        char[] password = "uploadapi".toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "api", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=" + HOST,
                "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", new String(password)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, password);
        }
        Files.delete(store);
        Files.delete(store.getParent());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        madeTls = context;
        return context;
    }

    // Answers each CONNECT with 200, then pipes the bytes both ways to the HTTPS server.
    private void tunnel() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                InputStream request = client.getInputStream();
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) {
                    int b = request.read();
                    if (b < 0) {
                        break;
                    }
                    head.append((char) b);
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket api = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                pipe(request, api.getOutputStream());
                pipe(api.getInputStream(), client.getOutputStream());
            } catch (IOException closed) {
                return;
            }
        }
    }

    private static void pipe(InputStream from, OutputStream to) {
        daemon(() -> {
            try (OutputStream out = to) {
                from.transferTo(out);
            } catch (IOException ended) {
                // one side closed: the tunnel ends
            }
        });
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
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
        try {
            proxy.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
