// Stand-in for the outside servers the browser talks to; not the real services.
// Serves: search suggestions (/suggest?part=Q answers [Q,[lines of slova.txt that start with Q]]),
// and files under a site folder (GET/HEAD; default sajt/ beside this file): the TON global config
// /global.config.json and the update site /gram/dl/ (latest.json and the APKs as they lie there);
// the sync server /gorilla/ii/sinhr with its sign-in page /gorilla/ii/vhod (accounts by email,
// devices named by the hex SHA-256 of their token, data in memory).
// Run from the project root: java stubs/server/Server.java PORT [SITE_FOLDER]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Serves three kinds of request on separate contexts, with the most specific path prefix handling
 * each request. A sign-in at /gorilla/ii/vhod with an address containing "@" stores a random
 * 32-byte hex token in TOKENY, mapped to the lowercased address. Every other /gorilla/ii/ request
 * must send that token as "Bearer" in Authorization or it gets 401. Its records live in ZAPISI
 * under that address, keyed by the SHA-256 of the token, so each sign-in counts as a separate
 * device. otvet writes every reply, and a HEAD request gets the status and Content-Type with no
 * body.
 */
public class Server {
    static final Path ZDES = Paths.get(System.getProperty("jdk.launcher.sourcefile", "stubs/server/Server.java"))
            .toAbsolutePath().getParent();

