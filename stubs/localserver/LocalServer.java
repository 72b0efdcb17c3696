/*
 * Local replacement for the servers the app talks to and that cannot be had here: the card and
 * shop backend (api.example), the task and points backend (points.example, members.example), the
 * ad settings (ads.example), the store database download and the location servers. It runs on the
 * JDK's built-in HTTP server on a free loopback port and keeps its state in memory, seeded from
 * the plain data files beside it.
 *
 * The app reaches it through one setting, the system property "zerocard.server": the app's HTTP
 * classes send a request for http://HOST/PATH?QUERY to <zerocard.server>/HOST/PATH?QUERY.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalServer {
    public static final String SETTING = "zerocard.server";

    /** One backend: answers the requests for the hosts it is registered under. */
    public interface Backend {
        Response handle(Request request) throws Exception;
    }

    public static class Request {
        public String host, path, method;
        public final Map<String, String> params = new HashMap<>();

        public String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    public static class Response {
        public final int status;
        public final String type;
        public final byte[] body;

        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Response json(Object json) {
            return new Response(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer http;
    private final Map<String, Backend> backends = new HashMap<>();
    public final String url;

    private LocalServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts the server on a free loopback port and points the app's setting at it. */
    public static LocalServer start() throws IOException {
        return start(0);
    }

    public static LocalServer start(int port) throws IOException {
        LocalServer server = new LocalServer(port);
        server.register(new LocationBackend(), LocationBackend.HOSTS);
        server.register(new CardBackend(server.url), CardBackend.HOSTS);
        server.register(new PointsBackend(), PointsBackend.HOSTS);
        server.register(new AdBackend(), AdBackend.HOSTS);
        System.setProperty(SETTING, server.url);
        return server;
    }

    public void register(Backend backend, String... hosts) {
        for (String host : hosts) {
            backends.put(host, backend);
        }
    }

    public void stop() {
        http.stop(0);
        System.clearProperty(SETTING);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = parse(exchange);
            Backend backend = backends.get(request.host);
            response = backend == null ? null : backend.handle(request);
            if (response == null) {
                response = new Response(404, "text/plain", ("no " + request.host + request.path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", response.type);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        String full = exchange.getRequestURI().getRawPath();
        int slash = full.indexOf('/', 1);
        request.host = slash < 0 ? full.substring(1) : full.substring(1, slash);
        request.path = slash < 0 ? "/" : full.substring(slash);
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        if (contentType != null && contentType.startsWith("application/json")) {
            request.params.put("", body);
        } else {
            parseForm(body, request.params);
        }
        return request;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** The tab-separated rows of a seed file beside this class, without blank and # lines. */
    static List<String[]> rows(String name) {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                LocalServer.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    rows.add(line.split("\t", -1));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("seed " + name, e);
        }
        return rows;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(SETTING + "=" + server.url);
    }
}
