/*
 * Keeps a device's bookmarks in step with other devices through a server that only ever receives
 * ciphertext. A 20-character code stored in preferences is turned into an AES key with
 * HMAC-SHA256, and a short fingerprint of that key lets devices tell whether they share a code.
 * sinhronizirovat fetches the other devices' records and decrypts those whose fingerprint matches.
 * It merges them with local bookmarks through the pure slit function, writes the result back
 * through Brauzer, saves the merge state, and uploads its own encrypted record built by zapis.
 * Volatile fields keep the last outcome for sostoyanie, and vklyuchit and vvesti set a code and
 * empty state before running a first exchange.
 */
package org.valranor.gram;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Синхронизация закладок между устройствами. Код из 20 символов, ключ выводится из него,
 *  шифрование и расшифровка — на устройстве. */
final class Sinhr {

  /**
   * Base URL; the JVM system property "gram.sinhr" overrides the built-in default, and every
   * request path is appended to it.
   */
  static final String SERVER = System.getProperty("gram.sinhr", "https://server.example/gorilla/ii");

  /**
   * Exactly 32 symbols, so r.nextInt(32) in kodNovyj can pick any of them.
   */
  private static final String ALFAVIT = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
  /**
   * 90 days in milliseconds is 7,776,000,000; slit drops older deletion records when it writes new
   * state.
   */
  private static final long HRANIT_UDALENIE = 90L * 24 * 60 * 60 * 1000;   // 90 дней
  private static final long PEREKLIKIVANIE = 15_000;                       // страховка от лишних запросов

  /**
   * Callback into the host browser: sinhronizirovat reads bookmarks and the device id from it, and
   * writes the merged list back only when slit reports a change.
   */
  interface Brauzer {
    JSONArray zakladki();                       // мои закладки [{"url","title"}]
    void zakladkiZamenit(JSONArray novye);      // записать закладки целиком
    String ustrojstvo();                        // идентификатор устройства
  }
  private final Context ctx;
  private final Brauzer br;

  /**
   * Keeps the application context rather than the caller's, so this object does not hold a
   * shorter-lived context.
   */
  Sinhr(Context ctx, Brauzer br) { this.ctx = ctx.getApplicationContext(); this.br = br; }

  /**
   * Two separate files: "akkaunt" holds token, imya, nik and pochta, while "sinhr" holds kod and
   * sost; steret clears both, vyklyuchit only the second.
   */
  private SharedPreferences akkauntPrefs() { return ctx.getSharedPreferences("akkaunt", Context.MODE_PRIVATE); }
  private SharedPreferences sinhr() { return ctx.getSharedPreferences("sinhr", Context.MODE_PRIVATE); }

  /** Токен входа. */
  String token() { return akkauntPrefs().getString("token", ""); }
  /**
   * Empty strings stand in for unset values, so callers can test with isEmpty.
   */
  JSONObject akkaunt() throws Exception {
    SharedPreferences p = akkauntPrefs();
    return new JSONObject().put("token", p.getString("token", "")).put("imya", p.getString("imya", ""))
        .put("nik", p.getString("nik", "")).put("pochta", p.getString("pochta", ""));
  }
  /** Проверяет форму токена; токен неверной формы не сохраняется. */
  boolean akkauntSohranit(String token, String imya, String nik, String pochta) {
    // An empty token is accepted and acts as sign-out; otherwise 20 to 600 word characters, dots
    // or hyphens are required, and a mismatch returns false before anything is written.
    if (!token.isEmpty() && !token.matches("^[\\w.-]{20,600}$")) return false;
    SharedPreferences p = akkauntPrefs();
    // With the same token, blank inputs keep the stored name, nick and email; with a different
    // token, blanks stay blank and the old email is not carried over.
    boolean odin = token.equals(p.getString("token", ""));
    String staraPochta = odin ? p.getString("pochta", "") : "";
    // Keeps only word characters, e.g. "a.b c" becomes "abc".
    String novyjNik = nik.replaceAll("[^\\w]", "");
    if (novyjNik.isEmpty() && odin) novyjNik = p.getString("nik", "");
    if (imya.isEmpty() && odin) imya = p.getString("imya", "");
    String novaPochta = pochta.trim().matches("^[^\\s@<>\"']+@[^\\s@<>\"']+\\.[^\\s@<>\"']+$") && pochta.length() <= 120
        ? pochta.trim()
        : staraPochta;
    // The name is clipped to 40 characters, and nick and email are forced empty when the token is
    // empty.
    p.edit().putString("token", token)
        .putString("imya", imya.length() > 40 ? imya.substring(0, 40) : imya)
        .putString("nik", token.isEmpty() ? "" : novyjNik)
        .putString("pochta", token.isEmpty() ? "" : novaPochta).apply();
    return true;
  }
  /** Стереть учётку и состояние синхронизации. */
  void steret() {
    // Resets the in-memory display state as well, so sostoyanie stops showing other devices at
    // once.
    akkauntPrefs().edit().clear().apply();
    sinhr().edit().clear().apply();
    drugie = new JSONArray(); poslednij = 0; oshibka = ""; chuzhojKl = false;
  }

