// Stands in for the app's update server (HTTP "app/service/get/new"): answers each application id
// with its newest release from update_releases.txt; as a licence server it always refuses.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {
    /** The setting UpdateActivity reads: the server address the request path is appended to. */
    public static final String PROPERTY = "update.server";

    private final HttpServer mServer;
    private final Map<String, String> mNewest = new HashMap<>();
    private int mRequests;

    /** Starts on a free port of 127.0.0.1 and points the app at it. */
    public static UpdateServer start() throws IOException {
        UpdateServer server = new UpdateServer();
        System.setProperty(PROPERTY, "http://127.0.0.1:" + server.mServer.getAddress().getPort());
        return server;
    }

    private UpdateServer() throws IOException {
        // Lines "applicationId version" in release order; a later line supersedes an earlier one.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                UpdateServer.class.getResourceAsStream("/update_releases.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2 && !line.startsWith("#")) {
                    mNewest.put(parts[0], parts[1]);
                }
            }
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Publishes a release, which becomes the newest version of that application. */
    public synchronized void release(String applicationId, String version) {
        mNewest.put(applicationId, version);
    }

    /** How many requests were answered so far. */
    public synchronized int requests() {
        return mRequests;
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        mRequests++;
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                query.put(pair.substring(0, i), java.net.URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        int status;
        String body;
        String version = mNewest.get(query.get("applicationId"));
        if (!exchange.getRequestURI().getPath().endsWith("/app/service/get/new")) {
            status = 404;
            body = "{\"success\":false,\"message\":\"Not found\"}";
        } else if (!"0".equals(query.get("action")) || version == null) {
            status = 200;
            body = "{\"success\":false,\"message\":\"Unknown application\"}";
        } else {
            status = 200;
            body = "{\"success\":true,\"data\":{\"applicationId\":\"" + query.get("applicationId")
                    + "\",\"androidVersion\":\"" + version + "\",\"androidEnable\":\"0\"}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