    static final String JSON = "application/json; charset=utf-8";
    static final String HTML = "text/html; charset=utf-8";
    /** Вход: токен → почта учётки. Синхронизация: почта → (устройство → {kl, d, t}). */
    static final Map<String, String> TOKENY = new ConcurrentHashMap<>();
    static final Map<String, Map<String, String[]>> ZAPISI = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        List<String> slova = Files.readAllLines(ZDES.resolve("slova.txt"), StandardCharsets.UTF_8);
        Path sajt = (args.length > 1 ? Paths.get(args[1]) : ZDES.resolve("sajt")).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ob -> {
            Path fajl = sajt.resolve(ob.getRequestURI().getPath().substring(1)).normalize();
            if (fajl.startsWith(sajt) && Files.isRegularFile(fajl)) otvet(ob, 200, tip(fajl), Files.readAllBytes(fajl));
            else otvet(ob, 404, "text/plain", "not found");
        });
        server.createContext("/suggest", ob -> {
            String q = parametr(ob, "part");
            List<String> est = new ArrayList<>();
            for (String s : slova)
                if (!q.isEmpty() && s.toLowerCase(Locale.ROOT).startsWith(q.toLowerCase(Locale.ROOT))) est.add(kavychki(s));
            otvet(ob, 200, "application/json; charset=utf-8", "[" + kavychki(q) + ",[" + String.join(",", est) + "]]");
        });
        server.createContext("/gorilla/ii/", ob -> {
            String put = ob.getRequestURI().getPath().substring("/gorilla/ii".length());
            if (put.equals("/vhod")) {
                vhod(ob);
                return;
            }
            String zagolovok = ob.getRequestHeaders().getFirst("Authorization");
            String token = zagolovok == null ? "" : zagolovok.replaceFirst("^Bearer ", "");
            String pochta = TOKENY.get(token);
            if (pochta == null) {
                otvet(ob, 401, JSON, "{\"ok\":false}");
                return;
            }
            Map<String, String[]> ustrojstva = ZAPISI.computeIfAbsent(pochta, k -> new ConcurrentHashMap<>());
            String moj = sha256(token);
            String telo = new String(ob.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (put) {
                case "/sinhr":
                    if ("POST".equals(ob.getRequestMethod())) {
                        ustrojstva.put(moj, new String[]{pole(telo, "kl"), pole(telo, "d"),
                            String.valueOf(System.currentTimeMillis())});
                        break;
                    }
                    List<String> spisok = new ArrayList<>();
                    for (Map.Entry<String, String[]> u : ustrojstva.entrySet())
                        spisok.add("{\"ust\":" + kavychki(u.getKey()) + ",\"kl\":" + kavychki(u.getValue()[0])
                                + ",\"d\":" + kavychki(u.getValue()[1]) + ",\"t\":" + u.getValue()[2]
                                + ",\"moj\":" + u.getKey().equals(moj) + "}");
                    otvet(ob, 200, JSON, "{\"ok\":true,\"ustrojstva\":[" + String.join(",", spisok) + "]}");
                    return;
                case "/sinhr/sbros":
                    ustrojstva.clear();
                    break;
                case "/sinhr/ubrat":
                    String ust = pole(telo, "ust");
                    ustrojstva.remove(ust.isEmpty() ? moj : ust);
                    break;
                default:
                    otvet(ob, 404, JSON, "{\"ok\":false}");
                    return;
            }
            otvet(ob, 200, JSON, "{\"ok\":true}");
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Server: http://127.0.0.1:" + port + "/");
    }

    static String tip(Path fajl) {
        String imya = fajl.getFileName().toString();
        return imya.endsWith(".json") ? "application/json" : imya.endsWith(".apk")
                ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    static String parametr(HttpExchange ob, String imya) {
        String q = ob.getRequestURI().getRawQuery();
        if (q != null) for (String para : q.split("&")) {
            int r = para.indexOf('=');
            if (r > 0 && para.substring(0, r).equals(imya))
                return URLDecoder.decode(para.substring(r + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    /** Вход по почте: без неё — форма; с ней — новый токен, который страница отдаёт браузеру. */
    static void vhod(HttpExchange ob) throws IOException {
        String pochta = parametr(ob, "pochta").trim();
        String imya = parametr(ob, "imya").trim();
        String nachalo = "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, "
                + "initial-scale=1\"><title>Вход</title></head><body style=\"font-family: sans-serif; margin: 16px\">";
        if (!pochta.contains("@")) {
            otvet(ob, 200, HTML, nachalo + "<h1>Вход</h1><form><input name=\"pochta\" type=\"email\" placeholder=\"Почта\" "
                    + "required><br><input name=\"imya\" placeholder=\"Имя\"><br><button>Войти</button></form></body></html>");
            return;
        }
        byte[] sluchajno = new byte[32];
        new SecureRandom().nextBytes(sluchajno);
        String token = hex(sluchajno);
        TOKENY.put(token, pochta.toLowerCase(Locale.ROOT));
        String akkaunt = "[" + kavychki(token) + "," + kavychki(imya) + ","
                + kavychki(pochta.substring(0, pochta.indexOf('@'))) + "," + kavychki(pochta) + "]";
        otvet(ob, 200, HTML, nachalo + "<h1>Вход выполнен</h1><p>Вернитесь в браузер.</p><script>var akkaunt = "
                + akkaunt.replace("<", "\\u003c") + ";\nif (window.gramMost) {\n"
                + "  gramMost.onmessage = function () { location.href = 'gram://sinhr'; };\n"
                + "  gramMost.postMessage(JSON.stringify({id: 1, imya: 'akkaunt', a: akkaunt}));\n}</script></body></html>");
    }

    /** Строковое поле плоского JSON (значения без \\u-экранирования: hex и base64). */
    static String pole(String json, String imya) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"" + imya + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder h = new StringBuilder();
        for (byte x : b) h.append(String.format("%02x", x));
        return h.toString();
    }

    static String kavychki(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 32) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static void otvet(HttpExchange ob, int kod, String tip, String telo) throws IOException {
        otvet(ob, kod, tip, telo.getBytes(StandardCharsets.UTF_8));
    }

    static void otvet(HttpExchange ob, int kod, String tip, byte[] telo) throws IOException {
        ob.getResponseHeaders().set("Content-Type", tip);
        boolean head = "HEAD".equals(ob.getRequestMethod());
        ob.sendResponseHeaders(kod, head ? -1 : telo.length == 0 ? -1 : telo.length);
        try (OutputStream os = ob.getResponseBody()) {
            if (!head) os.write(telo);
        }
    }
}
