// Stands in for the events server the app posts to: the device and form data (POST /user) and
// in-app purchases (POST /appPurchase/registerInAppPurchase, Basic credentials). It stores each
// posted record and answers {"data": <the record>}. JDK only; run it with
//   java stubs/server/EventsServer.java 8787
// or start it from a test with EventsServer.start(port).
package com.braderel.eventsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class EventsServer {
    private static final String USER_PATH = "/user";
    private static final String PURCHASE_PATH = "/appPurchase/registerInAppPurchase";

    private static final List<String> records = new ArrayList<>();

    private EventsServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = start(port);
        System.out.println("Events server listening on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the server on the loopback address; port 0 picks a free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", EventsServer::handle);
        server.start();
        return server;
    }

    /** The records stored so far, as "path body", oldest first. */
    public static synchronized List<String> records() {
        return new ArrayList<>(records);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals(USER_PATH) && !path.equals(PURCHASE_PATH)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            if (path.equals(PURCHASE_PATH) && exchange.getRequestHeaders().getFirst("Authorization") == null) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            String record = readBody(exchange.getRequestBody()).trim();
            synchronized (EventsServer.class) {
                records.add(path + " " + record);
            }
            System.out.println("POST " + path + " " + record);
            byte[] answer = ("{\"data\": " + (record.isEmpty() ? "null" : record) + "}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } finally {
            exchange.close();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            body.write(buffer, 0, count);
        }
        return body.toString(StandardCharsets.UTF_8);
    }
}
