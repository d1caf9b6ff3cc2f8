// Stand-in for the DITA-OT offload server, not the server itself.
package com.adobe.fmdita.example;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the DITA-OT offload server, not the server itself. It listens on the loopback
 * address only, URL-decodes the whole query, splits it on '&amp;' and the first '=', runs
 * cmdAndArgs (split on '|') in diskuniquedir with otherEnvVars ("NAME|value," pairs) within
 * timeoutmillis, and answers {"success":"true"} or {"success":"false","message":"..."}.
 *
 * <p>Start: java stubs/offload/OffloadServer.java &lt;port&gt;
 */
public final class OffloadServer {

    private OffloadServer() {
    }

    /**
     * @param args the port
     * @throws IOException when the port cannot be bound
     */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Offload server stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    /**
     * @param port the port, 0 for a free one
     * @return the running server
     * @throws IOException when the port cannot be bound
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String answer;
            try {
                answer = run(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                answer = failure(e.toString());
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String run(String query) throws IOException, InterruptedException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            params.put(pair.substring(0, index), pair.substring(index + 1));
        }
        ProcessBuilder builder = new ProcessBuilder(params.get("cmdAndArgs").split("\\|"))
                .directory(new File(params.get("diskuniquedir"))).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        for (String envVar : params.getOrDefault("otherEnvVars", "").split(",")) {
            String[] nameValue = envVar.split("\\|", 2);
            if (nameValue.length == 2) {
                builder.environment().put(nameValue[0], nameValue[1]);
            }
        }
        Process process = builder.start();
        if (!process.waitFor(Long.parseLong(params.get("timeoutmillis")), TimeUnit.MILLISECONDS)) {
            process.destroy();
            return failure("DITA-OT did not end within " + params.get("timeoutmillis") + "ms");
        }
        return process.exitValue() == 0 ? "{\"success\":\"true\"}" : failure("DITA-OT ended with exit code " + process.exitValue());
    }

    private static String failure(String message) {
        return "{\"success\":\"false\",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }
}
