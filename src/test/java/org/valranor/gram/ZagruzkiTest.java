/*
 * Tests downloads started through the WebView's DownloadListener. http(s) files go to the system
 * DownloadManager with cookie, user agent and referer headers. data: URLs and .ton addresses are
 * written through MediaStore. The download list, deletion and retry go through the bridge, and
 * ftp: and blob: links end in a toast. Two fakes make this observable: PolnyjDownloadManager fills
 * the cursor columns Zagruzki reads, and Media, registered under the MediaStore authority, keeps
 * inserted rows in memory and file bodies in the cache folder. Tests read results back from these
 * fakes and from the latest toast.
 */
package org.valranor.gram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZagruzkiTest.PolnyjDownloadManager.class)
public class ZagruzkiTest {

    /** Системный DownloadManager со всеми столбцами, которые читает Zagruzki (у Robolectric их нет). */
    @Implements(DownloadManager.class)
    public static class PolnyjDownloadManager extends ShadowDownloadManager {
        /**
         * Takes the ids the Robolectric query matches and builds one MatrixCursor row per id from
         * the stored request: status, URI, title, MIME type, total size and bytes so far, with 0
         * as the last-modified time.
         */
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query zapros) {
            Cursor iz = super.query(zapros);
            MatrixCursor c = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_TITLE,
                DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP});
            while (iz.moveToNext()) {
                long id = iz.getLong(iz.getColumnIndex(DownloadManager.COLUMN_ID));
                // The shadow of each enqueued request holds the values set through the test or the
                // app.
                ShadowRequest r = Shadow.extract(getRequest(id));
                c.addRow(new Object[]{id, r.getStatus(), r.getUri().toString(), r.getTitle(), r.getMimeType(),
                    r.getTotalSize(), r.getBytesSoFar(), 0L});
            }
            return c;
        }
    }

    /** Системное хранилище MediaStore (провайдер «media»): строки в памяти, файлы во временной папке. */
    public static class Media extends ContentProvider {
        /**
         * Row i holds the values of the item with id i + 1.
         */
        final List<ContentValues> stroki = new ArrayList<>();

        File fajl(Uri uri) {
            return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues znacheniya) {
            // Stores a copy of the values; ids start at 1 and grow by one per insert.
            stroki.add(new ContentValues(znacheniya));
            return ContentUris.withAppendedId(uri, stroki.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String rezhim) throws java.io.FileNotFoundException {
            // The mode string, such as "w", is parsed into ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(fajl(uri), ParcelFileDescriptor.parseMode(rezhim));
        }

        @Override
        public int update(Uri uri, ContentValues znacheniya, String gde, String[] argumenty) {
            // Merges the new values into row id - 1 and always reports one updated row.
            stroki.get((int) ContentUris.parseId(uri) - 1).putAll(znacheniya);
            return 1;
        }

        @Override
        public int delete(Uri uri, String gde, String[] argumenty) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] stolbcy, String gde, String[] argumenty, String poryadok) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    static DownloadListener slushatel(Glavnaya g) {
        // The listener that the app set on the current tab's WebView.
        return shadowOf(g.tekushaya.wv).getDownloadListener();
    }

    static DownloadManager dm(Glavnaya g) {
        return (DownloadManager) g.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Saving runs in the background, so this waits up to about 30 s for the toast before asserting
     * it.
     */
    static void zhdatTost(String tekst) throws Exception {
        YadroTest.zhdat(() -> tekst.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(tekst, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpZagruzkaVDownloadManagerSZagolovkami() throws Exception {
        Glavnaya g = GlavnayaTest.zapustit();
        // The page is loaded first, so its URL is expected as Referer.
        g.tekushaya.wv.loadUrl("https://example.org/stranica");
        // The cookie is set for the file's URL and must reappear in the request headers.
        CookieManager.getInstance().setCookie("https://example.org/fajl", "sessiya=1");
        // The name otchet.pdf comes from the Content-Disposition argument and becomes the request
        // title.
        slushatel(g).onDownloadStart("https://example.org/fajl", "Agent/1",
                "attachment; filename=\"otchet.pdf\"", "application/pdf", 10);

        ShadowDownloadManager sdm = shadowOf(dm(g));
        assertEquals(1, sdm.getRequestCount());
        // Request index 0 is the first enqueued download.
        ShadowDownloadManager.ShadowRequest r = Shadow.extract(sdm.getRequest(0));
        assertEquals("otchet.pdf", r.getTitle().toString());
        List<Pair<String, String>> zagolovki = r.getRequestHeaders();
        assertTrue(zagolovki.contains(Pair.create("Cookie", "sessiya=1")));
        assertTrue(zagolovki.contains(Pair.create("User-Agent", "Agent/1")));
        assertTrue(zagolovki.contains(Pair.create("Referer", "https://example.org/stranica")));
        assertEquals("Загрузка: otchet.pdf", ShadowToast.getTextOfLatestToast());

        // An ftp: link is refused with a toast, and no new request is enqueued.
        slushatel(g).onDownloadStart("ftp://example.org/fajl", "Agent/1", null, null, 0);
        assertEquals("Этот тип загрузки не поддерживается", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sdm.getRequestCount());
    }

    @Test
    public void dataZagruzkaSohranyaetsyaVMediaStore() throws Exception {
        // Registering Media under MediaStore.AUTHORITY sends the app's MediaStore writes to this
        // fake.
        Media media = Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY).get();
        Glavnaya g = GlavnayaTest.zapustit();
        // A Base64 data: URL; the file name is then asked from the page through
        // evaluateJavascript.
        slushatel(g).onDownloadStart("data:text/plain;base64,0J/RgNC40LLQtdGC", "Agent/1", null, "text/plain", 12);
        // The test answers the script callback itself with a JSON string literal as the name.
        shadowOf(g.tekushaya.wv).getLastEvaluatedJavascriptCallback().onReceiveValue("\"privet.txt\"");

        zhdatTost("Сохранено в «Загрузки»: privet.txt");
        // The row keeps the display name and ends with IS_PENDING 0 after the final update.
        assertEquals("privet.txt", media.stroki.get(0).getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals(0, (int) media.stroki.get(0).getAsInteger(MediaStore.Downloads.IS_PENDING));
        // The stored file must hold the decoded payload as UTF-8 text.
        assertEquals("Привет", new String(Files.readAllBytes(media.fajl(Uri.parse("content://media/1")).toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void tonZagruzkaIdyotCherezYadro() throws Exception {
        Media media = Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY).get();
        // The stub core serves the .ton file, which ends up in MediaStore rather than
        // DownloadManager.
        Glavnaya g = YadroTest.sYadrom();
        slushatel(g).onDownloadStart("http://primer.ton/zametka.txt", "Agent/1", null, "text/plain", 0);

        zhdatTost("Сохранено в «Загрузки»: zametka.txt");
        // The saved bytes must match the stub site's file exactly.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/yadro/sajty/primer.ton/zametka.txt")),
                Files.readAllBytes(media.fajl(Uri.parse("content://media/1")).toPath()));
    }

    @Test
    public void mostSpisokUdalenieIPovtor() throws Exception {
        Glavnaya g = GlavnayaTest.zapustit();
        slushatel(g).onDownloadStart("https://example.org/a.zip", "Agent/1", null, "application/zip", 0);
        slushatel(g).onDownloadStart("https://example.org/b.zip", "Agent/1", null, "application/zip", 0);
        // Two http downloads appear as two list entries.
        JSONArray spisok = (JSONArray) Stend.most(g, "zagruzki");
        assertEquals(2, spisok.length());
        // Keys are "dm:" plus the DownloadManager id, and the shadow's ids start at 0.
        assertEquals("dm:0", spisok.getJSONObject(0).getString("k"));
        assertEquals("a.zip", spisok.getJSONObject(0).getString("imya"));

        // Deleting answers true and removes the entry from the list.
        assertEquals(true, Stend.most(g, "zagruzka-udalit", "dm:0"));
        assertEquals(1, ((JSONArray) Stend.most(g, "zagruzki")).length());

        ShadowDownloadManager.ShadowRequest b = Shadow.extract(shadowOf(dm(g)).getRequest(1));
        // Marking the shadow request failed makes the list show status "oshibka".
        b.setStatus(DownloadManager.STATUS_FAILED);
        assertEquals("oshibka", ((JSONArray) Stend.most(g, "zagruzki")).getJSONObject(0).getString("status"));
        // Retry answers true and enqueues the same URL again as id 2, and the failed entry leaves
        // the list.
        assertEquals(true, Stend.most(g, "zagruzka-povtorit", "dm:1"));
        JSONArray posle = (JSONArray) Stend.most(g, "zagruzki");
        assertEquals(1, posle.length());
        assertEquals("dm:2", posle.getJSONObject(0).getString("k"));
        assertEquals("https://example.org/b.zip",
                ((ShadowDownloadManager.ShadowRequest) Shadow.extract(shadowOf(dm(g)).getRequest(2))).getUri().toString());
    }

    @Test
    public void blobBezMostaProsytObnovitWebView() throws Exception {
        Glavnaya g = GlavnayaTest.zapustit();
        // For a blob: link, the test expects a toast asking the user to update the system WebView.
        slushatel(g).onDownloadStart("blob:https://example.org/1234", "Agent/1", null, "image/png", 0);
        assertEquals("Сохранение этого файла не поддерживается — обновите «Android System WebView»",
                ShadowToast.getTextOfLatestToast());
    }
}
