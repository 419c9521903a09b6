package com.brivonex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game center (not the real server): a small HTTP server on 127.0.0.1.
 * /game/idcard answers {"data":{"body":"{\"errcode\":N}"}}: 0 for a non-empty name and a valid
 * 18-character resident id number (GB 11643, ISO 7064 MOD 11-2 check character), 1 otherwise.
 * /game/adreport takes the ad reports. Each request is printed.
 * Run: java -cp target/classes com.brivonex.stubs.GameCenter PORT
 */
public class GameCenter {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/game/idcard", exchange -> {
            Map<String, String> query = query(exchange);
            boolean valid = !query.getOrDefault("name", "").isEmpty()
                    && isResidentId(query.getOrDefault("idNum", ""));
            answer(exchange, "{\"data\":{\"body\":\"{\\\"errcode\\\":" + (valid ? 0 : 1) + "}\"}}");
        });
        server.createContext("/game/adreport", exchange -> {
            query(exchange);
            answer(exchange, "{\"errcode\":0}");
        });
        server.start();
        System.out.println("game center: http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        System.out.println("game center: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static boolean isResidentId(String id) {
        if (!id.matches("\\d{17}[0-9Xx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
