// A stand-in for the app's backend server and the photo service it stands on (not the real thing):
// the HTTP plumbing (JDK com.sun.net.httpserver) over Backend's state; routes as in stubs/README.md.
package com.garmenix.likegram.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StubServer {

    private static final Pattern IMAGE = Pattern.compile("img/([pu]\\w+)\\.png");
    private static final Set<String> ROUTES = Set.of("config/g", "config/k", "account/login", "account/i",
            "coin/g", "like/q", "like/s", "daily/s", "media/l", "order/s", "order/l", "rating/g", "rating/s",
            "coin/videomask", "payment/v", "event/r", "crash/r", "", "download/app.apk");

    private final HttpServer server;
    private final ExecutorService pool;
    private final Backend backend;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private StubServer(HttpServer server, Backend backend) {
        this.server = server;
        this.backend = backend;
        this.pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 (0 = any free port) with fresh state from the data files. */
    public static StubServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        StubServer stub = new StubServer(http, new Backend("http://localhost:" + http.getAddress().getPort() + "/"));
        http.start();
        return stub;
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getBaseUrl() { return "http://localhost:" + getPort() + "/"; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println(stub.getBaseUrl());
        // the server's dispatcher thread keeps the JVM running until it is killed
    }

    // ---- hooks for tests (plain state access, no HTTP) ----

    public synchronized List<String> getEvents() { return backend.getEvents(); }
    public synchronized long getCoins(long userId) { return backend.getCoins(userId); }
    public synchronized void setCoins(long userId, long coins) { backend.setCoins(userId, coins); }
    public synchronized void setSetting(String key, Object value) { backend.setSetting(key, value); }
    public synchronized void dropSessions() { backend.dropSessions(); }
    public synchronized int countOrders(long userId) { return backend.countOrders(userId); }

    // ---- HTTP plumbing ----

    private record Reply(int code, String type, byte[] body) {
        static Reply text(int code, Object text) {
            return new Reply(code, "text/plain; charset=utf-8", text.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Reply reply;
            try {
                reply = route(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Reply.text(500, e);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) exchange.getResponseBody().write(reply.body);
        }
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
        if (method.equals("POST") && !path.equals("payment/v") && !path.equals("crash/r") && !path.isEmpty()) {
            parse(body).forEach(p::putIfAbsent); // a form body; the query's values win
        }
        switch (method + " " + path) {
            case "GET config/g": return Reply.json(backend.configJson());
            case "GET config/k": return Reply.json(backend.credentials());
            case "POST account/login": return Reply.json(backend.login(p));
            case "GET account/i": return Reply.json(backend.accountInfo(p));
            case "GET coin/g": return Reply.json(backend.balance(p));
            case "GET like/q": return Reply.json(backend.likeQueue(p));
            case "POST like/s": return Reply.json(backend.like(p));
            case "POST daily/s": return Reply.json(backend.dailyLike(p));
            case "GET media/l": return Reply.json(backend.media(p));
            case "POST order/s": return Reply.json(backend.order(p));
            case "GET order/l": return Reply.json(backend.orderList(p));
            case "GET rating/g": return Reply.text(200, backend.ratingAvailable(p));
            case "POST rating/s": return Reply.text(200, backend.rate(p));
            case "GET coin/videomask": return Reply.text(200, backend.videoMask(p));
            case "POST payment/v": return Reply.json(backend.verifyPayment(p, body));
            case "POST event/r": return Reply.json(backend.event(p));
            case "POST crash/r":
            case "POST ":
                backend.crash(body);
                return Reply.text(200, "1");
            case "GET download/app.apk": return new Reply(200, "application/vnd.android.package-archive", apk());
            default: break;
        }
        Matcher image = IMAGE.matcher(path);
        if (method.equals("GET") && image.matches()) {
            String color = backend.color(image.group(1));
            // Unlike a real photo service, every image here is a flat 64x64 square in the colour
            // Backend gives for the id, built once per colour and cached in images; an id with no
            // colour falls through to a 404, since no img path is in ROUTES.
            if (color != null) return new Reply(200, "image/png", images.computeIfAbsent(color, StubServer::png));
        }
        return ROUTES.contains(path) ? Reply.text(405, "method not allowed") : Reply.text(404, "not found");
    }

    /** Parses k1=v1&k2=v2 (URL-encoded) into a map; null or empty gives an empty map. */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null) return params;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** A 64x64 PNG in one colour ("#RRGGBB"). */
    private static byte[] png(String color) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(color.replaceFirst("^#", ""), 16);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The update file: a small zip holding a text note. */
    private static byte[] apk() throws IOException {
        // Unlike a real Android package, which must hold a manifest and compiled code, this
        // download is a zip with a single plain-text entry, so it opens as a zip but cannot be
        // installed.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("stand-in.txt"));
            zip.write("stand-in update".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
