package org.valranor.gram;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Управляет ядром TON — отдельным процессом, который поднимает браузер.
 *
 *   1. находит нативный файл ядра (libgramyadro.so в nativeLibraryDir);
 *   2. подбирает свободный порт на 127.0.0.1;
 *   3. скачивает/обновляет global.config.json TON (с кэшированием на сутки)
 *      и передаёт ядру файл через `--global-config`, если он годный;
 *   4. запускает ядро и читает поток событий JSON-Lines: «готов», «ошибка», «загрузка».
 *
 * Живёт синглтоном — чтобы окно успело подписаться и увидеть «готово», даже
 * если ядро поднимется быстрее. Если процесс ядра упал и остановки не просили,
 * класс сам поднимает его снова.
 */
final class Yadro {

    // Ядро готово к работе.
    static final String GOTOVO = "gotovo";
    // Ядро упало или не запустилось.
    static final String OSHIBKA = "oshibka";
    /* Идёт запуск или переподключение. */
    static final String ZAGRUZKA = "zagruzka";

    private static final String ADRES_NASTROEK =
            System.getProperty("gram.nastrojki", "https://ton-blockchain.github.io/global.config.json");
    /**
     * 24 h in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is compared with the age of the
     * config file.
     */
    private static final long SUTKI = 24L * 60 * 60 * 1000;

    /**
     * Кому о чём сообщать. Уведомление идёт на главный поток (Handler), так что
     * слушатель может сразу трогать экран, не думая о потоках. Последнее состояние
     * класс запоминает, так что подписавшийся позже может узнать его через status().
     */
    interface Slushatel {
        void naSostoyanie();
    }

    // Один на всё время жизни приложения.
    private static Yadro instance;

    /**
     * Synchronized so that concurrent first calls still create exactly one instance.
     */
    static synchronized Yadro get(Context context) {
        // Only the application context is kept, so the long-lived singleton never holds on to an
        // Activity.
        if (instance == null) instance = new Yadro(context.getApplicationContext());
        return instance;
    }

    private final Context ctx;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets the main thread iterate while other threads add or remove listeners.
     * addIfAbsent keeps a listener from being notified twice.
     */
    private final CopyOnWriteArrayList<Slushatel> slushateli = new CopyOnWriteArrayList<>();

    private Process proc;                 // текущий процесс ядра
    private volatile int port;
    /**
     * Volatile because background threads write these fields and the main thread reads them
     * through the getters.
     */
    private volatile String status = ZAGRUZKA;
    private volatile String tekst =
            Yazyk.t("Запуск ядра…");
    private volatile String oshibka = "";     // причина последней неудачи
    private volatile String hvost = "";       // последняя строка stderr на случай тихого падения
    /**
     * Guarded by this. It is true from zapustit() until the zapusk() thread has finished with its
     * process.
     */
    private boolean idet;
    private boolean ostanovleno;              // после ostanovit() не перезапускаем
    private int perezapuskov;

    private Yadro(Context context) {
        this.ctx = context;
    }

    int port() {
        return port;
    }

    String status() {
        return status;
    }

    String tekst() {
        return tekst;
    }

    boolean gotovo() {
        return GOTOVO.equals(status);
    }

    // Причина последней неудачи, а если её нет — последняя строка stderr.
    String zhurnal() {
        return oshibka.isEmpty() ? hvost : oshibka;
    }

    void dobavit(Slushatel slushatel) {
        slushateli.addIfAbsent(slushatel);
    }

    void ubrat(Slushatel slushatel) {
        slushateli.remove(slushatel);
    }

    synchronized void zapustit() {
        // Снимаем остановку и тогда, когда поток прошлого запуска ещё идёт: он доведёт запуск
        // или, увидев смерть процесса, запланирует новый.
        ostanovleno = false;
        if (idet) return; // запуск уже идёт — вызвавшему останется только подписаться
        idet = true;
        new Thread(this::zapusk, "yadro-zapusk").start();
    }

    // Принудительно перезапустить ядро: рвём текущий процесс, после его завершения
    // zapusk() сам запланирует новый запуск.
    synchronized void perezapustit() {
        perezapuskov = 0; // счётчик пауз сбрасываем: пользователь сам попросил
        ostanovleno = false;
        // Destroying the process ends its stdout, so zapusk() falls through and schedules a
        // restart because ostanovleno is false.
        if (proc != null) proc.destroy();
        else if (!idet) zapustit(); // ядра нет и запуск не идёт — просто запустим
    }

    /** Полная остановка ядра. Отложенный перезапуск снимаем, иначе
     *  он воскресит ядро уже после остановки. Кому нужно
     *  ядро снова — Yadro.get(...).zapustit(). */
    synchronized void ostanovit() {
        ostanovleno = true;
        // This drops every pending post on the main handler, including a scheduled restart and
        // queued listener notifications.
        ui.removeCallbacksAndMessages(null);
        Process p = proc;
        if (p == null) return;
        try { p.getOutputStream().close(); } catch (IOException ignored) {}   // закрываем stdin ядра
        p.destroy();
        // Убитое ядро больше не готово: состояние снова то же, что до первого запуска.
        soobshchit(ZAGRUZKA, Yazyk.t("Запуск ядра…"));
    }

