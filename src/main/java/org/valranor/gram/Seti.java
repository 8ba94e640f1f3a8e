/*
 * Turns address-bar input into a URL or a search URL for the selected engine, fetches search
 * suggestions through a small shared cache, and serves WebView GET and HEAD requests through an
 * HTTP proxy on 127.0.0.1. The key in poiskovik drives vKomIskat, poisk, vAdres and podskazki, and
 * an unknown key falls back to the first POISKOVIKI row. vAdres tries its patterns in a fixed
 * order, so input matching several is classified by the first. cherezYadro uses tonHost to decide
 * which redirects it follows itself and which it hands to WebView, and keeps cookies in step with
 * the WebView CookieManager.
 */
package org.valranor.gram;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Адресная строка, поиск, подсказки и запросы через локальное ядро.
 */
final class Seti {
    /**
     * Only static members, so no instance is ever created.
     */
    private Seti() {}

    /** Зоны TON-адресов. */
    static final String[] TON_ZONY = {".ton", ".gram", ".adnl", ".bag"};

    /**
     * A host without whitespace or slashes that ends in one of the four zones, with an optional
     * port and path; "site.ton:8080/a" matches.
     */
    private static final Pattern TON_ADRES = Pattern.compile(
            "^[^\\s/]+\\.(ton|gram|adnl|bag)(:\\d+)?(/\\S*)?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern LOKALNYJ = Pattern.compile(
            "^(localhost|\\d{1,3}(\\.\\d{1,3}){3})(:\\d+)?(/\\S*)?$", Pattern.CASE_INSENSITIVE);
    /**
     * The last label needs at least two Latin or Cyrillic letters: "example.com" matches, while
     * "a.b" and "1.2" fall through to search.
     */
    private static final Pattern DOMEN = Pattern.compile(
            "^[^\\s/]+\\.[a-zа-яё]{2,}(:\\d+)?(/\\S*)?$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * DOTALL lets the match run across embedded line breaks; only http and https count as a
     * scheme.
     */
    private static final Pattern SHEMA = Pattern.compile(
            "^(https?)://.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Поисковые системы. Каждая — {ключ, имя, имя для фразы «искать в …»,
     * адрес поиска (запрос дописывается в конец), адрес подсказок
     * (запрос дописывается в конец)}.
     */
    static final String[][] POISKOVIKI = {
            {"yandex",     "Яндекс",     "Яндексе",     "https://yandex.ru/search/?text=",
                    "https://suggest.yandex.ru/suggest-ff.cgi?uil=ru&part="},
            {"google",     "Google",     "Google",      "https://www.google.com/search?q=",
                    "https://suggestqueries.google.com/complete/search?client=firefox&ie=utf-8&oe=utf-8&q="},
            {"duckduckgo", "DuckDuckGo", "DuckDuckGo",  "https://duckduckgo.com/?q=",
                    "https://duckduckgo.com/ac/?type=list&q="},
            {"bing",       "Bing",       "Bing",        "https://www.bing.com/search?q=",
                    "https://api.bing.com/osjson.aspx?query="}
    };

    /** Ключ выбранной поисковой системы. */
    static volatile String poiskovik = "yandex";

    /** Лежит ли хост в одной из TON-зон (точка в конце не мешает). */
    static boolean tonHost(String host) {
        if (host == null) return false;
        String h = host.toLowerCase(Locale.ROOT);
        // Example: "Site.TON." becomes "site.ton", which ends with ".ton" and is longer than it,
        // so the result is true; a bare ".ton" is false.
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        for (String zona : TON_ZONY) if (h.endsWith(zona) && h.length() > zona.length()) return true;
        return false;
    }

    /** Запись системы по ключу; для неизвестного ключа — первая. */
    static String[] poiskovik(String kljuch) {
        // The comparison is exact and case-sensitive.
        for (String[] p : POISKOVIKI) if (p[0].equals(kljuch)) return p;
        return POISKOVIKI[0];
    }

    /** Есть ли система с таким ключом. */
    static boolean estPoiskovik(String kljuch) {
        for (String[] p : POISKOVIKI) if (p[0].equals(kljuch)) return true;
        return false;
    }

    static String vKomIskat() {
        // The engine's word for the "search in …" phrase is passed through Yazyk.t before display.
        return Yazyk.t(poiskovik(poiskovik)[2]);
    }

    static String poisk(String vopros) {
        // The query is form-encoded, so "a b" is appended as "a+b".
        return poiskovik(poiskovik)[3] + kod(vopros);
    }

    /**
     * Адрес для введённого в адресную строку; для пустого ввода — null,
     * для всего, что не похоже на адрес, — поиск выбранной системой.
     */
    static String vAdres(String vvod) {
        String v = vvod == null ? "" : vvod.trim();
        if (v.isEmpty()) return null;
        // A non-null result from Glavnaya.izGramAdresa takes priority over every pattern below.
        String gram = Glavnaya.izGramAdresa(v);
        if (gram != null) return gram;
        if (SHEMA.matcher(v).matches()) return v;
        // "about:" is matched case-insensitively and the input is returned unchanged.
        if (v.regionMatches(true, 0, "about:", 0, 6)) return v;
        // TON and local hosts get plain http, while other domains get https; anything left, such
        // as "hello world", becomes a search.
        if (TON_ADRES.matcher(v).matches()) return "http://" + v;
        if (LOKALNYJ.matcher(v).matches()) return "http://" + v;
        if (DOMEN.matcher(v).matches()) return "https://" + v;
        return poisk(v);
    }

    static boolean poiskLi(String adres) {
        if (adres == null) return false;
        // Checks every engine's search prefix, not only the selected one.
        for (String[] p : POISKOVIKI) if (adres.startsWith(p[3])) return true;
        return false;
    }

    static String kod(String s) {
        // On any exception the input comes back unencoded.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** Пределы подсказок: число, длина строки, длина запроса, размер кэша. */
    private static final int PODSKAZOK = 8;
    private static final int MAX_STROKA = 120;
    private static final int MAX_ZAPROS = 200;
    private static final int KESH = 300;

    /**
     * Timeouts in milliseconds for suggestion requests.
     */
    private static final int CONNECT = 2_000;
    private static final int READ = 2_500;

    /** Кэш подсказок: «ключ системы|запрос» -> список. */
    private static final Map<String, List<String>> kesh = new HashMap<>();

    /**
     * Подсказки выбранной системы к вводу. При ошибке — то, что успели
     * собрать.
     */
    static List<String> podskazki(String vvod) {
        String zapros = vvod == null ? "" : vvod.trim();
        List<String> vyhod = new ArrayList<>();
        // Empty input, input over 200 characters, or an http(s) URL returns an empty list without
        // touching the network.
        if (zapros.isEmpty() || zapros.length() > MAX_ZAPROS || SHEMA.matcher(zapros).matches())
            return vyhod;
        String[] p = poiskovik(poiskovik);
        // The query is lowercased, so "Abc" and "abc" with the same engine share one entry, for
        // example "google|abc".
        String kljuchKesha = p[0] + "|" + zapros.toLowerCase(Locale.ROOT);
        // The lookup holds the lock only briefly; the network call runs outside it, so two callers
        // may fetch the same key at once.
        synchronized (kesh) {
            List<String> bylo = kesh.get(kljuchKesha);
            if (bylo != null) return bylo;
        }
        HttpURLConnection svyaz = null;
        try {
            svyaz = (HttpURLConnection) new URL(p[4] + kod(zapros)).openConnection();
            svyaz.setConnectTimeout(CONNECT);
            svyaz.setReadTimeout(READ);
            // A non-200 answer returns an empty list and nothing is cached.
            if (svyaz.getResponseCode() != 200) return vyhod;
            Charset ks = kodirovka(svyaz.getContentType(), StandardCharsets.UTF_8);
            String tek;
            try (InputStream potok = svyaz.getInputStream()) {
                // The body is read through Yadro.chitat with a limit of 256 KiB.
                tek = new String(Yadro.chitat(potok, 256 * 1024), ks);
            }
            // The answer is read as a JSON array whose second element holds the suggestions, as in
            // ["abc",["abc def","abcd"]].
            JSONArray massiv = new JSONArray(tek).optJSONArray(1);
            if (massiv != null)
                for (int i = 0; i < massiv.length() && vyhod.size() < PODSKAZOK; i++) {
                    // Blank entries are skipped, long ones are cut to 120 characters, and
                    // collection stops at 8.
                    String s = massiv.optString(i, "").trim();
                    if (s.isEmpty()) continue;
                    if (s.length() > MAX_STROKA) s = s.substring(0, MAX_STROKA);
                    vyhod.add(s);
                }
            synchronized (kesh) {
                // Once the map holds more than 300 entries, it is emptied completely before the
                // new one is stored.
                if (kesh.size() > KESH) kesh.clear();
                kesh.put(kljuchKesha, vyhod);
            }
            return vyhod;
        } catch (Exception e) {
            // Timeouts, I/O errors and bad JSON return whatever was collected so far, and that
            // partial list is not cached.
            return vyhod;
        } finally {
            if (svyaz != null) svyaz.disconnect();
        }
    }

    /** Кодировка из Content-Type, иначе запасная. */
    static Charset kodirovka(String ct, Charset zapasnaya) {
        if (ct != null) for (String kusok : ct.split(";")) {
            kusok = kusok.trim();
            // Example: "text/html; charset=\"utf-8\"" has its quotes stripped before lookup; an
            // unknown name is ignored and the scan moves on, ending in the fallback.
            if (kusok.regionMatches(true, 0, "charset=", 0, 8))
                try { return Charset.forName(kusok.substring(8).replace("\"", "").trim()); }
                catch (Exception e) {}
        }
        return zapasnaya;
    }

    /**
     * GET и HEAD через HTTP-прокси ядра на 127.0.0.1:port. Переходы на
     * TON-адреса проходит сам (не больше шести), остальные отдаёт WebView
     * через meta refresh. При ошибке — null.
     */
    static WebResourceResponse cherezYadro(WebResourceRequest zapros, int port) {
        // A non-positive port or any method other than GET or HEAD gives null, and no proxy
        // connection is opened.
        if (port <= 0) return null;
        String metod = zapros.getMethod();
        if (!"GET".equalsIgnoreCase(metod)
                && !"HEAD".equalsIgnoreCase(metod)) return null;

        Uri adres = zapros.getUrl();
        String put = adres.getEncodedPath();
        // The URL is rebuilt with http whatever the original scheme, keeping the encoded
        // authority, the path (empty becomes "/") and the query, and dropping the fragment.
        String tek = "http://" + adres.getEncodedAuthority()
                + (put == null || put.isEmpty() ? "/" : put)
                + (adres.getEncodedQuery() != null ? "?" + adres.getEncodedQuery() : "");
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        CookieManager kuki = CookieManager.getInstance();

        // Only followed TON redirects are counted; after six of them the loop ends and null is
        // returned.
        int perehody = 0;
        while (perehody < 6) {
            HttpURLConnection svyaz;
            try {
                svyaz = (HttpURLConnection) new URL(tek).openConnection(proxy);
                svyaz.setRequestMethod(metod.toUpperCase(Locale.ROOT));
                svyaz.setConnectTimeout(5_000);
                svyaz.setReadTimeout(90_000);
                // Redirects are handled by hand so that TON hops stay on the proxy and the rest go
                // to WebView.
                svyaz.setInstanceFollowRedirects(false);

                for (Map.Entry<String, String> e : zapros.getRequestHeaders().entrySet()) {
                    String k = e.getKey();
                    if (k == null) continue;
                    // Without Accept-Encoding the connection negotiates and decodes compression
                    // itself, which is why Content-Encoding and Content-Length are not passed
                    // back; Host and Connection are left to the connection.
                    if (k.equalsIgnoreCase("Accept-Encoding")) continue;
                    if (k.equalsIgnoreCase("Host")) continue;
                    if (k.equalsIgnoreCase("Connection")) continue;
                    svyaz.setRequestProperty(k, e.getValue());
                }
                // Cookies are read for the current hop's URL, and Set-Cookie is stored against
                // that same URL, so cookies set during a TON redirect reach the next hop.
                String cook = kuki.getCookie(tek);
                if (cook != null && !cook.isEmpty())
                    svyaz.setRequestProperty("Cookie", cook);

                int kod = svyaz.getResponseCode();
                Map<String, String> zagolovki = new HashMap<>();
                for (Map.Entry<String, List<String>> e : svyaz.getHeaderFields().entrySet()) {
                    String k = e.getKey();
                    if (k == null) continue;
                    if (k.equalsIgnoreCase("Set-Cookie")) {
                        for (String znach : e.getValue()) kuki.setCookie(tek, znach);
                        continue;
                    }
                    if (k.equalsIgnoreCase("Content-Encoding")) continue;
                    if (k.equalsIgnoreCase("Content-Length")) continue;
                    if (k.equalsIgnoreCase("Transfer-Encoding")) continue;
                    if (k.equalsIgnoreCase("Connection")) continue;
                    // Repeated headers are joined into one value with ", ".
                    zagolovki.put(k, TextUtils.join(", ", e.getValue()));
                }

                // 304 has no Location: it goes to WebView as an answer, not as a redirect.
                if (kod >= 300 && kod < 400 && kod != 304) {
                    String kuda = svyaz.getHeaderField("Location");
                    svyaz.disconnect();
                    if (kuda == null) return null;
                    // Location is resolved against the current URL, so a relative "/next" works.
                    URL sled = new URL(new URL(tek), kuda);
                    if (tonHost(sled.getHost())) {
                        // переход внутри TON проходим сами
                        tek = "http://" + sled.getAuthority()
                                + (sled.getFile().isEmpty() ? "/" : sled.getFile());
                        perehody++;
                        continue;
                    }
                    // остальные переходы отдаём WebView
                    String meta = "<!doctype html><meta http-equiv=\"refresh\" content=\"0;url="
                            + sled.toString().replace("\"", "%22") + "\">";
                    return new WebResourceResponse("text/html", "utf-8", 200, "OK",
                            new HashMap<>(), new ByteArrayInputStream(meta.getBytes(StandardCharsets.UTF_8)));
                }

                // Codes of 400 and above read the error stream; a missing stream, as with HEAD,
                // becomes an empty one.
                InputStream potok = kod >= 400 ? svyaz.getErrorStream() : svyaz.getInputStream();
                if (potok == null) potok = new ByteArrayInputStream(new byte[0]);

                String mime = "application/octet-stream";
                String kodirovka = null;
                String ct = svyaz.getContentType();
                if (ct != null) {
                    // The MIME type is the part before the first ";", and the encoding stays null
                    // when no charset is given.
                    mime = ct.split(";")[0].trim();
                    Charset ks = kodirovka(ct, null);
                    if (ks != null) kodirovka = ks.name();
                }

                // пустую причину WebResourceResponse не принимает
                String prichina = svyaz.getResponseMessage();
                if (prichina == null || prichina.trim().isEmpty())
                    prichina = kod < 400 ? "OK" : "Error";

                // WebResourceResponse не принимает код вне 100–599
                if (kod < 100 || kod > 599) kod = 502;

                return new WebResourceResponse(mime, kodirovka, kod, prichina, zagolovki, potok);
            } catch (Exception e) {
                // Any failure, including a malformed Location, gives null.
                return null;
            }
        }
        return null;
    }
}
