/*
 * Hosts one full-screen WebView for the web app and covers it with a splash image until the first
 * page finishes or a fallback timer fires. Navigations are sorted by host and scheme: the two
 * in-app hosts load in the WebView, and everything else goes to other apps through intents or a
 * Custom Tab. Window insets become native margins on the WebView, and an injected script disables
 * the page's own safe-area handling. Location, notification and camera requests store
 * "asked"/"blocked" flags in DeviceId.prefs and report their state to page hooks on window. File
 * inputs open a system chooser that can include a camera capture.
 */
package kr.cyterel.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private WebView web;
    private ImageView splashView;
    /**
     * Guards hideSplash so it runs once, even though the 8-second fallback and every
     * onPageFinished schedule it.
     */
    private boolean splashHidden;

    /**
     * Besides being the start page, HOME supplies one of the two hosts isInternal treats as
     * in-app.
     */
    private static final String HOME = "https://web.app-host.example/?app=1";
    /**
     * Its host is the second in-app host; loadRemoteSplash appends /system/site to it.
     */
    private static final String PUBLIC_API = "https://api.app-host.example/api";

    /**
     * Latest system-bar and cutout insets from the root listener, applied by applyInsets as
     * WebView margins. The bottom inset is the larger of bar and keyboard: a 48px nav bar with an
     * 800px keyboard gives 800, so the page ends above the keyboard.
     */
    private int insetTop;
    private int insetBottom;
    private int insetLeft;
    private int insetRight;

    /**
     * Pending page callback from onShowFileChooser, set to null once answered so that each request
     * gets exactly one value.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Capture target handed to the camera app; it is the fallback result when the chooser returns
     * OK with no data, because the camera writes to EXTRA_OUTPUT instead of returning a URI.
     */
    private Uri cameraUri;
    /**
     * fileType and fileMultiple are set in onShowFileChooser and read by launchChooser, which may
     * run later from the camera permission callback.
     */
    private String fileType = "image/*";
    private boolean fileMultiple;
    /**
     * True while a location request is on screen, so repeated askLocationFromWeb calls launch only
     * one dialog; the result callback clears it.
     */
    private boolean locationLaunching;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Launchers are created as field initializers so they are registered before the activity
     * starts, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<String> notePermission =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            boolean ok = Boolean.TRUE.equals(granted);
            // A denial counts as blocked only on API 33+ and only when no rationale would be
            // shown, which after a denial means the system will not show the dialog again.
            DeviceId.prefs(this).edit()
                .putBoolean("notif_asked", true)
                .putBoolean("notif_blocked", !ok && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
                .apply();
            publishPermissions();
        });
    private final ActivityResultLauncher<String[]> appPermission =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> {
            // The grant map is not read; markAsked checks each permission itself, so permissions
            // missing from the batch also get updated flags.
            markAsked();
            publishPermissions();
        });
    private final ActivityResultLauncher<String[]> locationPermission =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> {
            locationLaunching = false;
            // Blocked only when neither fine nor coarse is granted and neither would show a
            // rationale; the page then learns the result through notifyLocation.
            boolean blocked = !hasLocation() && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
            DeviceId.prefs(this).edit().putBoolean("loc_asked", true).putBoolean("loc_blocked", blocked).apply();
            notifyLocation(hasLocation());
        });
    private final ActivityResultLauncher<String> cameraPermission =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            boolean ok = Boolean.TRUE.equals(granted);
            DeviceId.prefs(this).edit().putBoolean("cam_asked", true).putBoolean("cam_blocked", !ok && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)).apply();
            // A denial still opens the chooser, just without the camera entry.
            launchChooser(ok);
        });
    private final ActivityResultLauncher<Intent> fileChooser =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // parseResult yields null on cancel or when there is no data. The camera app returns
            // OK with no data, so the stored cameraUri becomes the one-element result, while a
            // cancelled chooser passes null to the page.
            Uri[] r = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData());
            if ((r == null || r.length == 0) && result.getResultCode() == RESULT_OK && cameraUri != null) r = new Uri[]{cameraUri};
            if (fileCallback != null) fileCallback.onReceiveValue(r);
            // Cleared so the next chooser starts with no stale callback or capture target.
            fileCallback = null; cameraUri = null;
        });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before any DeviceId.prefs read below.
        DeviceId.ensure(this);

        // Asks for notifications at launch on API 33+ only while not granted and never asked
        // before; later answers come from the page through requestAppPermissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !DeviceId.prefs(this).getBoolean("notif_asked", false)) {
            notePermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        }

        // Edge-to-edge: content draws under transparent bars and into the cutout, and the insets
        // listener then moves the WebView back in with margins.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);
        // 첫 페이지 준비 전까지 가림.
        web.setVisibility(View.INVISIBLE);
        FrameLayout root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Added after the WebView, so it lies on top in the FrameLayout until hideSplash removes
        // it.
        splashView = new ImageView(this);
        splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashView.setBackgroundColor(Color.WHITE);
        // 1) 번들 기본 스플래시를 즉시 표시(오프라인·조회 실패 대비).
        splashView.setImageResource(R.drawable.splash_default);
        root.addView(splashView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // 2) 서버의 splashUrl로 덮어씀(조회 성공 시).
        loadRemoteSplash();
        // 안전장치: 로딩이 막혀도 8초 안에는 스플래시를 내린다(무한 대기 금지).
        handler.postDelayed(this::hideSplash, 8000);

        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), web);
        if (controller != null) {
            // Dark icons, because the bars sit over the white splash and page backgrounds.
            controller.setAppearanceLightStatusBars(true);
            controller.setAppearanceLightNavigationBars(true);
        }
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            insetTop = bars.top;
            insetBottom = Math.max(bars.bottom, ime.bottom);
            insetLeft = bars.left;
            insetRight = bars.right;
            applyInsets();
            // Returning CONSUMED keeps the insets from reaching child views, so the WebView is
            // offset only by the margins set in applyInsets.
            return WindowInsetsCompat.CONSUMED;
        });

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setGeolocationEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Multiple windows plus automatic window opening are what send window.open and
        // target=_blank to onCreateWindow below.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // The marker is appended, so the stock user agent text stays intact.
        s.setUserAgentString(s.getUserAgentString() + " CyterelApp/1.0");

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // The API host differs from the page host, so its cookies count as third-party.
        cookies.setAcceptThirdPartyCookies(web, true);
        // Exposes an AppBridge instance to page JavaScript under the name PMApp.
        web.addJavascriptInterface(new AppBridge(this), "PMApp");

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                boolean ok = hasLocation();
                // The third argument lets the WebView remember the decision for this origin;
                // without an app location grant the page is refused and also told through
                // __pmLocationGranted.
                callback.invoke(origin, ok, ok);
                if (!ok) notifyLocation(false);
            }
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                // Answers any earlier chooser with null before taking the new one, since every
                // callback must receive a value.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = filePathCallback;
                fileMultiple = params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                String[] types = params == null ? new String[0] : params.getAcceptTypes();
                fileType = types.length > 0 && types[0] != null && !types[0].isEmpty() ? types[0] : "image/*";
                // The accept value may also be a list or a file extension such as ".pdf": its first
                // entry is turned into a MIME type, and one with no known type lets any file be picked.
                String first = fileType.split(",")[0].trim();
                if (first.startsWith(".")) first = MimeTypeMap.getSingleton().getMimeTypeFromExtension(first.substring(1).toLowerCase(Locale.US));
                fileType = first == null || !first.contains("/") ? "*/*" : first;
                boolean capture = params != null && params.isCaptureEnabled();
                // Without camera permission, opening the chooser waits for the permission result;
                // returning true keeps the page's callback pending meanwhile.
                if (capture && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    cameraPermission.launch(Manifest.permission.CAMERA);
                    return true;
                }
                launchChooser(capture);
                return true;
            }
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message resultMsg) {
                // The popup gets a throwaway WebView that only catches its first navigation, hands
                // the URL to routePopup and is destroyed; one that the page closes first is destroyed
                // then. Sending the transport and returning true is what lets window.open proceed.
                WebView ghost = new WebView(MainActivity.this);
                ghost.setWebChromeClient(new WebChromeClient() {
                    @Override public void onCloseWindow(WebView window) { window.destroy(); }
                });
                ghost.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        routePopup(request.getUrl());
                        view.destroy();
                        return true;
                    }
                });
                // Handing the new WebView back through the transport message is how WebView
                // attaches it as the popup.
                WebView.WebViewTransport t = (WebView.WebViewTransport) resultMsg.obj;
                t.setWebView(ghost);
                resultMsg.sendToTarget();
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load the URL itself.
                if (request == null) return false;
                String scheme = schemeOf(request.getUrl());
                // Subframe http(s) navigations stay inside the WebView.
                if (!request.isForMainFrame() && ("http".equals(scheme) || "https".equals(scheme))) return false;
                // Main-frame loads go through handleUrl, which returns false for in-app http(s)
                // hosts so they load in place and consumes everything else.
                return handleUrl(request.getUrl());
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Runs on both start and finish because a new document loses the variables and
                // class set by the injected script.
                applyInsets();
                // 첫 페이지 준비 후 아주 짧게 유지 후 스플래시를 내림.
                handler.postDelayed(() -> hideSplash(), 1200);
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) { applyInsets(); }
        });
        ViewCompat.requestApplyInsets(root);
        openFromIntent(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updated so later getIntent calls see the latest intent, not the launch one.
        setIntent(intent);
        openFromIntent(intent);
    }

    /**
     * The non-empty "path" extra takes precedence, then ?path= of a cyterel: link. An empty
     * or missing value falls through to HOME.
     */
    private void openFromIntent(Intent intent) {
        // A null intent still loads HOME.
        if (intent == null) { open(null); return; }
        String extra = intent.getStringExtra("path");
        Uri data = intent.getData();
        // Examples: a "path" extra of "/matching" wins; with no extra, a cyterel link with
        // ?path=/x gives "/x"; an empty extra with a non-cyterel link stays empty, and open then
        // loads HOME.
        String path = extra != null && !extra.isEmpty() ? extra : (data != null && "cyterel".equals(data.getScheme()) ? data.getQueryParameter("path") : extra);
        open(path);
    }

    private void open(String path) {
        if (web == null) return;
        // Absolute URLs load here only for an in-app host; other hosts are passed to handleUrl.
        if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
            Uri uri = Uri.parse(path);
            if (isInternal(uri.getHost())) web.loadUrl(path);
            else handleUrl(uri);
            return;
        }
        // A leading slash is joined to the web origin ("/matching" becomes origin plus
        // "/matching"); null, empty or other relative text loads HOME.
        String target = path != null && path.startsWith("/") ? "https://web.app-host.example" + path : HOME;
        web.loadUrl(target);
    }

    private void applyInsets() {
        if (web == null) return;
        ViewGroup.LayoutParams raw = web.getLayoutParams();
        if (raw instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) raw;
            // Layout params are reset only on a real change, because setLayoutParams triggers a
            // new layout pass.
            if (lp.topMargin != insetTop || lp.bottomMargin != insetBottom ||
                lp.leftMargin != insetLeft || lp.rightMargin != insetRight) {
                lp.topMargin = insetTop;
                lp.bottomMargin = insetBottom;
                lp.leftMargin = insetLeft;
                lp.rightMargin = insetRight;
                web.setLayoutParams(lp);
            }
        }
        // Native margins handle the safe areas; force viewport-fit=auto and zero the page's safe-area variables.
        web.evaluateJavascript("(function(){var m=document.querySelector('meta[name=viewport]');if(m){var c=m.getAttribute('content')||'';c=c.replace(/viewport-fit\\s*=\\s*cover/gi,'viewport-fit=auto');if(c.indexOf('viewport-fit')<0)c+=(c?', ':'')+'viewport-fit=auto';m.setAttribute('content',c);}var s=document.documentElement.style;s.setProperty('--pm-sat','0px');s.setProperty('--pm-sab','0px');s.setProperty('--pm-sal','0px');s.setProperty('--pm-sar','0px');document.documentElement.classList.add('pm-app-safe');})();", null);
    }

    /**
     * Unlike handleUrl, an in-app URL is loaded into the main WebView here, because the popup view
     * that caught it is being destroyed.
     */
    private void routePopup(Uri uri) {
        if (uri == null) return;
        String scheme = schemeOf(uri);
        if (("http".equals(scheme) || "https".equals(scheme)) && isInternal(uri.getHost()))
            web.loadUrl(uri.toString());
        else handleUrl(uri);
    }

    /**
     * Returns false only for null or an in-app http(s) URL, meaning the WebView should load it;
     * true means the URL was handed elsewhere or dropped.
     */
    private boolean handleUrl(Uri uri) {
        if (uri == null) return false;
        String scheme = schemeOf(uri);
        if ("http".equals(scheme) || "https".equals(scheme)) {
            if (isInternal(uri.getHost())) return false;
            // The two hosts named in isKakaoAuth open in a Custom Tab; other external web links go
            // to whatever app handles ACTION_VIEW.
            if (isKakaoAuth(uri.getHost())) openCustomTab(uri);
            else openView(uri);
            return true;
        }
        // ACTION_DIAL only fills in the dialer and does not place a call, so it needs no call
        // permission.
        if ("tel".equals(scheme)) { openView(new Intent(Intent.ACTION_DIAL, uri)); return true; }
        if ("mailto".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) { openView(uri); return true; }
        if ("intent".equals(scheme)) { openIntentScheme(uri.toString()); return true; }
        // App links are routed through open using their ?path= value, the same way as
        // openFromIntent.
        if ("cyterel".equals(scheme)) { open(uri.getQueryParameter("path")); return true; }
        // Any other scheme is offered to the system; when no app handles it, openView drops it
        // silently.
        openView(uri); return true;
    }

    private void openCustomTab(Uri uri) {
        // If no Custom Tabs provider can take it, the link falls back to a plain view intent.
        try { new CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(this, uri); }
        catch (Exception e) { openView(uri); }
    }
    private void openView(Uri uri) { openView(new Intent(Intent.ACTION_VIEW, uri)); }
    private void openView(Intent i) { try { startActivity(i); } catch (ActivityNotFoundException ignored) {} }

    private void openIntentScheme(String raw) {
        try {
            // The intent: link is parsed into an Intent. Adding BROWSABLE limits matches to
            // activities that accept browser links, and clearing component and selector makes it
            // resolve by action and data only.
            Intent intent = Intent.parseUri(raw, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null); intent.setSelector(null);
            try { startActivity(intent); }
            catch (ActivityNotFoundException e) {
                // With no app to take it, browser_fallback_url is loaded in the WebView or viewed
                // externally by host; without one, a named package leads to its market page. Parse
                // errors are swallowed by the outer catch.
                String fallback = intent.getStringExtra("browser_fallback_url");
                if (fallback != null && !fallback.isEmpty()) {
                    Uri uri = Uri.parse(fallback);
                    if (isInternal(uri.getHost())) web.loadUrl(fallback); else openView(uri);
                } else if (intent.getPackage() != null) openView(Uri.parse("market://details?id=" + intent.getPackage()));
            }
        } catch (Exception ignored) {}
    }

    void shareFromWeb(String title, String text, String url) {
        // Posted to the UI thread because starting an activity must happen there; the chooser
        // title is the fixed string shown.
        runOnUiThread(() -> startActivity(Intent.createChooser(shareIntent(title, text, url), "공유")));
    }
    void shareKakao(String title, String text, String url) {
        runOnUiThread(() -> {
            Intent kakao = shareIntent(title, text, url);
            // Targets one package first; if that app is not installed, the normal share chooser
            // opens instead.
            kakao.setPackage("com.kakao.talk");
            try { startActivity(kakao); }
            catch (ActivityNotFoundException e) { startActivity(Intent.createChooser(shareIntent(title, text, url), "공유")); }
        });
    }
    private Intent shareIntent(String title, String text, String url) {
        // Examples: text "Hi" with url "u" gives "Hi\nu"; empty text gives just the url; null text
        // and null url give null, which becomes an empty extra below.
        String body = text == null || text.isEmpty() ? url : text + (url == null || url.isEmpty() ? "" : "\n" + url);
        Intent s = new Intent(Intent.ACTION_SEND); s.setType("text/plain");
        s.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
        if (title != null && !title.isEmpty()) s.putExtra(Intent.EXTRA_SUBJECT, title);
        return s;
    }

    private void hideSplash() {
        if (splashHidden || splashView == null) return;
        // Set before the 180 ms fade so a second scheduled call returns early; the end action
        // removes the view and only then shows the WebView.
        splashHidden = true;
        View v = splashView;
        v.animate().alpha(0f).setDuration(180).withEndAction(() -> {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) parent.removeView(v);
            splashView = null;
            web.setVisibility(View.VISIBLE);
        }).start();
    }

    private static String readText(InputStream in) throws IOException {
        // Reads the stream to the end into memory in 4 KB chunks, then decodes all bytes as UTF-8.
        ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] buf = new byte[4096]; int n;
        while ((n = in.read(buf)) != -1) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    // /api/system/site의 splashUrl을 조회해 스플래시 이미지를 덮어쓴다.
    private void loadRemoteSplash() {
        // Runs on a background thread because Android forbids network calls on the main thread.
        // The decoded bitmap is posted back, and the UI step skips it if the splash is already
        // gone.
        new Thread(() -> {
            HttpURLConnection conn = null, ic = null;
            try {
                conn = (HttpURLConnection) new URL(PUBLIC_API + "/system/site").openConnection();
                conn.setConnectTimeout(4000); conn.setReadTimeout(4000);
                // Any non-200 answer leaves the bundled splash; the finally block disconnects both
                // connections on every path.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                String body = readText(conn.getInputStream());
                String url = new JSONObject(body).optString("splashUrl", "");
                if (url.isEmpty()) return;
                // A relative splashUrl such as "/img/s.png" is joined to the web origin; a value
                // that still does not start with "http" is ignored.
                if (url.startsWith("/")) url = "https://web.app-host.example" + url;
                if (!url.startsWith("http")) return;
                ic = (HttpURLConnection) new URL(url).openConnection();
                ic.setConnectTimeout(4000); ic.setReadTimeout(6000);
                if (ic.getResponseCode() != HttpURLConnection.HTTP_OK) { ic.disconnect(); return; }
                Bitmap bmp = BitmapFactory.decodeStream(ic.getInputStream());
                ic.disconnect();
                // decodeStream returns null for data it cannot decode as an image.
                if (bmp == null) return;
                runOnUiThread(() -> { if (splashView != null) splashView.setImageBitmap(bmp); });
            } catch (Exception ignored) {
                // 네트워크/파싱 실패 시 번들 기본 스플래시 유지.
            } finally { if (conn != null) conn.disconnect(); if (ic != null) ic.disconnect(); }
        }).start();
    }

    private boolean isInternal(String host) {
        if (host == null) return false;
        // Exact, case-insensitive match against the two configured hosts; a subdomain of either
        // does not count as in-app.
        return host.equalsIgnoreCase(hostOf(HOME)) || host.equalsIgnoreCase(hostOf(PUBLIC_API));
    }
    private boolean isKakaoAuth(String host) {
        if (host == null) return false;
        String h = host.toLowerCase(Locale.US);
        return "kauth.kakao.com".equals(h) || "accounts.kakao.com".equals(h);
    }
    /**
     * A missing scheme becomes "" so the equality checks simply fail.
     */
    private String schemeOf(Uri u) { String s = u.getScheme(); return s == null ? "" : s.toLowerCase(Locale.US); }
    private String hostOf(String url) { String h = Uri.parse(url).getHost(); return h == null ? "" : h; }

    private void launchChooser(boolean capture) {
        // GET_CONTENT with OPENABLE asks only for items the page can open as streams; the MIME
        // filter comes from onShowFileChooser.
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT); picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType(fileType == null || fileType.isEmpty() ? "*/*" : fileType);
        if (fileMultiple) picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        Intent camera = null;
        if (capture) {
            try {
                // The capture target is created before the chooser opens. If that fails, for
                // example when the cache directory cannot be made, the chooser opens without the
                // camera entry.
                cameraUri = createCaptureUri();
                camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ignored) { cameraUri = null; camera = null; }
        }
        Intent chooser = Intent.createChooser(picker, "파일 선택");
        // The camera is added as an extra entry next to the picker apps, not as a replacement for
        // them.
        if (camera != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ camera });
        try { fileChooser.launch(chooser); }
        catch (Exception ignored) { if (fileCallback != null) fileCallback.onReceiveValue(null); fileCallback = null; }
    }
    private Uri createCaptureUri() {
        File dir = new File(getCacheDir(), "captures");
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("capture dir");
        // The name comes from the current time in milliseconds. FileProvider builds a content URI
        // under the package's ".fileprovider" authority, which the camera app can write to through
        // the grant flags.
        File file = new File(dir, "cap_" + System.currentTimeMillis() + ".jpg");
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
    }
    private boolean hasLocation() {
        // Either fine or coarse location counts as granted.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Granted gives false (no need to ask), never asked gives true, and after an answer it is true
     * only while the blocked flag is false.
     */
    private boolean canAskLocation() {
        if (hasLocation()) return false;
        if (!DeviceId.prefs(this).getBoolean("loc_asked", false)) return true;
        return !DeviceId.prefs(this).getBoolean("loc_blocked", false);
    }
    void requestAppPermissions() {
        runOnUiThread(() -> {
            ArrayList<String> need = new ArrayList<>();
            // Fine and coarse are requested together so the user can choose approximate location;
            // only missing permissions are added.
            if (!hasLocation()) { need.add(Manifest.permission.ACCESS_FINE_LOCATION); need.add(Manifest.permission.ACCESS_COARSE_LOCATION); }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.POST_NOTIFICATIONS);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.CAMERA);
            // With nothing missing, the state is published directly so the page still gets an
            // answer.
            if (need.isEmpty()) publishPermissions(); else appPermission.launch(need.toArray(new String[0]));
        });
    }
    void askLocationFromWeb() {
        runOnUiThread(() -> {
            // Order matters: an existing grant is reported first, a dialog already on screen is
            // left alone, and a blocked permission is reported as false without a dialog.
            if (hasLocation()) { notifyLocation(true); return; }
            if (locationLaunching) return;
            if (!canAskLocation()) { notifyLocation(false); return; }
            locationLaunching = true;
            locationPermission.launch(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION });
        });
    }
    void openAppSettings() {
        runOnUiThread(() -> {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI opens this app's system settings page, where blocked permissions
            // can still be granted.
            i.setData(Uri.parse("package:" + getPackageName()));
            try { startActivity(i); } catch (ActivityNotFoundException ignored) {}
        });
    }
    /**
     * Example result:
     * {"location":"granted","notifications":"granted","camera":"prompt","photos":"picker"}. Below
     * API 33, notifications always count as granted, and photos is a fixed "picker" because file
     * picking goes through the system chooser.
     */
    String permissionJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("location", permissionState(hasLocation(), "loc_asked", "loc_blocked"));
            o.put("notifications", permissionState(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED, "notif_asked", "notif_blocked"));
            o.put("camera", permissionState(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED, "cam_asked", "cam_blocked"));
            o.put("photos", "picker");
        } catch (Exception ignored) {}
        return o.toString();
    }
    private String permissionState(boolean ok, String asked, String blocked) {
        // Checked in order: granted, then "prompt" if never asked, then "blocked" or "denied" from
        // the stored flag.
        if (ok) return "granted"; if (!DeviceId.prefs(this).getBoolean(asked, false)) return "prompt";
        return DeviceId.prefs(this).getBoolean(blocked, false) ? "blocked" : "denied";
    }
    private void markAsked() {
        // After a batch request every asked flag is set; blocked means not granted and no
        // rationale would be shown.
        boolean locationBlocked = !hasLocation() && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean notifBlocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
        boolean cameraBlocked = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
        DeviceId.prefs(this).edit().putBoolean("loc_asked", true).putBoolean("notif_asked", true).putBoolean("cam_asked", true).putBoolean("loc_blocked", locationBlocked).putBoolean("notif_blocked", notifBlocked).putBoolean("cam_blocked", cameraBlocked).apply();
    }
    private void publishPermissions() {
        if (web == null) return;
        // The && makes this a no-op on pages that do not define the hook; the JSON is inserted as
        // a JavaScript object literal.
        web.evaluateJavascript("window.__pmPermissions&&window.__pmPermissions(" + permissionJson() + ")", null);
    }
    boolean showLiveNote(String title, String body, String path) {
        if (web == null) return false;
        try {
            JSONObject d = new JSONObject();
            d.put("title", title == null ? "폰매칭" : title);
            d.put("body", body == null ? "" : body);
            // Missing values get defaults, with "/matching" as the link; the JSON object is
            // inlined as the event's detail.
            d.put("href", path == null || path.isEmpty() ? "/matching" : path);
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('pm-native-note',{detail:" + d + "}))", null);
            return true;
        } catch (Exception e) { return false; }
    }
    private void notifyLocation(boolean ok) {
        if (web == null) return;
        // The boolean is written as a true or false literal in the script.
        web.evaluateJavascript("window.__pmLocationGranted&&window.__pmLocationGranted(" + ok + ")", null);
    }

    /**
     * current is a WeakReference so the static field does not keep a finished activity alive;
     * onPause clears resumed but leaves current set.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; current = new WeakReference<>(this); applyInsets(); }
    @Override protected void onPause() { resumed = false; super.onPause(); }
    static volatile boolean resumed;
    static volatile WeakReference<MainActivity> current;
    @Override public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is nothing
        // to go back to.
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }
}
