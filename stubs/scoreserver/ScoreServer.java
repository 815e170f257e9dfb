/*
 * A stand-in of the score center server (a game's server, not rebuilt here): a small in-memory
 * HTTP server on 127.0.0.1 that answers only the POST requests that the SDK's own code sends, and
 * keeps every request in order for runs and tests to read. The "params" field is kept as the hex
 * text the SDK sends; nothing is decoded. The pages that the WebView shows are not served.
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class ScoreServer {
    /** One request as received: its path, Cookie header, form fields or multipart parts. */
    public static final class Request {
        public final String path;
        public final String cookie;
        public final Map<String, String> fields = new LinkedHashMap<>();
        /** The byte count of each file part of a multipart request, by field name. */
        public final Map<String, Integer> files = new LinkedHashMap<>();

        Request(String path, String cookie) {
            this.path = path;
            this.cookie = cookie;
        }

        @Override
        public String toString() {
            return "POST " + path + (cookie != null ? " Cookie: " + cookie : "") + " " + fields
                    + (files.isEmpty() ? "" : " files " + files);
        }
    }

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> endedSessions = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> refused = Collections.synchronizedSet(new HashSet<>());
    private int issuedTokens;
    /** The account's name that get-name gives. */
    public volatile String accountName = "player";

    private ScoreServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in on a free loopback port and points the SDK's scorecenter.baseUrl at it. */
    public static ScoreServer start() throws IOException {
        ScoreServer stub = new ScoreServer();
        System.setProperty("scorecenter.baseUrl", stub.baseUrl());
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The last request received on the path, or null. */
    public Request last(String path) {
        Request found = null;
        for (Request request : requests()) {
            if (request.path.equals(path)) {
                found = request;
            }
        }
        return found;
    }

    /** From now on the path answers 500. */
    public void refuse(String path) {
        refused.add(path);
    }

    /** Forgets the requests, the ended sessions and the refusals. */
    public void reset() {
        requests.clear();
        endedSessions.clear();
        refused.clear();
        issuedTokens = 0;
        accountName = "player";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Request request = new Request(path, cookie);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            readMultipart(request, body, type.substring(type.indexOf("boundary=") + 9));
        } else {
            readForm(request, new String(body, StandardCharsets.UTF_8));
        }
        requests.add(request);

        String params = request.fields.get("params");
        boolean hasParams = params != null && !params.isEmpty();
        if (!"POST".equals(exchange.getRequestMethod()) || refused.contains(path)) {
            reply(exchange, 500, new byte[0]);
        } else if (path.equals("/user/account/request-token")) {
            if (cookie == null || endedSessions.contains(cookie)) {
                reply(exchange, 403, new byte[0]);
            } else {
                reply(exchange, 200, text("token" + (++issuedTokens)));
            }
        } else if (path.equals("/user/account/get-name")) {
            reply(exchange, hasParams ? 200 : 403, hasParams ? text(accountName) : new byte[0]);
        } else if (path.equals("/user/account/get-icon")) {
            reply(exchange, hasParams ? 200 : 403, hasParams ? icon() : new byte[0]);
        } else if (path.equals("/user/auth/logout")) {
            if (cookie != null) {
                endedSessions.add(cookie);
            }
            reply(exchange, 200, new byte[0]);
        } else if (path.equals("/user/account/update") || path.equals("/user/score/insert")) {
            reply(exchange, 200, new byte[0]);
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private static void readForm(Request request, String body) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            request.fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    private static void readMultipart(Request request, byte[] body, String boundary) {
        // ISO-8859-1 keeps one char a byte, so that file parts keep their length.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher name = NAME.matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (headers.contains("filename=")) {
                request.files.put(name.group(1), content.length());
            } else {
                request.fields.put(name.group(1), new String(
                        content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /** A plain solid square as a PNG. */
    private static byte[] icon() throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.BLUE);
        graphics.fillRect(0, 0, 16, 16);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
