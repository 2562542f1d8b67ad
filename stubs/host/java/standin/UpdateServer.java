// Stands in for the app's update server (HTTP "app/service/get/new"): answers each application id
// with its newest release from update_releases.txt; as a licence server it always refuses.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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
        for (String[] release : ServerSupport.records("/update_releases.txt", 2)) {
            mNewest.put(release[0], release[1]);
        }
        mServer = ServerSupport.serve("/", this::handle);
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
        Map<String, String> query = ServerSupport.query(exchange);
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
        ServerSupport.reply(exchange, status, body);
    }
}
