/*
 * Checks how MainActivity routes navigations and file picks through the WebView's clients. route
 * feeds a main-frame request to the WebViewClient; then started shows the intent that went out, or
 * getLastLoadedUrl shows what the WebView loaded instead. The file tests drive onShowFileChooser
 * and answer through receiveResult, whose intent ShadowFileChooserParams turns back into URIs.
 */
package kr.cyterel.app;

import static android.Manifest.permission.*;
import static kr.cyterel.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * True means the app took the URL and the WebView must not load it; false leaves the load to
     * the WebView.
     */
    private static boolean route(Activity a, String url) {
        return page(a).getWebViewClient().shouldOverrideUrlLoading(web(a), request(url, true));
    }

    @Test public void linksAreRouted() {
        MainActivity a = start(null);
        assertFalse(route(a, WEB + "/shop"));
        // Sub-frame loads are left to the WebView even from another host, so only top-level
        // navigation is routed.
        assertFalse(page(a).getWebViewClient().shouldOverrideUrlLoading(web(a), request("https://ads.example/frame", false)));
        // The Kakao auth host opens in a Custom Tab, recognised by its session extra; any other
        // https host gets a plain ACTION_VIEW without it.
        assertTrue(route(a, "https://kauth.kakao.com/oauth/authorize"));
        Intent tab = started(a);
        assertEquals("https://kauth.kakao.com/oauth/authorize", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertTrue(route(a, "https://other.example/x"));
        Intent view = started(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertFalse(view.hasExtra("android.support.customtabs.extra.SESSION"));
        // Non-web schemes leave the WebView: tel becomes ACTION_DIAL, while mailto and market
        // links go out with their data unchanged.
        assertTrue(route(a, "tel:0212345678"));
        assertEquals(Intent.ACTION_DIAL, started(a).getAction());
        assertTrue(route(a, "mailto:help@example.com"));
        assertEquals("mailto:help@example.com", started(a).getDataString());
        assertTrue(route(a, "market://details?id=x"));
        assertEquals("market://details?id=x", started(a).getDataString());
        // An intent: link is parsed into an intent that gets CATEGORY_BROWSABLE and loses the
        // component the link names, so only activities that accept browsable links can receive it.
        assertTrue(route(a, "intent://scan/#Intent;scheme=zxing;component=com.evil/.Steal;end"));
        Intent scheme = started(a);
        assertTrue(scheme.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(scheme.getComponent());
        // The app's own cyterel scheme is not launched but turned into WEB plus its path parameter
        // and loaded in place.
        assertTrue(route(a, "cyterel://open?path=/chat"));
        assertEquals(WEB + "/chat", page(a).getLastLoadedUrl());
    }

    @Test public void unhandledIntentLinksFallBack() throws Exception {
        MainActivity a = start(null);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves, which sends the foo-scheme links below down their fallbacks; the fake
        // browser resolves only https and market VIEW intents and the chooser.
        shadowOf(a.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        pm.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataScheme("market");
        pm.addIntentFilterForActivity(browser, filter);
        IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
        chooser.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(browser, chooser);

        // A browser_fallback_url on WEB loads in the WebView, one on another host opens outside,
        // and with no fallback but a package the app opens that package's market details page.
        route(a, "intent://x#Intent;scheme=foo;S.browser_fallback_url=https%3A%2F%2Fweb.app-host.example%2Ff;end");
        assertEquals(WEB + "/f", page(a).getLastLoadedUrl());
        route(a, "intent://x#Intent;scheme=foo;S.browser_fallback_url=https%3A%2F%2Fother.example%2Fg;end");
        assertEquals("https://other.example/g", started(a).getDataString());
        route(a, "intent://x#Intent;scheme=foo;package=com.foo;end");
        assertEquals("market://details?id=com.foo", started(a).getDataString());
        // KakaoTalk is not installed here, so sharing falls back to the system chooser, unlike
        // bridgeReachesActivity, where no resolution check lets the com.kakao.talk intent through.
        bridge(a).shareKakao("T", "hi", null);
        assertEquals(Intent.ACTION_CHOOSER, started(a).getAction());
    }

    /**
     * A popup is accepted by returning true and handing back a throwaway WebView through the
     * transport; its first navigation is routed like a link, so a WEB page loads in the main
     * WebView and another host opens outside.
     */
    @Test public void popupFirstNavigationIsRouted() {
        MainActivity a = start(null);
        String[] urls = { WEB + "/popup", "https://other.example/p" };
        for (String url : urls) {
            WebView.WebViewTransport transport = web(a).new WebViewTransport();
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
            assertTrue(page(a).getWebChromeClient().onCreateWindow(web(a), false, true, msg));
            WebView ghost = transport.getWebView();
            assertTrue(shadowOf(ghost).getWebViewClient().shouldOverrideUrlLoading(ghost, request(url, true)));
        }
        assertEquals(WEB + "/popup", page(a).getLastLoadedUrl());
        assertEquals("https://other.example/p", started(a).getDataString());
    }

    private static Uri[][] choose(MainActivity a, int mode, boolean capture) {
        // Starts as a non-null marker, so a null answer proves the chooser called back with
        // nothing rather than never calling back.
        Uri[][] answer = { { Uri.EMPTY } };
        page(a).getWebChromeClient().onShowFileChooser(web(a), uris -> answer[0] = uris, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[]{ "image/*" }; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        return answer;
    }

    @Test public void pickedFilesGoBackToPage() {
        MainActivity a = start(null);
        // Multiple selection asks for ACTION_GET_CONTENT with the accepted type and
        // EXTRA_ALLOW_MULTIPLE, wrapped in a chooser intent.
        Uri[][] answer = choose(a, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false);
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri picked = Uri.parse("content://media/1");
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{ picked }, answer[0]);

        answer = choose(a, WebChromeClient.FileChooserParams.MODE_OPEN, false);
        // A cancelled pick is still answered, with null, which is how WebView learns the request
        // ended.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    @Test public void captureAsksForCameraThenHandsBackTheCapture() {
        MainActivity a = start(null);
        Uri[][] answer = choose(a, WebChromeClient.FileChooserParams.MODE_OPEN, true);
        assertArrayEquals(new String[]{ CAMERA }, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        answer(a, CAMERA);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to a FileProvider URI under captures, named cap_ plus a suffix, and
        // returns no data; an OK result with null data therefore answers with that output URI.
        assertEquals("kr.cyterel.app.fileprovider", output.getAuthority());
        assertTrue(output.getPath().startsWith("/captures/cap_"));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{ output }, answer[0]);
    }

    @Test public void deniedCameraLeavesOnlyThePicker() {
        MainActivity a = start(null);
        choose(a, WebChromeClient.FileChooserParams.MODE_OPEN, true);
        // Answering with nothing granted denies CAMERA, and the chooser then offers only the
        // picker, with no camera entry.
        answer(a);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    }
}
