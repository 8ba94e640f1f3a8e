// Stand-in for the outside servers the browser talks to; not the real services.
// Serves: search suggestions (/suggest?part=Q answers [Q,[lines of slova.txt that start with Q]]),
// and files under a site folder (GET/HEAD; default sajt/ beside this file): the TON global config
// /global.config.json and the update site /gram/dl/ (latest.json and the APKs as they lie there).
// Run from the project root: java stubs/server/Server.java PORT [SITE_FOLDER]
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
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class Server {
    static final Path ZDES = Paths.get(System.getProperty("jdk.launcher.sourcefile", "stubs/server/Server.java"))
            .toAbsolutePath().getParent();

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
