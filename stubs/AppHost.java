package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.time.Duration;

import kr.cyterel.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here, with Robolectric as its Android host: mvn -q test -Dtest=AppHost.
 * -Dapi=FOLDER first starts ApiServer on that folder; -Dpath=… goes to MainActivity as the launch
 * intent's "path" extra. It prints what the app loads, its splash and the page's PMApp methods.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test public void start() throws Exception {
        if (System.getProperty("api") != null) ApiServer.start(Paths.get(System.getProperty("api")));
        Intent launch = new Intent().putExtra("path", System.getProperty("path"));
        MainActivity app = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        ImageView splash = (ImageView) root.getChildAt(1);
        for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        // The bundled splash is 9x16.
        Bitmap shown = ((BitmapDrawable) splash.getDrawable()).getBitmap();
        System.out.println("splash: " + shown.getWidth() + "x" + shown.getHeight());
        Object bridge = shadowOf(web).getJavascriptInterface("PMApp");
        for (Method m : bridge.getClass().getMethods())
            if (m.isAnnotationPresent(JavascriptInterface.class)) System.out.println("PMApp." + m.getName());
        // Unlike a device, Robolectric moves its looper clock 9 s at once here, so the 8 s splash
        // timeout passes instantly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        System.out.println("after 9 s: splash " + (splash.getParent() == null ? "gone" : "up") + ", WebView " + (web.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
