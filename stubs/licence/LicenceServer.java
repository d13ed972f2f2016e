// Stands in for the SDK's licence server (terminal query, access token, product customised fields:
// the /api/v1/license/... paths CloudConfigClient calls). It always refuses: every licence call is
// answered with code 403 and no data, so no terminal binding and no access token is ever issued.
// Runs on 127.0.0.1 on an ephemeral port; point the SDK at it with the base-URL setting.
package licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LicenceServer implements AutoCloseable {
    public static final String LICENSE_PATH = "/api/v1/license/";
    /** The answer to every licence call. */
    public static final String REFUSAL = "{\"code\":403,\"msg\":\"licence refused\",\"data\":null}";

    private final HttpServer server;
    /** Every request received, as "METHOD path?query body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to hand to the base-URL setting, e.g. http://127.0.0.1:40123. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = readBody(exchange.getRequestBody());
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
        if (!path.startsWith(LICENSE_PATH)) {
            reply(exchange, 404, "{\"code\":404,\"msg\":\"not found\"}");
            return;
        }
        reply(exchange, 200, REFUSAL);
    }

    private static String readBody(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
