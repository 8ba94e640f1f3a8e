/*
 * Shows a full-screen translucent dialog containing a WebView, loads a page from a fixed https
 * origin at the path given to the constructor, and hands that page a JSON object. The dialog and
 * WebView are built on the first successful pokazat call and reused after that, while dannye and
 * otvet are replaced on every call. Data reaches the page in two ways: peredat pushes it through
 * evaluateJavascript once gotov is set, or the page pulls it over the gramMost bridge with an
 * "okno-dannye" request. The page's answer, or a cancel by the user, goes to the Otvet callback.
 */
package org.valranor.gram;

import android.app.Dialog;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Всплывающее окно: диалог поверх приложения, содержимое — страница {@code /okno/} во WebView.
 *
 * <p>Связь со страницей — только через мост {@code gramMost}: версия и тема Грама, данные окна
 * и ответ модалки.
 */
final class Okno {
    /** Куда возвращается ответ модалки. */
    interface Otvet {
        /**
         * Receives the page's answer cut to at most 40 characters, or "pozzhe-ili-zakryt" when the
         * user cancels the dialog.
         */
        void na(String answer);
    }

    private final Glavnaya activity;
    private final String put;

    private Dialog dialog;
    private WebView webView;
    /**
     * Never null, because pokazat substitutes an empty object for null and obnovit ignores null.
     */
    private JSONObject dannye = new JSONObject();
    private Otvet otvet;
    /**
     * Set by onPageFinished or by the page's "okno-dannye" request and never reset, so it stays
     * true for the reused WebView. Before it is set nothing is pushed, and the page fetches the
     * data itself.
     */
    private boolean gotov;

    Okno(Glavnaya activity, String put) {
        this.activity = activity;
        this.put = put;
    }

    Okno(Glavnaya activity) {
        this(activity, "/okno/");
    }

    /** Окно сейчас на экране. */
    boolean vidno() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Показать окно с данными; false, если показать не вышло.
     */
    boolean pokazat(JSONObject dannyeNovye, Otvet otvetNaModalku) {
        // Nothing is stored or built while the activity is finishing.
        if (activity.isFinishing()) {
            return false;
        }
        // The new data and callback replace the old ones even if showing fails below.
        dannye = dannyeNovye != null ? dannyeNovye : new JSONObject();
        otvet = otvetNaModalku;
        // While dialog is null, for example after an earlier failed sozdat, every call tries to
        // build the window again.
        if (dialog == null && !sozdat()) {
            return false;
        }
        if (!dialog.isShowing()) {
            // Any exception from show() becomes a false result instead of reaching the caller.
            try {
                dialog.show();
            } catch (Exception oshibka) {
                return false;
            }
        }
        if (gotov) {
            peredat();
        }
        return true;
    }

    /** Обновить данные уже открытого окна. */
    void obnovit(JSONObject dannyeNovye) {
        if (dannyeNovye != null) {
            dannye = dannyeNovye;
        }
        // When the window is hidden or the page is not ready, the data is only stored and is used
        // by the next push or "okno-dannye" request.
        if (vidno() && gotov) {
            peredat();
        }
    }

    /**
     * Закрыть окно, если оно открыто.
     */
    void skryt() {
        // dismiss() is not a cancel, so the cancel listener and otvet are not called from here.
        // Errors are swallowed.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    private void peredat() {
        if (webView != null) {
            // The JSON is spliced in as a JavaScript object literal. The guard makes the call do
            // nothing if the page has not defined pokazatOkno.
            webView.evaluateJavascript(
                "window.pokazatOkno && window.pokazatOkno(" + dlyaStranicy() + ")",
                null);
        }
    }

    /** Данные, как их увидит страница: экранные координаты переводятся в dp относительно WebView. */
    private JSONObject dlyaStranicy() {
        // Only data that has ekranX is converted. ekranY, ekranW and ekranH are then read as well,
        // and if any of them is missing getInt throws and the raw data is returned.
        if (webView == null || !dannye.has("ekranX")) {
            return dannye;
        }
        try {
            int[] loc = new int[2];
            webView.getLocationOnScreen(loc);
            float plotnost = activity.getResources().getDisplayMetrics().density;
            // The work is done on a copy, so dannye keeps raw pixels and repeated pushes never
            // convert twice. Example: ekranX 300, WebView at screen x 100 and density 2 give x =
            // (300 - 100) / 2 = 100.0, and ekranW 240 gives w = 120.0.
            JSONObject kopiya = new JSONObject(dannye.toString());
            kopiya.put("x", (dannye.getInt("ekranX") - loc[0]) / plotnost);
            kopiya.put("y", (dannye.getInt("ekranY") - loc[1]) / plotnost);
            kopiya.put("w", dannye.getInt("ekranW") / plotnost);
            kopiya.put("h", dannye.getInt("ekranH") / plotnost);
            return kopiya;
        } catch (Exception oshibka) {
            return dannye;
        }
    }

