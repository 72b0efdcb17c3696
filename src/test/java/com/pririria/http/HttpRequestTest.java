package com.pririria.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer server;

    /** Echoes the form of /pnt/req_token; anything else is not found. */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The host is part of the path here, because the server setting sends every host to
            // this one server.
            boolean known = exchange.getRequestURI().getPath().equals("/points.example/pnt/req_token");
            byte[] body = exchange.getRequestBody().readAllBytes();
            // -1 sends no response body at all; 0 would announce a chunked body of unknown length.
            exchange.sendResponseHeaders(known ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(HttpClientUtil.SERVER_SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(HttpClientUtil.SERVER_SETTING);
    }

    @Test
    public void postTellsTheCallbackAndKeepsTheResponse() {
        final String[] heard = new String[1];
        HttpRequest request = new HttpRequest("http://points.example/pnt/req_token");
        request.setPost(true);
        request.addParam("device_id", "d1");
        // The callback gets the status code and the response text together.
        request.setCallback((stateCode, responseText) -> heard[0] = stateCode + " " + responseText);
        request.run();

        // The server echoes the form body, so device_id=d1 comes back as the response text.
        assertEquals("200 device_id=d1", heard[0]);
        assertFalse(request.hasError());
        assertEquals("device_id=d1", request.getResponse());
    }

    @Test
    public void anErrorStatusIsAnError() {
        HttpRequest request = new HttpRequest("http://points.example/pnt/none");
        // A 404 from the server counts as an error.
        request.run();
        assertTrue(request.hasError());
    }
}
