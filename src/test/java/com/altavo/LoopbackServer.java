/*
 * Serves HTTP on a free loopback port and records each request as its path, a '?', then the raw
 * query or, when there is none, the request body. Every request is answered with status 200 and
 * the same reply text.
 */
package com.altavo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's server for a test, on loopback: keeps each request's path and query (a POST's form body), answers one reply. */
final class LoopbackServer implements AutoCloseable {
    /**
     * The handler appends from the server's thread while tests read, so the list must allow that
     * concurrent use.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    LoopbackServer(String reply) throws IOException {
        // Port 0 lets the system choose a free port; url() reads the one actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestURI().getPath() + "?" + (query == null ? body : query));
            byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        // stop(0) closes at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
