/*
 * Stand-in for the provider's control API (the redeem server): HTTPS on redeem-server.example:8443.
 * POST /redeem with {"code": "..."} answers 200 {"link": "vless://..."} for a code it holds, and
 * uses the code up; an unknown or used code gets 404 {"error": "..."}, a body without a code 400,
 * and after five failed codes in a row every request gets 429 with no body for a minute.
 * Codes come from a file of "CODE link" lines (stubs/redeem-codes.txt unless named).
 * Its key and certificate are in target/redeem-server.p12, made with keytool at the first start;
 * the app's JVM trusts it with -Djavax.net.ssl.trustStore and finds the host through stubs/hosts.
 * Start: java -Djdk.net.hosts.file=stubs/hosts stubs/host/redeem/RedeemServer.java [codes file]
 */
package redeem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RedeemServer {
    public static final String HOST = "redeem-server.example";
    public static final int PORT = 8443;
    static final File KEYSTORE = new File("target/redeem-server.p12");
    private static final String PASSWORD = "changeit";
    private static final int MAX_FAILURES = 5;
    private static final long LOCKOUT_MS = 60_000;
    private static final Pattern CODE = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"");

    private final Map<String, String> links;
    private final HttpsServer server;
    private int failures;
    private long lockedUntil;

    public RedeemServer(Map<String, String> links) throws Exception {
        this.links = new HashMap<>(links);
        server = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/redeem", this::redeem);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Reads "CODE link" lines; blank lines and lines starting with # are skipped. */
    public static Map<String, String> readCodes(Path file) throws IOException {
        Map<String, String> codes = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length == 2 && !parts[0].startsWith("#")) codes.put(parts[0], parts[1]);
        }
        return codes;
    }

    private synchronized void redeem(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (System.currentTimeMillis() < lockedUntil) {
            reply(exchange, 429, null);
            return;
        }
        Matcher code = CODE.matcher(body);
        if (!"POST".equals(exchange.getRequestMethod()) || !code.find() || code.group(1).isBlank()) {
            reply(exchange, 400, "{\"error\": \"Send a code\"}");
            return;
        }
        String link = links.remove(code.group(1));
        if (link == null) {
            if (++failures >= MAX_FAILURES) {
                failures = 0;
                lockedUntil = System.currentTimeMillis() + LOCKOUT_MS;
            }
            reply(exchange, 404, "{\"error\": \"This code is unknown or already used\"}");
            return;
        }
        failures = 0;
        reply(exchange, 200, "{\"link\": \"" + link.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static SSLContext sslContext() throws Exception {
        synchronized (RedeemServer.class) {
            if (!KEYSTORE.exists()) {
                KEYSTORE.getAbsoluteFile().getParentFile().mkdirs();
                String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", HOST, "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST,
                        "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                        "-keystore", KEYSTORE.getPath(), "-storepass", PASSWORD)
                        .inheritIO().start();
                if (p.waitFor() != 0) throw new IOException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        Path codes = Path.of(args.length > 0 ? args[0] : "stubs/redeem-codes.txt");
        new RedeemServer(readCodes(codes)).start();
        System.out.println("redeem server on https://" + HOST + ":" + PORT + "/redeem, codes from " + codes);
    }
}
