// Stand-in, on this machine, for the servers that the app talks to: the auth/upload API
// (Utils.API) and the two road-address services (Utils.ROAD_URL, Utils.ROAD_URL2). It is not the
// real service: accounts come from stubs/accounts.txt, roads from stubs/roads.txt, uploads go to a
// storage folder. Start: java stubs/ServerStandIn.java [port] [storage folder]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerStandIn {
    private final HttpServer server;
    private final Path storage;
    // e-mail -> {password, userId}
    private final Map<String, String[]> accounts = new HashMap<>();
    // token -> userId, for the tokens that this stand-in issued
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    // each part: {road, part, easting1, northing1, easting2, northing2, ...}
    private final List<double[]> roadParts = new ArrayList<>();

    public ServerStandIn(int port, Path storage) throws IOException {
        this.storage = storage;
        for (String[] account : rows("stubs/accounts.txt")) {
            accounts.put(account[0].toLowerCase(), new String[]{account[1], account[2]});
        }
        for (String[] row : rows("stubs/roads.txt")) {
            double[] part = new double[row.length * 2 - 2];
            part[0] = Double.parseDouble(row[0]);
            part[1] = Double.parseDouble(row[1]);
            for (int i = 2; i < row.length; i++) {
                String[] point = row[i].split(",");
                part[2 * i - 2] = Double.parseDouble(point[0]);
                part[2 * i - 1] = Double.parseDouble(point[1]);
            }
            roadParts.add(part);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/auth/login", this::login);
        server.createContext("/v1/auth/user/profile", this::profile);
        server.createContext("/v1/observ/file", this::upload);
        server.createContext("/viitekehysmuunnin/muunna", this::roadFeatures);
        server.createContext("/vkm/tieosoite", this::roadAddress);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ServerStandIn standIn = new ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                Paths.get(args.length > 1 ? args[1] : "target/uploads"));
        System.out.println("Stand-in running; give the app these settings:");
        System.out.println(standIn.settings());
    }

    /** The app's settings (Java system properties) that point it at this stand-in. */
    public String settings() {
        return "-Dneviroadimager.api=" + url() + "/v1 -Dneviroadimager.road_url=" + url()
                + "/viitekehysmuunnin/muunna -Dneviroadimager.road_url2=" + url() + "/vkm";
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.trim().split("\\s+"));
            }
        }
        return rows;
    }

    private void login(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] account = accounts.get(jsonString(body, "email").toLowerCase());
        if (account == null || !account[0].equals(jsonString(body, "password"))) {
            answer(exchange, 401, "");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account[1]);
        exchange.getResponseHeaders().add("x-nevia-auth", token);
        answer(exchange, 200, "{\"userId\":\"" + account[1] + "\"}");
    }

    private void profile(HttpExchange exchange) throws IOException {
        String userId = userOf(exchange);
        if (userId == null) {
            answer(exchange, 401, "");
        } else {
            answer(exchange, 200, "{\"userId\":\"" + userId + "\"}");
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        if (userOf(exchange) == null) {
            answer(exchange, 401, "");
            return;
        }
        // One byte a char, so that the part's bytes come back unchanged.
        String body = new String(request, StandardCharsets.ISO_8859_1);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"file\"")
                    && fileName.find()) {
                Path folder = storage.resolve(query(exchange).get("path"));
                Files.createDirectories(folder);
                // The part ends with the CRLF before the next boundary.
                Files.write(folder.resolve(fileName.group(1)), part.substring(headersEnd + 4,
                        part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                answer(exchange, 200, "");
                return;
            }
        }
        answer(exchange, 400, "");
    }

    private void roadFeatures(HttpExchange exchange) throws IOException {
        String address = nearestAddress(exchange);
        answer(exchange, 200, "{\"features\":["
                + (address == null ? "" : "{\"properties\":" + address + "}") + "]}");
    }

    private void roadAddress(HttpExchange exchange) throws IOException {
        String address = nearestAddress(exchange);
        answer(exchange, address == null ? 404 : 200, address == null ? "" : address);
    }

    /**
     * The road address of the point y (northing), x (easting): tie and osa of the nearest road
     * part within sade metres, etaisyys the whole metres along it from its first point; null when
     * no part lies that near.
     */
    private String nearestAddress(HttpExchange exchange) {
        Map<String, String> query = query(exchange);
        double northing = Double.parseDouble(query.get("y"));
        double easting = Double.parseDouble(query.get("x"));
        double nearest = Double.parseDouble(query.get("sade"));
        String address = null;
        for (double[] part : roadParts) {
            double along = 0;
            for (int i = 2; i + 3 < part.length; i += 2) {
                double dx = part[i + 2] - part[i];
                double dy = part[i + 3] - part[i + 1];
                double length = Math.hypot(dx, dy);
                double t = Math.max(0, Math.min(1, ((easting - part[i]) * dx + (northing - part[i + 1]) * dy) / (length * length)));
                double distance = Math.hypot(part[i] + t * dx - easting, part[i + 1] + t * dy - northing);
                if (distance <= nearest) {
                    nearest = distance;
                    address = "{\"tie\":" + (int) part[0] + ",\"osa\":" + (int) part[1]
                            + ",\"etaisyys\":" + (int) (along + t * length) + "}";
                }
                along += length;
            }
        }
        return address;
    }

    private String userOf(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("x-nevia-auth");
        return token == null ? null : tokens.get(token);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }

    /** The value of a string member of a flat JSON object, with its escapes undone. */
    private static String jsonString(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").matcher(json);
        if (!matcher.find()) {
            return "";
        }
        StringBuilder value = new StringBuilder();
        String escaped = matcher.group(1);
        for (int i = 0; i < escaped.length(); i++) {
            char c = escaped.charAt(i);
            if (c == '\\') {
                c = escaped.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(escaped.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            value.append(c);
        }
        return value.toString();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
