/*
 * Opens a small HTTP server on the loopback interface when the JVM loads the jar as an agent. Each
 * POST to /inject becomes one DataInjector.injectEntry call, with the patient number, entry type
 * and content taken from a JSON body. Replies are plain text: 405 for other methods, 400 for a
 * malformed body or an IllegalArgumentException, 500 for any other exception, and 200 on success.
 * Only the 500 cases are also logged. No executor is set, so the default one runs handlers on the
 * server's own thread, one request at a time.
 */
package com.bradavio.agent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.instrument.Instrumentation;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

/**
 * The agent's start: the host loads it with -javaagent:<jar>=<port>, and it serves POST /inject
 * on the loopback address, so that only programs on the same machine can write into charts.
 */
public class T2medAgent {
    private static final int DEFAULT_PORT = 8790;

    public static void premain(String agentArgs, Instrumentation inst) throws IOException {
        // A missing or blank argument gives the default port. Otherwise the trimmed text must be a
        // decimal int, so " 9000 " works. Text that is not a number throws NumberFormatException
        // out of premain, which stops the JVM from starting.
        int port = agentArgs == null || agentArgs.isBlank() ? DEFAULT_PORT : Integer.parseInt(agentArgs.trim());
        // Backlog 0 leaves the queue length to the system. Binding a port already in use throws
        // BindException, so only one agent can serve a given port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/inject", T2medAgent::handleInject);
        server.start();
        log("Agent listening on " + server.getAddress() + ".");
    }

    private static void handleInject(HttpExchange exchange) throws IOException {
        // Try-with-resources closes the exchange on every path, the early returns included.
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "Use POST.");
                return;
            }

            JsonObject body;
            try {
                // Any parse failure, and valid JSON that is not an object, such as []
                // (getAsJsonObject throws IllegalStateException), falls back to an empty object.
                // The patientId check below then rejects it with 400.
                body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                body = new JsonObject();
            }

            JsonElement patientId = body.get("patientId");
            // Only a JSON number passes, so a string "1001" or a missing field gets 400. A
            // fractional number passes and is narrowed by getAsLong.
            if (patientId == null || !patientId.isJsonPrimitive() || !patientId.getAsJsonPrimitive().isNumber()) {
                respond(exchange, 400, "The body must be a JSON object with a numeric patientId.");
                return;
            }

            try {
                // entryType and content are null when absent and are passed on unchecked. An
                // IllegalArgumentException from injectEntry becomes a 400 with its message as the
                // body, as for empty content.
                DataInjector.injectEntry(patientId.getAsLong(), readString(body, "entryType"), readString(body, "content"));
                respond(exchange, 200, "Entry injected.");
            } catch (IllegalArgumentException e) {
                respond(exchange, 400, e.getMessage());
            } catch (Exception e) {
                log("Injection failed: " + e);
                // String.valueOf turns a null exception message into "null", because respond calls
                // getBytes on it.
                respond(exchange, 500, String.valueOf(e.getMessage()));
            }
        }
    }

    private static String readString(JsonObject body, String name) {
        JsonElement value = body.get(name);
        // A number or boolean gives its text, so 5 gives "5". An object makes getAsString throw,
        // and because this runs inside the try around injectEntry, that becomes a 500.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void respond(HttpExchange exchange, int status, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        // Headers must be set before sendResponseHeaders, which sends them. The exact byte length
        // is declared, and an empty message gives length 0, which this server treats as a chunked
        // body.
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Appends to agent.log beside the monitor file. It is called from catch blocks, so a failing
     * write is dropped rather than thrown.
     */
    public static void log(String message) {
        try {
            // Derived from the monitor path on each call, so the log always sits in the same
            // directory as the monitor file.
            Path logFile = Path.of(PatientInterceptor.FILE_PATH).toAbsolutePath().resolveSibling("agent.log");
            Files.createDirectories(logFile.getParent());
            // Each line starts with an ISO instant, and CREATE with APPEND keeps the earlier
            // lines.
            Files.writeString(logFile, Instant.now() + " " + message + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
        }
    }
}
