/*
 * Saves files that web pages ask to download, and lists, opens, shares, deletes and retries them.
 * nachat sorts each request by URL kind. Blob URLs are fetched inside the page by injected
 * JavaScript whose JSON reply comes back through naBlob. Data URLs are decoded in place, hosts
 * that Seti.tonHost accepts are streamed through a local HTTP proxy, and other http(s) URLs go to
 * the system DownloadManager. The blob, data and proxy paths all end in sohranit, which writes to
 * MediaStore Downloads on Android 10+ or to a Downloads folder before that. spisok reports both
 * stores under "dm:" and "ms:" keys, which the other public methods take back.
 */
package org.valranor.gram;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class Zagruzki {

    private final Glavnaya mainActivity;

    /**
     * Blob URLs whose in-page fetch is still running, guarded by locking the set itself. naBlob
     * drops any reply whose URL it cannot remove from here, so each request is saved at most once.
     * If the same URL is requested twice before a reply arrives, the set holds it once, so only
     * the first reply is saved.
     */
    private final HashSet<String> zhdemBlob = new HashSet<>();

    /**
     * Page script that, for an anchor with a download attribute and a blob: or data: href, records
     * [href, download name] in window.__gramImya. It catches both real clicks (capture phase, via
     * closest) and script calls to HTMLAnchorElement.click. blob and data read the name back only
     * when the recorded href equals the URL being saved.
     */
    static final String SKRIPT_IMENI =
            "(function(){try{var z=function(a){try{if(a&&a.download&&/^(blob|data):/i.test(a.href))"
                    + "window.__gramImya=[a.href,a.download];}catch(e){}};"
                    + "document.addEventListener('click',function(e){var t=e.target;"
                    + "z(t&&t.closest?t.closest('a[download]'):null);},true);"
                    + "var c=HTMLAnchorElement.prototype.click;"
                    + "HTMLAnchorElement.prototype.click=function(){z(this);return c.apply(this,arguments);};"
                    + "}catch(e){}})();";

    Zagruzki(Glavnaya mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * The order of the checks matters: blob: and data: URLs are handled before parsing, and they
     * would otherwise fail the http/https scheme test below.
     */
    void nachat(Vkladka v, String url, String userAgent, String disposition, String mime) {
        if (url == null) {
            return;
        }
        if (url.startsWith("blob:")) {
            blob(v.wv, url);
            return;
        }
        if (url.startsWith("data:")) {
            data(v.wv, url, mime);
            return;
        }

        Uri uri = Uri.parse(url);
        // Name from URL, Content-Disposition and MIME, then cleaned; e.g. a Content-Disposition
        // filename of "a/b.pdf" becomes "a_b.pdf".
        String imya = chistoeImya(URLUtil.guessFileName(url, disposition, mime), mime);
        String skhema = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!skhema.equals("http") && !skhema.equals("https")) {
            mainActivity.tost(Yazyk.t("Этот тип загрузки не поддерживается"));
            return;
        }
        if (Seti.tonHost(uri.getHost())) {
            tonZagruzka(url, userAgent, imya, mime);
            return;
        }
        try {
            DownloadManager.Request zapros = new DownloadManager.Request(uri);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                zapros.addRequestHeader("Cookie", cookie);
            }
            if (userAgent != null) {
                zapros.addRequestHeader("User-Agent", userAgent);
            }
            // The tab's current page is sent as Referer only when it starts with "http", so it is
            // never a local or data page.
            String referer = v.url();
            if (referer != null && referer.startsWith("http")) {
                zapros.addRequestHeader("Referer", referer);
            }
            if (mime != null && !mime.isEmpty()) {
                zapros.setMimeType(mime);
            }
            zapros.setTitle(imya);
            zapros.setDescription("Gorilla Browser");
            zapros.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The public Downloads folder is used when writing there is possible; otherwise the
            // file goes to the app's own external folder and write permission is requested for
            // later downloads.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || mozhnoPisat()) {
                zapros.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, imya);
            } else {
                zapros.setDestinationInExternalFilesDir(mainActivity, Environment.DIRECTORY_DOWNLOADS, imya);
                poprositRazreshenie();
            }
            ((DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(zapros);
            mainActivity.tost(Yazyk.t("Загрузка: ") + imya);
        } catch (Exception e) {
            mainActivity.tost(Yazyk.t("Не удалось начать загрузку"));
        }
    }

    /**
     * Streams the file through the local proxy on mainActivity.yadro's port, on mainActivity.fon,
     * and saves it with sohranit; it gives up at once if the port is not positive or gotovo() is
     * false.
     */
    private void tonZagruzka(String url, String userAgent, String imya, String mime) {
        int port = mainActivity.yadro.port();
        if (!mainActivity.yadro.gotovo() || port <= 0) {
            mainActivity.tost(Yazyk.t("Сеть TON ещё подключается — попробуйте через несколько секунд"));
            return;
        }
        // This toast is shown directly because this line still runs on the caller's thread; the
        // results below are posted to mainActivity.ui from the background task.
        mainActivity.tost(Yazyk.t("Загрузка: ") + imya);
        mainActivity.fon.execute(() -> {
            HttpURLConnection conn = null;
            try {
                String plain = url.replaceFirst("(?i)^https://", "http://");
                conn = (HttpURLConnection) new URL(plain).openConnection(
                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(120000);
                if (userAgent != null) {
                    conn.setRequestProperty("User-Agent", userAgent);
                }
                String cookie = CookieManager.getInstance().getCookie(plain);
                if (cookie != null) {
                    conn.setRequestProperty("Cookie", cookie);
                }
                if (conn.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                String tip = mime;
                if (conn.getContentType() != null) {
                    // Parameters are dropped, e.g. "application/zip; charset=binary" gives
                    // "application/zip"; without a header the caller's mime is kept.
                    tip = conn.getContentType().split(";")[0].trim();
                }
                // The name is worked out again from the server's Content-Disposition, so it can
                // differ from the one shown in the start toast.
                String itogovoeImya = chistoeImya(URLUtil.guessFileName(plain,
                        conn.getHeaderField("Content-Disposition"), tip), tip);
                try (InputStream in = conn.getInputStream()) {
                    sohranit(itogovoeImya, tip, in);
                }
                mainActivity.ui.post(() -> mainActivity.tost(
                        Yazyk.t("Сохранено в «Загрузки»: ") + itogovoeImya));
            } catch (Exception e) {
                mainActivity.ui.post(() -> mainActivity.tost(
                        Yazyk.t("Не удалось скачать файл с TON-сайта")));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Needs mainActivity.estMostZagruzok. The URL is registered before the script runs, so a reply
     * cannot arrive unmatched. The page fetches the blob, reads it as a data URL and posts
     * {u,n,t,d}, or {u,o} with an error text.
     */
    private void blob(WebView wv, String url) {
        if (!mainActivity.estMostZagruzok) {
            mainActivity.tost(Yazyk.t("Сохранение этого файла не поддерживается "
                    + "— обновите «Android System WebView»"));
            return;
        }
        synchronized (zhdemBlob) {
            zhdemBlob.add(url);
        }
        String js = "(function(){var u=" + JSONObject.quote(url) + ";"
                + "var n=(window.__gramImya&&window.__gramImya[0]===u)?window.__gramImya[1]:'';"
                + "fetch(u).then(function(r){return r.blob();}).then(function(b){"
                + "var f=new FileReader();f.onload=function(){"
                + "gramZagruzka.postMessage(JSON.stringify({u:u,n:n,t:b.type,d:f.result}));};"
                + "f.onerror=function(){gramZagruzka.postMessage(JSON.stringify({u:u,o:'chtenie'}));};"
                + "f.readAsDataURL(b);})['catch'](function(e){"
                + "gramZagruzka.postMessage(JSON.stringify({u:u,o:String(e)}));});})();";
        wv.evaluateJavascript(js, null);
    }

    /**
     * Runs for each JSON reply; failed parsing, an unknown URL, an "o" error field or data without
     * a comma all end without saving.
     */
    void naBlob(String json) {
        String url;
        try {
            JSONObject msg = new JSONObject(json);
            url = msg.optString("u");
            synchronized (zhdemBlob) {
                if (!zhdemBlob.remove(url)) {
                    return;
                }
            }
            if (msg.has("o")) {
                mainActivity.tost(Yazyk.t("Не удалось сохранить файл"));
                return;
            }
            String tip = msg.optString("t", "");
            String imya = chistoeImya(msg.optString("n", ""), tip);
            // chistoeImya("", tip) is what it returns for an empty name ("fajl" plus the type's
            // extension), so the page gave no usable name and one is guessed from the URL and type.
            if (imya.equals(chistoeImya("", tip))) {
                imya = chistoeImya(URLUtil.guessFileName(url, null, tip), tip);
            }
            String data = msg.optString("d", "");
            // The data is a data URL such as "data:image/png;base64,iVBO…"; only the text after
            // the first comma is Base64-decoded.
            int zap = data.indexOf(',');
            if (zap < 0) {
                mainActivity.tost(Yazyk.t("Не удалось сохранить файл"));
                return;
            }
            byte[] bytes = Base64.decode(data.substring(zap + 1), Base64.DEFAULT);
            sohranitFonom(imya, tip, bytes);
        } catch (Exception e) {
            mainActivity.tost(Yazyk.t("Не удалось сохранить файл"));
        }
    }

    /**
     * Decodes a data: URL at once; a URL without a comma is silently ignored.
     */
    private void data(WebView wv, String url, String mime) {
        int zap = url.indexOf(',');
        if (zap < 0) {
            return;
        }
        String shapka = url.substring("data:".length(), zap);
        String telo = url.substring(zap + 1);
        // The header is the text between "data:" and the first comma; e.g.
        // "data:text/csv;base64,QQ==" gives type text/csv with Base64 body "QQ==".
        boolean base64 = shapka.toLowerCase(Locale.ROOT).endsWith(";base64");
        String tip = shapka.split(";")[0];
        if (tip.isEmpty()) {
            // An empty type, as in "data:,Hi", falls back to the caller's mime or text/plain.
            tip = mime == null ? "text/plain" : mime;
        }
        byte[] bytes;
        try {
            bytes = base64
                    ? Base64.decode(telo, Base64.DEFAULT)
                    : URLDecoder.decode(telo.replace("+", "%2B"), "UTF-8")
                    .getBytes("UTF-8");
        } catch (Exception e) {
            mainActivity.tost(Yazyk.t("Не удалось сохранить файл"));
            return;
        }
        // URLs over 200 000 characters are not embedded in the script. The empty string cannot
        // match a recorded href, which always starts with blob: or data:, so such files get the
        // default name.
        String kand = url.length() > 200_000 ? "" : url;
        String tipFajla = tip;
        wv.evaluateJavascript("(window.__gramImya&&window.__gramImya[0]==="
                + JSONObject.quote(kand) + ")?window.__gramImya[1]:''", rez -> {
            String imya = "";
            try {
                // evaluateJavascript returns the result as JSON text, e.g. "\"report.pdf\"", which
                // the tokenizer turns back into report.pdf; any parse failure leaves the name
                // empty.
                imya = new JSONTokener(rez).nextValue().toString();
            } catch (Exception ignored) {
            }
            sohranitFonom(chistoeImya(imya, tipFajla), tipFajla, bytes);
        });
    }

    /**
     * Moves the write to mainActivity.fon and posts the outcome toast to mainActivity.ui; bytes
     * are held in memory until then.
     */
    private void sohranitFonom(String imya, String mime, byte[] bytes) {
        mainActivity.fon.execute(() -> {
            try {
                sohranit(imya, mime, new ByteArrayInputStream(bytes));
                mainActivity.ui.post(() -> mainActivity.tost(
                        Yazyk.t("Сохранено в «Загрузки»: ") + imya));
            } catch (Exception e) {
                mainActivity.ui.post(() -> mainActivity.tost(
                        Yazyk.t("Не удалось сохранить файл")));
            }
        });
    }

    /**
     * The stored type comes from the file's extension first and the given mime second. The caller
     * owns and closes iz.
     */
    private void sohranit(String imya, String mime, InputStream iz) throws IOException {
        String tip = tipPoImeni(imya, mime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver cr = mainActivity.getContentResolver();
            ContentValues znacheniya = new ContentValues();
            znacheniya.put(MediaStore.Downloads.DISPLAY_NAME, imya);
            znacheniya.put(MediaStore.Downloads.MIME_TYPE, tip);
            znacheniya.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // IS_PENDING 1 hides the row while it is written; spisok lists only rows with
            // IS_PENDING 0, so partial files never appear there.
            znacheniya.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, znacheniya);
            if (uri == null) {
                throw new IOException(Yazyk.t("нет доступа к «Загрузкам»"));
            }
            try (OutputStream v = cr.openOutputStream(uri)) {
                if (v == null) {
                    throw new IOException(Yazyk.t("нет доступа к файлу"));
                }
                kopirovat(iz, v);
            } catch (IOException e) {
                // An IOException while writing deletes the inserted row so no empty or partial
                // entry stays behind, then it is rethrown to the caller's toast.
                cr.delete(uri, null, null);
                throw e;
            }
            znacheniya.clear();
            znacheniya.put(MediaStore.Downloads.IS_PENDING, 0);
            cr.update(uri, znacheniya, null, null);
        } else {
            File papka = mozhnoPisat()
                    ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    : mainActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (papka == null) {
                throw new IOException(Yazyk.t("нет папки загрузок"));
            }
            papka.mkdirs();
            // The pre-Q path picks a free name itself so an existing file is never overwritten.
            File fajl = unikalnyj(papka, imya);
            try (OutputStream v = new FileOutputStream(fajl)) {
                kopirovat(iz, v);
            }
            // Registering the finished file with DownloadManager makes it appear in spisok under a
            // "dm:" key; a failure here is ignored because the file is already written.
            try {
                ((DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE))
                        .addCompletedDownload(fajl.getName(), "Gorilla Browser", true,
                                tip, fajl.getAbsolutePath(), fajl.length(), true);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies in 64 KiB chunks until read reports end of stream; neither stream is closed here.
     */
    private static void kopirovat(InputStream iz, OutputStream v) throws IOException {
        byte[] bufer = new byte[65536];
        int kol;
        while ((kol = iz.read(bufer)) > 0) {
            v.write(bufer, 0, kol);
        }
    }

    /**
     * Returns the name unchanged if free, else "report (1).pdf" up to "report (999).pdf", then a
     * millisecond timestamp. A dot at index 0 is not treated as an extension start, and the split
     * uses the last dot, so "a.tar.gz" becomes "a.tar (1).gz".
     */
    private static File unikalnyj(File papka, String imya) {
        File fajl = new File(papka, imya);
        if (!fajl.exists()) {
            return fajl;
        }
        int tchk = imya.lastIndexOf('.');
        String osn = tchk > 0 ? imya.substring(0, tchk) : imya;
        String ras = tchk > 0 ? imya.substring(tchk) : "";
        for (int n = 1; n < 1000; n++) {
            fajl = new File(papka, osn + " (" + n + ")" + ras);
            if (!fajl.exists()) {
                return fajl;
            }
        }
        return new File(papka, osn + "-" + System.currentTimeMillis() + ras);
    }

    static String chistoeImya(String imya, String mime) {
        String s = imya == null ? "" : imya.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]+", "_").trim();
        while (s.startsWith(".")) {
            s = s.substring(1);
        }
        // Keeping the last 120 characters keeps the extension when a long name is cut.
        if (s.length() > 120) {
            s = s.substring(s.length() - 120);
        }
        if (s.isEmpty()) {
            s = "fajl";
        }
        // An extension is added only when the name has no dot at all, e.g. ("..",
        // "application/pdf") becomes "fajl.pdf".
        if (s.indexOf('.') < 0 && mime != null && !mime.isEmpty()) {
            String ras = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (ras != null) {
                s = s + "." + ras;
            }
        }
        return s;
    }

    /**
     * Extension lookup is lowercased, so "Photo.JPG" gives image/jpeg; unknown or missing
     * extensions fall back to rezerv, then application/octet-stream.
     */
    private static String tipPoImeni(String imya, String rezerv) {
        int tchk = imya.lastIndexOf('.');
        if (tchk > 0) {
            String tip = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    imya.substring(tchk + 1).toLowerCase(Locale.ROOT));
            if (tip != null) {
                return tip;
            }
        }
        if (rezerv != null && !rezerv.isEmpty()) {
            return rezerv;
        }
        return "application/octet-stream";
    }

    /**
     * Always true from Android 10 on, where scoped storage is used; below it, it depends on the
     * granted write permission.
     */
    private boolean mozhnoPisat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || mainActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds one list from two sources, each in its own try, so a failed DownloadManager query
     * still lets the MediaStore rows through. Every entry has the same fields: key, name, type,
     * total and received bytes, time in milliseconds, host and status.
     */
    JSONArray spisok() {
        JSONArray out = new JSONArray();
        DownloadManager dm = (DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor kur = dm.query(new DownloadManager.Query())) {
            while (kur != null && kur.moveToNext()) {
                int status = kur.getInt(kur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                // Successful, failed and paused map to their own states; every other status,
                // pending or running, is reported as "idet".
                String s = status == DownloadManager.STATUS_SUCCESSFUL ? "gotovo"
                        : status == DownloadManager.STATUS_FAILED ? "oshibka"
                        : status == DownloadManager.STATUS_PAUSED ? "pauza" : "idet";
                String uri = kur.getString(kur.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
                String host = "";
                try {
                    host = uri == null ? "" : Uri.parse(uri).getHost();
                } catch (Exception ignored) {
                }
                out.put(new JSONObject()
                        .put("k", "dm:" + kur.getLong(kur.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)))
                        .put("imya", kur.getString(kur.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)))
                        .put("mime", kur.getString(kur.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE)))
                        .put("vsego", kur.getLong(kur.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)))
                        .put("poluch", kur.getLong(kur.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)))
                        .put("t", kur.getLong(kur.getColumnIndexOrThrow(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)))
                        .put("ist", host == null ? "" : host)
                        .put("status", s));
            }
        } catch (Exception ignored) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] stolb = {MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME,
                    MediaStore.Downloads.MIME_TYPE, MediaStore.Downloads.SIZE,
                    MediaStore.Downloads.DATE_ADDED};
            // Only rows owned by this package and fully written are listed, which matches what
            // sohranit creates on Android 10+.
            try (Cursor kur = mainActivity.getContentResolver().query(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, stolb,
                    MediaStore.Downloads.OWNER_PACKAGE_NAME + "=? AND "
                            + MediaStore.Downloads.IS_PENDING + "=0",
                    new String[]{mainActivity.getPackageName()}, null)) {
                while (kur != null && kur.moveToNext()) {
                    long len = kur.getLong(3);
                    out.put(new JSONObject()
                            .put("k", "ms:" + kur.getLong(0))
                            .put("imya", kur.getString(1))
                            .put("mime", kur.getString(2))
                            .put("vsego", len)
                            .put("poluch", len)
                            .put("t", kur.getLong(4) * 1000L)
                            .put("ist", "")
                            .put("status", "gotovo"));
                }
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /**
     * Turns a key such as "dm:42" into {content Uri, MIME type or null}. The number after the
     * three-character prefix is parsed first, so a malformed key or an unknown prefix returns
     * null.
     */
    private Object[] adres(String klyuch) {
        try {
            long id = Long.parseLong(klyuch.substring(3));
            if (klyuch.startsWith("dm:")) {
                DownloadManager dm = (DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = dm.getUriForDownloadedFile(id);
                if (uri == null) {
                    return null;
                }
                return new Object[]{uri, dm.getMimeTypeForDownloadedFile(id)};
            }
            if (klyuch.startsWith("ms:") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                return new Object[]{uri, mainActivity.getContentResolver().getType(uri)};
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    boolean otkryt(String klyuch) {
        Object[] a = adres(klyuch);
        if (a == null) {
            mainActivity.tost(Yazyk.t("Файл не найден — возможно, его удалили"));
            return false;
        }
        String mime = a[1] == null ? "*/*" : (String) a[1];
        // Without the install permission an APK cannot be opened, so the settings screen is shown
        // and false is returned; the user taps the file again afterwards.
        if ("application/vnd.android.package-archive".equals(mime)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !mainActivity.getPackageManager().canRequestPackageInstalls()) {
            mainActivity.tost(Yazyk.t("Разрешите установку из этого приложения и нажмите на файл ещё раз"));
            try {
                mainActivity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + mainActivity.getPackageName())));
            } catch (Exception ignored) {
            }
            return false;
        }
        // The read grant lets the receiving app open the content Uri; NEW_TASK is added to the
        // view intent.
        Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType((Uri) a[0], mime)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mainActivity.startActivity(i);
            return true;
        } catch (Exception e) {
            mainActivity.tost(Yazyk.t("Нет приложения, чтобы открыть этот файл"));
            return false;
        }
    }

    boolean podelitsya(String klyuch) {
        Object[] a = adres(klyuch);
        if (a == null) {
            mainActivity.tost(Yazyk.t("Файл не найден — возможно, его удалили"));
            return false;
        }
        // The file is shared as a stream Uri through a system chooser, with a read grant for the
        // chosen app.
        Intent i = new Intent(Intent.ACTION_SEND)
                .setType(a[1] == null ? "*/*" : (String) a[1])
                .putExtra(Intent.EXTRA_STREAM, (Uri) a[0])
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mainActivity.startActivity(Intent.createChooser(i, Yazyk.t("Поделиться файлом")));
            return true;
        } catch (Exception e) {
            mainActivity.tost(Yazyk.t("Не удалось поделиться"));
            return false;
        }
    }

    /**
     * Returns true only when the store removed at least one row; bad keys, unknown prefixes and
     * errors all give false.
     */
    boolean udalit(String klyuch) {
        try {
            long id = Long.parseLong(klyuch.substring(3));
            if (klyuch.startsWith("dm:")) {
                DownloadManager dm = (DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                return dm.remove(id) > 0;
            }
            if (klyuch.startsWith("ms:") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                return mainActivity.getContentResolver().delete(uri, null, null) > 0;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Only "dm:" entries with an http(s) source can be retried. The old entry is removed before
     * nachat starts a new one. Passing a null disposition means the name is guessed again from the
     * URL and the stored type.
     */
    boolean povtorit(String klyuch, Vkladka v, String userAgent) {
        if (!klyuch.startsWith("dm:")) {
            return false;
        }
        DownloadManager dm = (DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor kur = dm.query(new DownloadManager.Query()
                .setFilterById(Long.parseLong(klyuch.substring(3))))) {
            if (kur == null || !kur.moveToFirst()) {
                return false;
            }
            String url = kur.getString(kur.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
            String mime = kur.getString(kur.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE));
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                return false;
            }
            dm.remove(Long.parseLong(klyuch.substring(3)));
            nachat(v, url, userAgent, null, mime);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The permission request is made only below Android 10, where writing to the public Downloads
     * folder needs it.
     */
    private void poprositRazreshenie() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            mainActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        }
    }
}
