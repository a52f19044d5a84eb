package com.weldalin.apexcore.cortex.dashboard.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Serves the dashboard page from the mod's resources ({@code /dashboard/} in the jar). A request
 * path that ends in "/" gets its index.html; ".." segments are refused.
 */
public class StaticFileHandler implements HttpHandler {
    private final String resourceRoot;
    private final String contextPath;

    public StaticFileHandler() {
        this("/dashboard/", "/");
    }

    StaticFileHandler(String resourceRoot, String contextPath) {
        this.resourceRoot = resourceRoot;
        this.contextPath = contextPath;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "Method not allowed");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String relative = path.startsWith(contextPath) ? path.substring(contextPath.length()) : "";
        if (relative.isEmpty() || relative.endsWith("/")) relative += "index.html";
        if (relative.contains("..") || relative.contains("\\")) {
            send(exchange, 400, "text/plain", "Bad path");
            return;
        }
        byte[] body;
        try (InputStream in = StaticFileHandler.class.getResourceAsStream(resourceRoot + relative)) {
            if (in == null) {
                send(exchange, 404, "text/plain", "Not found: " + path);
                return;
            }
            body = in.readAllBytes();
        }
        send(exchange, 200, contentType(relative), body);
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".js")) return "text/javascript; charset=utf-8";
        if (name.endsWith(".css")) return "text/css; charset=utf-8";
        if (name.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes one complete response, as ConfigHandler does inline. */
    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
