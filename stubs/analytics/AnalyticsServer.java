/*
 * Stand-in for the analytics server that NetworkConstants names, which can't be had here. JDK only;
 * serves POST .../analytics/recordDownloads and keeps its counts in memory.
 * Start: java stubs/analytics/AnalyticsServer.java PORT (listens on 127.0.0.1).
 */
package analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AnalyticsServer {
    /** The key that StringRequest signs with. */
    static final String SECURITY_KEY = "SIGNING_SECRET_PLACEHOLDER";
    private static final Pattern SIGNATURE = Pattern.compile("signature=\"([^\"]*)\"");
    private static final Pattern FIELD = Pattern.compile("\"([^\"]*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}]*)");

    private final Map<String, Integer> downloads = new HashMap<>();
    private final Map<String, Set<String>> devices = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AnalyticsServer analytics = new AnalyticsServer();
        server.createContext("/", analytics::handle);
        server.start();
        System.out.println("analytics server on 127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String body = "";
        int status;
        String answer = "";
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !path.endsWith("/analytics/recordDownloads")) {
                status = 404;
            } else {
                body = new String(readBody(exchange, raw), StandardCharsets.UTF_8);
                if (!signed(exchange, path.substring(path.lastIndexOf('/')))) {
                    status = 401;
                } else {
                    Map<String, String> fields = parse(body);
                    String pkg = fields.get("package");
                    String device = fields.get("uniqueDeviceID");
                    if (pkg == null || device == null) {
                        status = 400;
                        answer = "{\"error\":\"package and uniqueDeviceID are required\"}";
                    } else {
                        status = 200;
                        answer = record(pkg, device, fields.containsKey("width") && fields.containsKey("height"));
                    }
                }
            }
        } catch (IOException e) {
            status = 400;
            answer = "{\"error\":\"unreadable body\"}";
        }
        System.out.println(path + " " + status + " " + body);
        reply(exchange, status, answer);
    }

    private synchronized String record(String pkg, String device, boolean details) {
        int count = downloads.merge(pkg, 1, Integer::sum);
        Set<String> seen = devices.computeIfAbsent(pkg, k -> new HashSet<>());
        seen.add(device);
        return "{\"package\":\"" + pkg.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"downloads\":" + count + ",\"devices\":" + seen.size()
                + ",\"deviceDetails\":" + details + "}";
    }

    private static byte[] readBody(HttpExchange exchange, byte[] raw) throws IOException {
        if (!"gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            return raw;
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
            return in.readAllBytes();
        }
    }

    /** Checks the signature header against the Date header, as StringRequest signs them. */
    private static boolean signed(HttpExchange exchange, String target) {
        String date = exchange.getRequestHeaders().getFirst("Date");
        String header = exchange.getRequestHeaders().getFirst("signature");
        if (date == null || header == null) {
            return false;
        }
        Matcher m = SIGNATURE.matcher(header);
        if (!m.find()) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECURITY_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signing = "(request-target): post " + target + "\ndate: " + date;
            byte[] expected = mac.doFinal(signing.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(expected).equals(m.group(1));
        } catch (Exception e) {
            return false;
        }
    }

    /** Reads a flat JSON object: quoted values without their quotes and escapes (\" \\ \/), others as written. */
    private static Map<String, String> parse(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            fields.put(m.group(1), m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(2).trim());
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] data = answer.getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(data);
            }
            data = out.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
