/*
 * Runs the app once, outside the test suite, under Robolectric on a 400 by 800 dp screen. The fake
 * web answer and the feed setting are put in place before Drive.start, so the update check made at
 * launch already sees them. It then prints Drive's reading of the screen and renders the window
 * into a PNG.
 */
package app.weather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a fresh install, with the web services answered by the stand-in in stubs/:
 * prints the texts on screen and saves target/start.png. Not part of the tests; run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Net.fake = new WebStandIn();
        // WebStandIn answers from its feed.json only when the URL equals Cfg.feed(), so the string
        // here and the one it compares against are the same setting.
        Cfg.setForTest("https://updates.example.com/weather/feed.json", null, null,
                "updates.example.com", null);
        MainActivity a = Drive.start();
        System.out.println("---- on screen ----\n" + Drive.screen(a) + "\n-------------------");
        View d = a.getWindow().getDecorView();
        // The decor view has the size laid out for the w400dp-h800dp qualifier; a zero width or
        // height would make createBitmap throw.
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target folder does not exist.
        File f = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so Android ignores the quality value 100.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + f.getAbsolutePath());
    }
}
