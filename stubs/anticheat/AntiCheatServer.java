/*
 * Stand-in for the anti-cheat server: takes /lock and /upload as SpringFileUploader sends them,
 * prints and logs each lock to <folder>/locks.log and stores each upload in <folder>/<playerID>/<type>/.
 * Start: java stubs/anticheat/AntiCheatServer.java <port> <folder>
 */
package anticheat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class AntiCheatServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/lock", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : body(exchange).split("&")) {
                String[] field = pair.split("=", 2);
                form.put(field[0], URLDecoder.decode(field.length > 1 ? field[1] : "", StandardCharsets.UTF_8));
            }
            String lock = "lock player=" + form.get("playerID") + " type=" + form.get("lockType") + " path=" + form.get("executionPath");
            System.out.println(lock);
            Files.createDirectories(folder);
            Files.writeString(folder.resolve("locks.log"), lock + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            reply(exchange);
        });
        server.createContext("/upload", exchange -> {
            String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
            Map<String, String> parts = new HashMap<>();
            for (String part : body(exchange).split(boundary)) {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0) {
                    continue;
                }
                String head = part.substring(0, headEnd);
                String content = part.substring(headEnd + 4, part.length() - 2);
                parts.put(head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1"), content);
                if (head.contains("filename=\"")) {
                    parts.put("filename", head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
                }
            }
            Path target = folder.resolve(parts.get("playerID")).resolve(parts.get("type"));
            Files.createDirectories(target);
            Files.write(target.resolve(Paths.get(parts.get("filename")).getFileName()), parts.get("file").getBytes(StandardCharsets.ISO_8859_1));
            System.out.println("upload player=" + parts.get("playerID") + " type=" + parts.get("type") + " file=" + parts.get("filename"));
            reply(exchange);
        });
        server.start();
        return server;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    private static void reply(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
