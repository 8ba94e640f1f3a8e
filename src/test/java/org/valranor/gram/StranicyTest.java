package org.valranor.gram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceResponse;
import android.widget.Button;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StranicyTest {

    @After
    public void vernut() {
        // Seti.poiskovik is static and outlives each test, so it is reset to the value the other
        // tests expect.
        Seti.poiskovik = "yandex";
    }

    @Test
    public void svoiStranicyIzAssetsSoSkriptomYazyka() throws Exception {
        Glavnaya g = GlavnayaTest.zapustit();
        android.webkit.WebViewClient klient = shadowOf(g.tekushaya.wv).getWebViewClient();

        WebResourceResponse r = klient.shouldInterceptRequest(g.tekushaya.wv,
                Stend.zapros(Seti.vAdres("gram://nastrojki/")));
        assertEquals("text/html", r.getMimeType());
        // Reads at most 1 MiB (1 << 20 bytes) of the body.
        String html = new String(Yadro.chitat(r.getData(), 1 << 20), StandardCharsets.UTF_8);
        // The language script must come first, before the page's title and content.
        assertTrue(html.startsWith("<script>window.__gramYazyk="));
        assertTrue(html.indexOf("</script>") < html.indexOf("<title>Настройки</title>"));

        // An unknown own page gives 404.
        assertEquals(404, klient.shouldInterceptRequest(g.tekushaya.wv,
                Stend.zapros(Glavnaya.SVOI + "/netu/")).getStatusCode());
        // A foreign address gets null, leaving the WebView to load it normally.
        assertNull(klient.shouldInterceptRequest(g.tekushaya.wv, Stend.zapros("https://example.org/")));
    }

    @Test
    public void mostYazykMenyaetSlovaIOstayotsya() throws Exception {
        Glavnaya g = GlavnayaTest.zapustit();
        // The bridge answers with the code it applied; translated strings and button labels switch
        // at once.
        assertEquals("en", Stend.most(g, "yazyk", "en"));
        assertEquals("Could not save the file", Yazyk.t("Не удалось сохранить файл"));
        assertEquals("Back", ((Button) g.knopki.getChildAt(0)).getText().toString());

        // A fresh launch still shows English, so the choice is stored, not only kept in memory.
        g = GlavnayaTest.zapustit();
        assertEquals("en", Yazyk.kod());
        assertEquals("Back", ((Button) g.knopki.getChildAt(0)).getText().toString());

        // An unknown code falls back to "ru".
        assertEquals("ru", Stend.most(g, "yazyk", "xx"));
        assertEquals("Назад", ((Button) g.knopki.getChildAt(0)).getText().toString());
    }

    @Test
    public void mostPoiskovikVybiraetPoiskIOstayotsya() throws Exception {
        Glavnaya g = GlavnayaTest.zapustit();
        assertEquals("google", Stend.most(g, "poiskovik", "google"));
        // An unknown engine name leaves the previous choice in place.
        assertEquals("google", Stend.most(g, "poiskovik", "altavista"));
        // Clearing the static field forces the next launch to read the choice from storage.
        Seti.poiskovik = "yandex";

        g = GlavnayaTest.zapustit();
        g.stroka.setText("ton browser");
        // Text that is not an address is searched with the chosen engine, with the space encoded
        // as "+".
        g.stroka.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://www.google.com/search?q=ton+browser", GlavnayaTest.zagruzheno(g));
    }

    @Test
    public void podskazkiZamenyPodStrokoj() throws Exception {
        Stend.zapustit();
        String bylo = Seti.POISKOVIKI[0][4];
        Seti.POISKOVIKI[0][4] = Stend.ADRES + "/suggest?part=";
        try {
            Glavnaya g = GlavnayaTest.zapustit();
            g.stroka.requestFocus();
            g.stroka.setText("ton b");
            // Up to 100 rounds of 50 ms, each running the main looper so results posted from the
            // network thread get shown.
            for (int i = 0; i < 100 && g.podskazki.getChildCount() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(2, g.podskazki.getChildCount());
            assertEquals("ton browser", ((TextView) g.podskazki.getChildAt(0)).getText().toString());
            // Clicking a suggestion searches for it and empties the list.
            g.podskazki.getChildAt(0).performClick();
            assertEquals(Seti.poisk("ton browser"), GlavnayaTest.zagruzheno(g));
            assertEquals(0, g.podskazki.getChildCount());
        } finally {
            Seti.POISKOVIKI[0][4] = bylo;
        }
    }
}
