package org.valranor.gram;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Stream;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Для тестов: заменитель серверов stubs/server на порту gram.port (его выбирает сборка), один на
 * JVM; его сайт — копия stubs/server/sajt в target/stend, тесты кладут туда свои файлы.
 */
final class Stend {
    /**
     * Taken from the gram.port system property, falling back to 18080.
     */
    static final int PORT = Integer.getInteger("gram.port", 18080);
    static final String ADRES = "http://127.0.0.1:" + PORT;
    static final Path SAJT = Paths.get("target/stend").toAbsolutePath();

    private Stend() {
    }

    static synchronized void zapustit() throws Exception {
        // Any listener on the port counts as the running server, so nothing is copied or started
        // again; synchronized keeps two test threads from starting two servers.
        if (otvechaet()) return;
        Path iz = Paths.get("stubs/server/sajt");
        try (Stream<Path> vse = Files.walk(iz)) {
            // Files.walk yields the root first and each directory before its contents, so folders
            // exist before files are copied into them; the root maps to SAJT itself, copied files
            // overwrite older ones, and files that tests added stay in place.
            for (Path f : (Iterable<Path>) vse::iterator) {
                Path kuda = SAJT.resolve(iz.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(kuda);
                else Files.copy(f, kuda, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Starts the single source file with the same JDK as the tests, passing the port and the
        // site folder; inheritIO sends its output to the test log.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/Server.java", String.valueOf(PORT), SAJT.toString()).inheritIO().start();
        // Kills the server when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // Polls up to 300 times at 100 ms, about 30 s, and returns without error even if the port
        // never answers.
        for (int i = 0; i < 300 && !otvechaet(); i++) Thread.sleep(100);
    }

    private static boolean otvechaet() {
        // A successful TCP connect is enough.
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Запрос WebView к адресу, как его видит WebViewClient. */
    static WebResourceRequest zapros(String url) {
        // Always a main-frame GET with no gesture, no redirect and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Обработчик сообщений моста: Glavnaya.naMost или Okno.naMost. */
    interface Most {
        void na(WebMessageCompat zapros, JavaScriptReplyProxy ogovor) throws Exception;
    }

    /** Вызов моста gramMost, как со страницы; ответ — поле otvet (сетевые имена отвечают позже: ждём). */
    static Object most(Glavnaya g, String imya, Object... a) throws Exception {
        return most(g::naMost, imya, a);
    }

    static Object most(Most kuda, String imya, Object... a) throws Exception {
        // One-element arrays let the anonymous reply proxy write results back, since it can only
        // capture effectively final locals.
        Object[] otvet = {null};
        boolean[] est = {false};
        // Message {"id":7,"imya":…,"a":[…]}; the id is fixed because one call is awaited at a
        // time.
        kuda.na(new WebMessageCompat(new JSONObject().put("id", 7).put("imya", imya)
                .put("a", new JSONArray(a)).toString()), new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String s) {
                try {
                    // The reply must be JSON with an "otvet" field; anything else becomes an
                    // AssertionError.
                    otvet[0] = new JSONObject(s).get("otvet");
                    est[0] = true;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            // Binary replies are ignored.
            @Override
            public void postMessage(byte[] b) {
            }
        });
        // Handlers that answer at once skip the wait; otherwise zhdat runs the main looper for up
        // to about 30 s, and a call that never answers returns null.
        if (!est[0]) YadroTest.zhdat(() -> est[0]);
        return otvet[0];
    }
}
