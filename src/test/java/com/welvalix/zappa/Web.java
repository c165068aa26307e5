/*
 * Each route is an HttpServer context, and contexts match by path prefix. The /media/ handler
 * therefore uses the full request path as a classpath resource name and answers 404 when there is
 * none. Handlers run on a cached thread pool, so one that sleeps does not hold up other requests.
 */
package com.welvalix.zappa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/** A local HTTP server on 127.0.0.1 for the tests: the test media under /media/ and any route a test adds. */
final class Web implements AutoCloseable {

    private final HttpServer server;

    Web() throws IOException {
        // Port 0 takes a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        route("/media/", ex -> {
            try (InputStream in = Web.class.getResourceAsStream(ex.getRequestURI().getPath())) {
                if (in == null) send(ex, 404, "no");
                else send(ex, 200, in.readAllBytes());
            }
        });
        server.start();
    }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    Web route(String path, HttpHandler h) { server.createContext(path, h); return this; }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        // HttpExchange treats length 0 as chunked and -1 as no body, so an empty body maps to -1.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @Override public void close() { server.stop(0); }
}
