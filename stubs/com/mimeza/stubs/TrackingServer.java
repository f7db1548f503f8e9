/*
 * Stand-in for the tracking server, which can't be had here. Started as its own java process on
 * 127.0.0.1 with an http and an https port (the certificate comes from the keystore it is given),
 * it serves what the SDK calls: settings, install and upgrade posts, event posts, the ping and a
 * notification image. It records every request and answers from what it was sent; GET /records
 * gives the records back as JSON and DELETE /records forgets them.
 *
 * java com.mimeza.stubs.TrackingServer <keystore.p12> <password> [<cid>:<setting>=<value> ...]
 * prints "http=<port> https=<port>" once both listen.
 */
package com.mimeza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackingServer {

    private final Map<String, Map<String, String>> settings = new HashMap<>();
    private final List<String> records = new ArrayList<>();
    /** per device (af_udid): its install's answer, then af_guid and af_fingerprint */
    private final Map<String, Map<String, String>> devices = new HashMap<>();
    private int nextId = 1;

    public static void main(String[] args) throws Exception {
        TrackingServer server = new TrackingServer();
        for (int i = 2; i < args.length; i++) {
            String cid = args[i].substring(0, args[i].indexOf(':'));
            String setting = args[i].substring(cid.length() + 1);
            server.settings.computeIfAbsent(cid, k -> new LinkedHashMap<>())
                    .put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(args[0], args[1].toCharArray())));
        for (HttpServer s : new HttpServer[] {http, https}) {
            boolean secure = s == https;
            s.createContext("/", exchange -> server.handle(exchange, secure));
            s.setExecutor(Executors.newFixedThreadPool(4));
            s.start();
        }
        System.out.println("http=" + http.getAddress().getPort() + " https=" + https.getAddress().getPort());
        System.out.flush();
    }

    private static SSLContext tls(String keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange, boolean secure) {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/records")) {
                synchronized (this) {
                    if (method.equals("DELETE")) {
                        records.clear();
                        devices.clear();
                    }
                    reply(exchange, 200, "application/json", ("[" + String.join(",", records) + "]").getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/ping")) {
                reply(exchange, 200, "text/plain", "pong".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".png")) {
                reply(exchange, 200, "image/png", image());
            } else if (path.endsWith("/install.php") || path.endsWith("/event.php")) {
                track(exchange, secure, path.endsWith("/install.php"));
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private void track(HttpExchange exchange, boolean secure, boolean install) throws Exception {
        // the ids are raw Base64, so the query is read undecoded
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = split(query == null ? "" : query);
        String body = read(exchange.getRequestBody());
        String auth = exchange.getRequestHeaders().getFirst("Auth");
        String kind = !install ? (params.containsKey("af_setting") ? "settings" : "event")
                : params.containsKey("versionUpgrade") ? "upgrade" : "install";
        Map<String, String> campaign = settings.getOrDefault(params.get("af_cid"), new LinkedHashMap<>());
        String assetKey = campaign.get("af_ak");
        int status = 200;
        if (secure && assetKey != null && !kind.equals("settings")
                && !Base64.getEncoder().encodeToString(assetKey.getBytes(StandardCharsets.UTF_8)).equals(auth)) {
            status = 401;
        }
        String answer;
        synchronized (this) {
            int id = nextId++;
            Map<String, String> device = devices.computeIfAbsent(String.valueOf(params.get("af_udid")), k -> new LinkedHashMap<>());
            Map<String, String> out = new LinkedHashMap<>();
            if (status != 200) {
                answer = "{\"error\":\"unauthorized\"}";
            } else if (kind.equals("settings")) {
                answer = json(campaign);
            } else if (install) {
                if (kind.equals("install")) {
                    device.put("af_installDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    if (params.containsKey("af_publisher")) {
                        device.put("af_publisher", new String(Base64.getMimeDecoder().decode(params.get("af_publisher")), StandardCharsets.UTF_8));
                    }
                    if (params.containsKey("af_subid")) {
                        device.put("af_subid", params.get("af_subid"));
                    }
                }
                out.put("af_tid", String.valueOf(id));
                for (String key : new String[] {"af_publisher", "af_installDate", "af_subid"}) {
                    if (device.containsKey(key)) {
                        out.put(key, device.get(key));
                    }
                }
                answer = json(out);
            } else {
                device.putIfAbsent("af_guid", UUID.randomUUID().toString());
                device.putIfAbsent("af_fingerprint", UUID.randomUUID().toString().replace("-", ""));
                out.put("af_tid", String.valueOf(id));
                out.putAll(device);
                answer = json(out);
            }
            Map<String, String> record = new LinkedHashMap<>();
            record.put("id", String.valueOf(id));
            record.put("kind", kind);
            record.put("scheme", secure ? "https" : "http");
            record.put("host", exchange.getRequestHeaders().getFirst("Host"));
            record.put("method", exchange.getRequestMethod());
            record.put("path", exchange.getRequestURI().getPath());
            record.put("query", query);
            record.put("auth", auth);
            record.put("status", String.valueOf(status));
            record.put("body", body);
            record.put("answer", answer);
            records.add(json(record));
        }
        reply(exchange, status, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> split(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            } else if (!pair.isEmpty()) {
                params.put(pair, "");
            }
        }
        return params;
    }

    private static String json(Map<String, String> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(quote(e.getKey())).append(':').append(e.getValue() == null ? "null" : quote(e.getValue()));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] image() throws Exception {
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 32; y++) {
                img.setRGB(x, y, 0xE53935);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] data) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            exchange.getResponseBody().write(data);
        }
    }
}
