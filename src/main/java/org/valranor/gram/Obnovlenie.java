/*
 * Checks for a newer app build, downloads it and hands it to the system installer. proverit
 * fetches a small JSON manifest on a background thread, trying the mirror base first and then the
 * main base. Back on the UI thread it compares android.kod with the installed version code, fills
 * the static window fields and shows the update window of Glavnaya. Button answers arrive in
 * naOtvet, which can start skachatIUstanovit: it downloads with a size cap, checks length and
 * SHA-256, writes the file to the cache directory and calls ustanovit. The idet and kachaem flags
 * keep checks and downloads from overlapping.
 */
package org.valranor.gram;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

// Самообновление: фоновая проверка раз в час или по кнопке, скачивание с проверкой размера и SHA-256, установка через системный установщик и FileProvider.
final class Obnovlenie {

    private Obnovlenie() {
    }

    // Зеркала: сначала Yandex Cloud, затем основной сайт.
    private static final String ZERKALO = System.getProperty("gram.zerkalo", "https://storage.yandexcloud.net/downloads.example/gram/dl/");
    /**
     * Main base URL, which can be overridden by a system property; it is the download fallback and
     * one of the two prefixes imyaFajla accepts.
     */
    private static final String RAZRESHENO = System.getProperty("gram.obnovlenie", "https://downloads.example/gram/dl/");
    private static final String ADRES = RAZRESHENO + "latest.json";
    /**
     * One hour in milliseconds (3,600,000): the minimum gap between automatic checks.
     */
    private static final long INTERVAL = 60L * 60 * 1000;
    /**
     * Three hours (10,800,000 ms): how long a "later" answer hides the automatic prompt for the
     * same kod.
     */
    private static final long OTLOZHIT = 3L * 60 * 60 * 1000;
    /**
     * 200 MiB (209,715,200 bytes): the largest declared size a download may have.
     */
    private static final long MAKS_RAZMER = 200L * 1024 * 1024;

    /**
     * Receives a 0..100 percent from skachat, called on the download thread.
     */
    interface Progress {
        void na(int percent);
    }

    /**
     * True while a manifest check is in flight; it is set before the thread starts and cleared on
     * the UI thread.
     */
    private static volatile boolean idet;
    /**
     * True from the start of a download until its result is posted back to the UI thread.
     */
    private static volatile boolean kachaem;
    private static JSONObject anOkna;
    private static long kodOkna;
    private static String versiyaOkna = "";
    private static long razmerOkna;
    /**
     * Window state, one of "predlozhenie", "kachaju" or "oshibka"; the window fields are read
     * together by dannyeOkna.
     */
    private static String state = "predlozhenie";
    private static int progress;
    private static String oshibkaOkna = "";
    private static JSONArray punktyOkna = new JSONArray();

