package org.valranor.gram;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*
 * Язык интерфейса приложения.
 *
 *  - Язык (ru/en/zh/th) хранится в SharedPreferences ("nastrojki", ключ "yazyk").
 *  - Переводы берутся из словарей рядом со страницами
 *    (assets/stranicy/obshchee/yazyki/): JSON {русская фраза: перевод}.
 *  - Нативный интерфейс переводим здесь: целую фразу или по частям
 *    подменяем русский текст по тому же словарю.
 *  - Встроенные страницы получают window.__gramYazyk с тем же словарём
 *    и perevod.js, который переводит видимый текст.
 */
final class Yazyk {

    // Поддерживаемые языки: код → название для показа (на самом языке).
    static final String[][] SPISOK = {
            {"ru", "Русский"},
            {"en", "English"},
            {"zh", "中文"},
            {"th", "ไทย"}
    };

    // Активный словарь RU → перевод.
    private static volatile String kod = "ru";
    /**
     * These fields are replaced as whole maps by ustanovit() and never modified after assignment.
     */
    private static volatile Map<String, String> slovar = Collections.emptyMap();
    // Тот же набор ключей, но в нижнем регистре: для совпадений без учёта регистра.
    private static volatile Map<String, String> malye = Collections.emptyMap();
    // Паттерн для перевода частей строк: ключи словаря отсортированы по убыванию длины,
    // а границы по буквам и цифрам Unicode не дают заменить подстроку внутри другого слова.
    private static volatile Pattern re = null;
    // Кэш скрипта со словарём текущего языка для страниц.
    private static volatile String skript = null;
    /* Есть ли в строке кириллица — только такие строки стоит переводить. */
    private static final Pattern KIR = Pattern.compile("[А-Яа-яЁё]");

    private Yazyk() {
    }

    static String kod() {
        return kod;
    }

    // Локаль языка интерфейса.
    static Locale locale() {
        if ("en".equals(kod)) return Locale.US;
        if ("zh".equals(kod)) return Locale.SIMPLIFIED_CHINESE;
        if ("th".equals(kod)) return new Locale("th", "TH");
        return new Locale("ru", "RU");
    }

    // Тег BCP-47 того же языка.
    static String bcp47() {
        if ("en".equals(kod)) return "en-US";
        if ("zh".equals(kod)) return "zh-CN";
        if ("th".equals(kod)) return "th-TH";
        return "ru-RU";
    }

    static boolean est(String code) {
        for (String[] l : SPISOK) if (l[0].equals(code)) return true;
        return false;
    }

    // Язык системы, если он поддерживается; для ряда языков СНГ — русский,
    // всё остальное — английский.
    static String izSistemy() {
        String kod = Locale.getDefault().getLanguage();
        // "iw" is the older code for Hebrew. Hebrew is not in SPISOK, so it still ends up as "en".
        if ("iw".equals(kod)) kod = "he";
        if (est(kod)) return kod;
        switch (kod) {
            case "be": // белорусский
            case "ky": // киргизский
            case "tg": // таджикский
            case "hy": // армянский
            case "az": // азербайджанский
            case "ka": // грузинский
            case "uk": // украинский
            case "kk": // казахский
            case "uz": // узбекский
            case "mo": // молдавский
                return "ru";
            default:
                return "en";
        }
    }

    // Начальная инициализация: язык берём из настроек, а если выбора ещё нет —
    // из языка системы, и сразу сохраняем его.
    static void zagruzit(Context context) {
        SharedPreferences sp = context.getSharedPreferences("nastrojki", Context.MODE_PRIVATE);
        String naznachit = sp.getString("yazyk", null);
        // A stored code that is no longer supported is treated as if no choice had been made.
        if (naznachit == null || !est(naznachit)) {
            /* Явного выбора нет — первый запуск. */
            naznachit = izSistemy();
            sp.edit().putString("yazyk", naznachit).apply();
        }
        ustanovit(context, naznachit);
    }

