package org.valranor.gram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SinhrTest {

    /** Другое устройство той же учётки, которое играет тест: свой токен и своя запись. */
    static final class Drugoe {
        /**
         * Bearer token for this device's requests; ust derives the device id from it.
         */
        final String token;

        Drugoe(String pochta) throws Exception {
            token = vojti(pochta);
        }

        /**
         * The device id is the SHA-256 of the token, so a second login gives a second id.
         */
        String ust() throws Exception {
            return ObnovlenieTest.sha256(token.getBytes(StandardCharsets.UTF_8));
        }

        /** Запись устройства, зашифрованная кодом, как её делает Sinhr. */
        void otpravit(String kod, JSONArray zakladki, JSONArray udaleny) throws Exception {
            // Key from the normalized code; the key's fingerprint goes in "kl" beside the
            // ciphertext "d". The device id is passed to zashifrovat, so whoever decrypts needs
            // the same id, as rasshifrovat below needs the app's id.
            byte[] kl = Sinhr.klyuch(Sinhr.kodNorm(kod));
            // Record version 1 with name, platform "pk", current time, bookmarks, deletions and
            // one open tab that the app later lists under "drugie".
            JSONObject d = new JSONObject().put("v", 1).put("imya", "ПК").put("platforma", "pk")
                    .put("t", System.currentTimeMillis()).put("zakladki", zakladki).put("udaleny", udaleny)
                    .put("vkladki", new JSONArray().put(new JSONObject().put("u", "https://vkladka.example/").put("z", "Вкладка")));
            zapros("/sinhr", token, new JSONObject().put("kl", Sinhr.otpechatok(kl)).put("d", Sinhr.zashifrovat(kl, ust(), d)));
        }
    }

    /** Запрос к заменителю сервера синхронизации; telo == null — GET. */
    static String zapros(String put, String token, JSONObject telo) throws Exception {
        // vojti passes an empty token, so its request carries just "Bearer ".
        HttpURLConnection c = (HttpURLConnection) new URL(Sinhr.SERVER + put).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        // setDoOutput turns the request into a POST; without a body it stays a GET.
        if (telo != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(telo.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws on an error status here, so a failed server call fails the
        // test.
        try (InputStream is = c.getInputStream()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Вход на странице входа заменителя: токен, который страница отдала бы браузеру. */
    static String vojti(String pochta) throws Exception {
        Stend.zapustit();
        String stranica = zapros("/vhod?pochta=" + URLEncoder.encode(pochta, "UTF-8"), "", null);
        // The token is taken from the page script's akkaunt array literal; only letters, digits,
        // underscores, dots and hyphens are captured, and on a mismatch the assertion prints the
        // whole page.
        Matcher m = Pattern.compile("var akkaunt = \\[\"([\\w.-]+)\"").matcher(stranica);
        assertTrue(stranica, m.find());
        return m.group(1);
    }

    /** Приложение, вошедшее через мост akkaunt, как это делает страница входа. */
    static Glavnaya voshedshee(String pochta) throws Exception {
        Glavnaya g = GlavnayaTest.zapustit();
        // The bridge gets the token, a display name, an empty string and the address, and must
        // answer true.
        assertEquals(true, Stend.most(g, "akkaunt", vojti(pochta), "Я", "", pochta));
        return g;
    }

    /** Следующий обмен по расписанию: срок прошёл, приложение вернулось на экран. */
    static void sinhronizirovatSnova(Glavnaya g, java.util.function.BooleanSupplier poka) throws Exception {
        // poslednijZapusk is private, so it is reached by reflection; setting 0 makes the interval
        // look elapsed, and onResume then runs an exchange that zhdat waits on for up to about 30
        // s.
        Field zapusk = Sinhr.class.getDeclaredField("poslednijZapusk");
        zapusk.setAccessible(true);
        zapusk.setLong(g.sinhr, 0);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(g);
        YadroTest.zhdat(poka);
    }

    static boolean est(Glavnaya g, String url) {
        return g.zakladki().toString().contains("\"" + url.replace("/", "\\/") + "\"");
    }

    @Test
    public void zakladkaIzMenyuOdinRazIUdalenie() throws Exception {
        Glavnaya g = GlavnayaTest.zapustit();
        g.tekushaya.wv.loadUrl("https://example.org/stranica");
        // Menu item at index 1 is clicked twice, yet only one bookmark remains, so a duplicate URL
        // is not added again.
        for (int raz = 0; raz < 2; raz++) {
            ((Button) g.knopki.findViewWithTag("Меню")).performClick();
            AlertDialog menyu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(menyu).clickOnItem(1);
        }
        assertEquals(1, g.zakladki().length());
        assertEquals("https://example.org/stranica", g.zakladki().getJSONObject(0).getString("url"));
        // The delete bridge answers with the remaining list, here empty.
        assertEquals(0, ((JSONArray) Stend.most(g, "zakladka-udalit", "https://example.org/stranica")).length());
        assertEquals(0, g.zakladki().length());
    }

    @Test
    public void dvaUstrojstvaObmenivayutsyaZakladkoj() throws Exception {
        Glavnaya g = voshedshee("obmen@primer.org");
        // The "vhod" bridge opens the server's login page in the current tab.
        assertEquals(true, Stend.most(g, "vhod"));
        assertEquals(Sinhr.SERVER + "/vhod", GlavnayaTest.zagruzheno(g));

        // With argument false and no other device on record, enabling makes a new 24-character
        // code and answers vkl true.
        JSONObject vkl = (JSONObject) Stend.most(g, "sinhr-vklyuchit", false);
        String kod = vkl.getString("kod");
        assertEquals(24, kod.length());
        assertTrue(vkl.getBoolean("vkl"));

        Drugoe pk = new Drugoe("obmen@primer.org");
        // The other device lists the account's records; the first is the app's, keyed by its
        // device id and decryptable with the code-derived key plus that id.
        JSONObject ustrojstvo = new JSONObject(zapros("/sinhr", pk.token, null)).getJSONArray("ustrojstva").getJSONObject(0);
        assertEquals(g.ustrojstvo(), ustrojstvo.getString("ust"));
        assertEquals("android", Sinhr.rasshifrovat(Sinhr.klyuch(Sinhr.kodNorm(kod)), g.ustrojstvo(),
                ustrojstvo.getString("d")).getString("platforma"));

        String url = "https://drugoe.example/";
        long t = System.currentTimeMillis();
        // The bookmark carries time t, so the deletion sent later with t + 1 is the newer entry.
        pk.otpravit(kod, new JSONArray().put(new JSONObject().put("u", url).put("z", "Другое").put("t", t)), new JSONArray());
        sinhronizirovatSnova(g, () -> est(g, url));
        assertTrue(est(g, url));
        // The "sinhr" bridge reports other devices with their open tabs, where each tab's "u" is
        // exposed as "url".
        JSONObject drugoe = ((JSONObject) Stend.most(g, "sinhr")).getJSONArray("drugie").getJSONObject(0);
        assertEquals("https://vkladka.example/", drugoe.getJSONArray("vkladki").getJSONObject(0).getString("url"));

        // A deletion dated after the bookmark removes it from the app on the next exchange.
        pk.otpravit(kod, new JSONArray(), new JSONArray().put(new JSONObject().put("u", url).put("t", t + 1)));
        sinhronizirovatSnova(g, () -> !est(g, url));
        assertFalse(est(g, url));
    }

    @Test
    public void oshibkiKodaVhodaIVyklyuchenie() throws Exception {
        Glavnaya g = voshedshee("oshibki@primer.org");
        // A freshly made code in display form that no device has used.
        String chuzhoj = Sinhr.kodKrasivo(Sinhr.kodNovyj());
        // Malformed input gives "kod"; a well-formed code while no other device has a record gives
        // "net-nikogo".
        assertEquals("kod", ((JSONObject) Stend.most(g, "sinhr-vvesti", "abc")).getString("oshibka"));
        assertEquals("net-nikogo", ((JSONObject) Stend.most(g, "sinhr-vvesti", chuzhoj)).getString("oshibka"));
        new Drugoe("oshibki@primer.org").otpravit(Sinhr.kodNovyj(), new JSONArray(), new JSONArray());
        // Once the other device has posted with a different code, the same entry gives "ne-tot".
        assertEquals("ne-tot", ((JSONObject) Stend.most(g, "sinhr-vvesti", chuzhoj)).getString("oshibka"));

        // Enabling with false refuses while another device's record exists; passing true enables
        // anyway.
        assertEquals("est-drugie", ((JSONObject) Stend.most(g, "sinhr-vklyuchit", false)).getString("oshibka"));
        assertTrue(((JSONObject) Stend.most(g, "sinhr-vklyuchit", true)).getBoolean("vkl"));
        JSONObject vykl = (JSONObject) Stend.most(g, "sinhr-vyklyuchit");
        assertFalse(vykl.getBoolean("vkl"));
        // Disabling clears the stored code to an empty string.
        assertEquals("", g.sinhr.kod());

        Stend.most(g, "akkaunt", "neizvestnyj-token-0123456789", "Я", "", "");
        // After the bridge is given a token the server does not know, enabling answers "vhod".
        assertEquals("vhod", ((JSONObject) Stend.most(g, "sinhr-vklyuchit", false)).getString("oshibka"));
    }
}