    /**
     * vruchnuyu marks a manual check, which bypasses the hourly gate and the "later" skip and
     * reports the outcome with a toast.
     */
    static void proverit(Activity activity, boolean vruchnuyu) {
        if (idet) {
            return;
        }
        SharedPreferences sp = activity.getSharedPreferences("obnovlenie", Activity.MODE_PRIVATE);
        // "t" holds the last successful check. A call 30 minutes later gives 1,800,000 < 3,600,000
        // and returns without fetching.
        if (!vruchnuyu && System.currentTimeMillis() - sp.getLong("t", 0) < INTERVAL) {
            return;
        }
        idet = true;
        new Thread(() -> {
            JSONObject doc = null;
            String err = null;
            try {
                // The minute count changes the query string once a minute, so any cache in between
                // sees a new URL.
                String suffix = "latest.json?t=" + (System.currentTimeMillis() / 60000L);
                try {
                    // The manifest is capped at 256 KiB. Any mirror failure, whether a non-200
                    // answer, a timeout or bad JSON, falls back to the main base.
                    doc = new JSONObject(new String(skachat(ZERKALO + suffix, 256 * 1024, null), "UTF-8"));
                } catch (Exception primary) {
                    doc = new JSONObject(new String(skachat(RAZRESHENO + suffix, 256 * 1024, null), "UTF-8"));
                }
                // Stored only on success, so a failed automatic check is retried on the next call
                // instead of waiting an hour.
                sp.edit().putLong("t", System.currentTimeMillis()).apply();
            } catch (Exception e) {
                err = ponyatno(e);
            }
            String poshibka = err;
            JSONObject dataFinal = doc;
            activity.runOnUiThread(() -> {
                // Cleared before the finishing check, so a closed activity does not leave later
                // checks locked out.
                idet = false;
                if (activity.isFinishing()) {
                    return;
                }
                if (dataFinal == null) {
                    if (vruchnuyu) {
                        Toast.makeText(activity, Yazyk.t("Не удалось проверить обновления: ") + poshibka, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                JSONObject android = dataFinal.optJSONObject("android");
                long kod = android != null ? android.optLong("kod", 0) : 0;
                // Both a missing android block and a kod no greater than the installed one mean
                // there is nothing to offer. When svojKod fails it returns Long.MAX_VALUE, so this
                // branch is taken.
                if (android == null || kod <= svojKod(activity)) {
                    if (vruchnuyu) {
                        Toast.makeText(activity, Yazyk.t("У вас последняя версия"), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // An automatic check stays quiet if this same kod got "later" less than three
                // hours ago.
                if (!vruchnuyu && sp.getLong("propustit", 0) == kod
                        && System.currentTimeMillis() - sp.getLong("propustit-t", 0) < OTLOZHIT) {
                    return;
                }
                if (!(activity instanceof Glavnaya)) {
                    return;
                }
                Glavnaya glavnaya = (Glavnaya) activity;
                // During a download, a manual check re-shows the live progress window without
                // resetting any fields.
                if (kachaem) {
                    if (vruchnuyu) {
                        glavnaya.okno().pokazat(dannyeOkna(), otvet -> naOtvet(glavnaya, otvet));
                    }
                    return;
                }
                // An automatic check never replaces a window that is already visible.
                if (!vruchnuyu && glavnaya.okno().vidno()) {
                    return;
                }
                // The version text comes from the android block, then the top level, then "?".
                versiyaOkna = android.optString("versiya", dataFinal.optString("versiya", "?"));
                razmerOkna = android.optLong("razmer", 0);
                // Items come from the android block when it has a punkty key, otherwise from the
                // top level.
                punktyOkna = punkty(android.has("punkty") ? android : dataFinal);
                anOkna = android;
                kodOkna = kod;
                state = "predlozhenie";
                progress = 0;
                oshibkaOkna = "";
                glavnaya.okno().pokazat(dannyeOkna(), otvet -> naOtvet(glavnaya, otvet));
            });
        }).start();
    }

    // Данные окна: версия, размер, пункты, состояние и процент скачивания.
    private static JSONObject dannyeOkna() {
        // Whole MiB with a floor of 1: 15,000,000 bytes / 1,048,576 = 14.3, which gives 14, and a
        // size of 0 still shows 1.
        JSONObject d = new JSONObject();
        try {
            d.put("tip", "obnovlenie").put("versiya", versiyaOkna)
                    .put("razmerMb", Math.max(1, Math.round(razmerOkna / (1024.0 * 1024.0))))
                    .put("punkty", punktyOkna).put("sostoyanie", state)
                    .put("progress", progress).put("oshibka", oshibkaOkna);
        } catch (Exception ignored) {
        }
        return d;
    }

    // Пункты для человека: сначала punkty, иначе пункты из zametki.
    private static JSONArray punkty(JSONObject info) {
        // A ready punkty list yields at most 4 non-blank items, each cut to 60 chars. Without it,
        // up to 3 items are taken from zametki.
        JSONArray arr = new JSONArray();
        JSONArray gotovye = info.optJSONArray("punkty");
        if (gotovye != null) {
            for (int i = 0; i < gotovye.length() && arr.length() < 4; i++) {
                String punkt = gotovye.optString(i, "").trim();
                if (!punkt.isEmpty()) {
                    arr.put(punkt.length() > 60 ? punkt.substring(0, 60) : punkt);
                }
            }
            return arr;
        }
        // Splits after a period or semicolon plus whitespace, or at a comma plus spaces before a
        // capital letter or «. "Faster tabs. Fixed crash, New menu" gives three items.
        for (String chast : info.optString("zametki", "").split("[.;]\\s+|,\\s+(?=[А-ЯA-Z«])")) {
            String punkt = chast.trim().replaceAll("[.;]$", "");
            // Pieces shorter than 3 or longer than 48 chars are dropped, not truncated.
            if (punkt.length() > 2 && punkt.length() <= 48 && arr.length() < 3) {
                arr.put(punkt);
            }
        }
        return arr;
    }

    // Ответы кнопок окна обновления.
    private static void naOtvet(Glavnaya glavnaya, String otvet) {
        // "eshche" is the retry after an error and starts the same download as "obnovit";
        // skachatIUstanovit itself ignores calls while kachaem is set.
        switch (otvet) {
            case "obnovit":
            case "eshche":
                if (anOkna != null) {
                    skachatIUstanovit(glavnaya, anOkna);
                }
                break;
            case "pozzhe":
            case "pozzhe-ili-zakryt":
                // Выбор «позже» переживает перезапуск; окно ошибки при закрытии можно показать снова сразу.
                if (!kachaem && !"oshibka".equals(state)) {
                    glavnaya.getSharedPreferences("obnovlenie", Activity.MODE_PRIVATE).edit()
                            .putLong("propustit", kodOkna)
                            .putLong("propustit-t", System.currentTimeMillis()).apply();
                }
                glavnaya.okno().skryt();
                break;
            case "vruchnuyu":
                glavnaya.okno().skryt();
                // Opens the file from the mirror in a new tab, but only when its name passes
                // imyaFajla.
                String fail = imyaFajla(anOkna);
                if (fail != null) {
                    glavnaya.novayaVkladka(ZERKALO + fail, true, null);
                }
                break;
            default:
                glavnaya.okno().skryt();
                break;
        }
    }

    // Разрешены только файлы прямо с нашего домена — защита даже если latest.json подменят.
    private static String imyaFajla(JSONObject info) {
        // The url must start with one of the two bases, and the rest must be a bare name: a base
        // plus "gram-1.2.apk" gives "gram-1.2.apk", while a base plus "x/y.apk" gives null because
        // of the slash.
        if (info == null) {
            return null;
        }
        String url = info.optString("url", "");
        String fail = url.startsWith(ZERKALO) ? url.substring(ZERKALO.length())
                : url.startsWith(RAZRESHENO) ? url.substring(RAZRESHENO.length()) : null;
        return fail != null && fail.matches("[A-Za-z0-9._-]+") && !fail.contains("..") ? fail : null;
    }

    private static long svojKod(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older systems fall back to the int
            // versionCode.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return Long.MAX_VALUE; // не смогли узнать своё — не трогаем обновления
        }
    }

    /**
     * Validation runs before any state changes: a usable file name, a 64-char hash, and a size
     * above 0 and no more than MAKS_RAZMER.
     */
    private static void skachatIUstanovit(Glavnaya glavnaya, JSONObject info) {
        if (kachaem) {
            return;
        }
        String url = info.optString("url", "");
        // Lowercased because the computed digest below is written in lowercase hex.
        String hesh = info.optString("sha256", "").toLowerCase();
        long razmer = info.optLong("razmer", 0);
        String fail = imyaFajla(info);
        if (fail == null || hesh.length() != 64 || razmer <= 0 || razmer > MAKS_RAZMER) {
            Toast.makeText(glavnaya, Yazyk.t("Файл обновления не прошёл проверку"), Toast.LENGTH_LONG).show();
            return;
        }
        kachaem = true;
        state = "kachaju";
        progress = 0;
        oshibkaOkna = "";
        glavnaya.okno().pokazat(dannyeOkna(), otvet -> naOtvet(glavnaya, otvet));
        // The one-element array lets the lambda remember the last percent, so only changes post a
        // UI update, even though each 64 KiB chunk reports.
        int[] proshlo = {-1};
        Progress pokazatProgress = p -> {
            if (p == proshlo[0]) {
                return;
            }
            proshlo[0] = p;
            glavnaya.runOnUiThread(() -> {
                progress = p;
                glavnaya.okno().obnovit(dannyeOkna());
            });
        };
        new Thread(() -> {
            File apk = null;
            String err = null;
            try {
                byte[] bytes;
                try {
                    // The cast is in range because razmer is at most 200 MiB. With razmer
                    // 10,000,000 the limit is 10,000,001, and 5,000,000 bytes read reports 50%.
                    bytes = skachat(ZERKALO + fail, (int) razmer + 1, pokazatProgress, razmer);
                    if (bytes.length != razmer) {
                        throw new Exception(Yazyk.t("размер не совпал"));
                    }
                } catch (Exception primary) {
                    // A mirror failure, including a wrong length, restarts the whole download from
                    // the main base, so the percent starts again from low values.
                    bytes = skachat(RAZRESHENO + fail, (int) razmer + 1, pokazatProgress, razmer);
                }
                if (bytes.length != razmer) {
                    throw new Exception(Yazyk.t("размер не совпал"));
                }
                StringBuilder hex = new StringBuilder();
                // Each byte becomes two lowercase hex digits, giving 64 characters to compare with
                // hesh.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                    hex.append(String.format("%02x", b));
                }
                if (!hex.toString().equals(hesh)) {
                    throw new Exception(Yazyk.t("контрольная сумма не совпала"));
                }
                // The folder is emptied before writing, so only the freshly verified file remains,
                // under a fixed name.
                File papka = new File(glavnaya.getCacheDir(), "obnovlenie");
                papka.mkdirs();
                for (File staryj : papka.listFiles() == null ? new File[0] : papka.listFiles()) {
                    staryj.delete(); // удаляем прежние файлы обновления
                }
                apk = new File(papka, "gram-browser.apk");
                try (FileOutputStream out = new FileOutputStream(apk)) {
                    out.write(bytes);
                }
            } catch (Exception e) {
                err = ponyatno(e);
            }
            String poshibka = err;
            File apkFinal = apk;
            glavnaya.runOnUiThread(() -> {
                // Cleared even if the activity is finishing, so a later attempt is not blocked.
                kachaem = false;
                if (poshibka != null || apkFinal == null) {
                    if (glavnaya.isFinishing()) {
                        return;
                    }
                    // In the "oshibka" state a "later" or close answer records no skip, so the
                    // offer can return at once.
                    state = "oshibka";
                    oshibkaOkna = poshibka == null ? Yazyk.t("неизвестная ошибка") : poshibka;
                    glavnaya.okno().pokazat(dannyeOkna(), otvet -> naOtvet(glavnaya, otvet));
                    return;
                }
                state = "predlozhenie";
                progress = 0;
                glavnaya.okno().skryt();
                ustanovit(glavnaya, apkFinal);
            });
        }).start();
    }

    private static void ustanovit(Activity activity, File apk) {
        // From Android O the app needs permission to request installs. The user is sent to that
        // settings screen, and "t" and "propustit" are reset so the next automatic check runs and
        // offers the update again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(activity, Yazyk.t("Разрешите установку из этого приложения и нажмите «Обновить» ещё раз"), Toast.LENGTH_LONG).show();
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception ignored) {
            }
            activity.getSharedPreferences("obnovlenie", Activity.MODE_PRIVATE).edit()
                    .putLong("t", 0).putLong("propustit", 0).apply();
            return;
        }
        // FileProvider turns the cache file into a content URI under this authority, and the
        // read-grant flag lets the installer open it.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".faily", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, Yazyk.t("Не открылась установка: ") + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns failures into user text: timeouts and unknown hosts get their own messages, an
     * IOException whose message has no Cyrillic letter gets a generic one, and any other exception
     * returns its own message.
     */
    private static String ponyatno(Exception e) {
        if (e instanceof SocketTimeoutException) {
            return Yazyk.t("сервер не ответил вовремя — проверьте интернет или включите защиту и повторите");
        }
        if (e instanceof UnknownHostException) {
            return Yazyk.t("нет интернета");
        }
        if (e instanceof IOException && (e.getMessage() == null || !e.getMessage().matches(".*[а-яА-Я].*"))) {
            return Yazyk.t("связь оборвалась — повторите позже");
        }
        return e.getMessage() == null ? Yazyk.t("неизвестная ошибка") : e.getMessage();
    }

    /**
     * Overload for callers without a known total; passing 0 turns off progress reports.
     */
    private static byte[] skachat(String url, int limit, Progress pokazat) throws Exception {
        return skachat(url, limit, pokazat, 0);
    }

    /**
     * Redirects are not followed, so any answer other than 200, including a 3xx, fails and lets
     * callers try the other base. Connect waits up to 15 s and each read up to 45 s.
     */
    private static byte[] skachat(String url, int limit, Progress pokazat, long otmetitProgress) throws Exception {
        HttpURLConnection cx = (HttpURLConnection) new URL(url).openConnection();
        cx.setConnectTimeout(15_000);
        cx.setReadTimeout(45_000);
        cx.setInstanceFollowRedirects(false);
        cx.setRequestProperty("Cache-Control", "no-cache"); // свежее, а не кэш прокси
        try {
            if (cx.getResponseCode() != 200) {
                throw new Exception(Yazyk.t("сервер ответил ") + cx.getResponseCode());
            }
            try (InputStream in = cx.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] bytes = new byte[65536];
                long vsego = 0;
                // The loop ends when read returns -1 at end of stream.
                for (int n; (n = in.read(bytes)) > 0; ) {
                    vsego += n;
                    // The count is checked before writing, so an oversized body is aborted without
                    // storing the chunk that crossed the limit.
                    if (vsego > limit) {
                        throw new Exception(Yazyk.t("файл больше ожидаемого"));
                    }
                    out.write(bytes, 0, n);
                    if (pokazat != null && otmetitProgress > 0) {
                        // Capped at 100 in case more bytes arrive than the declared total.
                        pokazat.na((int) Math.min(100, vsego * 100 / otmetitProgress));
                    }
                }
                return out.toByteArray();
            }
        } finally {
            // Runs on success and on every failure, including the non-200 throw.
            cx.disconnect();
        }
    }
}