    // Сменить язык: подгружаем JSON-словарь из assets, строим regex и запоминаем выбор.
    static synchronized void ustanovit(Context context, String code) {
        // Unknown codes fall back to Russian.
        if (!est(code)) code = "ru";
        Map<String, String> newSlovar = new HashMap<>();
        Map<String, String> newMalye = new HashMap<>();
        Pattern newRe = null;
        // Russian needs no dictionary: slovar stays empty and re stays null, so t() returns text
        // unchanged.
        if (!"ru".equals(code)) {
            try {
                JSONObject obj = new JSONObject(chitat(context, "stranicy/obshchee/yazyki/" + code + ".json"));
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    String v = obj.optString(k, "");
                    // Empty translations are dropped, so they never blank out text.
                    if (!v.isEmpty()) {
                        newSlovar.put(k, v);
                        // Keys that differ only in case collapse into one entry here. The last one
                        // iterated wins.
                        newMalye.put(k.toLowerCase(Locale.ROOT), v);
                    }
                }
            } catch (Exception ignored) {
                // Не нашли или битый словарь — строки поедут как есть.
            }
            List<String> list = new ArrayList<>();
            // One-character keys stay out of the regex. They translate only as an exact
            // whole-phrase match.
            for (String k : newSlovar.keySet()) if (k.length() > 1) list.add(k);
            // Longest first, because alternation takes the first alternative that matches. A
            // longer phrase therefore wins over a key that is its prefix at the same position.
            Collections.sort(list, (a, b) -> b.length() - a.length());
            if (!list.isEmpty()) {
                StringBuilder sb = new StringBuilder("(?<![\\p{L}\\p{N}])(?:");
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) sb.append('|');
                    sb.append(Pattern.quote(list.get(i)));
                }
                sb.append(")(?![\\p{L}\\p{N}])");
                // Case-insensitive, so a match may differ in case from its key. t() resolves such
                // matches through malye.
                newRe = Pattern.compile(sb.toString(),
                        Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
            }
        }
        // Published only after everything is built. Clearing skript makes skriptStranic() rebuild
        // for the new language.
        slovar = newSlovar;
        malye = newMalye;
        re = newRe;
        kod = code;
        skript = null;
        context.getSharedPreferences("nastrojki", Context.MODE_PRIVATE)
                .edit().putString("yazyk", code).apply();
    }

    /*
     * Перевод одной строки интерфейса. Для русского и для строк без кириллицы
     * возвращает как есть. Сначала ищем всю фразу целиком, иначе
     * заменяем совпавшие со словарём фрагменты.
     */
    static String t(String text) {
        if (text == null || "ru".equals(kod) || text.isEmpty()) return text;
        if (!KIR.matcher(text).find()) return text;
        String trimmed = text.trim();
        String exact = slovar.get(trimmed);
        // replace() keeps the surrounding whitespace that trim() removed.
        if (exact != null) return text.replace(trimmed, exact);
        Pattern re = Yazyk.re;
        if (re == null) return text;
        Matcher m = re.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String word = m.group();
            String repl = slovar.get(word);
            if (repl == null) {
                repl = malye.get(word.toLowerCase(Locale.ROOT));
                if (repl != null && !repl.isEmpty()) {
                    // Only the first character is adapted to the case of the matched text. The
                    // rest of the translation is kept as stored.
                    repl = (Character.isUpperCase(word.charAt(0)) ? repl.substring(0, 1).toUpperCase(Locale.ROOT)
                            : repl.substring(0, 1).toLowerCase(Locale.ROOT)) + repl.substring(1);
                }
            }
            // quoteReplacement makes "$" and "\" in translations literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(repl != null ? repl : word));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /*
     * Скрипт словаря для встроенных страниц: window.__gramYazyk с кодом языка
     * и словарём, а за ним perevod.js.
     */
    static String skriptStranic(Context context) {
        String s = skript;
        if (s != null) return s;
        if ("ru".equals(kod)) {
            s = "window.__gramYazyk={kod:'ru',slovar:{}};";
        } else {
            String logic = "";
            try {
                logic = chitat(context, "stranicy/obshchee/yazyki/perevod.js");
            } catch (Exception ignored) {
                // без логики страницы попросту останутся русскими
            }
            try {
                s = "window.__gramYazyk=" + new JSONObject()
                        .put("kod", kod).put("slovar", new JSONObject(slovar)).toString()
                        // чтобы </script> внутри данных не оборвал блок
                        .replace("<", "\\u003c") + ";\n" + logic;
            } catch (Exception ignored) {
                // If building fails, pages get the Russian setup with an empty dictionary.
                s = "window.__gramYazyk={kod:'ru',slovar:{}};";
            }
        }
        skript = s;
        return s;
    }

    private static String chitat(Context context, String path) throws Exception {
        try (InputStream is = context.getAssets().open(path)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toString("UTF-8");
        }
    }
}
