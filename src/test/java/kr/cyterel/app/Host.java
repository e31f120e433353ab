/*
 * Launches MainActivity under Robolectric and reaches what the tests check: root is the activity's
 * layout, holding the WebView as child 0 and the splash image as child 1, and the WebView's shadow
 * leads on to its clients, the PMApp bridge and the intents the activity started.
 */
package kr.cyterel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the host does and reaches what it sets up. */
final class Host {
    static final String WEB = "https://web.app-host.example";
    /**
     * The address a launch with no path loads, as the tests assert.
     */
    static final String HOME = WEB + "/?app=1";

    private Host() {}

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }
    static ViewGroup root(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }
    static WebView web(Activity a) { return (WebView) root(a).getChildAt(0); }
    static ShadowWebView page(Activity a) { return shadowOf(web(a)); }
    static AppBridge bridge(Activity a) { return (AppBridge) page(a).getJavascriptInterface("PMApp"); }
    /**
     * Each call takes the next started intent off the shadow's queue, so consecutive calls walk
     * the starts in order and give null once none is left.
     */
    static Intent started(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    /** Grants the given permissions, then answers the activity's last permission request. */
    static void answer(Activity a, String... granted) {
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        shadowOf(a).grantPermissions(granted);
        // Results come from checkSelfPermission after the grant, so a requested permission that
        // isn't listed is reported denied: answer(a, CAMERA) on a request for POST_NOTIFICATIONS
        // then CAMERA gives denied, granted. With no earlier request, r is null and this throws.
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = a.checkSelfPermission(r.requestedPermissions[i]);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
