/*
 * Runs the browser's main window: a toolbar with an address line and buttons sits above a frame
 * that shows the current tab's WebView. Tabs are held in vkladki and tekushaya. novayaVkladka
 * wires each WebView through nastroit, whose clients serve the asset host through perehvatSvoih,
 * send TON hosts to the core's port, and call pokazat to keep the toolbar in step. Built-in pages
 * talk back over the gramMost bridge: naMost answers most calls directly and runs sync calls on
 * the fon pool, posting their replies through ui. Bookmarks are a JSON array in shared
 * preferences, and a sync is offered after page loads, bookmark changes and resume.
 */
package org.valranor.gram;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Главное окно браузера: панель с адресной строкой, вкладки и всё, что их связывает.
 */
public class Glavnaya extends Activity implements Sinhr.Brauzer {

    /** Хост встроенных страниц; адрес gram://NAME ведёт на {@code SVOI/NAME/}. */
    static final String HOST = "gram.appassets.androidplatform.net";
    /**
     * Origin of the built-in pages. It is one of the two origins allowed on the gramMost bridge,
     * and pokazat, dobavitZakladku and the language reload test URLs against SVOI + "/".
     */
    static final String SVOI = "https://" + HOST;

    /**
     * Handler on the main looper; background lookups and sync bridge calls post their UI work and
     * replies through it.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Cached pool that runs suggestion lookups, sync runs and sync bridge calls off the main
     * thread.
     */
    final ExecutorService fon = Executors.newCachedThreadPool();
    Yadro yadro;
    /** Есть ли у вкладок слушатель gramZagruzka: без него blob: не сохранить. */
    volatile boolean estMostZagruzok;

    /**
     * Open tabs in opening order; zakryt uses a tab's index here to pick its left neighbour, and
     * spisokVkladok lists tabs in this order.
     */
    final ArrayList<Vkladka> vkladki = new ArrayList<>();
    /**
     * Tab whose WebView sits in mesto. It is null only briefly inside zakryt after the last tab
     * closes, so handlers use it without null checks.
     */
    Vkladka tekushaya;
    /**
     * Created on first use by okno().
     */
    private Okno okno;
    Zagruzki zagruzki;
    Sinhr sinhr;
    /**
     * Kept in a field so that onDestroy removes the same listener object that onCreate added.
     */
    private final Yadro.Slushatel slushatel = this::naYadro;

    LinearLayout panel;
    LinearLayout knopki;
    Button preduprezhdenie;
    TextView statusYadra;
    ImageView znachok;
    EditText stroka;
    LinearLayout podskazki;
    ProgressBar progress;
    /**
     * Holds at most one WebView, the current tab's; vybrat empties it before adding.
     */
    private FrameLayout mesto;

    /** gram://NAME → адрес встроенной страницы; null для всего остального. */
    static String izGramAdresa(String vvod) {
        if (vvod == null || !vvod.regionMatches(true, 0, "gram://", 0, 7)) return null;
        String put = vvod.substring(7);
        return SVOI + "/" + (put.indexOf('/') < 0 ? put + "/" : put);
    }

