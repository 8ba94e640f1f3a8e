/*
 * Tests the TON core process: startup with a stub core, .ton sites served through it, the status
 * shown when no core exists, restart after a crash, a new start from a new window after a stop,
 * and refusal of a config without lite servers. zhdat is the shared polling helper used across the
 * tests. sYadrom points nativeLibraryDir at stubs/yadro so the app starts the stub core from
 * there, then waits until it is ready. processYadra finds that core among the JVM's child
 * processes by the port in its command line.
 */
package org.valranor.gram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YadroTest {

    static void zhdat(BooleanSupplier poka) throws Exception {
        // Up to 300 rounds, each advancing the main looper clock by 100 ms and sleeping 100 ms of
        // real time so background threads progress, about 30 s in all; it never fails itself, and
        // callers assert afterwards.
        for (int i = 0; i < 300 && !poka.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // A final idle runs whatever is already due once the condition holds.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Glavnaya с ядром-заменителем из stubs/yadro, дождавшись готовности. */
    static Glavnaya sYadrom() throws Exception {
        Stend.zapustit();
        // Set before launch, because the core is started from this folder.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("stubs/yadro").getAbsolutePath();
        Glavnaya g = GlavnayaTest.zapustit();
        zhdat(() -> g.yadro.gotovo());
        // On failure, the message is the core's status text.
        assertTrue(g.yadro.tekst(), g.yadro.gotovo());
        return g;
    }

    /** Процесс ядра этого запуска (по его порту) среди потомков JVM. */
    static Optional<ProcessHandle> processYadra(Glavnaya g) {
        return ProcessHandle.current().descendants().filter(p -> p.isAlive()
                && String.join(" ", p.info().arguments().orElse(new String[0]))
                        .matches(".*libgramyadro\\.so --addr 127\\.0\\.0\\.1:" + g.yadro.port() + " .*"))
                .findFirst();
    }

    static boolean sNastrojkami(Glavnaya g) {
        // --global-config is present only when the app saved a config; get() throws if no core is
        // found.
        return String.join(" ", processYadra(g).get().info().arguments().get()).contains("--global-config");
    }

    @Test
    public void yadroGotovoITonSajtIdyotCherezNego() throws Exception {
        Glavnaya g = sYadrom();
        assertEquals(Yadro.GOTOVO, g.yadro.status());
        assertEquals(View.GONE, g.statusYadra.getVisibility());
        assertEquals(View.GONE, g.preduprezhdenie.getVisibility());
        // The config is saved under files/yadro and passed to the core.
        assertTrue(new File(g.getFilesDir(), "yadro/global.config.json").isFile());
        assertTrue(sNastrojkami(g));

        WebViewClient klient = shadowOf(g.tekushaya.wv).getWebViewClient();
        // .ton addresses are fetched through the core; the body must equal the stub site's file
        // byte for byte.
        WebResourceResponse r = klient.shouldInterceptRequest(g.tekushaya.wv, Stend.zapros("http://primer.ton/"));
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/yadro/sajty/primer.ton/index.html")),
                Yadro.chitat(r.getData(), 1 << 20));
        assertEquals(404, klient.shouldInterceptRequest(g.tekushaya.wv,
                Stend.zapros("http://primer.ton/netu.html")).getStatusCode());
    }

    @Test
    public void bezYadraOshibkaIPreduprezhdenie() throws Exception {
        Glavnaya g = GlavnayaTest.zapustit();
        zhdat(() -> Yadro.OSHIBKA.equals(g.yadro.status()));
        assertEquals("Ядро TON не найдено", g.yadro.tekst());
        assertEquals("Ядро TON не найдено", g.statusYadra.getText().toString());
        assertEquals(View.VISIBLE, g.preduprezhdenie.getVisibility());
    }

    @Test
    public void upavsheeYadroPodnimaetsyaSnova() throws Exception {
        Glavnaya g = sYadrom();
        // Killing the core makes the status OSHIBKA with the restarting text, and the core is
        // expected back ready.
        processYadra(g).get().destroy();
        zhdat(() -> Yadro.OSHIBKA.equals(g.yadro.status()));
        assertEquals("Ядро TON перезапускается…", g.yadro.tekst());
        assertEquals(View.VISIBLE, g.statusYadra.getVisibility());
        zhdat(() -> g.yadro.gotovo());
        assertTrue(g.yadro.gotovo());
        assertEquals(View.GONE, g.preduprezhdenie.getVisibility());
    }

    @Test
    public void ostanovlennoeYadroNeGotovoIPodnimaetsyaNovymOknom() throws Exception {
        Glavnaya g = sYadrom();
        // After ostanovit the core is not ready, and a newly built activity must start another
        // one.
        g.yadro.ostanovit(); // как onDestroy при выходе
        assertFalse(g.yadro.gotovo());
        Glavnaya snova = Robolectric.buildActivity(Glavnaya.class).setup().get();
        zhdat(() -> snova.yadro.gotovo());
        assertTrue(snova.yadro.tekst(), snova.yadro.gotovo());
        assertTrue(processYadra(snova).isPresent());
    }

    @Test
    public void nastrojkiBezLiteserversNeBerutsya() throws Exception {
        Stend.zapustit();
        Path nastrojki = Stend.SAJT.resolve("global.config.json");
        byte[] bylo = Files.readAllBytes(nastrojki);
        // A config with an empty liteservers list, padded with a field of 300 "x"; it must be
        // neither saved nor passed to the core.
        Files.writeString(nastrojki, "{\"dht\":{\"k\":6},\"liteservers\":[],\"zametka\":\""
                + "x".repeat(300) + "\"}");
        try {
            Glavnaya g = sYadrom();
            assertFalse(new File(g.getFilesDir(), "yadro/global.config.json").exists());
            assertFalse(sNastrojkami(g));
        } finally {
            // The site folder is shared by every test in the JVM, so the original file is written
            // back.
            Files.write(nastrojki, bylo);
        }
    }
}
