package kr.cyterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void launchShowsSplashThenHome() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout root = (FrameLayout) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        ShadowWebView sw = shadowOf(web);
        assertEquals("https://web.app-host.example/?app=1", sw.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertTrue(root.getChildAt(1) instanceof ImageView);
        assertTrue(web.getSettings().getUserAgentString().endsWith(" CyterelApp/1.0"));
        System.out.println(sw.getJavascriptInterface("PMApp"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(View.VISIBLE, web.getVisibility());
    }
}
