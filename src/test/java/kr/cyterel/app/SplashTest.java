/*
 * Checks that the launch splash is replaced by an image the site JSON names. Each case writes
 * api/system/site and img/s.png into a fresh folder and serves it through ApiServer, which every
 * https request in the JVM reaches. It then reads the splash bitmap's size: the served PNG is 3x2
 * and the bundled splash 9x16, so the size tells which is shown.
 */
package kr.cyterel.app;

import static kr.cyterel.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.ApiServer;

/** Real image decoding, so that a file that isn't an image fails as it does on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @After public void stop() { if (server != null) server.stop(0); }

    /** Serves the site JSON (or nothing) and img/s.png, starts the app and gives its splash size once shown. */
    private String splashServing(String site, byte[] image) throws Exception {
        Path root = folder.newFolder().toPath();
        Files.createDirectories(root.resolve("api/system"));
        Files.createDirectories(root.resolve("img"));
        if (site != null) Files.write(root.resolve("api/system/site"), site.getBytes(StandardCharsets.UTF_8));
        Files.write(root.resolve("img/s.png"), image);
        // Only the newest server is reached through the https redirect, so the previous one is
        // stopped first.
        if (server != null) server.stop(0);
        server = ApiServer.start(root);
        ImageView splash = (ImageView) root(start(null)).getChildAt(1);
        // The swap happens asynchronously, so this waits in real time, up to 40 × 50 ms = 2 s,
        // idling the looper each round to deliver the result, and stops early once the
        // 3-pixel-wide image is shown.
        for (int i = 0; i < 40 && ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth() != 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap shown = ((BitmapDrawable) splash.getDrawable()).getBitmap();
        return shown.getWidth() + "x" + shown.getHeight();
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test public void remoteSplashIsShown() throws Exception {
        assertEquals("3x2", splashServing("{\"splashUrl\":\"/img/s.png\"}", png()));
        // A relative splashUrl and an absolute one on another host both work, since the redirect
        // drops the host.
        assertEquals("3x2", splashServing("{\"splashUrl\":\"https://cdn.example/img/s.png\"}", png()));
    }

    @Test public void failuresKeepBundledSplash() throws Exception {
        // A missing site file (404), an empty splashUrl and a body that is not an image each leave
        // the bundled splash.
        assertEquals("9x16", splashServing(null, png()));
        assertEquals("9x16", splashServing("{\"splashUrl\":\"\"}", png()));
        assertEquals("9x16", splashServing("{\"splashUrl\":\"/img/s.png\"}", "not an image".getBytes(StandardCharsets.UTF_8)));
    }
}
