package com.pririria.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpClientUtilTest {
    private HttpServer server;

    /** Answers each request with its method, path, query and body; /fail answers 500. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the server setting below sends every request
        // here.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().getRawPath();
            byte[] body = (exchange.getRequestMethod() + " " + uri + " " + exchange.getRequestURI().getRawQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(uri.endsWith("/fail") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // With the setting, a URL's host becomes the first path segment on the local server, as
        // the expected paths show.
        System.setProperty(HttpClientUtil.SERVER_SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(HttpClientUtil.SERVER_SETTING);
    }

    @Test
    public void requestsForANamedHostGoToTheServerSetting() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // The space and ampersand show the encoding: "H 1&2" goes out as H+1%262.
        params.put("shop_id", "H 1&2");
        // A slash inside a path argument is escaped (p%2F1), not taken as a separator.
        String url = HttpClientUtil.buildUrl("http://api.example/ZC2API", "/cardmgr/get_serial", Arrays.asList("p/1"));

        // GET puts parameters in the query and sends an empty body, hence the trailing space.
        assertEquals("GET /api.example/ZC2API/cardmgr/get_serial/p%2F1 shop_id=H+1%262 ",
                HttpClientUtil.httpGet(url, params));
        // POST sends them form-encoded in the body, so the query is null.
        assertEquals("POST /points.example/cpa/audit null task_id=7",
                HttpClientUtil.post("http://points.example/cpa/audit", Map.of("task_id", "7")));
    }

    @Test
    public void failuresGiveNull() {
        // A 500 status gives null rather than an exception.
        assertNull(HttpClientUtil.httpGet("http://api.example/fail"));
        server.stop(0);
        // With the server stopped, a refused connection also gives null.
        assertNull(HttpClientUtil.httpPost("http://api.example/x", null, null, Map.of("a", "b"), 1000, 2));
    }
}