  // ─── ключ ────────────────────────────────────────────────────────────────

  /** 20 символов без путаемых I/L/O/U. */
  static String kodNovyj() {
    // Each character carries 5 bits, so 20 characters give 100 random bits.
    SecureRandom r = new SecureRandom();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 20; i++) sb.append(ALFAVIT.charAt(r.nextInt(32)));
    return sb.toString();
  }
  /** Нормализует введённый код: похожие буквы заменяет, лишние символы убирает; неверный код → пустая строка. */
  static String kodNorm(String s) {
    String k = (s == null ? "" : s).toUpperCase(Locale.ROOT)
        .replace('O', '0').replace('I', '1').replace('L', '1').replace('U', 'V')
        .replaceAll("[^0-9A-Z]", "");
    // After cleanup, exactly 20 characters are required; anything else yields "".
    if (k.length() != 20) return "";
    for (int i = 0; i < k.length(); i++) if (ALFAVIT.indexOf(k.charAt(i)) < 0) return "";
    return k;
  }
  /**
   * The lookahead (?=.) adds a hyphen after each group of 4 except the last, so 20 characters
   * become five groups.
   */
  static String kodKrasivo(String k) { return k == null ? "" : k.replaceAll("(.{4})(?=.)", "$1-"); }

  /** Ключ шифрования из кода (HMAC-SHA256). */
  static byte[] klyuch(String kod) throws Exception {
    // HMAC-SHA256 with a fixed label as key gives 32 bytes, used later as an AES-256 key; the same
    // code gives the same key on every device.
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec("gorilla-sinhr-v1".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    return mac.doFinal(kod.getBytes(StandardCharsets.UTF_8));
  }
  /** Отпечаток ключа: первые 8 байт SHA-256 — позволяет узнать "тот же ли код". */
  static String otpechatok(byte[] klyuch) throws Exception {
    // Only the first 8 digest bytes are kept, giving 16 hex characters sent as "kl" and compared
    // with other devices' "kl".
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    byte[] h = md.digest(klyuch);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 8; i++) sb.append(String.format("%02x", h[i]));
    return sb.toString();
  }

  /** base64(iv[12] + шифртекст с тегом), AES-GCM. */
  static String zashifrovat(byte[] klyuch, String ust, JSONObject d) throws Exception {
    // A fresh random 12-byte IV on every call, since GCM must not reuse an IV under the same key.
    byte[] iv = new byte[12]; new SecureRandom().nextBytes(iv);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(klyuch, "AES"), new GCMParameterSpec(128, iv));
    // The device id is bound in as associated data, so a record decrypts only when rasshifrovat is
    // given the same ust it was written under.
    c.updateAAD(("gorilla-sinhr|" + ust).getBytes(StandardCharsets.UTF_8));
    byte[] ot = c.doFinal(d.toString().getBytes(StandardCharsets.UTF_8));
    // Output layout is the 12-byte IV followed by the ciphertext with its 16-byte tag.
    byte[] seriya = new byte[iv.length + ot.length];
    System.arraycopy(iv, 0, seriya, 0, iv.length);
    System.arraycopy(ot, 0, seriya, iv.length, ot.length);
    return Base64.encodeToString(seriya, Base64.NO_WRAP);
  }
  /** null при неверном ключе или повреждённых данных. */
  static JSONObject rasshifrovat(byte[] klyuch, String ust, String b64) {
    try {
      byte[] s = Base64.decode(b64, Base64.DEFAULT);
      // At least IV plus tag plus one byte of text is needed; shorter input returns null before
      // any cipher work.
      if (s.length < 12 + 16 + 1) return null;
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      // The IV is read from the first 12 bytes; a wrong key, a wrong ust or changed bytes fail the
      // tag check in doFinal, and the catch turns that into null.
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(klyuch, "AES"), new GCMParameterSpec(128, s, 0, 12));
      c.updateAAD(("gorilla-sinhr|" + ust).getBytes(StandardCharsets.UTF_8));
      byte[] text = c.doFinal(s, 12, s.length - 12);
      return new JSONObject(new String(text, StandardCharsets.UTF_8));
    } catch (Exception ee) { return null; }
  }

  // ─── сеть ────────────────────────────────────────────────────────────────

  /** Запрос к серверу (telo == null → GET). Возвращает json; при сбое — {"ok":false} и код 0. */
  private JSONObject zapros(String put, JSONObject telo, int[] code) {
    HttpURLConnection con = null;
    try {
      con = (HttpURLConnection) new URL(SERVER + put).openConnection();
      con.setConnectTimeout(15_000); con.setReadTimeout(20_000);
      // The bearer token is sent on every request, including the GET.
      con.setRequestProperty("Authorization", "Bearer " + token());
      if (telo != null) {
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = con.getOutputStream()) { os.write(telo.toString().getBytes(StandardCharsets.UTF_8)); }
      }
      // code[0] lets callers tell 401 apart from other failures; 0 means no usable answer.
      int c = con.getResponseCode();
      if (code != null) code[0] = c;
      // Error bodies come from the error stream, which can be null; then {"ok":false} is returned
      // but the HTTP code is kept.
      InputStream is = c >= 400 ? con.getErrorStream() : con.getInputStream();
      if (is == null) return new JSONObject().put("ok", false);
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] bufer = new byte[8192]; int n;
      // Reading stops once more than 4 MiB (4,194,304 bytes) have been collected; a cut-off body
      // that fails to parse ends in the catch.
      while ((n = is.read(bufer)) > 0) { bo.write(bufer, 0, n); if (bo.size() > 4 * 1024 * 1024) break; }
      is.close();
      return new JSONObject(bo.toString("UTF-8"));
    } catch (Exception e) {
      // Any exception, including a JSON parse error on a real answer, reports code 0, so callers
      // treat it like a network failure.
      if (code != null) code[0] = 0;
      try { return new JSONObject().put("ok", false); } catch (Exception e1) { return null; }
    }
    finally { if (con != null) con.disconnect(); }
  }

  // ─── чистое ядро: слияние ────────────────────────────────────────────────

  private static Map<String, Long> karta(JSONObject o) {
    Map<String, Long> m = new HashMap<>();
    // optLong yields 0 for non-numeric values; a null object gives an empty map.
    if (o != null) for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next(); m.put(k, o.optLong(k)); }
    return m;
  }
  private static boolean http(String u) {
    return u != null && u.length() <= 2048 && (u.regionMatches(true, 0, "http://", 0, 7)
        || u.regionMatches(true, 0, "https://", 0, 8));
  }

  /** Слияние своих закладок с закладками и удалениями других устройств.
   *  Возвращает {spisok, izmeneno, sost}. */
  static JSONObject slit(JSONArray moji, JSONObject sost, List<JSONObject> drugie, long t) throws Exception {
    // sost holds snimok (URLs after the previous merge), dobavleno (URL to add time) and udaleny
    // (URL to deletion time); all times are milliseconds and t is now.
    Map<String, Long> dobavlenoZdes = karta(sost.optJSONObject("dobavleno"));
    Map<String, Long> udaleny = karta(sost.optJSONObject("udaleny"));
    Map<String, JSONObject> tekushie = new HashMap<>();
    for (int i = 0; i < moji.length(); i++) {
      JSONObject o = moji.getJSONObject(i);
      // Keyed by URL; with duplicate URLs the last object wins.
      tekushie.put(o.optString("url"), o);
    }
    // Было в прошлом снимке, а сейчас нет — удалено на этом устройстве
    JSONArray snimokOsnovy = sost.optJSONArray("snimok");
    if (snimokOsnovy != null) for (int i = 0; i < snimokOsnovy.length(); i++) {
      String u = snimokOsnovy.optString(i);
      if (!tekushie.containsKey(u)) {
        long old = udaleny.containsKey(u) ? udaleny.get(u) : 0;
        // The deletion is stamped with now, keeping any later time already recorded.
        udaleny.put(u, Math.max(old, t));
        dobavlenoZdes.remove(u);
      }
    }
    // A URL not yet known gets its own "t", or now if that is missing; if a recorded deletion is
    // at or after that time, now is used instead. For example, deleted at 1000, t=900 and now 5000
    // gives 5000, so a re-add beats the deletion.
    for (int i = 0; i < moji.length(); i++) {
      JSONObject z = moji.getJSONObject(i);
      String u = z.optString("url");
      if (dobavlenoZdes.containsKey(u)) continue;
      long old = udaleny.containsKey(u) ? udaleny.get(u) : 0;
      // Every own URL ends up in dobavlenoZdes, so dobavleno.get(u) is never null for own bookmarks.
      long vremya = z.optLong("t"); if (vremya <= 0) vremya = t;
      if (old >= vremya) vremya = t;
      dobavlenoZdes.put(u, vremya);
    }
    Map<String, Long> dobavleno = new HashMap<>(dobavlenoZdes);

    Map<String, Long> udalenyVse = new HashMap<>(udaleny);
    Map<String, String> zagolovki = new HashMap<>();
    // A remote bookmark raises the add time only when strictly newer, and its title (clipped to
    // 300) is taken from that newer entry. Remote deletions keep the latest time per non-empty URL
    // and skip the http check.
    for (JSONObject u : drugie) {
      JSONArray zz = u.optJSONArray("zakladki");
      if (zz != null) for (int i = 0; i < zz.length(); i++) {
        JSONObject o = zz.optJSONObject(i); if (o == null) continue;
        String url = o.optString("u"); if (!http(url)) continue;
        long tt = o.optLong("t");
        if (tt > (dobavleno.containsKey(url) ? dobavleno.get(url) : 0)) {
          dobavleno.put(url, tt);
          String title = o.optString("z"); if (title.length() > 300) title = title.substring(0, 300);
          zagolovki.put(url, title);
        }
      }
      JSONArray ud = u.optJSONArray("udaleny");
      if (ud != null) for (int i = 0; i < ud.length(); i++) {
        JSONObject o = ud.optJSONObject(i); if (o == null) continue;
        String url = o.optString("u"); long tt = o.optLong("t");
        if (!url.isEmpty() && tt > (udalenyVse.containsKey(url) ? udalenyVse.get(url) : 0)) udalenyVse.put(url, tt);
      }
    }
    // Новые закладки, которых у меня нет и чьё добавление свежее удаления, — в начало, самые свежие первыми
    List<String> novye = new ArrayList<>();
    // A URL is new when its latest add beats its latest deletion and it is not already local;
    // added at 2000 and deleted at 1500 means it is added.
    for (String u : dobavleno.keySet()) {
      long d = (udalenyVse.containsKey(u) ? udalenyVse.get(u) : 0);
      if (dobavleno.get(u) > d && !tekushie.containsKey(u)) novye.add(u);
    }
    // Newest first, with ties ordered by URL text so the result does not depend on HashMap order.
    Collections.sort(novye, (a, b) -> {
      int c = Long.compare(dobavleno.get(b), dobavleno.get(a)); return c != 0 ? c : a.compareTo(b);
    });
    JSONArray spisok = new JSONArray();
    // Title falls back to the URL when no remote title was stored or it is empty.
    for (String u : novye) spisok.put(new JSONObject().put("url", u)
        .put("title", zagolovki.containsKey(u) && !zagolovki.get(u).isEmpty() ? zagolovki.get(u) : u).put("t", dobavleno.get(u)));
    // Свои закладки остаются, если их добавление свежее удаления
    int svoihOstalos = 0;
    // Own bookmarks follow the new ones in their original order, and each stays only if its add
    // time is later than any deletion, so a later remote deletion removes it.
    for (int i = 0; i < moji.length(); i++) {
      JSONObject z = moji.getJSONObject(i);
      String u = z.optString("url");
      long d = udalenyVse.containsKey(u) ? udalenyVse.get(u) : 0;
      if (dobavleno.get(u) > d) { spisok.put(z); svoihOstalos++; }
    }
    // Only these two conditions count as a change, and Brauzer is rewritten only then.
    boolean izmeneno = !novye.isEmpty() || svoihOstalos != moji.length();

    // Новое состояние: снимок итогового списка и удаления не старше HRANIT_UDALENIE
    JSONObject novDobav = new JSONObject(), novUd = new JSONObject();
    JSONArray novSnimok = new JSONArray();
    HashSet<String> vSpiske = new HashSet<>();
    // The new snapshot is the final list, so the next call can spot local deletions against
    // exactly what was written.
    for (int i = 0; i < spisok.length(); i++) {
      String u = spisok.getJSONObject(i).optString("url");
      novDobav.put(u, dobavleno.get(u));
      novSnimok.put(u);
      vSpiske.add(u);
    }
    // Deletions of URLs still in the list are dropped, and the rest are kept while younger than 90
    // days.
    for (Map.Entry<String, Long> e : udalenyVse.entrySet())
      if (!vSpiske.contains(e.getKey()) && t - e.getValue() < HRANIT_UDALENIE) novUd.put(e.getKey(), e.getValue());

    return new JSONObject().put("spisok", spisok).put("izmeneno", izmeneno)
        .put("sost", new JSONObject().put("snimok", novSnimok).put("dobavleno", novDobav).put("udaleny", novUd));
  }

  /**
   * Builds the plaintext record: at most 500 bookmarks with titles clipped to 200 and add times
   * taken from the state (falling back to the bookmark's own t), at most 500 deletions and at most
   * 100 tabs. The u, z and t keys are what slit and sinhronizirovat read from other devices.
   */
  private static JSONObject zapis(String imya, JSONArray moji, JSONObject sost, JSONArray vkladkiTekushie) throws Exception {
    JSONObject dobavleno = sost.optJSONObject("dobavleno"), udaleny = sost.optJSONObject("udaleny");
    JSONArray zakladki = new JSONArray();
    for (int i = 0; i < moji.length() && i < 500; i++) {
      JSONObject o = moji.getJSONObject(i);
      String u = o.optString("url"), t = o.optString("title");
      zakladki.put(new JSONObject().put("u", u).put("z", t.length() > 200 ? t.substring(0, 200) : t)
          .put("t", dobavleno != null && dobavleno.has(u) ? dobavleno.optLong(u) : o.optLong("t")));
    }
    List<Map.Entry<String, Long>> ud = new ArrayList<>(karta(udaleny).entrySet());
    // Newest first, so the 500 cap drops the oldest deletions.
    Collections.sort(ud, (a, b) -> Long.compare(b.getValue(), a.getValue()));
    JSONArray udaleniya = new JSONArray();
    for (int i = 0; i < ud.size() && i < 500; i++) udaleniya.put(new JSONObject().put("u", ud.get(i).getKey()).put("t", ud.get(i).getValue()));
    JSONArray vkl = new JSONArray();
    for (int i = 0; i < vkladkiTekushie.length() && i < 100; i++) {
      JSONObject o = vkladkiTekushie.getJSONObject(i);
      String u = o.optString("url"), t = o.optString("title");
      vkl.put(new JSONObject().put("u", u).put("z", t.length() > 200 ? t.substring(0, 200) : t));
    }
    return new JSONObject().put("v", 1).put("imya", imya).put("platforma", "android")
        .put("t", System.currentTimeMillis()).put("zakladki", zakladki).put("udaleny", udaleniya).put("vkladki", vkl);
  }

  /** Имя устройства для показа: «Телефон · Марка Модель». */
  static String imyaUstrojstva() {
    String model = Build.MODEL == null ? "" : Build.MODEL;
    String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    // Prepends the manufacturer with a capital first letter unless the model already starts with
    // it, ignoring case; brand "abc" and model "X1" give "Abc X1".
    if (!model.toLowerCase(Locale.ROOT).startsWith(brand.toLowerCase(Locale.ROOT)) && !brand.isEmpty())
      model = Character.toUpperCase(brand.charAt(0)) + brand.substring(1) + " " + model;
    return Yazyk.t("Телефон") + " · " + (model.length() > 30 ? model.substring(0, 30) : model);
  }

  // ─── обмен ───────────────────────────────────────────────────────────────

  String kod() { return sinhr().getString("kod", ""); }
  /**
   * Both a code that normalizes to 20 valid characters and a non-empty token are required.
   */
  boolean vklyucheno() { return !kodNorm(kod()).isEmpty() && !token().isEmpty(); }

  /**
   * oshibka is "" on success, "vhod" after a 401 and "set" otherwise; poslednij marks the last
   * fully successful exchange, and poslednijZapusk the start of the last attempt.
   */
  private volatile boolean idet; private volatile String oshibka = "";
  private volatile long poslednij, poslednijZapusk; private volatile JSONArray drugie = new JSONArray();
  private volatile boolean chuzhojKl;
  /** Мои закладки на момент последней синхронизации — чтоб понять, «добавилось что-то новое» или нет. */
  private String pechat = "";

  String pechatZakladok() {
    JSONArray z = br.zakladki(); StringBuilder sb = new StringBuilder();
    // URLs joined by newlines, so any added, removed or reordered URL changes the string compared
    // with pechat.
    for (int i = 0; i < z.length(); i++) sb.append(z.optJSONObject(i).optString("url")).append('\n');
    return sb.toString();
  }
  boolean pora() {                          // «пора ли идти в сеть» — дешёвая проверка, без запроса
    if (!vklyucheno() || idet) return false;
    // Example: 20 s after the last attempt with changed bookmarks returns true, while with no
    // change it waits until 180,000 ms (3 min) have passed.
    long proshlo = System.currentTimeMillis() - poslednijZapusk;
    // Есть новые закладки — не чаще раза в 15 с, иначе раз в 3 минуты.
    return (!pechatZakladok().equals(pechat) && proshlo > PEREKLIKIVANIE) || proshlo > 180_000;
  }

  /** Полный обмен: получить данные других устройств, слить со своими, отправить свои. */
  synchronized void sinhronizirovat(JSONArray vkladki) {
    // synchronized, so overlapping calls run one after another; without a valid code or token it
    // returns silently and oshibka is left unchanged.
    String kod = kodNorm(kod()); if (kod.isEmpty() || token().isEmpty()) return;
    // Stamped before any network work, so failed attempts also space out pora.
    idet = true; poslednijZapusk = System.currentTimeMillis();
    try {
      byte[] kl = klyuch(kod); String otp = otpechatok(kl); String ust = br.ustrojstvo();
      // When this GET fails, nothing is merged, stored or uploaded.
      int[] kodOtveta = new int[1]; JSONObject otvet = zapros("/sinhr", null, kodOtveta);
      if (kodOtveta[0] == 401) { oshibka = "vhod"; return; }
      if (kodOtveta[0] != 200 || otvet == null || !otvet.optBoolean("ok")) { oshibka = "set"; return; }
      List<JSONObject> drugiePol = new ArrayList<>(); JSONArray drug = new JSONArray(); boolean chuzh = false;
      JSONArray spisokUst = otvet.optJSONArray("ustrojstva"); if (spisokUst == null) spisokUst = new JSONArray();
      for (int i = 0; i < spisokUst.length(); i++) {
        JSONObject u = spisokUst.getJSONObject(i); if (u.optBoolean("moj")) continue;
        // Devices with another fingerprint are listed for display only and never merged.
        if (!otp.equals(u.optString("kl"))) {                       // другой код — данные не прочесть
          chuzh = true;
          drug.put(new JSONObject().put("ust", u.optString("ust")).put("t", u.optLong("t")).put("chuzhojKod", true));
          continue;
        }
        // The other device's own ust is the associated data; records that fail to decrypt are
        // skipped and not flagged as foreign.
        JSONObject d = rasshifrovat(kl, u.optString("ust"), u.optString("d"));
        if (d == null) continue;                                   // не расшифровалось — пропускаем
        drugiePol.add(d);
        JSONArray vkl = new JSONArray();
        JSONArray vv = d.optJSONArray("vkladki");
        // Tabs are capped at 100 with only http(s) URLs, and the platform is shown as "android" or
        // otherwise "pk".
        if (vv != null) for (int k = 0; k < vv.length() && k < 100; k++) {
          JSONObject o = vv.optJSONObject(k); if (o != null && http(o.optString("u")))
            vkl.put(new JSONObject().put("url", o.optString("u")).put("title", o.optString("z")));
        }
        JSONArray zz = d.optJSONArray("zakladki");
        drug.put(new JSONObject().put("ust", u.optString("ust")).put("t", u.optLong("t"))
            .put("imya", d.optString("imya")).put("platforma", "android".equals(d.optString("platforma")) ? "android" : "pk")
            .put("vkladki", vkl).put("zakladok", zz == null ? 0 : zz.length()));
      }

      SharedPreferences sp = sinhr();
      JSONObject sost;
      // Unreadable stored state is replaced by an empty one, so slit has no snapshot and infers no
      // local deletions.
      try { sost = new JSONObject(sp.getString("sost", "{}")); } catch (Exception ee) { sost = new JSONObject(); }
      JSONObject slito = slit(br.zakladki(), sost, drugiePol, System.currentTimeMillis());
      JSONArray spisok = slito.getJSONArray("spisok");
      if (slito.optBoolean("izmeneno")) br.zakladkiZamenit(spisok);
      // State is saved even when nothing changed, and pechat is taken after the write-back so pora
      // treats the merged list as its baseline.
      sp.edit().putString("sost", slito.getJSONObject("sost").toString()).apply();
      pechat = pechatZakladok();

      // Encrypted with this device's id as associated data, which other devices pass to
      // rasshifrovat.
      String shifr = zashifrovat(kl, ust, zapis(imyaUstrojstva(), spisok, slito.getJSONObject("sost"), vkladki));
      zapros("/sinhr", new JSONObject().put("kl", otp).put("d", shifr), kodOtveta);
      // 429 counts as success; on other failures the local merge stays applied, while drugie and
      // poslednij keep their old values.
      if (kodOtveta[0] != 200 && kodOtveta[0] != 429) { oshibka = kodOtveta[0] == 401 ? "vhod" : "set"; return; }
      drugie = drug; chuzhojKl = chuzh;
      oshibka = ""; poslednij = System.currentTimeMillis();
    } catch (Exception ee) { oshibka = "set"; }
    finally { idet = false; }
  }

  private JSONArray naServere(String[] oshibka) throws Exception {
    // One GET returning the other devices' raw records; on failure oshibka[0] is set and null
    // returned, so an empty array means the server has no other device.
    int[] kodOtveta = new int[1]; JSONObject otvet = zapros("/sinhr", null, kodOtveta);
    if (kodOtveta[0] == 401) { oshibka[0] = "vhod"; return null; }
    if (kodOtveta[0] != 200 || otvet == null || !otvet.optBoolean("ok")) { oshibka[0] = "set"; return null; }
    JSONArray res = new JSONArray(); JSONArray u = otvet.optJSONArray("ustrojstva");
    if (u != null) for (int i = 0; i < u.length(); i++) if (!u.getJSONObject(i).optBoolean("moj")) res.put(u.getJSONObject(i));
    return res;
  }

  /** Состояние для показа. all — при выключенной синхронизации заодно спросить сервер о других устройствах. */
  JSONObject sostoyanie(boolean all, int zakl, int vkl) throws Exception {
    JSONObject ak = akkaunt(); boolean vhod = !ak.optString("token").isEmpty();
    boolean vklyuchena = vklyucheno();
    // The display name falls back to the email.
    String imyaAcc = ak.optString("imya"); if (imyaAcc.isEmpty()) imyaAcc = ak.optString("pochta");
    JSONObject s = new JSONObject().put("vhod", vhod).put("imya", imyaAcc)
        .put("vkl", vklyuchena).put("idet", idet).put("poslednij", poslednij).put("oshibka", oshibka)
        .put("estDrugie", drugie.length() > 0).put("chuzhojKl", chuzhojKl)
        .put("ustrojstvo", imyaUstrojstva()).put("zakladok", zakl).put("vkladok", vkl)
        .put("drugie", drugie);
    // Only when signed in with sync off and all requested does a live server check replace
    // estDrugie and, on failure, oshibka.
    if (vhod && !vklyuchena && all) {
      String[] oshibka = new String[1]; JSONArray d = naServere(oshibka);
      s.put("estDrugie", d != null && d.length() > 0);
      if (oshibka[0] != null) s.put("oshibka", oshibka[0]);
    }
    return s;
  }

  JSONObject vklyuchit(boolean zamenit, JSONArray vkladki, int vkl) throws Exception {
    if (token().isEmpty()) return new JSONObject().put("oshibka", "vhod");
    String[] oshibka = new String[1]; JSONArray drugieSer = naServere(oshibka);
    if (drugieSer == null) return new JSONObject().put("oshibka", oshibka[0]);
    // Other devices exist and replacement was not requested: returns "est-drugie" without changing
    // anything.
    if (drugieSer.length() > 0 && !zamenit) return new JSONObject().put("oshibka", "est-drugie");
    // The reset's response is not checked before continuing.
    if (drugieSer.length() > 0) zapros("/sinhr/sbros", new JSONObject(), null);   // заменить — сброс на сервере
    String kod = kodNovyj();
    // The new code and empty state are stored before the first exchange, so that exchange uploads
    // under the new fingerprint; the code is returned in grouped form.
    sinhr().edit().putString("kod", kod).putString("sost", "{}").apply();
    sinhronizirovat(vkladki);
    return sostoyanie(false, br.zakladki().length(), vkl).put("ok", true).put("kod", kodKrasivo(kod));
  }

  JSONObject vvesti(String kodIn, JSONArray vkladki, int vkl) throws Exception {
    String kod = kodNorm(kodIn);
    if (kod.isEmpty()) return new JSONObject().put("oshibka", "kod");
    String[] oshibka = new String[1]; JSONArray d = naServere(oshibka);
    if (d == null) return new JSONObject().put("oshibka", oshibka[0]);
    byte[] kl = klyuch(kod); String otp = otpechatok(kl); boolean svoi = false;
    // A code is accepted only if some other device's record has the same fingerprint and also
    // decrypts.
    for (int i = 0; i < d.length() && !svoi; i++) {      // код верный, если данные другого устройства расшифровываются
      JSONObject u = d.getJSONObject(i);
      if (otp.equals(u.optString("kl")) && rasshifrovat(kl, u.optString("ust"), u.optString("d")) != null) svoi = true;
    }
    // "ne-tot" when other devices exist but none match, "net-nikogo" when there are none.
    if (!svoi) return new JSONObject().put("oshibka", d.length() > 0 ? "ne-tot" : "net-nikogo");
    // State resets to "{}" so no earlier snapshot makes slit treat missing bookmarks as deleted.
    sinhr().edit().putString("kod", kod).putString("sost", "{}").apply();
    sinhronizirovat(vkladki);
    return sostoyanie(false, br.zakladki().length(), vkl).put("ok", true);
  }

  JSONObject vyklyuchit(int vkl) throws Exception {
    // The server is asked to drop this device only when a code is stored, and the response is
    // ignored.
    if (!kod().isEmpty()) zapros("/sinhr/ubrat", new JSONObject(), null);
    sinhr().edit().clear().apply();
    drugie = new JSONArray(); poslednij = 0; chuzhojKl = false;
    return sostoyanie(false, br.zakladki().length(), vkl);
  }

  JSONObject ubrat(String ust, int vkl) throws Exception {
    // Only 64-character lowercase hex ids are acted on; anything else just returns the current
    // state.
    if (ust.matches("^[a-f0-9]{64}$")) {
      zapros("/sinhr/ubrat", new JSONObject().put("ust", ust), null);
      // The local list is filtered whatever the server answered.
      JSONArray f = new JSONArray(); for (int i = 0; i < drugie.length(); i++)
        if (!ust.equals(drugie.getJSONObject(i).optString("ust"))) f.put(drugie.getJSONObject(i));
      drugie = f;
    }
    return sostoyanie(false, br.zakladki().length(), vkl);
  }
}
