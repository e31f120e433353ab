/*
 * Drives MainActivity under Robolectric with the main looper paused, so timed steps such as the
 * splash fade happen only when idleFor moves the clock. Permission answers go through Host.answer,
 * and what the activity tells the page shows up as the last script the WebView evaluated.
 */
package kr.cyterel.app;

import static android.Manifest.permission.*;
import static kr.cyterel.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test public void launchShowsSplashOverWebViewUntilPageFinishes() {
        MainActivity a = start(null);
        WebView web = web(a);
        ShadowWebView page = shadowOf(web);
        ImageView splash = (ImageView) root(a).getChildAt(1);
        // Launch alone creates the device id, before any page call.
        assertNotNull(DeviceId.prefs(a).getString("device_id", null));
        assertEquals(R.drawable.splash_default, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, web.getVisibility());
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
        // The app marks its user agent by appending a suffix to the WebView's default.
        assertTrue(s.getUserAgentString().endsWith(" CyterelApp/1.0"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(page.getJavascriptInterface("PMApp") instanceof AppBridge);
        assertNotNull(page.getWebChromeClient());
        assertEquals(HOME, page.getLastLoadedUrl());

        // After the page finishes, the WebView is still hidden at 1.1 s and shown, with the splash
        // removed, by 1.5 s, so the reveal falls in that window.
        page.getWebViewClient().onPageFinished(web, HOME);
        idleFor(1100);
        assertEquals(View.INVISIBLE, web.getVisibility());
        idleFor(400);
        assertNull(splash.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    /**
     * Without onPageFinished the splash still falls: hidden at 7.5 s, shown by 8.5 s.
     */
    @Test public void splashFallsAtEightSecondsWithoutPage() {
        WebView web = web(start(null));
        idleFor(7500);
        assertEquals(View.INVISIBLE, web.getVisibility());
        idleFor(1000);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test public void intentsOpenTheirPath() {
        // The path extra wins over the data URI, so /a loads, not /b.
        Intent both = new Intent(Intent.ACTION_VIEW, Uri.parse("cyterel://open?path=/b")).putExtra("path", "/a");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, both).setup();
        ShadowWebView page = page(c.get());
        assertEquals(WEB + "/a", page.getLastLoadedUrl());
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cyterel://open?path=/chat")));
        assertEquals(WEB + "/chat", page.getLastLoadedUrl());
        // A full URL on WEB loads as given, one on another host opens outside, and an empty path
        // falls back to HOME.
        c.newIntent(new Intent().putExtra("path", WEB + "/x?y=1"));
        assertEquals(WEB + "/x?y=1", page.getLastLoadedUrl());
        c.newIntent(new Intent().putExtra("path", "https://other.example/y"));
        assertEquals(Uri.parse("https://other.example/y"), started(c.get()).getData());
        c.newIntent(new Intent().putExtra("path", ""));
        assertEquals(HOME, page.getLastLoadedUrl());
    }

    @Test public void pageGeolocationFollowsAppPermission() {
        MainActivity a = start(null);
        boolean[] allowed = new boolean[1];
        // The page's geolocation prompt follows the app's permission: it is refused while none is
        // held, which also tells the page through __pmLocationGranted(false), and allowed once
        // coarse location alone is granted.
        page(a).getWebChromeClient().onGeolocationPermissionsShowPrompt(WEB, (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
        assertEquals("window.__pmLocationGranted&&window.__pmLocationGranted(false)", page(a).getLastEvaluatedJavascript());
        shadowOf(a).grantPermissions(ACCESS_COARSE_LOCATION);
        page(a).getWebChromeClient().onGeolocationPermissionsShowPrompt(WEB, (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
    }

    @Test public void bridgeReachesActivity() throws Exception {
        MainActivity a = start(null);
        AppBridge bridge = bridge(a);
        bridge.shareFromWeb("T", "hello", "https://x.example");
        Intent share = started(a).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the text and the URL joined by a newline, with the title as subject,
        // inside the chooser's EXTRA_INTENT.
        assertEquals("hello\nhttps://x.example", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("T", share.getStringExtra(Intent.EXTRA_SUBJECT));
        bridge.shareKakao(null, null, "https://x.example");
        assertEquals("com.kakao.talk", started(a).getPackage());
        bridge.openAppSettings();
        Intent settings = started(a);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:kr.cyterel.app", settings.getDataString());

        bridge.askLocationFromWeb();
        // Location asks for fine and coarse together; granting fine alone counts as granted.
        assertArrayEquals(new String[]{ ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION }, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        answer(a, ACCESS_FINE_LOCATION);
        assertEquals("window.__pmLocationGranted&&window.__pmLocationGranted(true)", page(a).getLastEvaluatedJavascript());

        bridge.requestAppPermissions();
        // The app-wide request covers notifications and camera but not location, and its outcome
        // is pushed to the page as the same JSON permissionJson returns.
        assertArrayEquals(new String[]{ POST_NOTIFICATIONS, CAMERA },
            shadowOf(a).getLastRequestedPermission().requestedPermissions);
        answer(a, CAMERA);
        assertEquals("window.__pmPermissions&&window.__pmPermissions(" + bridge.permissionJson() + ")", page(a).getLastEvaluatedJavascript());
    }

    @Test public void permissionStatesFollowAnswers() {
        MainActivity a = start(null);
        AppBridge bridge = bridge(a);
        // Every state starts at prompt, except photos, which stays picker throughout.
        assertEquals("{\"location\":\"prompt\",\"notifications\":\"prompt\",\"camera\":\"prompt\",\"photos\":\"picker\"}", bridge.permissionJson());
        bridge.requestAppPermissions();
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        answer(a, ACCESS_COARSE_LOCATION);
        // After one refusal, a permission with a rationale to show reads denied and one without
        // reads blocked; a location granted outside any request reads granted.
        assertEquals("{\"location\":\"granted\",\"notifications\":\"blocked\",\"camera\":\"denied\",\"photos\":\"picker\"}", bridge.permissionJson());
    }

    @Test public void blockedLocationIsNotAskedAgain() {
        MainActivity a = start(null);
        AppBridge bridge = bridge(a);
        bridge.askLocationFromWeb();
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        answer(a);
        assertEquals("window.__pmLocationGranted&&window.__pmLocationGranted(false)", page(a).getLastEvaluatedJavascript());
        // Evaluating an empty script clears the last one, so the match below proves the second
        // call answered the page again without a new request.
        web(a).evaluateJavascript("", null);
        bridge.askLocationFromWeb();
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
        assertEquals("window.__pmLocationGranted&&window.__pmLocationGranted(false)", page(a).getLastEvaluatedJavascript());
    }

    @Test public void notificationPermissionIsAskedOnceAtFirstLaunch() {
        MainActivity a = start(null);
        assertArrayEquals(new String[]{ POST_NOTIFICATIONS }, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        answer(a);
        assertTrue(DeviceId.prefs(a).getBoolean("notif_asked", false));
        // Preferences persist across activities in one test, so a second launch finds notif_asked
        // and makes no request.
        assertNull(shadowOf(start(null)).getLastRequestedPermission());
    }

    @Test public void insetsBecomeWebViewMargins() {
        MainActivity a = start(null);
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(10, 40, 20, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        ViewCompat.dispatchApplyWindowInsets(root(a), insets);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) web(a).getLayoutParams();
        // The side and top margins come from the system bars; the bottom takes the keyboard's 300
        // over the bars' 48.
        assertArrayEquals(new int[]{ 10, 40, 20, 300 }, new int[]{ lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin });
        page(a).getWebViewClient().onPageFinished(web(a), HOME);
        // The script injected on page finish carries viewport-fit=auto.
        assertTrue(page(a).getLastEvaluatedJavascript().contains("viewport-fit=auto"));
    }

    @Test public void backWalksHistoryThenCloses() {
        MainActivity a = start(null);
        page(a).setCanGoBack(true);
        // Back steps through history while there is any and finishes the activity only when there
        // is none.
        a.onBackPressed();
        assertEquals(1, page(a).getGoBackInvocations());
        assertFalse(a.isFinishing());
        page(a).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
