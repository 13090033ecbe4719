// FontService: a stand-in for the online font service the app calls, for local tests.
// It is NOT the real service; it serves the .ttf files of one directory over HTTPS (TLSv1.2, port 443).
// API:
//   GET  /osFont/api/fontList?locale=<locale>&appKey=<k>&channel=<c>
//        -> 200 {"code":0,"fonts":[{"id","name","fileName","version","size","recommend","URL","subURL","locale"}]}
//           (all values strings; one entry per .ttf in fontsDir sorted by name; missing locale -> 400)
//   GET  /osFont/fonts/<fileName>, GET /osFont/preview/<fileName>
//        -> font bytes (application/octet-stream); "Range: bytes=N-[M]" -> 206; unknown name -> 404
//   POST /osFont/api/confirmDownload (JSON body) -> appends body as one line to confirmLog, 200 {"code":0}; empty -> 400
//   anything else -> 404
// Usage: java FontService.java [fontsDir] [keystore.jks] [confirmLog]   (keystore password "changeit")

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.*;
import javax.net.ssl.*;

public class FontService {
    static final String BASE = "https://font-service.example/osFont/";
    static Path fontsDir, confirmLog, recommendedFile;

    public static void main(String[] args) throws Exception {
        fontsDir = Path.of(args.length > 0 ? args[0] : "/usr/share/fonts/truetype/dejavu");
        Path keystore = Path.of(args.length > 1 ? args[1] : "target/font-service/keystore.jks");
        confirmLog = Path.of(args.length > 2 ? args[2] : "target/font-service/confirms.log");
        recommendedFile = Path.of(FontService.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolveSibling("recommended.txt");

        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override public void configure(HttpsParameters params) {
                // TLS 1.2 only: the app's client expects an "RSA" key-exchange auth type.
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setProtocols(new String[] {"TLSv1.2"});
                params.setSSLParameters(p);
            }
        });
        server.createContext("/", FontService::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("FontService on https://0.0.0.0:443 serving " + fontsDir);
    }

    static void handle(HttpExchange ex) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getProtocol());
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            if (method.equals("GET") && path.equals("/osFont/api/fontList")) fontList(ex);
            else if (method.equals("GET") && path.startsWith("/osFont/fonts/")) fontFile(ex, path.substring(14));
            else if (method.equals("GET") && path.startsWith("/osFont/preview/")) fontFile(ex, path.substring(16));
            else if (method.equals("POST") && path.equals("/osFont/api/confirmDownload")) confirm(ex);
            else json(ex, 404, "{\"code\":404}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void fontList(HttpExchange ex) throws IOException {
        String locale = query(ex.getRequestURI().getRawQuery()).get("locale");
        if (locale == null) { json(ex, 400, "{\"code\":400,\"msg\":\"locale missing\"}"); return; }
        Set<String> recommended = Files.exists(recommendedFile)
                ? Files.readAllLines(recommendedFile).stream().map(String::trim).collect(Collectors.toSet())
                : Set.of();
        List<Path> files;
        try (Stream<Path> s = Files.list(fontsDir)) {
            files = s.filter(p -> p.getFileName().toString().endsWith(".ttf") && Files.isRegularFile(p))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString())).collect(Collectors.toList());
        }
        StringBuilder sb = new StringBuilder("{\"code\":0,\"fonts\":[");
        for (int i = 0; i < files.size(); i++) {
            Path f = files.get(i);
            String file = f.getFileName().toString();
            Map<Integer, String> names = names(Files.readAllBytes(f));
            String version = names.getOrDefault(5, "").replaceFirst("^Version ", "").trim();
            if (i > 0) sb.append(',');
            sb.append('{');
            field(sb, "id", String.valueOf(i + 1)).append(',');
            field(sb, "name", names.getOrDefault(4, names.getOrDefault(1, file))).append(',');
            field(sb, "fileName", file).append(',');
            field(sb, "version", version).append(',');
            field(sb, "size", String.valueOf(Files.size(f))).append(',');
            field(sb, "recommend", recommended.contains(file) ? "1" : "0").append(',');
            field(sb, "URL", BASE + "fonts/" + file).append(',');
            field(sb, "subURL", BASE + "preview/" + file).append(',');
            field(sb, "locale", locale);
            sb.append('}');
        }
        json(ex, 200, sb.append("]}").toString());
    }

    static void fontFile(HttpExchange ex, String name) throws IOException {
        Path f = fontsDir.resolve(name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")
                || !name.endsWith(".ttf") || !Files.isRegularFile(f)) {
            json(ex, 404, "{\"code\":404}");
            return;
        }
        byte[] data = Files.readAllBytes(f);
        int total = data.length, start = 0, end = total - 1, status = 200;
        Headers h = ex.getResponseHeaders();
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches()) {
            start = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(m.group(2)));
            if (start >= total || end < start) {
                h.set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            h.set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        h.set("Content-Type", "application/octet-stream");
        h.set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(status, end - start + 1);
        ex.getResponseBody().write(data, start, end - start + 1);
    }

    static void confirm(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.isEmpty()) { json(ex, 400, "{\"code\":400,\"msg\":\"empty body\"}"); return; }
        String line = body.replaceAll("[\r\n]+", " ") + "\n";
        synchronized (FontService.class) {
            Files.writeString(confirmLog, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        json(ex, 200, "{\"code\":0}");
    }

    // Reads the sfnt 'name' table: nameID -> string, platform 3 (UTF-16BE) preferred over platform 1 (Mac Roman as ISO-8859-1).
    static Map<Integer, String> names(byte[] font) {
        ByteBuffer b = ByteBuffer.wrap(font);
        Map<Integer, String> win = new HashMap<>(), mac = new HashMap<>();
        int numTables = b.getShort(4) & 0xffff;
        for (int t = 0; t < numTables; t++) {
            int rec = 12 + 16 * t;
            if (!new String(font, rec, 4, StandardCharsets.ISO_8859_1).equals("name")) continue;
            int table = b.getInt(rec + 8);
            int count = b.getShort(table + 2) & 0xffff, strings = table + (b.getShort(table + 4) & 0xffff);
            for (int i = 0; i < count; i++) {
                int r = table + 6 + 12 * i;
                int platform = b.getShort(r) & 0xffff, lang = b.getShort(r + 4) & 0xffff;
                int nameId = b.getShort(r + 6) & 0xffff, len = b.getShort(r + 8) & 0xffff;
                int off = strings + (b.getShort(r + 10) & 0xffff);
                if (platform == 3 && (lang == 0x409 || !win.containsKey(nameId)))
                    win.put(nameId, new String(font, off, len, StandardCharsets.UTF_16BE));
                else if (platform == 1 && !mac.containsKey(nameId))
                    mac.put(nameId, new String(font, off, len, StandardCharsets.ISO_8859_1));
            }
        }
        mac.putAll(win);
        return mac;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static StringBuilder field(StringBuilder sb, String key, String value) {
        return sb.append('"').append(key).append("\":\"").append(escape(value)).append('"');
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    static void json(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
