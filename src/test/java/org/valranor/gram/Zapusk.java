/*
 * Runs the app under Robolectric with native graphics and points the native library folder at
 * stubs/yadro. It then starts the main screen, pumps the main looper until the core reports ready
 * or 30 seconds pass, prints the core text and every tab, and saves the drawn window to
 * target/ekran.png.
 */
package org.valranor.gram;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Запуск приложения под Robolectric: {@code mvn test -Dtest=Zapusk} (команда — в README).
 * Ядро берётся из stubs/yadro, как его положил бы установщик; снимок окна — target/ekran.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Zapusk {

    @Test
    public void zapusk() throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("stubs/yadro").getAbsolutePath();
        Glavnaya g = GlavnayaTest.zapustit();
        long konec = System.currentTimeMillis() + 30_000;
        // Idling runs the main-thread messages posted meanwhile, and the sleep gives other threads
        // time to work; running out of time does not fail the test, which goes on.
        while (!g.yadro.gotovo() && System.currentTimeMillis() < konec) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // A final idle also runs messages posted in the step that made the core ready.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Ядро: " + g.yadro.tekst());
        for (Vkladka v : g.vkladki) System.out.println("Вкладка: " + v.url() + " — " + v.zagolovok);

        View okno = g.getWindow().getDecorView();
        // A window that was never laid out has zero width or height, and createBitmap throws on
        // that.
        Bitmap snimok = Bitmap.createBitmap(okno.getWidth(), okno.getHeight(), Bitmap.Config.ARGB_8888);
        okno.draw(new Canvas(snimok));
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream f = new FileOutputStream("target/ekran.png")) {
            snimok.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Снимок: target/ekran.png");
    }
}
