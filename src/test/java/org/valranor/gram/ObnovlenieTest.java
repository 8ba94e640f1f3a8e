/*
 * Robolectric tests of the update flow against a local site served through Stend. vylozhit writes
 * latest.json and an APK there; each test starts a check through the gramMost bridge and then
 * drives the update window's private bridge by reflection, polling with helpers from the other
 * test classes. Together they follow the offer through to the installer intent, a checksum
 * mismatch, and the up-to-date and postponed cases.
 */
package org.valranor.gram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObnovlenieTest {
    static final Path DL = Stend.SAJT.resolve("gram/dl");
    /**
     * The APK is only text bytes; the checks use just its length and its SHA-256.
     */
    static final byte[] APK = "не настоящий APK, только байты".getBytes(StandardCharsets.UTF_8);

    /** Сайт обновлений заменителя: latest.json с этим kod и sha256 и сам APK; зеркала нет. */
    static void vylozhit(long kod, String sha256) throws Exception {
        Stend.zapustit();
        Files.write(DL.resolve("gram-2.0.apk"), APK);
        // The url is the gram.obnovlenie system property plus the file name, so the download comes
        // from the same local site. The item made of a single space is expected to be dropped from
        // the offer.
        Files.write(DL.resolve("latest.json"), new JSONObject().put("android", new JSONObject()
                .put("kod", kod).put("versiya", "2.0").put("razmer", APK.length).put("sha256", sha256)
                .put("url", System.getProperty("gram.obnovlenie") + "gram-2.0.apk")
                .put("punkty", new JSONArray().put("Быстрее").put(" ").put("Новые значки")))
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    static String sha256(byte[] b) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) hex.append(String.format("%02x", x));
        return hex.toString();
    }

    /** Старт, когда автоматическая проверка только что была: дальше проверяет сам тест. */
    static Glavnaya zapustit() throws Exception {
        // Stamps the last check time as now, so the automatic check in onResume does not start by
        // itself and race the test.
        RuntimeEnvironment.getApplication().getSharedPreferences("obnovlenie", 0).edit()
                .putLong("t", System.currentTimeMillis()).commit();
        return GlavnayaTest.zapustit();
    }

    /** Мост окна обновления, как его зовёт страница /okno/ (под Robolectric страница не идёт). */
    static Object okno(Glavnaya g, String imya, Object... a) throws Exception {
        // Okno.naMost is private, so it is invoked by reflection with the message and reply proxy
        // that Stend.most builds.
        Method naMost = Okno.class.getDeclaredMethod("naMost", WebMessageCompat.class, JavaScriptReplyProxy.class);
        naMost.setAccessible(true);
        return Stend.most((z, o) -> naMost.invoke(g.okno(), z, o), imya, a);
    }

    static JSONObject dannye(Glavnaya g) {
        try {
            return (JSONObject) okno(g, "okno-dannye");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls the private static idet flag of Obnovlenie until it reads false.
     */
    static void zhdatProverku() throws Exception {
        Field idet = Obnovlenie.class.getDeclaredField("idet");
        idet.setAccessible(true);
        YadroTest.zhdat(() -> {
            try {
                return !idet.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void ruchnayaProverkaDoUstanovshchika() throws Exception {
        // kod 2 with the matching sum: the manual check must fill the window with the offer, the
        // size is expected as 1 MB even for this tiny file, and obnovit must end in a VIEW intent
        // whose content URI from the app's file provider reads back the APK bytes.
        vylozhit(2, sha256(APK));
        Glavnaya g = zapustit();
        shadowOf(g.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, Stend.most(g, "obnovlenie"));
        YadroTest.zhdat(() -> dannye(g).has("tip"));
        JSONObject d = dannye(g);
        assertEquals("obnovlenie", d.getString("tip"));
        assertEquals("2.0", d.getString("versiya"));
        assertEquals(1, d.getInt("razmerMb"));
        assertEquals("[\"Быстрее\",\"Новые значки\"]", d.getJSONArray("punkty").toString());
        assertEquals("predlozhenie", d.getString("sostoyanie"));

        okno(g, "okno-otvet", "obnovit");
        Intent[] ustanovka = {null};
        YadroTest.zhdat(() -> (ustanovka[0] = shadowOf(g).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, ustanovka[0].getAction());
        assertEquals("application/vnd.android.package-archive", ustanovka[0].getType());
        assertEquals("content", ustanovka[0].getData().getScheme());
        assertEquals("org.valranor.gram.faily", ustanovka[0].getData().getAuthority());
        try (InputStream apk = g.getContentResolver().openInputStream(ustanovka[0].getData())) {
            assertArrayEquals(APK, apk.readAllBytes());
        }
    }

    @Test
    public void chuzhayaSummaDayotOshibku() throws Exception {
        // A 64-character sum that differs from the APK's must leave the window in its error state
        // with the mismatch message and start no installer.
        vylozhit(2, "0".repeat(64));
        Glavnaya g = zapustit();
        shadowOf(g.getPackageManager()).setCanRequestPackageInstalls(true);
        Stend.most(g, "obnovlenie");
        YadroTest.zhdat(() -> dannye(g).has("tip"));
        okno(g, "okno-otvet", "obnovit");
        YadroTest.zhdat(() -> "oshibka".equals(dannye(g).optString("sostoyanie")));
        assertEquals("контрольная сумма не совпала", dannye(g).getString("oshibka"));
        assertNull(shadowOf(g).getNextStartedActivity());
    }

    @Test
    public void posledneyaVersiyaIPozzhe() throws Exception {
        // With kod 1, the check reports the latest version by toast and puts no offer in the
        // window.
        vylozhit(1, sha256(APK));
        Glavnaya g = zapustit();
        Stend.most(g, "obnovlenie");
        ZagruzkiTest.zhdatTost("У вас последняя версия");
        assertFalse(dannye(g).has("tip"));

        vylozhit(2, sha256(APK));
        Stend.most(g, "obnovlenie");
        YadroTest.zhdat(() -> dannye(g).has("tip"));
        okno(g, "okno-otvet", "pozzhe");

        // Clearing Glavnaya.okno gives a fresh window, and zeroing t lets the next automatic check
        // run; the postponed kod 2 must still not be offered.
        Field okno = Glavnaya.class.getDeclaredField("okno");
        okno.setAccessible(true);
        okno.set(g, null);
        g.getSharedPreferences("obnovlenie", 0).edit().putLong("t", 0).commit();
        Obnovlenie.proverit(g, false);
        zhdatProverku();
        assertFalse("тот же kod отложен на три часа", dannye(g).has("tip"));

        // A higher kod 3 is offered despite the postponement; the main looper is idled so the
        // posted window update lands before the check reads it.
        vylozhit(3, sha256(APK));
        g.getSharedPreferences("obnovlenie", 0).edit().putLong("t", 0).commit();
        Obnovlenie.proverit(g, false);
        zhdatProverku();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("predlozhenie", dannye(g).getString("sostoyanie"));
    }
}
