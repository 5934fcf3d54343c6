package com.cyrotia.utils.hotels;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestHelperTest {

    /** Callers cast the answer's values as they are: small whole numbers, times, decimals, lists of objects. */
    @Test
    public void answersKeepIntegersLongsDecimalsAndNestedObjects() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"type\":2,\"from\":1765700000000,\"distance\":12.5,\"rooms\":[{\"id\":\"r1\",\"general\":true}],\"none\":null}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            HttpRequestHelper.backend = "http://127.0.0.1:" + server.getAddress().getPort();
            Map<String, Object> body = HttpRequestHelper.sendPostRequest("https://api.example/rest/chat/getMessages", Map.of()).getBody();
            assertEquals(2, (int) (Integer) body.get("type"));
            assertEquals(1765700000000L, (long) (Long) body.get("from"));
            assertEquals(12.5, (Double) body.get("distance"), 0);
            Map<?, ?> room = (Map<?, ?>) ((List<?>) body.get("rooms")).get(0);
            assertEquals(Boolean.TRUE, room.get("general"));
            assertEquals(null, body.get("none"));
        } finally {
            HttpRequestHelper.backend = null;
            server.stop(0);
        }
    }
}
