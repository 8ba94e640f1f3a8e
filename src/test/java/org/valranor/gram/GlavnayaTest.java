/*
 * Robolectric tests that start the real activity from its launch intent and check the toolbar,
 * navigation from the address line, and the popup-to-tab flow. zapustit resets the core singleton
 * first, and zagruzheno reads the last URL the shadow WebView was asked to load, so the checks
 * compare requested URLs, not rendered pages.
 */
package org.valranor.gram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlavnayaTest {

    /** Запуск из ярлыка; ядро-одиночку прошлого запуска останавливаем, чтобы новое взяло это приложение. */
    static Glavnaya zapustit() throws Exception {
        // Reads the private static instance field of Yadro; the old core is stopped and the field
        // cleared so Yadro.get builds a new one for this activity.
        Field odinochka = Yadro.class.getDeclaredField("instance");
        odinochka.setAccessible(true);
        Yadro staroe = (Yadro) odinochka.get(null);
        if (staroe != null) staroe.ostanovit();
        odinochka.set(null, null);
        Intent zapusk = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.valranor.gram");
        // setup() runs the activity through its start-up callbacks, so onCreate has already opened
        // the home tab.
        return Robolectric.buildActivity(Glavnaya.class, zapusk).setup().get();
    }

    static String zagruzheno(Glavnaya g) {
        return shadowOf(g.tekushaya.wv).getLastLoadedUrl();
    }

    @Test
    public void startuetSPanelyuIZnachkami() throws Exception {
        Glavnaya g = zapustit();
        assertEquals(View.VISIBLE, g.panel.getVisibility());
        assertEquals(g.getColor(R.color.panel), ((ColorDrawable) g.panel.getBackground()).getColor());
        for (int i = 0; i < g.knopki.getChildCount(); i++) {
            Button b = (Button) g.knopki.getChildAt(i);
            assertNotNull(b.getCompoundDrawables()[1]);
            assertTrue(b.getText().length() > 0);
        }
        assertEquals(Glavnaya.izGramAdresa("gram://dom"), zagruzheno(g));
    }

    @Test
    public void adresnayaStrokaVedyotVTekushuyuVkladku() throws Exception {
        Glavnaya g = zapustit();
        g.stroka.setText("example.org");
        g.stroka.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.org", zagruzheno(g));
        assertEquals(R.drawable.ic_zamok, shadowOf(g.znachok.getDrawable()).getCreatedFromResId());

        g.stroka.setText("ton browser");
        g.stroka.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(Seti.poiskovik(Seti.poiskovik)[3] + "ton+browser", zagruzheno(g));
        assertEquals(R.drawable.ic_poisk, shadowOf(g.znachok.getDrawable()).getCreatedFromResId());

        g.stroka.setText("  ");
        g.stroka.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(Seti.poiskovik(Seti.poiskovik)[3] + "ton+browser", zagruzheno(g));
        assertEquals(1, g.vkladki.size());
    }

    @Test
    public void novoeOknoStanovitsyaVkladkojINazadVozvrashchaet() throws Exception {
        Glavnaya g = zapustit();
        Vkladka otkryvshaya = g.tekushaya;
        // Calls onCreateWindow directly with a transport message, as the engine does for a popup.
        WebView.WebViewTransport transport = otkryvshaya.wv.new WebViewTransport();
        Message soobshchenie = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        assertTrue(shadowOf(otkryvshaya.wv).getWebChromeClient()
                .onCreateWindow(otkryvshaya.wv, false, true, soobshchenie));

        Vkladka novaya = g.tekushaya;
        assertEquals(2, g.vkladki.size());
        assertSame(otkryvshaya, novaya.roditel);
        assertSame(novaya.wv, transport.getWebView());

        // Child 0 is Back. The child tab has no history, so Back closes it and reselects the
        // opener, whose WebView is again the frame's only child.
        g.knopki.getChildAt(0).performClick();
        assertEquals(1, g.vkladki.size());
        assertSame(otkryvshaya, g.tekushaya);
        assertSame(otkryvshaya.wv, ((android.view.ViewGroup) otkryvshaya.wv.getParent()).getChildAt(0));
        assertNull(novaya.wv.getParent());
    }
}