    private void zapusk() {
        File bin = new File(ctx.getApplicationInfo().nativeLibraryDir, "libgramyadro.so");
        if (!bin.isFile()) {
            // idet is cleared, but no retry is scheduled. Only an explicit zapustit() or
            // perezapustit() will try again.
            synchronized (this) { idet = false; }
            soobshchit(OSHIBKA, Yazyk.t("Ядро TON не найдено"));
            return;
        }
        // Порт подбираем только если его ещё не знаем; при перезапуске он остаётся тем же.
        if (port <= 0) port = svobodnyjPort();
        File dir = new File(ctx.getFilesDir(), "yadro");
        dir.mkdirs();
        soobshchit(ZAGRUZKA, Yazyk.t("Подключение к сети TON…"));
        // With no usable cached file, this call downloads synchronously on this background thread.
        // It can take up to the 5 s connect and 6 s read timeouts.
        File nastrojki = nastrojkiSeti(dir);

        ArrayList<String> cmd = new ArrayList<>(Arrays.asList(
                bin.getAbsolutePath(),
                "--addr", "127.0.0.1:" + port,
                "--dir", dir.getAbsolutePath()));
        // The flag is passed only when the file passed goditsya(). Otherwise the core is started
        // without it.
        if (nastrojki != null) {
            cmd.add("--global-config");
            cmd.add(nastrojki.getAbsolutePath());
        }

        Process p;
        try {
            p = new ProcessBuilder(cmd).directory(dir).start();
        } catch (IOException e) {
            oshibka = String.valueOf(e.getMessage());
            synchronized (this) { idet = false; }
            soobshchit(OSHIBKA, Yazyk.t("Ядро TON не запустилось"));
            zaplanirovat();
            return;
        }
        synchronized (this) {
            // ostanovit() may have run while the config was being fetched. Its proc was still null
            // then, so the new process is killed here.
            if (ostanovleno) { p.destroy(); idet = false; return; }
            proc = p;
        }
        // Cleared only after a successful start, so zhurnal() falls back to stderr until the core
        // reports its own error.
        oshibka = "";
        // stderr читаем в отдельном потоке, чтобы процесс не встал на полном буфере,
        // а последняя строка пригодилась для zhurnal().
        Thread errs = new Thread(() -> chitatStderr(p), "yadro-stderr");
        errs.setDaemon(true);
        errs.start();
        // Читаем stdout: каждая строка — JSON-событие; чтение кончится, только когда ядро умрёт.
        chitatStdout(p);
        try { p.waitFor(); } catch (InterruptedException ignored) {}

        synchronized (this) {
            // The field is cleared only if it still refers to this process.
            if (proc == p) proc = null;
            idet = false;
            if (ostanovleno) return; // остановлено снаружи — перезапуск не нужен
        }
        // Конфликт портов — берём новый порт перед перезапуском.
        String tekstOshibki = (oshibka + " " + hvost).toLowerCase();
        // "bind" matches any message containing the word, so any bind-related failure text causes
        // a new port to be picked.
        if (tekstOshibki.contains("address already in use") || tekstOshibki.contains("bind")) {
            port = svobodnyjPort();
        }
        soobshchit(OSHIBKA, Yazyk.t("Ядро TON перезапускается…"));
        zaplanirovat();
    }

    // Перезапустить ядро через растущую паузу (до 30 с): если оно умирает сразу
    // при старте, частый перезапуск жёг бы батарею.
    private void zaplanirovat() {
        int krug;
        synchronized (this) {
            if (ostanovleno) return;
            // The counter is capped at 20, so the pause tops out at 1500 × 20 = 30,000 ms. Round 1
            // waits 1.5 s and round 10 waits 15 s.
            krug = Math.min(++perezapuskov, 20);
        }
        long pauza = Math.min(1500L * krug, 30_000L);
        ui.postDelayed(() -> {
            // Rechecked when the delay expires, in case a stop arrived in the meantime.
            if (!ostanovleno) zapustit();
        }, pauza);
    }