    /** Собрать диалог и WebView окна. Без поддержки WEB_MESSAGE_LISTENER вернёт false. */
    private boolean sozdat() {
        boolean moguListener;
        try {
            // Any Throwable counts as unsupported. Without the message listener the page would
            // have no bridge, so no window is built.
            moguListener = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
        } catch (Throwable bibliotekaNePodnyalas) {
            moguListener = false;
        }
        if (!moguListener) {
            return false;
        }

        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        webView = new WebView(activity);
        webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings nastroyki = webView.getSettings();
        nastroyki.setJavaScriptEnabled(true);
        // JavaScript is switched on, while file and content access are switched off.
        nastroyki.setAllowFileAccess(false);
        nastroyki.setAllowContentAccess(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Each request is offered to the activity's perehvatSvoih. By WebViewClient's
                // contract, a null result lets the WebView load the resource itself.
                return activity.perehvatSvoih(request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                gotov = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation the page starts, so the WebView stays on
                // the page that loadUrl opened.
                return true;
            }
        });

        // Мост доступен только странице со своего адреса.
        try {
            // Replies from naMost go through the proxy of the frame that sent the message.
            WebViewCompat.addWebMessageListener(webView, "gramMost",
                new HashSet<>(Collections.singletonList("https://gram.appassets.androidplatform.net")),
                (v, zapros, istochnik, glavnyj, otvetchik) -> naMost(zapros, otvetchik));
        } catch (Throwable bibliotekaNePodnyalas) {
            // Both fields are cleared so that vidno stays false and the next pokazat tries to
            // create the window again.
            dialog = null;
            webView = null;
            return false;
        }

        dialog.setContentView(webView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window okno = dialog.getWindow();
        if (okno != null) {
            okno.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dialog.setCancelable(true);
        // A cancel, which setCancelable(true) allows, reports the fixed answer
        // "pozzhe-ili-zakryt". Closing through skryt does not trigger this.
        dialog.setOnCancelListener(d -> {
            if (otvet != null) {
                otvet.na("pozzhe-ili-zakryt");
            }
        });

        // The page is loaded once for each WebView that is created. Later pokazat calls reuse the
        // loaded page.
        webView.loadUrl("https://gram.appassets.androidplatform.net" + put);
        return true;
    }

    /** Запрос со страницы окна: {@code {"id":N,"imya":"...","a":[...]}}. */
    private void naMost(WebMessageCompat zapros, JavaScriptReplyProxy otvetchik) {
        // A message with no string data gets no reply.
        if (zapros.getData() == null) {
            return;
        }
        final int id;
        final String imya;
        final String a0;
        // A message that is not JSON or has no integer id is dropped without a reply, since there
        // would be no id to match. A missing imya becomes "", and a missing or empty "a" gives a0
        // = "".
        try {
            JSONObject message = new JSONObject(zapros.getData());
            id = message.getInt("id");
            imya = message.optString("imya");
            JSONArray slova = message.optJSONArray("a");
            a0 = slova != null ? slova.optString(0, "") : "";
        } catch (Exception e) {
            return;
        }

        Object otvetZnachenie = null;
        switch (imya) {
            case "okno-dannye":
                // The page pulling its data also marks it as ready, so later pokazat and obnovit
                // calls push to it directly.
                otvetZnachenie = dlyaStranicy();
                gotov = true;
                break;
            case "versiya":
                otvetZnachenie = activity.versiya();
                break;
            case "tema":
                otvetZnachenie = activity.temnayaTema() ? "temnaya" : "svetlaya";
                break;
            case "okno-otvet":
                otvetZnachenie = true;
                break;
            // Unknown names still get a reply, with otvet set to null, so the page's request with
            // that id is answered.
            default:
                break;
        }

        try {
            // The reply has the form {"id":N,"otvet":value}. A failure to post it is ignored.
            otvetchik.postMessage(new JSONObject()
                .put("id", id)
                .put("otvet", otvetZnachenie != null ? otvetZnachenie : JSONObject.NULL)
                .toString());
        } catch (Exception ignored) {
        }

        // The reply is posted before the callback runs. Example: a 50-character a0 passes only its
        // first 40 characters. Without a callback the window just closes.
        if ("okno-otvet".equals(imya) && otvet != null) {
            otvet.na(a0.length() > 40 ? a0.substring(0, 40) : a0);
        } else if ("okno-otvet".equals(imya)) {
            skryt();
        }
    }
}
