/*
 * Posts and then gets through HttpRequest against a JDK HttpServer on the loopback address, whose
 * /echo handler replies with the request's method, its X-Test header and its body. It checks the
 * response code, the first-read flag, the echoed text and the content length. The server is
 * stopped in the finally block even when an assertion fails.
 */
package com.ib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The program's start (TwsApp) installs the request factory; the test opens requests without installing one. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Test
    public void startedAppPostsAndReadsThroughHttpUrlConnection() throws Exception {
        // Port 0 lets the system pick a free port, read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // For the GET below, the body is empty, so the reply is "GET yes ": three letters, a
            // space, three letters and a space, 8 bytes.
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
                + new String(body, StandardCharsets.UTF_8);
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // A positive length makes the reply carry a fixed Content-Length, which is what
            // getContentLength reports later.
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            Hashtable<String, String> headers = new Hashtable<>();
            headers.put("X-Test", "yes");
            try (HttpRequest request = HttpRequest.openForOutput(url, "POST", headers)) {
                // Closing the output stream before asking for the response code finishes the POST
                // body.
                try (OutputStream out = request.getOutputStream()) {
                    out.write("hello".getBytes(StandardCharsets.UTF_8));
                }
                assertEquals(200, request.getResponseCode());
                assertTrue(request.isFirstRead());
                // The flag is true only on its first query and false after that.
                assertFalse(request.isFirstRead());
            }
            // open, unlike openForOutput, sends no body, so the echo ends in an empty body.
            try (HttpRequest request = HttpRequest.open(url, "GET", headers)) {
                ByteArrayOutputStream read = new ByteArrayOutputStream();
                try (InputStream in = request.getInputStream()) {
                    in.transferTo(read);
                }
                assertEquals("GET yes ", read.toString(StandardCharsets.UTF_8));
                assertEquals(8, request.getContentLength());
            }
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }
}
