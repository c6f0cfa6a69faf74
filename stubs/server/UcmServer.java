/*
 * Stand-in for the UCM server, which can't be had here: a small HTTP server on this machine's
 * loopback that answers the app's token, version and background upload calls.
 * Run: java stubs/server/UcmServer.java PORT [folder for uploaded backgrounds]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class UcmServer {
    private static final String VERSION = "1.0-stand-in";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path backgrounds = Files.createDirectories(Paths.get(args.length > 1 ? args[1] : "backgrounds"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        // The token names the call number it was asked for; this server's own address is both edges.
        server.createContext("/api/acs/token", exchange -> {
            String callNumber = queryValue(exchange, "callNumber");
            if (callNumber == null || callNumber.isEmpty()) {
                send(exchange, 400, "{\"error\":\"no call number\"}");
                return;
            }
            String edge = exchange.getLocalAddress().getAddress().getHostAddress();
            send(exchange, 200, "{\"acsJsonWebToken\":\"" + token(callNumber) + "\",\"internalEdgeIp\":\"" + edge
                    + "\",\"externalEdgeIp\":\"" + edge + "\"}");
        });

        server.createContext("/api/version", exchange -> send(exchange, 200, "{\"version\":\"" + VERSION + "\"}"));

        // Stores a background under its name only when the name is the MD5 (hex) of its bytes.
        server.createContext("/api/background/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/api/background/".length());
            byte[] image = exchange.getRequestBody().readAllBytes();
            if (!"PUT".equals(exchange.getRequestMethod()) || !name.equals(md5(image))) {
                send(exchange, 400, "{\"error\":\"name does not match the image\"}");
                return;
            }
            Files.write(backgrounds.resolve(name + ".jpg"), image);
            System.out.println("stored background " + backgrounds.resolve(name + ".jpg"));
            send(exchange, 200, "{}");
        });

        server.start();
        System.out.println("UCM stand-in listening on " + server.getAddress());
    }

    /** An unsigned JWT whose subject is the call number. */
    private static String token(String callNumber) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String header = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
        String payload = "{\"sub\":\"" + callNumber.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        return base64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private static String queryValue(HttpExchange exchange, String key) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue[0].equals(key)) {
                    return keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "";
                }
            }
        }
        return null;
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
