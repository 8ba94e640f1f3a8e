package org.valranor.gram;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;

/** Вкладка: один WebView и то, что о нём надо помнить. */
final class Vkladka {
    /**
     * Not synchronized, so ids stay unique only while tabs are created on one thread.
     */
    private static int schetchik = 0;

    /**
     * The first tab gets id 1.
     */
    final int id = ++schetchik;
    final WebView wv;
    String zagolovok = "";
    String adres = "";
    int progress = 100;
    boolean zagruzka;
    /** Вкладка, из которой открыта эта. */
    Vkladka roditel;

    /** Обработчик скрипта, добавленного в начало документа. */
    ScriptHandler bezMenya;

    Vkladka(WebView wv) {
        this.wv = wv;
    }

    /** Адрес страницы WebView, а пока его нет — запомненный adres. */
    String url() {
        // getUrl is null before the first load.
        String url = wv.getUrl();
        return url == null || url.isEmpty() ? adres : url;
    }
}
