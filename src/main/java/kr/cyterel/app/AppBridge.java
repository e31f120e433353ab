/*
 * Forwards each page call on window.PMApp unchanged to MainActivity, which holds all the logic;
 * only methods marked @JavascriptInterface can be reached from script, and WebView runs them on
 * its own thread, not the main one.
 */
package kr.cyterel.app;

import android.webkit.JavascriptInterface;

/**
 * The page's window.PMApp. Each method hands the call on to the activity.
 */
class AppBridge {
    private final MainActivity activity;

    AppBridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface public void shareFromWeb(String title, String text, String url) { activity.shareFromWeb(title, text, url); }
    @JavascriptInterface public void shareKakao(String title, String text, String url) { activity.shareKakao(title, text, url); }
    @JavascriptInterface public void requestAppPermissions() { activity.requestAppPermissions(); }
    @JavascriptInterface public void askLocationFromWeb() { activity.askLocationFromWeb(); }
    @JavascriptInterface public void openAppSettings() { activity.openAppSettings(); }
    /**
     * The one call that answers script: the activity's permission states as a JSON string, such as
     * every state at prompt before any request.
     */
    @JavascriptInterface public String permissionJson() { return activity.permissionJson(); }
}