    /**
     * Встроенные страницы из assets/stranicy: папка отдаёт index.html, в начало каждой HTML-страницы
     * идёт скрипт языка. Чужие хосты — null, нет файла — 404.
     */
    WebResourceResponse perehvatSvoih(WebResourceRequest zapros) {
        Uri u = zapros.getUrl();
        // Null tells the WebView to load anything not on the asset host in its usual way.
        if (!HOST.equalsIgnoreCase(u.getHost())) return null;
        String put = u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath();
        if (put.endsWith("/")) put += "index.html";
        String tip = tipFajla(put);
        try (InputStream is = getAssets().open("stranicy" + put)) {
            // The whole file is read into memory, with 8 << 20 (8 MiB) passed to Yadro.chitat as
            // its bound.
            byte[] telo = Yadro.chitat(is, 8 << 20);
            // Only HTML gets the language script, placed in front of the page bytes so that it
            // runs before anything in the page; the bytes are joined, not parsed.
            if (tip.equals("text/html")) {
                byte[] skript = ("<script>" + Yazyk.skriptStranic(this) + "</script>").getBytes(StandardCharsets.UTF_8);
                byte[] vsyo = Arrays.copyOf(skript, skript.length + telo.length);
                System.arraycopy(telo, 0, vsyo, skript.length, telo.length);
                telo = vsyo;
            }
            return new WebResourceResponse(tip, "utf-8", new ByteArrayInputStream(telo));
        } catch (IOException e) {
            // Any IOException, a missing asset included, is answered with an empty 404 so the
            // request never reaches the network.
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                    new HashMap<>(), new ByteArrayInputStream(new byte[0]));
        }
    }

    private static String tipFajla(String put) {
        // The extension is the text after the last dot, lower-cased, so INDEX.HTML counts as html;
        // a path with no dot uses the whole path and falls through to octet-stream.
        switch (put.substring(put.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
            case "html": return "text/html";
            case "js": return "text/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "png": return "image/png";
            case "svg": return "image/svg+xml";
            default: return "application/octet-stream";
        }
    }

    @Override
    protected void onCreate(Bundle sostoyanie) {
        // The language and the saved search engine are set before postroitEkran because podpisat
        // labels the toolbar with them. naYadro needs both the views and yadro, so it runs after
        // both exist, and the home tab opens last.
        super.onCreate(sostoyanie);
        zagruzki = new Zagruzki(this);
        sinhr = new Sinhr(this, this);
        Yazyk.zagruzit(this);
        String poiskovik = getSharedPreferences("nastrojki", MODE_PRIVATE).getString("poiskovik", "");
        // An unknown saved name, or none at all, leaves Seti's current engine in place.
        if (Seti.estPoiskovik(poiskovik)) Seti.poiskovik = poiskovik;
        postroitEkran();
        yadro = Yadro.get(this);
        yadro.dobavit(slushatel);
        yadro.zapustit();
        // Fills the status line once at start; later updates arrive through slushatel.
        naYadro();
        novayaVkladka(izGramAdresa("gram://dom"), true, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Non-Play builds run the automatic update check on every resume. False marks the call as
        // automatic; the menu and the bridge pass true for a check the user asked for.
        if (!Sborka.PLAY) Obnovlenie.proverit(this, false);
        sinhronizirovatPora();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        yadro.ubrat(slushatel);
        // The core is stopped only when the activity is really finishing, so a recreation after a
        // configuration change leaves it running.
        if (isFinishing()) yadro.ostanovit();
    }

    @Override
    public void onBackPressed() {
        // Falls back to the system Back, which leaves the activity, only when nazad finds neither
        // page history nor a parent tab.
        if (!nazad()) super.onBackPressed();
    }

    // ─── экран ───────────────────────────────────────────────────────────────

    private int dp(int n) {
        // Converts density-independent units to whole pixels; for example, 24 at density 2.75
        // gives 66.
        return Math.round(n * getResources().getDisplayMetrics().density);
    }

    private void postroitEkran() {
        // Builds the UI in code as one vertical column: the toolbar (address row, then button
        // row), the core status line, the suggestion list, a 4 dp progress bar, and the tab frame,
        // which takes all remaining height through weight 1.
        LinearLayout koren = new LinearLayout(this);
        koren.setOrientation(LinearLayout.VERTICAL);
        koren.setBackgroundColor(getColor(R.color.fon));

        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(getColor(R.color.panel));
        LinearLayout ryad = new LinearLayout(this);
        ryad.setGravity(Gravity.CENTER_VERTICAL);
        ryad.setPadding(dp(8), dp(4), dp(8), 0);
        znachok = new ImageView(this);
        ryad.addView(znachok, new LinearLayout.LayoutParams(dp(24), dp(24)));
        stroka = new EditText(this);
        stroka.setSingleLine(true);
        stroka.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        stroka.setImeOptions(EditorInfo.IME_ACTION_GO);
        stroka.setSelectAllOnFocus(true);
        // Any editor action navigates, not only Go, and returning true marks the action as
        // handled.
        stroka.setOnEditorActionListener((v, dejstvie, sobytie) -> {
            idti(stroka.getText().toString());
            return true;
        });
        stroka.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int nachalo, int bylo, int stalo) {
            }

            @Override
            public void onTextChanged(CharSequence s, int nachalo, int bylo, int stalo) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lookups run only while the user edits; text that pokazat writes while the line
                // has no focus starts none.
                if (stroka.hasFocus()) podskazat(s.toString());
            }
        });
        ryad.addView(stroka, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(ryad);

        knopki = new LinearLayout(this);
        // podpisat casts every child of knopki to Button and reads its String tag, so only knopka
        // may add views to this row. Child 0 is Back.
        knopka(R.drawable.ic_strelka, "Назад", v -> nazad());
        knopka(R.drawable.ic_dom, "Домой", v -> tekushaya.wv.loadUrl(izGramAdresa("gram://dom")));
        knopka(R.drawable.ic_plyus, "Вкладка", v -> novayaVkladka(izGramAdresa("gram://dom"), true, null));
        knopka(R.drawable.ic_krest, "Закрыть", v -> zakryt(tekushaya));
        knopka(R.drawable.ic_menyu, "Меню", v -> menyu());
        // Hidden until naYadro sees the error status.
        preduprezhdenie = knopka(R.drawable.ic_preduprezhdenie, "Ядро", v -> oknoYadra());
        preduprezhdenie.setVisibility(View.GONE);
        panel.addView(knopki);
        koren.addView(panel);

        statusYadra = new TextView(this);
        statusYadra.setPadding(dp(8), dp(2), dp(8), dp(2));
        koren.addView(statusYadra);
        podskazki = new LinearLayout(this);
        podskazki.setOrientation(LinearLayout.VERTICAL);
        koren.addView(podskazki);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(android.content.res.ColorStateList.valueOf(getColor(R.color.akcent)));
        koren.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4)));
        mesto = new FrameLayout(this);
        koren.addView(mesto, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(koren);
        podpisat();
    }

    /** Кнопка панели: значок и короткое слово под ним (слово хранится в теге по-русски). */
    private Button knopka(int znachokId, String slovo, View.OnClickListener nazhatie) {
        // Zero width with weight 1 gives each button an equal share of the row; the minimum widths
        // are zeroed so a button can shrink below its default minimum to fit that share.
        Button b = new Button(this, null, android.R.attr.borderlessButtonStyle);
        b.setCompoundDrawablesWithIntrinsicBounds(0, znachokId, 0, 0);
        // The Russian word is the key for Yazyk.t; podpisat reads it back on every relabel.
        b.setTag(slovo);
        b.setTextSize(11);
        b.setAllCaps(false);
        b.setPadding(0, dp(2), 0, dp(2));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setOnClickListener(nazhatie);
        knopki.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return b;
    }

    /** Слова панели на текущем языке. */
    void podpisat() {
        // Called again from the bridge after a language or search-engine change, so labels update
        // without recreating the activity.
        for (int i = 0; i < knopki.getChildCount(); i++) {
            Button b = (Button) knopki.getChildAt(i);
            b.setText(Yazyk.t((String) b.getTag()));
        }
        stroka.setHint(Yazyk.t("Искать в ") + Seti.vKomIskat() + Yazyk.t(" или ввести адрес"));
    }

    /** Адресная строка, значок и полоса загрузки — по текущей вкладке. */
    void pokazat() {
        // Called on every start, finish and progress tick of the current tab's page and on every
        // tab switch.
        Vkladka v = tekushaya;
        String url = v.url();
        // Leaves the text alone while the user is editing, so progress ticks cannot overwrite what
        // is being typed.
        if (!stroka.hasFocus()) {
            stroka.setText(url.startsWith(SVOI + "/") ? "gram://" + url.substring(SVOI.length() + 1) : url);
        }
        String host = Uri.parse(url).getHost();
        // Icon priority: a search results page first, then a TON host, then any https URL (prefix
        // matched case-insensitively), otherwise a globe.
        znachok.setImageResource(Seti.poiskLi(url) ? R.drawable.ic_poisk
                : Seti.tonHost(host) ? R.drawable.ic_ton
                : url.regionMatches(true, 0, "https://", 0, 8) ? R.drawable.ic_zamok
                : R.drawable.ic_globus);
        progress.setProgress(v.progress);
        // The bar shows only while a page is loading and below 100 percent. INVISIBLE keeps its 4
        // dp slot, so the page below does not move when the bar hides.
        progress.setVisibility(v.zagruzka && v.progress < 100 ? View.VISIBLE : View.INVISIBLE);
    }

    /** Go в адресной строке; пустой ввод ничего не делает. */
    void idti(String vvod) {
        // Seti.vAdres turns the typed text into a URL or a search URL; null, as for blank input,
        // returns before anything changes.
        String adres = Seti.vAdres(vvod);
        if (adres == null) return;
        tekushaya.wv.loadUrl(adres);
        podskazki.removeAllViews();
        // Focus must be cleared before pokazat, which rewrites the address line only when it is
        // not focused.
        stroka.clearFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(stroka.getWindowToken(), 0);
        pokazat();
    }

    /** Состояние ядра: строка, пока оно не готово, и предупреждение при ошибке. */
    void naYadro() {
        // The status line hides once the core is ready; the warning button shows only for the
        // OSHIBKA status.
        statusYadra.setText(yadro.tekst());
        statusYadra.setVisibility(yadro.gotovo() ? View.GONE : View.VISIBLE);
        preduprezhdenie.setVisibility(Yadro.OSHIBKA.equals(yadro.status()) ? View.VISIBLE : View.GONE);
    }

    private void oknoYadra() {
        // Shows the core's log as the dialog text; the positive button restarts the core.
        new AlertDialog.Builder(this)
                .setTitle(yadro.tekst())
                .setMessage(yadro.zhurnal())
                .setPositiveButton(Yazyk.t("Перезапустить"), (d, i) -> yadro.perezapustit())
                .setNegativeButton(Yazyk.t("Закрыть"), null)
                .show();
    }

    /** Подсказки поисковика к вводу: ищем в фоне, показываем, если ввод не сменился. */
    private void podskazat(String vvod) {
        // Each keystroke starts its own lookup. On the main thread, any result whose query no
        // longer equals the current text is dropped, so a slow answer to earlier text cannot
        // replace newer suggestions.
        fon.execute(() -> {
            List<String> spisok = Seti.podskazki(vvod);
            ui.post(() -> {
                if (!vvod.equals(stroka.getText().toString())) return;
                podskazki.removeAllViews();
                for (String s : spisok) {
                    TextView t = new TextView(this);
                    t.setText(s);
                    t.setPadding(dp(40), dp(8), dp(8), dp(8));
                    // Tapping a suggestion navigates with it exactly as if it had been typed.
                    t.setOnClickListener(v -> idti(s));
                    podskazki.addView(t);
                }
            });
        });
    }

    private void menyu() {
        // Labels and actions are built as parallel lists so that the dialog index picks the
        // matching Runnable; the update entry is added to both lists or to neither, which keeps
        // them aligned.
        ArrayList<String> punkty = new ArrayList<>();
        ArrayList<Runnable> dejstviya = new ArrayList<>();
        punkty.add(Yazyk.t("Вкладки"));
        dejstviya.add(this::spisokVkladok);
        punkty.add(Yazyk.t("Добавить закладку"));
        dejstviya.add(this::dobavitZakladku);
        punkty.add(Yazyk.t("Загрузки"));
        dejstviya.add(() -> tekushaya.wv.loadUrl(izGramAdresa("gram://zagruzki")));
        punkty.add(Yazyk.t("Синхронизация"));
        dejstviya.add(() -> tekushaya.wv.loadUrl(izGramAdresa("gram://sinhr")));
        punkty.add(Yazyk.t("Настройки"));
        dejstviya.add(() -> tekushaya.wv.loadUrl(izGramAdresa("gram://nastrojki")));
        if (!Sborka.PLAY) {
            punkty.add(Yazyk.t("Проверить обновления"));
            dejstviya.add(() -> Obnovlenie.proverit(this, true));
        }
        new AlertDialog.Builder(this)
                .setItems(punkty.toArray(new String[0]), (d, i) -> dejstviya.get(i).run())
                .show();
    }

    private void dobavitZakladku() {
        String url = tekushaya.url();
        // Only http and https pages are bookmarked; built-in pages are excluded even though their
        // URLs are https.
        if ((!url.startsWith("http://") && !url.startsWith("https://")) || url.startsWith(SVOI + "/")) return;
        JSONArray z = zakladki();
        // A URL already present makes the call do nothing. Each entry is an object with url, title
        // and t in epoch milliseconds.
        for (int i = 0; i < z.length(); i++) if (url.equals(z.optJSONObject(i).optString("url"))) return;
        try {
            z.put(new JSONObject().put("url", url)
                    .put("title", tekushaya.zagolovok.isEmpty() ? url : tekushaya.zagolovok)
                    .put("t", System.currentTimeMillis()));
        } catch (Exception ignored) {
        }
        // The whole array is written back, then a sync is offered if one is due.
        zakladkiZamenit(z);
        sinhronizirovatPora();
    }

    private void spisokVkladok() {
        String[] nazvaniya = new String[vkladki.size()];
        for (int i = 0; i < nazvaniya.length; i++) {
            Vkladka v = vkladki.get(i);
            // The current tab is marked with a bullet, and untitled tabs show their URL.
            nazvaniya[i] = (v == tekushaya ? "• " : "") + (v.zagolovok.isEmpty() ? v.url() : v.zagolovok);
        }
        new AlertDialog.Builder(this)
                .setTitle(Yazyk.t("Вкладки"))
                .setItems(nazvaniya, (d, i) -> vybrat(vkladki.get(i)))
                .show();
    }

    // ─── вкладки ─────────────────────────────────────────────────────────────

    /** Новая вкладка; adres == null — пустая (её наполнит onCreateWindow). */
    Vkladka novayaVkladka(String adres, boolean vybrat, Vkladka roditel) {
        // Settings and clients are attached before the tab is selected or loads anything, so the
        // first request already passes through perehvatSvoih.
        Vkladka v = new Vkladka(new WebView(this));
        v.roditel = roditel;
        nastroit(v);
        vkladki.add(v);
        // The first tab is always selected, whatever vybrat says.
        if (vybrat || tekushaya == null) vybrat(v);
        // A null adres comes from onCreateWindow, where the WebViewTransport supplies the content
        // and onPageStarted later records the URL.
        if (adres != null) {
            v.adres = adres;
            v.wv.loadUrl(adres);
            if (v == tekushaya) pokazat();
        }
        return v;
    }

    private void nastroit(Vkladka v) {
        WebSettings s = v.wv.getSettings();
        // Multiple windows plus automatic window opening route window.open and target=_blank to
        // onCreateWindow below.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        v.wv.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest zapros) {
                WebResourceResponse svoj = perehvatSvoih(zapros);
                // Built-in assets are answered locally and TON hosts go through the core at its
                // current port. Everything else returns the null from perehvatSvoih and loads
                // normally.
                if (svoj != null || !Seti.tonHost(zapros.getUrl().getHost())) return svoj;
                return Seti.cherezYadro(zapros, yadro.port());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest zapros) {
                String svoj = izGramAdresa(zapros.getUrl().toString());
                if (svoj == null) return false;
                view.loadUrl(svoj);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Both callbacks record the URL so redirects show in the address line; the finish
                // also offers a sync, which then carries the updated list of open tabs.
                v.adres = url;
                v.zagruzka = true;
                if (v == tekushaya) pokazat();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                v.adres = url;
                v.zagruzka = false;
                if (v == tekushaya) pokazat();
                sinhronizirovatPora();
            }
        });
        // Downloads are handed to Zagruzki together with the tab they started in.
        v.wv.setDownloadListener((url, agent, raspolozhenie, tip, dlina) ->
                zagruzki.nachat(v, url, agent, raspolozhenie, tip));
        // Both features are optional in androidx.webkit. The catch also covers errors raised by
        // the library itself, so a tab still works as a plain page without the bridges.
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // The handle is kept so that zakryt can remove the document-start script, which is
                // added for every origin, when the tab closes.
                v.bezMenya = WebViewCompat.addDocumentStartJavaScript(v.wv, Zagruzki.SKRIPT_IMENI,
                        Collections.singleton("*"));
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                // gramZagruzka accepts any origin and passes the raw message data to
                // Zagruzki.naBlob.
                WebViewCompat.addWebMessageListener(v.wv, "gramZagruzka", Collections.singleton("*"),
                        (view, zapros, istochnik, glavnyj, otvetchik) -> zagruzki.naBlob(zapros.getData()));
                // Set once any tab has the download listener; nothing here resets it.
                estMostZagruzok = true;
                // gramMost accepts only two origins: the built-in pages and the sync server's
                // scheme plus encoded authority, so a port in Sinhr.SERVER is kept in the allowed
                // origin.
                Uri server = Uri.parse(Sinhr.SERVER);
                WebViewCompat.addWebMessageListener(v.wv, "gramMost",
                        new HashSet<>(Arrays.asList(SVOI, server.getScheme() + "://" + server.getEncodedAuthority())),
                        (view, zapros, istochnik, glavnyj, otvetchik) -> naMost(zapros, otvetchik));
            }
        } catch (Throwable bibliotekaNePodnyalas) {
            // без моста встроенные страницы только показывают, а blob: не сохранить
        }
        v.wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String zagolovok) {
                // A null title is stored as empty, which the tab list and bookmarks treat as
                // untitled.
                v.zagolovok = zagolovok == null ? "" : zagolovok;
            }

            @Override
            public void onProgressChanged(WebView view, int procent) {
                v.progress = procent;
                if (v == tekushaya) pokazat();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean zhest, Message otvet) {
                // The popup becomes a new selected tab whose parent is the opener, so Back or
                // closing it returns there. The transport hands the new WebView to the engine, and
                // sendToTarget completes the request.
                Vkladka novaya = novayaVkladka(null, true, v);
                ((WebView.WebViewTransport) otvet.obj).setWebView(novaya.wv);
                otvet.sendToTarget();
                return true;
            }
        });
    }

    /**
     * Only the selected WebView is attached; the others stay alive off-screen with their page
     * state.
     */
    void vybrat(Vkladka v) {
        tekushaya = v;
        mesto.removeAllViews();
        mesto.addView(v.wv);
        pokazat();
    }

    /** Закрыть вкладку и вернуться к той, из которой её открыли; за последней — домашняя. */
    void zakryt(Vkladka v) {
        // The index is taken before removal so the left neighbour can be chosen: closing index 2
        // with no open parent selects what was index 1, and closing index 0 selects the new index
        // 0.
        int i = vkladki.indexOf(v);
        vkladki.remove(v);
        // Only the current tab's view is attached, so only it needs detaching before destroy.
        if (v == tekushaya) mesto.removeView(v.wv);
        if (v.bezMenya != null) v.bezMenya.remove();
        v.wv.destroy();
        // After the last tab closes, tekushaya is cleared so nothing points at the destroyed view,
        // and a fresh home tab takes its place.
        if (vkladki.isEmpty()) {
            tekushaya = null;
            novayaVkladka(izGramAdresa("gram://dom"), true, null);
        } else if (v == tekushaya) {
            // The parent is preferred only while it is still open. Closing a tab that is not
            // current keeps the selection as it is.
            vybrat(vkladki.contains(v.roditel) ? v.roditel : vkladki.get(Math.max(0, i - 1)));
        }
    }

    /** Назад по истории, иначе закрыть вкладку, открытую из другой; false — идти некуда. */
    boolean nazad() {
        // Page history is tried first; only a tab with no history and with a parent is closed,
        // which returns to the parent through zakryt.
        Vkladka v = tekushaya;
        if (v.wv.canGoBack()) {
            v.wv.goBack();
            return true;
        }
        if (v.roditel == null) return false;
        zakryt(v);
        return true;
    }

    // ─── мост gramMost ───────────────────────────────────────────────────────

    /** Запрос страницы: {@code {"id":N,"imya":"...","a":[...]}}, ответ {@code {"id":N,"otvet":...}}. */
    void naMost(WebMessageCompat zapros, JavaScriptReplyProxy otvetchik) {
        final int id;
        final String imya;
        final JSONArray a;
        try {
            JSONObject soobshchenie = new JSONObject(zapros.getData());
            id = soobshchenie.getInt("id");
            imya = soobshchenie.optString("imya");
            JSONArray slova = soobshchenie.optJSONArray("a");
            // A missing argument array becomes empty, so the handlers' optString defaults apply.
            a = slova != null ? slova : new JSONArray();
        } catch (Exception e) {
            return;
        }
        // The snapshot of open tabs and their count are taken here on the main thread, so the pool
        // thread never reads vkladki.
        if (imya.startsWith("sinhr")) {
            // сеть — в фоне, ответ — из главного потока
            JSONArray otkryty = otkrytye();
            int n = vkladki.size();
            fon.execute(() -> {
                Object gotovo = null;
                try {
                    // Any failure is answered as null.
                    gotovo = otvetSinhr(imya, a, otkryty, n);
                } catch (Exception ignored) {
                }
                Object otvet = gotovo;
                ui.post(() -> otvetit(otvetchik, id, otvet));
            });
            return;
        }
        // All other names are handled right away on the thread that delivered the message.
        Object otvet = null;
        try {
            otvet = otvetMosta(imya, a);
        } catch (Exception ignored) {
        }
        otvetit(otvetchik, id, otvet);
    }

    private void otvetit(JavaScriptReplyProxy otvetchik, int id, Object otvet) {
        // Null is sent as JSON null, so the page still gets an answer carrying its id.
        try {
            otvetchik.postMessage(new JSONObject().put("id", id)
                    .put("otvet", otvet != null ? otvet : JSONObject.NULL).toString());
        } catch (Exception ignored) {
        }
    }

    private Object otvetMosta(String imya, JSONArray a) throws Exception {
        // The first argument as a string, empty when absent; most single-argument calls use it.
        String a0 = a.optString(0, "");
        switch (imya) {
            case "nastrojki": {
                JSONArray yazyki = new JSONArray();
                // Each language entry is sent as its whole string array from Yazyk.SPISOK, each
                // search engine as only its first two fields.
                for (String[] y : Yazyk.SPISOK) yazyki.put(new JSONArray(Arrays.asList(y)));
                JSONArray poiskoviki = new JSONArray();
                for (String[] p : Seti.POISKOVIKI) poiskoviki.put(new JSONArray().put(p[0]).put(p[1]));
                return new JSONObject().put("yazyk", Yazyk.kod()).put("yazyki", yazyki)
                        .put("poiskovik", Seti.poiskovik).put("poiskoviki", poiskoviki)
                        .put("versiya", versiya()).put("obnovlenie", !Sborka.PLAY);
            }
            case "yazyk":
                Yazyk.ustanovit(this, a0);
                podpisat();
                // Open built-in pages are reloaded so their prepended language script is rebuilt;
                // other sites are left alone.
                for (Vkladka v : vkladki) if (v.url().startsWith(SVOI + "/")) v.wv.reload();
                return Yazyk.kod();
            case "poiskovik":
                // An unknown engine name is ignored, and the current engine is returned unchanged.
                if (Seti.estPoiskovik(a0)) {
                    Seti.poiskovik = a0;
                    getSharedPreferences("nastrojki", MODE_PRIVATE).edit().putString("poiskovik", a0).apply();
                    podpisat();
                }
                return Seti.poiskovik;
            case "zagruzki":
                return zagruzki.spisok();
            case "zagruzka-otkryt":
                return zagruzki.otkryt(a0);
            case "zagruzka-podelitsya":
                return zagruzki.podelitsya(a0);
            case "zagruzka-udalit":
                return zagruzki.udalit(a0);
            case "zagruzka-povtorit":
                // A retry uses the current tab and that tab's user agent.
                return zagruzki.povtorit(a0, tekushaya, tekushaya.wv.getSettings().getUserAgentString());
            case "obnovlenie":
                if (!Sborka.PLAY) Obnovlenie.proverit(this, true);
                // Reports whether a check was started; Play builds answer false.
                return !Sborka.PLAY;
            case "zakladki":
                return zakladki();
            case "zakladka-udalit": {
                JSONArray z = zakladki();
                JSONArray ostalis = new JSONArray();
                // Keeps every bookmark whose url differs from the argument; an unknown url writes
                // back the same list.
                for (int i = 0; i < z.length(); i++) if (!a0.equals(z.optJSONObject(i).optString("url"))) ostalis.put(z.get(i));
                zakladkiZamenit(ostalis);
                sinhronizirovatPora();
                return ostalis;
            }
            case "vhod":
                // Opens the sync server's sign-in page in a new selected tab.
                novayaVkladka(Sinhr.SERVER + "/vhod", true, null);
                return true;
            case "akkaunt":
                // Passes the first four arguments as strings, each empty when absent.
                return sinhr.akkauntSohranit(a0, a.optString(1, ""), a.optString(2, ""), a.optString(3, ""));
            case "akkaunt-steret":
                sinhr.steret();
                return true;
            case "yadro":
                return new JSONObject().put("status", yadro.status()).put("tekst", yadro.tekst())
                        .put("zhurnal", yadro.zhurnal());
            case "yadro-perezapustit":
                yadro.perezapustit();
                return true;
            default:
                // Unknown names produce null, which otvetit sends as JSON null.
                return null;
        }
    }

    private Object otvetSinhr(String imya, JSONArray a, JSONArray otkryty, int n) throws Exception {
        switch (imya) {
            case "sinhr":
                // n is the tab count captured on the main thread; the bookmark count is read here
                // from preferences.
                return sinhr.sostoyanie(true, zakladki().length(), n);
            case "sinhr-vklyuchit":
                return sinhr.vklyuchit(a.optBoolean(0), otkryty, n);
            case "sinhr-vvesti":
                return sinhr.vvesti(a.optString(0, ""), otkryty, n);
            case "sinhr-vyklyuchit":
                return sinhr.vyklyuchit(n);
            case "sinhr-ubrat":
                return sinhr.ubrat(a.optString(0, ""), n);
            default:
                return null;
        }
    }

    // ─── закладки и синхронизация ────────────────────────────────────────────

    /** Открытые вкладки для записи синхронизации: [{url,title}]. */
    private JSONArray otkrytye() {
        // Any JSON error stops the loop, and the tabs added so far are returned.
        JSONArray t = new JSONArray();
        try {
            for (Vkladka v : vkladki) t.put(new JSONObject().put("url", v.url()).put("title", v.zagolovok));
        } catch (Exception ignored) {
        }
        return t;
    }

    private void sinhronizirovatPora() {
        // Sinhr decides whether a sync is due. The tab snapshot is taken on the main thread before
        // the work moves to fon.
        if (!sinhr.pora()) return;
        JSONArray otkryty = otkrytye();
        fon.execute(() -> sinhr.sinhronizirovat(otkryty));
    }

    @Override
    public JSONArray zakladki() {
        try {
            // A missing key reads as "[]", and stored text that fails to parse also gives an empty
            // array.
            return new JSONArray(getSharedPreferences("zakladki", MODE_PRIVATE).getString("zakladki", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    @Override
    public void zakladkiZamenit(JSONArray novye) {
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        getSharedPreferences("zakladki", MODE_PRIVATE).edit().putString("zakladki", novye.toString()).apply();
    }

    /** Имя устройства на сервере: SHA-256 токена входа в hex. */
    @Override
    public String ustrojstvo() {
        // Each digest byte becomes two lowercase hex digits, so a successful result is 64
        // characters; any exception gives an empty string.
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(sinhr.token().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ─── для остальных классов ───────────────────────────────────────────────

    Okno okno() {
        // Created once and reused while the activity lives.
        if (okno == null) okno = new Okno(this);
        return okno;
    }

    String versiya() {
        try {
            // Empty when the package info cannot be read.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    boolean temnayaTema() {
        // True only when the night bits of uiMode say yes; an undefined night mode counts as
        // light.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    void tost(String tekst) {
        Toast.makeText(this, tekst, Toast.LENGTH_LONG).show();
    }
}