    // Построчно читаем JSON-события, пока поток не оборвётся вместе с процессом.
    private void chitatStdout(Process p) {
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                try {
                    JSONObject o = new JSONObject(line);
                    String type = o.optString("type");
                    String msg = o.optString("state");
                    // Only "ready" resets the backoff. Progress lines leave it growing.
                    if ("ready".equals(type)) {
                        // Поднялось — счётчик перезапусков с нуля.
                        synchronized (this) { perezapuskov = 0; }
                        soobshchit(GOTOVO, Yazyk.t("Сеть TON подключена"));
                    } else if ("error".equals(type)) {
                        // The core's error text is kept for zhurnal() and is shown as is, without
                        // perevod().
                        oshibka = msg;
                        soobshchit(OSHIBKA, msg.isEmpty()
                                ? Yazyk.t("Ошибка ядра TON") : msg);
                    } else {
                        // Any other type, including a missing one, is treated as a progress
                        // message.
                        soobshchit(ZAGRUZKA, perevod(msg));
                    }
                } catch (Exception ignored) {
                    // Строка не JSON — пропускаем.
                }
            }
        } catch (IOException ignored) {
        }
    }

    // Держим в памяти только последнюю непустую строку stderr (не длиннее 300 символов).
    private void chitatStderr(Process p) {
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                // Each line overwrites the previous one, so only the latest non-blank line, cut to
                // 300 chars, survives.
                hvost = line.length() > 300 ? line.substring(0, 300) : line;
            }
        } catch (IOException ignored) {
            // процесс ядра уже закрыт.
        }
    }

    // Переводим «технические» фразы ядра в понятные пользователю.
    private static String perevod(String msg) {
        // Only exact matches are translated. Any other non-empty phrase is shown untranslated.
        switch (msg) {
            case "Fetching network config...":
                return Yazyk.t("Загружаю настройки сети…");
            case "Initializing DHT...":
                return Yazyk.t("Подключаю DHT…");
            case "Initializing RLDP...":
                return Yazyk.t("Подключаю RLDP…");
            case "Initializing DNS...":
                return Yazyk.t("Подключаю TON DNS…");
            case "Starting HTTP server...":
                return Yazyk.t("Почти готово…");
            default:
                return msg.isEmpty()
                        ? Yazyk.t("Подключение к сети TON…") : msg;
        }
    }

    private void soobshchit(String state, String text) {
        // Set at once on the calling thread. Listeners read the getters when the post runs, so two
        // quick calls can both show the later state.
        status = state;
        tekst = text;
        ui.post(() -> {
            for (Slushatel slushatel : slushateli) slushatel.naSostoyanie();
        });
    }

    // Свободный loopback-порт. Сокет закрываем сразу — ядро поднимет свой. Если порт
    // успеют занять, после падения ядра zapusk() подберёт новый.
    private static int svobodnyjPort() {
        // Port 0 lets the system choose a free port. Binding to loopback matches the address the
        // core is given.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        } catch (IOException e) {
            // Fallback range: Math.random() is in [0, 1), so this gives 18080..18979.
            return 18080 + (int) (Math.random() * 900);
        }
    }

    // Возвращает файл глобальной конфигурации TON для ядра, либо null, если ничего
    // годного нет. Файл кэшируется на сутки, устаревший обновляем в фоне,
    // а пока отдаём имеющийся.
    private File nastrojkiSeti(File dir) {
        File f = new File(dir, "global.config.json");
        if (!goditsya(f)) {
            skachat(f);
        } else if (System.currentTimeMillis() - f.lastModified() > SUTKI) {
            Thread t = new Thread(() -> skachat(f), "yadro-nastrojki");
            t.setDaemon(true);
            t.start();
        }
        // Checked again because the download may have failed or left nothing usable.
        return goditsya(f) ? f : null;
    }

    // Похож ли f на настоящие настройки сети: есть liteservers и DHT.
    private static boolean goditsya(File f) {
        // Files under 200 bytes are rejected without being parsed.
        if (!f.isFile() || f.length() < 200) return false;
        try (InputStream is = new FileInputStream(f)) {
            // 4 << 20 = 4 MiB cap.
            return proverit(new String(chitat(is, 4 << 20), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean proverit(String json) {
        try {
            JSONObject o = new JSONObject(json);
            JSONArray liteservers = o.optJSONArray("liteservers");
            return liteservers != null && liteservers.length() > 0
                    && o.optJSONObject("dht") != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Тянем актуальный TON global.config.json в файл f. Любая ошибка тихо
    // проглатывается: не вышло — остаётся прежняя версия.
    private static void skachat(File f) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(ADRES_NASTROEK).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(6000);
            con.setRequestProperty("User-Agent", "GramBrowser-Android");
            if (con.getResponseCode() != 200) return;

            byte[] body;
            try (InputStream is = con.getInputStream()) {
                body = chitat(is, 4 << 20);
            }
            // Validated before touching disk, so a bad response never replaces the existing file.
            if (!proverit(new String(body, StandardCharsets.UTF_8))) return;

            File tmp = new File(f.getParentFile(), f.getName() + ".novyj");
            try (OutputStream os = new FileOutputStream(tmp)) {
                os.write(body);
            }
            // Written to a side file and renamed, so f is never partly written. If the rename
            // fails, the temp file is removed and the old f stays.
            if (!tmp.renameTo(f)) tmp.delete();
        } catch (Exception ignored) {
            // Нет сети/кривой ответ — живём со старым файлом.
        } finally {
            if (con != null) con.disconnect();
        }
    }

    // Читаем ответ в память с потолком — защита от слишком большого ответа.
    static byte[] chitat(InputStream is, int lim) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        // Stops on -1 or 0. The limit is checked after each write, so up to lim + 16383 bytes are
        // buffered before the throw. Exactly lim bytes is accepted.
        while ((n = is.read(buf)) > 0) {
            bo.write(buf, 0, n);
            if (bo.size() > lim)
                throw new IOException(Yazyk.t("слишком большой ответ"));
        }
        return bo.toByteArray();
    }
}
