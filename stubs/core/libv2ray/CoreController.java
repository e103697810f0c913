/*
 * Stand-in for the Xray core's controller (see Libv2ray). Instead of running the core on the TUN,
 * it holds one TCP connection to the config's proxy server: it runs while that connection is open,
 * and a delay measurement times a fresh connection to the same server.
 */
package libv2ray;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private static final int CONNECT_TIMEOUT_MS = 5_000;

    private final CoreCallbackHandler handler;
    private volatile boolean running;
    private volatile boolean stopped;
    private volatile Socket socket;
    private InetSocketAddress server;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String config, int tunFd) throws Exception {
        server = proxyServer(new JSONObject(config));
        stopped = false;
        Socket s = new Socket();
        socket = s;
        try {
            s.connect(server, CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            s.close();
            lost();
            return;
        }
        running = true;
        handler.startup();
        Thread loop = new Thread(() -> {
            try (InputStream in = s.getInputStream()) {
                while (in.read() >= 0) {
                    // Whatever the server sends is dropped; only the end of the stream counts.
                }
            } catch (IOException e) {
                // A reset counts as the server closing the connection.
            }
            lost();
        }, "core-loop");
        loop.setDaemon(true);
        loop.start();
    }

    /** Times a fresh TCP connection to the proxy server; the URL is not fetched. */
    public long measureDelay(String url) throws Exception {
        long start = System.nanoTime();
        try (Socket probe = new Socket()) {
            probe.connect(server, CONNECT_TIMEOUT_MS);
        }
        return (System.nanoTime() - start) / 1_000_000;
    }

    public void stopLoop() throws Exception {
        stopped = true;
        running = false;
        Socket s = socket;
        if (s != null) s.close();
        handler.shutdown();
    }

    public boolean isRunning() {
        return running;
    }

    /** The connection failed or ended without stopLoop: the core has died. */
    private void lost() {
        if (stopped) return;
        running = false;
        handler.shutdown();
    }

    private static InetSocketAddress proxyServer(JSONObject config) throws Exception {
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            if (!"proxy".equals(outbound.optString("tag"))) continue;
            JSONObject vnext = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
            return new InetSocketAddress(vnext.getString("address"), vnext.getInt("port"));
        }
        throw new IllegalArgumentException("config has no proxy outbound");
    }
}
