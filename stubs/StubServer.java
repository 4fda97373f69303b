// Stub server: stands in, on this machine, for the servers the app calls (its API, update and
// crash-report servers, Weibo's photo APIs and its image server), computing every answer from
// data.txt. Ports 3000 (api, updates, crash-reports), 80 (photo.weibo.com, ww1.sinaimg.cn) and
// 443 (photo.weibo.com over TLS, with keystore.p12). Crash reports are kept in target/crash-reports.
// Run: java StubServer.java DATA_FILE KEYSTORE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    record Album(String uid, String id, String type, int photos, String caption) {}

    static final Map<String, String> version = new HashMap<>();
    static final Map<String, List<String>> features = new HashMap<>();
    static final Map<String, String> cookies = new LinkedHashMap<>();
    static final List<String[]> girls = new ArrayList<>();
    static final Map<String, Album> albums = new LinkedHashMap<>();
    static final Map<String, List<String>> feeds = new HashMap<>();
    /**
     * Each size name here gives a fixed width, with the height always 4/3 of it, whereas the real
     * image server scales the uploaded photo and keeps its proportions: mw690 there caps the width
     * at 690 pixels and large gives the photo at full size.
     */
    static final Map<String, Integer> imageSizes = Map.of("small", 120, "bmiddle", 240, "mw690", 480, "large", 960);

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "version" -> { version.put("code", f[1]); version.put("name", f[2]); }
                case "feature" -> features.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f[2]);
                case "cookie" -> cookies.put(f[1], f[2]);
                case "girl" -> girls.add(f);
                case "album" -> albums.put(f[2], new Album(f[1], f[2], f[3], Integer.parseInt(f[4]), f[5]));
                case "feed" -> feeds.put(f[1], List.of(f).subList(2, f.length));
                default -> throw new IllegalArgumentException("unknown record: " + line);
            }
        }

        HttpServer api = HttpServer.create(new InetSocketAddress(3000), 0);
        api.createContext("/", StubServer::api);
        HttpServer plain = HttpServer.create(new InetSocketAddress(80), 0);
        plain.createContext("/", StubServer::weibo);
        HttpsServer tls = HttpsServer.create(new InetSocketAddress(443), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[1])));
        tls.createContext("/", StubServer::weibo);
        for (HttpServer server : List.of(api, plain, tls)) server.start();
        System.out.println("stub server ready");
    }

    static SSLContext sslContext(String keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // api.example, updates.example and crash-reports.example
    static void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        if (path.equals("/home")) {
            int count = Integer.parseInt(q.get("count")), page = Integer.parseInt(q.get("page"));
            List<String> items = new ArrayList<>();
            if (q.get("type").equals("2")) {
                for (String[] g : girls) {
                    items.add(obj("name", g[2], "id", g[1], "intro", g[3], "avatar_url", "http://ww1.sinaimg.cn/small/avatar_" + g[1]));
                }
                send(ex, 200, "{\"list\":" + arr(page(items, page, count)) + "}");
            } else if (feeds.containsKey(q.get("type"))) {
                for (String albumId : feeds.get(q.get("type"))) {
                    Album a = albums.get(albumId);
                    for (int n = 1; n <= a.photos(); n++) {
                        items.add(obj("name", photoName(a, n), "photo_id", a.id() + n, "album_id", a.id(), "user_id", a.uid()));
                    }
                }
                send(ex, 200, "{\"android_version_code\":" + version.get("code") + ",\"list\":" + arr(page(items, page, count)) + "}");
            } else {
                send(ex, 404, "{}");
            }
        } else if (path.equals("/cookies")) {
            List<String> items = new ArrayList<>();
            cookies.forEach((k, v) -> items.add(obj("key", k, "value", v)));
            send(ex, 200, "{\"list\":" + arr(items) + "}");
        } else if (path.equals("/checkversion")) {
            List<String> langs = new ArrayList<>();
            features.forEach((lang, list) -> langs.add(str(lang) + ":" + arr(list.stream().map(StubServer::str).toList())));
            send(ex, 200, "{\"code\":" + version.get("code") + ",\"name\":" + str(version.get("name"))
                    + ",\"summary\":{" + String.join(",", langs) + "}}");
        } else if (path.startsWith("/crashreport") && ex.getRequestMethod().equals("PUT")) {
            Path dir = Paths.get("target", "crash-reports");
            Files.createDirectories(dir);
            Files.write(dir.resolve("report-" + System.nanoTime() + ".txt"), ex.getRequestBody().readAllBytes());
            send(ex, 200, "{}");
        } else {
            send(ex, 404, "{}");
        }
    }

    // photo.weibo.com and ww1.sinaimg.cn
    static void weibo(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        String[] parts = path.split("/");
        if (parts.length == 3 && imageSizes.containsKey(parts[1])) {
            image(ex, imageSizes.get(parts[1]), parts[2]);
        } else if (!path.equals("/photos/get_all") && !path.equals("/albums/get_all")) {
            send(ex, 404, "{}");
        } else if (!hasCookies(ex.getRequestHeaders().getFirst("Cookie"))) {
            send(ex, 403, "{\"msg\":\"login required\"}");
        } else if (path.equals("/photos/get_all")) {
            Album a = albums.get(q.get("album_id"));
            List<String> items = new ArrayList<>();
            for (int n = 1; a != null && n <= a.photos(); n++) {
                items.add(obj("pic_name", photoName(a, n), "photo_id", a.id() + n, "album_id", a.id(), "uid", a.uid()));
            }
            List<String> shown = page(items, Integer.parseInt(q.get("page")), Integer.parseInt(q.get("count")));
            send(ex, 200, "{\"data\":{\"total\":" + items.size() + ",\"photo_list\":" + arr(shown) + "}}");
        } else {
            List<String> items = new ArrayList<>();
            for (Album a : albums.values()) {
                if (!a.uid().equals(q.get("uid"))) continue;
                String cover = a.photos() > 0 ? photoName(a, 1) : "avatar_" + a.uid();
                items.add("{\"album_id\":" + str(a.id()) + ",\"uid\":" + str(a.uid()) + ",\"caption\":" + str(a.caption())
                        + ",\"cover_pic\":" + str("http://ww1.sinaimg.cn/bmiddle/" + cover)
                        + ",\"count\":{\"photos\":" + a.photos() + "},\"type\":" + str(a.type()) + "}");
            }
            List<String> shown = page(items, Integer.parseInt(q.get("page")), Integer.parseInt(q.get("count")));
            send(ex, 200, "{\"data\":{\"album_list\":" + arr(shown) + "}}");
        }
    }

    static boolean hasCookies(String header) {
        if (header == null) return false;
        for (Map.Entry<String, String> c : cookies.entrySet()) {
            if (!header.contains(c.getKey() + "=" + c.getValue())) return false;
        }
        return true;
    }

    // A JPEG of the named picture: one solid colour taken from the name, larger from small to large.
    static void image(HttpExchange ex, int size, String name) throws IOException {
        if (!imageNames().contains(name)) {
            send(ex, 404, "{}");
            return;
        }
        BufferedImage img = new BufferedImage(size, size * 4 / 3, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() * 2654435761L & 0xffff) / 65536f, 0.5f, 0.9f));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        reply(ex, 200, out.toByteArray());
    }

    static List<String> imageNames() {
        List<String> names = new ArrayList<>();
        for (String[] g : girls) names.add("avatar_" + g[1]);
        for (Album a : albums.values()) {
            for (int n = 1; n <= a.photos(); n++) names.add(photoName(a, n));
        }
        return names;
    }

    static String photoName(Album a, int n) {
        return "p" + a.id() + "_" + n + ".jpg";
    }

    static List<String> page(List<String> items, int page, int count) {
        int from = Math.min(items.size(), (page - 1) * count);
        return items.subList(from, Math.min(items.size(), from + count));
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return q;
    }

    static String obj(String... keysAndValues) {
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            fields.add(str(keysAndValues[i]) + ":" + str(keysAndValues[i + 1]));
        }
        return "{" + String.join(",", fields) + "}";
    }

    static String arr(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(ex, status, json.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
                + ex.getRequestURI() + " -> " + status);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
