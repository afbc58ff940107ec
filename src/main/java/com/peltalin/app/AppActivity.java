/*
 * Hosts the site in one full-screen WebView and wires it to native device features. onCreate
 * builds the view tree and configures the WebView, its two clients and the YamApp bridge. It then
 * loads the home page, a sign-in return or an incoming URL behind a splash, which lifts on the
 * first commit, finish or main-frame failure, or after a 6 s watchdog. Page scripts call the
 * bridge on a background thread; the handlers move to the UI thread, usually re-check that a site
 * page is showing, and answer through window callbacks such as yamNat66. Permission, chooser,
 * camera and save requests wait in fields until onRequestPermissionsResult or onActivityResult
 * answers them. The offline flag sends requests to the snapshot until the network returns.
 */
package com.peltalin.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AppActivity extends Activity {
    static final String HOME = "https://www.peltalin.com/?source=android";
    /**
     * setupWebView appends this to the WebView's default user agent, and the leading space keeps
     * it a separate token.
     */
    static final String UA_MARK = " PeltaLinApp/2.2";
    // Brand color of the retry button and the notifications
    static final String BRAND = "#1E3A5F";
    // Largest file the page may hand over for saving (decoded bytes)
    static final int MAX_DOWNLOAD_BYTES = 30 * 1024 * 1024;

    /**
     * recreateWebView replaces this field with a new WebView, so a callback that holds a WebView
     * compares it with this field before using it.
     */
    WebView web;
    ProgressBar bar;
    View errorView;
    /**
     * Non-null only while the splash cover is attached; maybeReveal sets it back to null when the
     * fade ends.
     */
    View splash;
    View topBar;
    FrameLayout root;
    FrameLayout content;
    /**
     * Colour of the status-bar strip. It starts white, switches to the page background in night
     * mode and to the splash colour in showSplash, and the page can change it through setBars.
     */
    int barColor = Color.WHITE;
    Bt bt;
    int navColor;
    /**
     * pageReady is set by whichever comes first: commit, finish, main-frame failure or the
     * watchdog. revealing stops a second fade from starting, and restorePlace lets the saved list
     * position be restored at most once.
     */
    boolean pageReady, revealing, restorePlace;   // splash waits for the page commit
    /**
     * Static so the static report() can reach the live activity from updater callbacks on other
     * threads; onCreate and onResume set it and onDestroy clears it.
     */
    static volatile AppActivity current;
    Speech speech;
    /**
     * Main-looper handler for delayed work (splash watchdog, spinner timeout, badge debounce) and
     * for posts from bridge and network threads.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    // Debounced badge update; the write itself runs on a worker thread
    volatile int badgeN;
    /**
     * Reads badgeN when it runs, not when it is posted, so after a burst of setBadge calls only
     * the last count is written.
     */
    final Runnable badgeRun = () -> {
        Context c = getApplicationContext();
        int n = badgeN;
        // The badge write runs on its own thread with the application context captured above.
        new Thread(() -> Badge.site(c, n), "yam-badge").start();
    };
    // Pull-to-refresh (our own gesture with a native spinner):
    View ptrView;
    /**
     * ptrPulling is true from the moment the gesture is taken over until up or cancel. ptrBusy is
     * true from the trigger until ptrDone, and while it is set onPtrTouch ignores every touch.
     */
    boolean ptrPulling, ptrBusy;
    /**
     * Also read by shouldInterceptRequest, which the WebView calls off the UI thread, hence
     * volatile.
     */
    volatile boolean offline;
    volatile boolean ptrOk;      // written from the JS-bridge thread, read on the UI one
    /**
     * Where the gesture started; once a pull begins the origin moves to that point, so the pull
     * distance counts from there.
     */
    float ptrY0, ptrX0;

    /**
     * Kept so startCapture can fall back to the ordinary chooser when no camera app can be
     * launched.
     */
    WebChromeClient.FileChooserParams pendingChooser;
    /**
     * Each of these holds one web request until the runtime permission result arrives; a newer
     * request denies the one already waiting.
     */
    PermissionRequest pendingWebPerm;
    GeolocationPermissions.Callback pendingGeoCallback;
    String pendingGeoOrigin;
    // Save-a-file request that is waiting on the legacy storage permission
    String[] pendingSave;
    // Set while the app waits on the "install unknown apps" screen
    boolean pendingInstall;
    // Set while the battery-optimization screen is open
    boolean pendingBattery;
    // A download link (blob/data URL) is handed to the app as name + content type +
    // base64, since these URLs are meaningless outside the page
    static final String DOWNLOAD_JS =
        "(function(){if(window.__yamDl)return;window.__yamDl=1;var blobs={},cu=URL.createObjectURL.bind(URL),rv=URL.revokeObjectURL.bind(URL);URL.createObjectURL=function(o){var u=cu(o);if(o instanceof Blob)blobs[u]=o;return u;};URL.revokeObjectURL=function(u){setTimeout(function(){delete blobs[u];rv(u);},60000);};function send(n,t,b){YamApp.saveFile(n,t||'application/octet-stream',b||'');}function grab(a){var h=a.href||'';if(!a.hasAttribute('download'))return false;var n=a.getAttribute('download')||'file';if(/^data:/.test(h)){var i=h.indexOf(','),m=h.slice(5,i);send(n,m.split(';')[0],/;base64/.test(m)?h.slice(i+1):btoa(unescape(encodeURIComponent(decodeURIComponent(h.slice(i+1))))));return true;}if(!/^blob:/.test(h))return false;var b=blobs[h];if(!b){send(n,'','');return true;}var fr=new FileReader();fr.onload=function(){var d=fr.result;send(n,b.type,d.slice(d.indexOf(',')+1));};fr.onerror=function(){send(n,'','');};fr.readAsDataURL(b);return true;}var oc=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){if(grab(this))return;return oc.apply(this,arguments);};document.addEventListener('click',function(e){var a=e.target&&e.target.closest&&e.target.closest('a[download]');if(a&&grab(a))e.preventDefault();},true);})();";
    // Tells the bridge on every touch start whether a pull-to-refresh may begin
    static final String PTR_JS =
        "(function(){if(window.__yamPtr)return;window.__yamPtr=1;document.addEventListener('touchstart',function(e){var ok=(window.scrollY||document.documentElement.scrollTop||0)<=0&&e.touches.length==1;var el=e.target;while(ok&&el&&el.nodeType==1){var cs=getComputedStyle(el);if(el.scrollTop>0||el.getAttribute('draggable')=='true'||cs.touchAction=='none'||/^(INPUT|TEXTAREA|SELECT)$/.test(el.tagName))ok=false;if(el.matches&&el.matches('dialog[open],[role=dialog],.modal,.sheet,.drag,.handle,[data-drag]'))ok=false;el=el.parentElement;}try{YamApp.ptr(!!ok);}catch(x){}},{passive:true,capture:true});})();";
    // After a pause at least this long the page is asked to replay its splash
    static final long SPLASH_AGAIN_MS = 30 * 60 * 1000L;
    /**
     * At most one open file callback. A new chooser answers the old one with null before replacing
     * it.
     */
    ValueCallback<Uri[]> fileCallback;
    /**
     * Set in onPause; splashAgain reads it and then resets it to zero.
     */
    long pausedAt;

    /**
     * REQ_CAPTURE and REQ_FILE come back through onActivityResult; the other codes come back
     * through onRequestPermissionsResult.
     */
    static final int REQ_WEB_PERMS = 1;
    static final int REQ_GEO = 2;
    static final int REQ_STORAGE = 3;
    // 4 = file chooser, 5 = notifications, 6 = camera capture
    static final int REQ_FILE = 4;
    static final int REQ_NOTIF = 5;
    static final int REQ_CAPTURE = 6;
    static final int REQ_CAPTURE_PERM = 7;   // request code 8 belongs to Speech
    // Captured photo with no waiting file callback: handed to the page once it has loaded
    boolean pendingPhoto;
    // Time of the back press that showed the exit hint
    long backAt;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Set first, so updater reports during the rest of setup already reach this instance.
        current = this;
        Crash.install(this);
        speech = new Speech(this);
        // Bluetooth events are passed on to the page on the UI thread
        bt = new Bt(this, state -> runOnUiThread(() -> {
            // bt is created before buildViews has made the WebView, so an event that arrives that
            // early finds web null and is dropped.
            if (web != null)
                web.evaluateJavascript("window.offBt&&offBt(" + state + ")", null);
        }));
        Notifier.channels(this);
        CheckJob.schedule(this);
        Wake.arm(this);
        // buildViews must come first: it creates web and root, which setupWebView, setupBack and
        // showSplash use.
        buildViews();
        setupWebView();
        setupBack();
        watchNetwork();

        Uri deep = getIntent() != null ? getIntent().getData() : null;
        // A deep link is a deliberate destination: the remembered list position is
        // only restored on a plain launch.
        restorePlace = deep == null;
        // When the saved history restores, no splash is shown and nothing new is loaded; a null
        // from restoreState falls through to a fresh load.
        if (saved != null && web.restoreState(saved) != null) return;
        showSplash();
        String login = googleReturn(deep);
        if (login == null) login = Incoming.url(getIntent());
        // A sign-in or incoming URL counts as a chosen destination, like a deep link, so the saved
        // list position is not restored.
        if (login != null) restorePlace = false;
        web.loadUrl(login != null ? login : HOME);
    }

    void buildViews() {
        // Stacking order from the bottom up: status strip, then content (WebView, pull spinner,
        // progress bar, error view); showSplash later puts the splash above everything in root.
        FrameLayout rootFrame = new FrameLayout(this);
        rootFrame.setBackgroundColor(getColor(R.color.page_bg));

        // Opaque strip behind the status bar; its height follows the top inset.
        topBar = new View(this);
        topBar.setBackgroundColor(barColor);
        // Height stays 0 until the insets listener sets it to the top inset.
        rootFrame.addView(topBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));

        content = new FrameLayout(this);
        rootFrame.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        web = new WebView(this);
        content.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the WebView and before the progress bar and error view, so the spinner draws
        // above the page and below those two.
        buildPtr();

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setVisibility(View.GONE);
        content.addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(4), Gravity.TOP));

        errorView = buildErrorView();
        errorView.setVisibility(View.GONE);
        content.addView(errorView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // root is assigned only after this, and applyBarIcons and applyNavColor skip their root
        // work while it is null, so they are called below this point.
        setContentView(rootFrame);
        root = rootFrame;

        // Runs after setContentView so the window and root exist; the night check then picks
        // barColor before applyBarIcons paints it.
        drawBehindSystemBars(rootFrame);
        // In night mode the status bar starts on the page background color
        if ((getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES)
            barColor = getColor(R.color.page_bg);
        applyBarIcons();
        // Only a starting colour; syncNavColor replaces it with the page background once a site
        // page has finished loading.
        applyNavColor(getColor(R.color.page_bg));
    }

    // App-level night flag, following the system setting.
    static boolean night(Context c) {
        // Reads the configuration at call time, so views built earlier keep the colours chosen
        // when they were built.
        return (c.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    // Full-screen cover above the WebView until the first page is ready
    void showSplash() {
        // Added to root rather than content, so it also covers the status strip and ignores the
        // inset margins; being clickable, it stops touches from reaching the WebView.
        View s = new View(this);
        s.setBackgroundColor(getColor(R.color.splash_bg));
        s.setClickable(true);
        root.addView(s, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The splash is drawn by us, not the WebView — paint the bars to match it
        barColor = getColor(R.color.splash_bg);
        // The status strip and navigation bar are repainted in the splash colour, with icon
        // contrast worked out from it.
        applyBarIcons();
        applyNavColor(getColor(R.color.splash_bg));

        // The watchdog posted below is never cancelled. If the page revealed first, maybeReveal
        // returns at once because splash is null.
        splash = s;
        // A watchdog, not the load listener — a hung first load must not hold the screen
        ui.postDelayed(() -> { pageReady = true; maybeReveal(); }, 6000);
    }

    // Fade the splash out once the page is ready
    void maybeReveal() {
        // Three guards: no splash, a fade already running, or the page not ready yet. Callers can
        // therefore call this as often as they like.
        if (splash == null || revealing || !pageReady) return;
        revealing = true;
        final View s = splash;
        // Fade of 120 ms delay plus 180 ms. splash stays set during the fade, and revealing lets
        // syncNavColor results through in the meantime.
        s.animate().alpha(0f).setStartDelay(120).setDuration(180)
                .withEndAction(() -> { root.removeView(s); splash = null; revealing = false;
                        syncNavColor(); }).start();
    }

    // After a long pause, let our page replay its own splash
    void splashAgain() {
        // pausedAt is read and reset before the checks, so a second resume without a pause never
        // asks again. Example: a 40-minute pause is 2,400,000 ms, which is at least 1,800,000, so
        // the page is asked.
        long left = pausedAt;
        pausedAt = 0;
        if (left == 0 || System.currentTimeMillis() - left < SPLASH_AGAIN_MS) return;
        // Skipped while the native splash still covers the page, or when the page is not ours or
        // the error view is showing.
        if (splash != null) return;
        String u = web.getUrl();
        if (u == null || !isOurPage(Uri.parse(u))) return;
        if (errorView.getVisibility() == View.VISIBLE) return;
        // The page decides what to replay; if it defines no yamSplashAgain function, the
        // expression does nothing.
        web.evaluateJavascript("window.yamSplashAgain&&yamSplashAgain()", null);
    }

    // Native pull-to-refresh spinner, shown while the page is pulled down from the top
    void buildPtr() {
        // Diameter of the spinner disc. onPtrTouch and ptrDone use the same 40 dp to hide it above
        // the top edge.
        final int D = dp(40);
        FrameLayout c = new FrameLayout(this);
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        // The disc and spinner colours are picked once, when the view is built, from the night
        // setting at that moment.
        disc.setColor(night(this) ? Color.parseColor("#2A3230") : Color.WHITE);
        c.setBackground(disc);
        c.setElevation(dp(6));
        ProgressBar s = new ProgressBar(this);
        s.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor(
                night(this) ? "#3FBFA6" : "#0B5E55")));
        c.addView(s, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(D, D, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        c.setVisibility(View.GONE);
        // Hidden at first; onPtrTouch positions it only through translationY from the top centre
        // of content.
        content.addView(c, lp);
        ptrView = c;
    }

    @SuppressWarnings("ClickableViewAccessibility")
    boolean onPtrTouch(MotionEvent ev) {
        // While a refresh is running, every touch goes straight to the WebView.
        if (ptrBusy || ptrView == null) return false;
        // Thresholds in pixels from dp: the full trigger at 64 dp, the pull capped at 90 dp, the
        // disc 40 dp.
        float TRIGGER = dp(64), MAX = dp(90), D = dp(40);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down event is only recorded; returning false lets the WebView see it as
                // usual.
                ptrY0 = ev.getY(); ptrX0 = ev.getX(); ptrPulling = false;
                return false;
            case MotionEvent.ACTION_MOVE: {
                // dy is the downward finger movement from the origin; ax is the sideways movement.
                float dy = ev.getY() - ptrY0, ax = Math.abs(ev.getX() - ptrX0);
                if (!ptrPulling) {
                    // Only a clearly vertical pull, and only if the page said no one is holding it
                    if (!ptrOk || web.getScrollY() > 0 || dy < dp(12) || ax > dy) return false;
                    ptrPulling = true;
                    // The origin moves to the takeover point, so the spinner starts at zero rather
                    // than jumping by the 12 dp already moved.
                    ptrY0 = ev.getY(); dy = 0;
                    // From here on the WebView must stop seeing the gesture
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // A copy of the current event, changed to ACTION_CANCEL, ends whatever scroll
                    // or tap the WebView was tracking.
                    web.onTouchEvent(cancel);
                    cancel.recycle();
                    ptrView.setVisibility(View.VISIBLE);
                }
                // The spinner moves half the finger distance, capped at MAX. Example: a finger at
                // 100 dp gives pull 50 dp, translation 50 − 40 + 12 = 22 dp, alpha 50/64 ≈ 0.78
                // and rotation 150°.
                float pull = Math.min(MAX, Math.max(0, dy) * 0.5f);
                ptrView.setTranslationY(pull - D + dp(12));
                ptrView.setAlpha(Math.min(1f, pull / TRIGGER));
                ptrView.setRotation(pull * 3f);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!ptrPulling) return false;
                ptrPulling = false;
                // The pull is measured again from the final position, because the last move may be
                // older than this event.
                float pull = Math.min(MAX, Math.max(0, ev.getY() - ptrY0) * 0.5f);
                // Only a release triggers, and only at pull ≥ 48 dp (0.75 × 64), that is a finger
                // movement of 96 dp past takeover; a cancel always just retracts.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && pull >= TRIGGER * 0.75f) {
                    // ptrBusy blocks new gestures until ptrDone, which runs on page finish or when
                    // the 8 s timer below fires.
                    ptrBusy = true;
                    ptrView.animate().translationY(dp(16)).alpha(1f).setDuration(150).start();
                    // Back online from the snapshot means loading the live page. Otherwise the
                    // page reloads, and while offline is still set that reload is again served by
                    // shouldInterceptRequest.
                    if (offline && isOnline()) leaveOffline();
                    else web.reload();
                    // The spinner hides on page finish, or after 8 s at the latest
                    ui.postDelayed(this::ptrDone, 8000);
                } else {
                    // A pull that was too short slides the disc back above the top and hides it
                    // once the animation ends.
                    ptrView.animate().translationY(-D).alpha(0f).setDuration(150)
                            .withEndAction(() -> ptrView.setVisibility(View.GONE)).start();
                }
                return true;
            }
        }
        // Other actions, such as a second pointer, are consumed only while a pull is active.
        return ptrPulling;
    }

    void ptrDone() {
        // The guard lets the 8 s timer and onPageFinished both call this, and only the first call
        // animates.
        if (!ptrBusy || ptrView == null) return;
        ptrBusy = false;
        ptrView.animate().translationY(-dp(40)).alpha(0f).setDuration(200)
                .withEndAction(() -> ptrView.setVisibility(View.GONE)).start();
    }

    // Navigation-bar color, with dark buttons on light colors.
    void applyNavColor(int color) {
        // The root background is set too. content is inset by margins, so root shows through
        // behind the gesture bar and cutouts.
        navColor = color;
        if (root != null) root.setBackgroundColor(color);
        // Luminance above half means dark buttons. Example: Color.WHITE has luminance 1.0 and gets
        // dark buttons; a black page gets light ones.
        boolean darkIcons = Color.luminance(color) > 0.5f;
        getWindow().setNavigationBarColor(color);
        // API 30+ uses the insets controller with a mask limited to the navigation flag. API 26–29
        // toggles the older visibility flag. Below 26 only the colour is set.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null)
                controller.setSystemBarsAppearance(
                        darkIcons ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else if (Build.VERSION.SDK_INT >= 26 && root != null) {
            int vis = root.getSystemUiVisibility();
            root.setSystemUiVisibility(darkIcons ? vis | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : vis & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    // Take the navigation-bar color from the current page's background.
    // Not applied while the splash is still covering the page.
    void syncNavColor() {
        if (web == null) return;
        // Falls back to the html element when the body is transparent, which many pages report as
        // rgba(0, 0, 0, 0).
        String js = "(function(){var c=getComputedStyle(document.body).backgroundColor;"
                + "if(!c||c=='rgba(0, 0, 0, 0)'||c=='transparent'){c=getComputedStyle(document.documentElement).backgroundColor;}"
                + "return c;})()";
        // The value comes back JSON-encoded, for example "\"rgb(255, 255, 255)\"". The regex uses
        // find, so the surrounding quotes do not matter.
        web.evaluateJavascript(js, (String result) -> {
            // Results are ignored while the splash fully covers the page; once the fade has begun
            // they are applied.
            if (result == null || (splash != null && !revealing)) return;
            Matcher m = Pattern
                    .compile("rgba?\\((\\d+),\\s*(\\d+),\\s*(\\d+)(?:,\\s*([\\d.]+))?")
                    .matcher(result);
            // A colour that does not match rgb()/rgba() digits, such as a named colour or another
            // colour space, leaves the bar as it was.
            if (!m.find()) return;
            // Skip translucent backgrounds — only repaint on opaque ones.
            if (m.group(4) != null && Float.parseFloat(m.group(4)) < 0.5f) return;
            // Alpha is used only for the threshold above. Example: rgba(10, 20, 30, 0.8) is
            // painted as rgb(10, 20, 30); rgba(0, 0, 0, 0.3) is skipped.
            int color = Color.rgb(Integer.parseInt(m.group(1)),
                    Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            applyNavColor(color);
        });
    }

    // Status-bar icons dark on light bar colors, light on dark ones.
    void applyBarIcons() {
        // The status bar itself is transparent (drawBehindSystemBars), so the visible colour is
        // the topBar strip painted here.
        boolean darkIcons = Color.luminance(barColor) > 0.5f;
        if (topBar != null) topBar.setBackgroundColor(barColor);
        // Same split as applyNavColor, but here only the light-status-bar flag is toggled.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) c.setSystemBarsAppearance(
                    darkIcons ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        } else if (root != null) {
            int vis = root.getSystemUiVisibility();
            root.setSystemUiVisibility(darkIcons ? vis | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : vis & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    View buildErrorView() {
        // Shown over the WebView inside content when a main-frame load fails and no offline
        // snapshot is served.
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(getColor(R.color.page_bg));
        v.setPadding(dp(24), dp(24), dp(24), dp(24));
        // Absorb taps so they never reach the WebView underneath
        v.setClickable(true);

        TextView icon = new TextView(this);
        icon.setText("📡");
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 56);
        icon.setGravity(Gravity.CENTER);
        v.addView(icon);

        TextView msg = new TextView(this);
        msg.setText("אין חיבור לאינטרנט\nבודקים את החיבור ולוחצים \"נסו שוב\"");
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        msg.setTextColor(Color.parseColor(night(this) ? "#E6E6E6" : "#333333"));
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(0, dp(12), 0, dp(20));
        v.addView(msg);

        Button retry = new Button(this);
        retry.setText("נסו שוב");
        retry.setTextColor(Color.WHITE);
        retry.setBackgroundColor(Color.parseColor(BRAND));
        // The offline flag is cleared first, so the retry goes to the network instead of the
        // snapshot.
        retry.setOnClickListener(click -> {
            errorView.setVisibility(View.GONE);
            offline = false;
            String u = web.getUrl();
            // With no real page to reload (null, empty or about:), home is loaded instead.
            if (u == null || u.isEmpty() || u.startsWith("about:")) web.loadUrl(HOME); else web.reload();
        });
        v.addView(retry, new LinearLayout.LayoutParams(dp(160), dp(48)));
        return v;
    }

    void drawBehindSystemBars(View rootView) {
        // The window draws edge to edge; the insets listener below then pushes content inside the
        // system bars by margins.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Kept transparent, so the colour behind the status bar comes from topBar, whose height
        // follows the top inset.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Runs on every insets change, including the keyboard opening and closing, and resizes the
        // strip and the content margins each time.
        rootView.setOnApplyWindowInsetsListener((v, insets) -> {
            int left, top, right, bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                // Include the display cutout as well as the system bars, and the IME height.
                Insets sb = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout());
                // The keyboard height is read separately, because it is not part of the
                // system-bars inset.
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                left = sb.left; top = sb.top; right = sb.right;
                // The bottom margin is the larger of the navigation bar and the keyboard. Example:
                // a 48 px bar with an 800 px keyboard gives 800, so the WebView ends above the
                // keyboard.
                bottom = Math.max(sb.bottom, ime.bottom);
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            // The strip is exactly as tall as the status bar plus any cutout.
            topBar.getLayoutParams().height = top;
            topBar.requestLayout();
            // Inset the content so cutouts, the gesture bar and the keyboard never cover it.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();
            // Margins are used here instead of padding, so root's background colour shows in the
            // inset areas.
            lp.setMargins(left, top, right, bottom);
            content.setLayoutParams(lp);
            // The insets are consumed, so children do not apply them again.
            return Build.VERSION.SDK_INT >= 30
                    ? WindowInsets.CONSUMED
                    : insets.consumeSystemWindowInsets();
        });
    }

    int dp(int v) {
        // Rounded from density. Example: at density 2.75, dp(40) = 110 px and dp(4) = 11 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    void setupWebView() {
        // setupWebView also runs for each replacement WebView from recreateWebView, so everything
        // here is attached again to the new view.
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are refused for this WebView, while first-party cookies are accepted
        // for the whole app.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setGeolocationEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        // The mark is appended to the default user agent of this WebView.
        s.setUserAgentString(s.getUserAgentString() + UA_MARK);
        // Follow the system font size
        applyTextZoom(s);
        web.setBackgroundColor(getColor(R.color.page_bg));
        // Pull-to-refresh gesture; the WebView keeps every touch until a pull starts
        web.setOnTouchListener((v, ev) -> onPtrTouch(ev));
        // Exposed to page scripts as window.YamApp. Most bridge methods check the shown URL
        // themselves before acting.
        web.addJavascriptInterface(new Bridge(), "YamApp");

        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        web.setDownloadListener((url, ua, cd, mime, len) -> {
            // Plain http(s) downloads are handed to the system
            if (url == null || !(url.startsWith("https:") || url.startsWith("http:"))) return;
            // Only http(s) downloads reach here; blob: and data: links are caught in the page by
            // DOWNLOAD_JS and sent through saveFile.
            openOutside(Uri.parse(url));
        });
    }

    // WebView text zoom from the system font scale, clamped to 85–200%.
    void applyTextZoom(WebSettings s) {
        // Example: a font scale of 1.3 gives 130%; 2.5 is clamped to 200; 0.8 is raised to 85; a
        // non-positive value counts as 1.0, giving 100.
        float f = getResources().getConfiguration().fontScale;
        int pct = Math.max(85, Math.min(200, Math.round((f > 0 ? f : 1f) * 100f)));
        // Set only when the value differs, so an unchanged system scale leaves the settings
        // untouched on resume.
        if (s.getTextZoom() != pct) s.setTextZoom(pct);
    }

    // Our own host and its subdomains.
    static boolean isOurHost(String host) {
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        // Only the bare domain or a real subdomain matches. A host such as "xpeltalin.com" does
        // not, because the suffix check includes the dot.
        return host.equals("peltalin.com") || host.endsWith(".peltalin.com");
    }

    // Only HTTPS pages on our site get the WebView and the JS bridge; everything
    // else goes to an external app.
    static boolean isOurPage(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && isOurHost(uri.getHost());
    }

    // Bare-domain links are moved to www.
    static String onWww(Uri u) {
        // Only the bare domain is moved. Other hosts, including existing subdomains, come back
        // unchanged, and null gives HOME.
        if (u == null || !"peltalin.com".equalsIgnoreCase(u.getHost()))
            return u == null ? HOME : u.toString();
        return u.buildUpon().encodedAuthority("www.peltalin.com").build().toString();
    }

    // A Google sign-in return (scheme peltalin, host auth, ?code=…) becomes a home
    // URL carrying the one-shot code. The code is checked against a strict alphabet
    // before it is put into the URL.
    static String googleReturn(Uri uri) {
        if (uri == null) return null;
        // Any other scheme or host returns null, so the caller goes on to the incoming-intent URL.
        if (!"peltalin".equalsIgnoreCase(uri.getScheme())
                || !"auth".equalsIgnoreCase(uri.getHost())) return null;
        String code = null;
        // getQueryParameter throws on opaque URIs; that case is treated as no code.
        try { code = uri.getQueryParameter("code"); } catch (RuntimeException ignored) {}
        // 6–200 characters from letters, digits, '_' and '-'. Example: "ab" is too short and
        // yields the error marker instead of a code.
        if (code == null || !code.matches("[A-Za-z0-9_-]{6,200}"))
            return HOME + "&app_auth_err=1";
        // The code is appended raw; the alphabet check above keeps it free of characters that
        // would need escaping in a URL.
        return HOME + "&app_code=" + code;
    }

    boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // Uses the active network's connection state; no manager or no active network counts
            // as offline.
            NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
            return ni != null && ni.isConnected();
        } catch (SecurityException e) {
            return true;   // without the permission we can't tell — safer to try
        }
    }

    // Main-frame failure: serve the offline snapshot when we are not already offline,
    // otherwise show the error view.
    void mainFailed(Uri u) {
        // The first failure on a site page with a stored snapshot switches to offline and loads
        // the same URL again, which shouldInterceptRequest now answers from the snapshot.
        if (!offline && isOurPage(u) && Offline.has(this)) {
            offline = true;
            errorView.setVisibility(View.GONE);
            final String url = u.toString();
            // Posted, so the new load starts after the failing load's callback has returned.
            ui.post(() -> web.loadUrl(url));
            return;
        }
        // Reached when the snapshot is missing, the page is not ours, or the snapshot load itself
        // failed.
        bar.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        // A failure also lifts the splash, so the error view is visible instead of a blank cover.
        if (!pageReady) { pageReady = true; maybeReveal(); }
    }

    ConnectivityManager.NetworkCallback netBack;
    void watchNetwork() {
        // When a network comes back, leave the offline snapshot.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return;
            // onAvailable runs on a ConnectivityManager thread, so its work is posted to the UI
            // thread, 2 s later.
            netBack = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network n) {
                    ui.postDelayed(() -> {
                        // Only matters while on the snapshot.
                        if (!offline || web == null) return;
                        // Never reload under a field the user is typing into or a dialog
                        // they opened.
                        web.evaluateJavascript("(function(){var a=document.activeElement;" +
                            "return !!(a&&/^(INPUT|TEXTAREA|SELECT)$/.test(a.tagName)||" +
                            "document.querySelector('dialog[open]'));})()", v -> {
                            // A focused input or an open dialog makes the script return true, and
                            // nothing happens; the app stays on the snapshot until the next
                            // network event, resume or pull-to-refresh.
                            if (!"true".equals(v)) leaveOffline();
                        });
                    }, 2000);
                }
            };
            // The default-network callback is unregistered in onDestroy; a failure here leaves
            // netBack null, so onDestroy skips that step.
            cm.registerDefaultNetworkCallback(netBack);
        } catch (Exception ignored) { netBack = null; }
    }

    // Leave the offline snapshot for the live page.
    void leaveOffline() {
        // Both conditions are needed: without a network the live load would just fail again.
        if (!offline || !isOnline()) return;
        offline = false;
        String u = web.getUrl();
        // The live version of the current site URL is loaded; anything else falls back to home.
        String url = (u != null && isOurPage(Uri.parse(u))) ? u : HOME;
        errorView.setVisibility(View.GONE);
        web.loadUrl(url);
    }

    // Renderer died: replace the dead WebView with a fresh one and load the URL there.
    void recreateWebView(String url) {
        // Called only from onRenderProcessGone, for the WebView currently held in web.
        final WebView dead = web;
        // Pending requests of the dead page are answered
        speech.cancelQuietly();
        // Requests that belonged to the dead page are denied or answered with null, so nothing
        // waits on a renderer that is gone.
        if (pendingWebPerm != null) {
            try { pendingWebPerm.deny(); } catch (RuntimeException ignored) {}
            pendingWebPerm = null;
        }
        if (pendingGeoCallback != null) {
            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
            pendingGeoCallback = null; pendingGeoOrigin = null;
        }
        if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
        // Keep the dead view's slot so the spinner and error view stay above the new one
        int at = Math.max(0, content.indexOfChild(dead));
        content.removeView(dead);
        // destroy may throw on a WebView whose renderer is gone; that is ignored.
        try { dead.destroy(); } catch (RuntimeException ignored) {}
        web = new WebView(this);
        content.addView(web, at, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Settings, clients, touch listener and bridge are attached again; the spinner, progress
        // bar and error view stay the same views.
        setupWebView();
        bar.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        web.loadUrl(url);
    }

    // Open a link outside the WebView. intent: URLs are opened as browsable intents with
    // no explicit target; their browser_fallback_url is used when nothing handles them.
    void openOutside(Uri uri) {
        try {
            Intent i;
            // intent: URLs are parsed into real Intents; every other scheme becomes a plain
            // browsable VIEW.
            if ("intent".equalsIgnoreCase(uri.getScheme())) {
                i = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                // Browsable only, and never aimed at a specific component
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing component and selector leaves only implicit resolution, within the
                // browsable category added above.
                i.setComponent(null); i.setSelector(null);
                // The fallback URL is used only when nothing on the phone handles the intent, and
                // only if it is http(s).
                if (getPackageManager().resolveActivity(i, 0) == null) {
                    // If the fallback is missing or not http(s), the unresolved intent is still
                    // started below, its ActivityNotFoundException is caught, and a toast is
                    // shown.
                    String fb = i.getStringExtra("browser_fallback_url");
                    if (fb != null && (fb.startsWith("https:") || fb.startsWith("http:"))) {
                        Uri fu = Uri.parse(fb);
                        // A fallback to our own page stays in the app
                        if (isOurPage(fu)) { web.loadUrl(onWww(fu)); return; }
                        // A fallback on another site goes to whatever app handles that web URL.
                        i = new Intent(Intent.ACTION_VIEW, fu);
                    }
                }
            } else {
                i = new Intent(Intent.ACTION_VIEW, uri);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
            }
            // A SecurityException from a protected target ends in the same toast as a missing app.
            startActivity(i);
        } catch (ActivityNotFoundException | URISyntaxException
                | SecurityException e) {
            Toast.makeText(this, "אין בטלפון אפליקציה שפותחת את הקישור הזה", Toast.LENGTH_SHORT).show();
        }
    }

    // Downscale a camera photo to at most 1600 px on the long side, re-saved as
    // JPEG 90. Returns true only when the file is usable.
    static boolean shrinkPhoto(File f) {
        try {
            // The first pass reads only the size, so a large photo is never fully decoded just to
            // measure it.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            int w = o.outWidth, h = o.outHeight;
            // Zero or negative sizes mean the file is not a decodable image.
            if (w <= 0 || h <= 0) return false;
            final int cap = 1600;
            int longest = Math.max(w, h);
            // Photos already within the cap are returned as they are, with the camera's own
            // encoding kept.
            if (longest <= cap) return true;   // small enough — keep the camera's own file
            // The sample size doubles while the halved side is still at least the cap. Example:
            // 4000×3000 → 4000/2 = 2000 ≥ 1600, so sample 2; 4000/4 = 1000 stops. The decode is
            // 2000×1500, then s = 0.8 gives 1600×1200.
            int sample = 1;
            while (longest / (sample * 2) >= cap) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            Bitmap bm = BitmapFactory.decodeFile(f.getPath(), o2);
            if (bm == null) return false;
            // The sample step lands anywhere in [cap, 2·cap): take the rest of the
            // way down only if the cap was actually exceeded
            float s = (float) cap / Math.max(bm.getWidth(), bm.getHeight());
            // Example of the other branch: 3000×2000 → 3000/2 = 1500 < 1600, so sample 1, full
            // decode, s ≈ 0.533 → 1600×1067.
            if (s < 1f) {
                Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * s),
                        Math.round(bm.getHeight() * s), true);
                // createScaledBitmap can return the same bitmap; the source is recycled only when
                // a new one was made.
                if (scaled != bm) { bm.recycle(); bm = scaled; }
            }
            // The JPEG overwrites the same file, which the capture URI points to.
            try (FileOutputStream out = new FileOutputStream(f)) {
                bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            bm.recycle();
            // An empty file after writing counts as failure.
            return f.length() > 0;
        } catch (Exception | OutOfMemoryError e) {
            return false;
        }
    }

    // Hand the captured file to the page as a base64 data URL. Never throws.
    void sendPendingPhoto() {
        // The flag is cleared before any check, so a failed send is not retried at every later
        // page finish.
        pendingPhoto = false;
        try {
            File f = CaptureProvider.file(this);
            // Files over 3,000,000 bytes, about 4 MB of base64, are not sent.
            if (f.length() <= 0 || f.length() > 3_000_000) return;
            // Safe to cast to int here, because the size check above limits the length.
            byte[] b = new byte[(int) f.length()];
            try (FileInputStream in = new FileInputStream(f)) {
                int n = 0, r;
                while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
            }
            // NO_WRAP keeps the string on one line; the base64 alphabet has no quotes or
            // backslashes, so it stays inside the single-quoted JS literal.
            String b64 = Base64.encodeToString(b, Base64.NO_WRAP);
            // Does nothing if the page has not defined yamAppPhoto.
            web.evaluateJavascript("window.yamAppPhoto&&window.yamAppPhoto('data:image/jpeg;base64,"
                    + b64 + "')", null);
        } catch (Exception | OutOfMemoryError ignored) {}
    }

    // Whether a capture request accepts images (no type, image/* or */*).
    static boolean acceptsImages(String[] types) {
        // No types at all means anything, images included.
        if (types == null || types.length == 0) return true;
        for (String t : types) {
            // One blank entry is enough to accept everything.
            if (t == null || t.isEmpty()) return true;     // no type = anything
            // Example: ["image/png", ".pdf"] accepts images; ["application/pdf"] does not.
            if (t.startsWith("image/") || t.equals("*/*")) return true;
        }
        return false;
    }

    // Launch the camera into the pending file callback; without the camera, fall
    // back to the chooser, and failing that answer null.
    void startCapture() {
        // The chooser params are taken and cleared first, so a later call cannot use stale params.
        WebChromeClient.FileChooserParams p = pendingChooser;
        pendingChooser = null;
        // The callback may already have been answered or replaced while the permission dialog was
        // open.
        if (fileCallback == null) return;
        // Checked again here, because after the permission dialog a denial means going to the
        // chooser.
        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                // Old captures are deleted, so a non-empty file after the result can only come
                // from this launch.
                CaptureProvider.file(this).delete();   // a result must mean THIS shot
                Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full-size photo to the fixed provider URI instead of
                // returning a thumbnail.
                cam.putExtra(MediaStore.EXTRA_OUTPUT, CaptureProvider.URI);
                cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The output URI also travels as clip data so the grant flags apply to it
                cam.setClipData(ClipData.newRawUri("", CaptureProvider.URI));
                // onActivityResult with REQ_CAPTURE answers fileCallback.
                startActivityForResult(cam, REQ_CAPTURE);
                return;
            } catch (ActivityNotFoundException
                    | SecurityException ignored) {
                // no usable camera app: fall back to the chooser
            }
        }
        // The ordinary chooser is the fallback when the permission is missing or no camera app
        // exists.
        if (p != null) {
            try {
                startActivityForResult(Intent.createChooser(p.createIntent(), null),
                        REQ_FILE);
                return;
            } catch (ActivityNotFoundException ignored) {}
        }
        // Null tells the WebView that nothing was chosen.
        fileCallback.onReceiveValue(null);
        fileCallback = null;
    }

    boolean allGranted(List<String> perms) {
        // An empty list counts as granted; onPermissionRequest denies empty requests before this
        // is reached.
        for (String p : perms) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    boolean hasLocation() {
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
    }

    void finishWebPerm() {
        // Taken and cleared first, so the same request is never answered twice.
        PermissionRequest req = pendingWebPerm;
        pendingWebPerm = null;
        if (req == null) return;
        try {
            List<String> granted = new ArrayList<>();
            // Each requested resource is granted only if its Android permission is held now.
            // Example: camera and microphone requested, only CAMERA held → grant just the video
            // resource.
            for (String r : req.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)
                        && checkSelfPermission(android.Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED)
                    granted.add(r);
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)
                        && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED)
                    granted.add(r);
            }
            // A request with nothing held is denied as a whole.
            if (granted.isEmpty()) req.deny();
            else req.grant(granted.toArray(new String[0]));
        } catch (RuntimeException ignored) {}
    }

    /**
     * The codes are matched one by one against the owners; the first match handles the result and
     * returns.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Bt's and Speech's request codes must stay distinct from REQ_* 1–7.
        if (code == Bt.REQ_PERM) {
            bt.onPermission();
            return;
        }
        if (code == Speech.REQ_MIC) {
            // Speech gets only the first result, because Speech.REQ_MIC asks for one permission.
            speech.onPermission(res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED);
            return;
        }
        if (code == REQ_WEB_PERMS) {
            // finishWebPerm reads the permissions held now instead of the result arrays.
            finishWebPerm();
            return;
        }
        if (code == REQ_CAPTURE_PERM) {
            // startCapture checks the camera permission again and falls back to the chooser when
            // it was refused.
            startCapture();
            return;
        }
        if (code == REQ_GEO) {
            if (pendingGeoCallback != null) {
                // hasLocation accepts either fine or coarse, so a user who allows only approximate
                // location still grants the page. The false at the end means the answer is not
                // remembered.
                pendingGeoCallback.invoke(pendingGeoOrigin, hasLocation(), false);
            }
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
        }
        if (code == REQ_NOTIF) {
            // The page receives the state that results, worked out by notifState.
            tellJs("perm", notifState());
            return;
        }
        // Storage results carry the save triple (name, mime, base64) stored in pendingSave by the
        // bridge.
        if (code != REQ_STORAGE) return;
        String[] job = pendingSave;
        pendingSave = null;
        if (job == null) return;
        // Only the first result is read, because only WRITE_EXTERNAL_STORAGE was requested.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            saveFile(job[0], job[1], job[2]);
        } else {
            Toast.makeText(this, "בלי הרשאת אחסון אי אפשר לשמור את הקובץ", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Speech and bt are checked before the activity's own codes; bt.onResult reports whether it
     * claimed the code.
     */
    @Override
    protected void onActivityResult(int code, int outcome, Intent data) {
        if (code == Speech.REQ_INTENT) {
            speech.onActivityResult(outcome, data);
            return;
        }
        if (bt.onResult(code)) return;
        // A capture result answers the waiting callback with the provider URI, or hands the photo
        // to the page when no callback waits.
        if (code == REQ_CAPTURE) {
            ValueCallback<Uri[]> cb = fileCallback;
            fileCallback = null;
            // The file that startCapture cleared before the launch; after a real shot the camera
            // has written it.
            File f = CaptureProvider.file(this);
            // Anything that is not a usable photo (cancelled, failed, empty) answers null
            boolean ok = outcome == RESULT_OK && f.length() > 0 && shrinkPhoto(f);
            // shrinkPhoto runs only after a successful, non-empty result, because of the
            // short-circuit.
            if (cb != null) {
                cb.onReceiveValue(ok ? new Uri[]{CaptureProvider.URI} : null);
            } else if (ok) {
                // No waiting callback: hand the photo to the page directly, now if it
                // has finished loading, otherwise on page finish
                pendingPhoto = true;
                // Progress 100 means the page has loaded and can take the photo now; otherwise
                // onPageFinished sends it.
                if (web.getProgress() >= 100) sendPendingPhoto();
            }
            return;
        }
        // Anything that is not a file-chooser result goes to the default handler.
        if (code != REQ_FILE) {
            super.onActivityResult(code, outcome, data);
            return;
        }
        // Taken and cleared first, so the callback is answered exactly once.
        ValueCallback<Uri[]> cb = fileCallback;
        fileCallback = null;
        if (cb == null) return;
        Uri[] picked = null;
        // A cancelled pick or missing data leaves picked null, which closes the input with no
        // file.
        if (outcome == RESULT_OK && data != null) {
            // Multiple selections arrive as ClipData; a single pick only in getData.
            if (data.getClipData() != null) {
                picked = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < picked.length; i++) {
                    picked[i] = data.getClipData().getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                picked = new Uri[]{data.getData()};
            }
        }
        // The picked URIs are handed over as they are.
        cb.onReceiveValue(picked);
    }

    // Updater events go to the page of the current activity.
    static void report(String ev, int n, String msg) {
        // Read once into a local, so a concurrent change of current cannot switch activities
        // halfway.
        final AppActivity a = current;
        if (a == null) return;                 // no visible page — nothing to tell
        // quote wraps in double quotes and escapes the strings. Example: report("perm", 0, "")
        // builds window.yamNat66&&yamNat66('update',"perm",0,"").
        final String js = "window.yamNat66&&yamNat66('update'," + JSONObject.quote(ev) + ","
                + n + "," + JSONObject.quote(msg == null ? "" : msg) + ")";
        // web is read on the UI thread when the task runs, so after a renderer restart the new
        // WebView gets the message.
        a.runOnUiThread(() -> { if (a.web != null) a.web.evaluateJavascript(js, null); });
    }

    void startUpdate() {
        // Without the install-unknown-apps grant, the settings screen opens and the outcome is
        // left to onResume.
        if (!Updater.canInstall(this)) {
            // The page is told "perm" before the settings screen opens; onResume later starts the
            // update or reports "cancel".
            pendingInstall = true;
            report("perm", 0, "");
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                pendingInstall = false;
                report("error", 0, "no_settings");
            }
            return;
        }
        // Progress and errors from the updater come back through report.
        Updater.start(this, AppActivity::report);
    }

    // Notification permission state for the page: granted, denied or default.
    String notifState() {
        // Once Notifier.allowed is true, the answer is granted whatever was asked before.
        if (Notifier.allowed(this)) return "granted";
        // Denied only once we asked and the system no longer offers the dialog
        if (Build.VERSION.SDK_INT >= 33) {
            // "asked" is written by askNotify just before the system dialog.
            boolean asked = CheckJob.prefs(this).getBoolean("asked", false);
            // After asking, no rationale to show means the system will not offer the dialog again,
            // which counts as denied.
            if (asked && !shouldShowRequestPermissionRationale(
                    android.Manifest.permission.POST_NOTIFICATIONS)) return "denied";
        } else {
            // Below Android 13 there is no dialog, so anything not allowed is reported as denied.
            return "denied";
        }
        // On 13+ without a recorded request the page may still ask.
        return "default";
    }

    void tellJs(String ev, String val) {
        // Both values are quoted. Example: tellJs("perm", "granted") →
        // window.yamNat66&&yamNat66("perm","granted").
        final String js = "window.yamNat66&&yamNat66(" + JSONObject.quote(ev) + ","
                + JSONObject.quote(val) + ")";
        // Posted to the UI thread, so bridge threads can call it; web is read when the task runs.
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    // File names arrive from the page; never trust them as paths
    static String safeName(String n) {
        // A null name is treated as empty and ends up as "file".
        if (n == null) n = "";
        // Path separators, wildcard and quote characters, and control characters become '_', so
        // the name cannot leave the Downloads folder.
        n = n.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // Example: "../a:b.txt" → ".._a_b.txt", which starts with '.', so it becomes
        // "file.._a_b.txt".
        if (n.isEmpty() || n.startsWith(".")) n = "file" + n;
        // Long names keep their last 100 characters, so the extension is kept.
        return n.length() > 100 ? n.substring(n.length() - 100) : n;
    }

    // Runs r on the UI thread, only while our own page is shown.
    void onOurPage(Runnable r) {
        // The URL is checked on the UI thread when the task runs, not when the bridge was called.
        runOnUiThread(() -> {
            String u = web == null ? null : web.getUrl();
            // Tasks are dropped silently when no site page is showing.
            if (u != null && isOurPage(Uri.parse(u))) r.run();
        });
    }

    // Write a file from the page into the public Downloads folder. Never throws;
    // failures end in a toast.
    void saveFile(String name, String mime, String b64) {
        // The name is cleaned before the try, so both storage branches and the toast use the same
        // name.
        name = safeName(name);
        try {
            if (mime == null || mime.isEmpty()) mime = "application/octet-stream";
            // Invalid base64 throws IllegalArgumentException, which ends in the failure toast
            // below.
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            // Android 10+ writes through MediaStore into Downloads and needs no storage
            // permission.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // A null URI or a null stream both throw, so the failure toast covers them too.
                Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (u == null) throw new IOException("insert failed");
                try (OutputStream os = getContentResolver().openOutputStream(u)) {
                    if (os == null) throw new IOException("no stream");
                    os.write(data);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The public Downloads folder is created if missing; if it cannot be created, the
                // save fails.
                if (!dir.exists() && !dir.mkdirs()) throw new IOException("no downloads folder");
                File out = new File(dir, name);
                // Existing names get a number in front. Example: with a.pdf present, 1-a.pdf is
                // tried, then 2-a.pdf, until one is free.
                for (int i = 1; out.exists(); i++) out = new File(dir, i + "-" + name);
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(data);
                }
                // The scan makes the new file appear in file and gallery apps on older Android.
                MediaScannerConnection.scanFile(this,
                        new String[]{out.getAbsolutePath()}, new String[]{mime}, null);
            }
            Toast.makeText(this, "✅ נשמר בתיקיית ההורדות: " + name, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "שמירת הקובץ נכשלה", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same choice as onCreate (sign-in return first, then incoming URL), but no splash is shown
     * and restorePlace is unchanged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String login = googleReturn(intent.getData());
        String url = login != null ? login : Incoming.url(intent);
        // An intent with neither leaves the current page as it is.
        if (url != null) web.loadUrl(url);
    }

    /**
     * Used on older Android; setupBack registers the same goBack on 33+.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    void setupBack() {
        // On 33+ the dispatcher callback handles Back; the PRIORITY_DEFAULT constant is from the
        // platform.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
    }

    void goBack() {
        // The page gets the first try only when a site page is showing and the error view is
        // hidden.
        if (errorView.getVisibility() != View.VISIBLE && web.getUrl() != null
                && isOurPage(Uri.parse(web.getUrl()))) {
            // Offer the Back to the page first as a synthetic Escape; it counts as
            // handled when the event was prevented or any open overlay changed
            String js = "(function(){try{var q='.open,.overlay,.qp15,#shpop18,#bo,#updPop,#ybPop,dialog[open]';function sig(){var a=document.querySelectorAll(q),s=a.length+':';for(var i=0;i<a.length;i++)s+=a[i].className+(a[i].hidden?'h':'')+(a[i].open?'o':'')+',';return s;}var b=sig(),ae=document.activeElement,t=ae&&ae!==document.body?ae:document;var ev=new KeyboardEvent('keydown',{key:'Escape',code:'Escape',keyCode:27,bubbles:true,cancelable:true});t.dispatchEvent(ev);return ev.defaultPrevented||sig()!==b;}catch(e){return false;}})()";
            // The script fires Escape at the focused element and compares a signature of open
            // overlays (count, class names, hidden/open flags) before and after. Example: a sheet
            // that drops its "open" class changes the signature and counts as handled.
            web.evaluateJavascript(js, v -> {
                // Anything but the literal "true", including errors in the script, falls through
                // to history or exit.
                if (!"true".equals(v)) backFallback();
            });
            return;
        }
        // The error view or a non-site page skips the page and goes straight to history.
        backFallback();
    }

    // History back, otherwise a second press within 2 s leaves the app
    void backFallback() {
        // History back also hides the error view, so the earlier page shows.
        if (web.canGoBack()) {
            errorView.setVisibility(View.GONE);
            web.goBack();
            return;
        }
        long now = System.currentTimeMillis();
        // Example: a press at t = 0 shows the hint; a press at t = 1500 ms exits; a press at t =
        // 2500 ms shows the hint again.
        if (now - backAt < 2000) {
            finish();
            return;
        }
        backAt = now;
        Toast.makeText(this, "לחץ שוב על \"חזור\" כדי לצאת", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again, so report() reaches the resumed instance.
        current = this;
        web.onResume();
        // The system font scale may have changed while the app was in the background.
        applyTextZoom(web.getSettings());   // the user may have changed it in Settings
        BellActions.applyPending(this, web);
        speech.onResume();
        splashAgain();
        Context c = getApplicationContext();
        // The retry runs on its own thread with the application context.
        new Thread(() -> Inbox.retryRead(c), "yam-read").start();
        // Set by askBattery when a system screen opened; the page learns the result when the app
        // comes back.
        if (pendingBattery) { pendingBattery = false; tellJs("battery", Power.state(this)); }
        // Coming back from the unknown-apps settings: start the update if it was allowed,
        // otherwise tell the page "cancel".
        if (pendingInstall) {
            pendingInstall = false;
            if (Updater.canInstall(this)) Updater.start(this, AppActivity::report);
            else report("cancel", 0, "");
        }
        // Offline means trying the live page. Otherwise a visible error view with a network
        // present triggers a reload.
        if (offline) leaveOffline();
        else if (errorView.getVisibility() == View.VISIBLE && isOnline()) {
            errorView.setVisibility(View.GONE);   // connectivity is back
            web.reload();
        }
    }

    @Override
    protected void onPause() {
        // Recorded for splashAgain on the next resume.
        pausedAt = System.currentTimeMillis();
        speech.onPause();
        web.onPause();
        // Cookies are written to storage before the app goes to the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    /**
     * Pairs with restoreState in onCreate to keep the WebView history across re-creation.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }

    @Override
    protected void onDestroy() {
        // Resources are released in this order before the WebView itself is destroyed.
        if (bt != null) bt.stop();
        // A waiting file input is closed with null.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        // Cleared only if this is still the current instance, so a newer activity is not unset by
        // an older one ending.
        if (current == this) current = null;
        // Unregistering can throw if registration half-failed; that is ignored.
        if (netBack != null) {
            try { ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                    .unregisterNetworkCallback(netBack); } catch (Exception ignored) {}
        }
        speech.destroy();
        web.destroy();
        super.onDestroy();
    }

    /**
     * WebView client for one WebView: it routes navigations, manages the progress bar, splash and
     * offline switch, injects the page helpers, and recovers from renderer loss.
     */
    class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            // Sub-frame navigations are left to the WebView.
            if (!req.isForMainFrame()) return false;
            Uri u = req.getUrl();
            // Returning false lets the WebView load site pages itself.
            if (isOurPage(u)) return false;
            // Everything else opens outside, and true cancels the load in the WebView.
            openOutside(u);
            return true;
        }

        @Override
        public void onPageStarted(WebView v, String url, Bitmap icon) {
            // The progress bar appears at page start; onProgressChanged and onPageFinished hide
            // it.
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            // Page finish hides the bar, lifts the splash and ends a running pull-to-refresh.
            bar.setVisibility(View.GONE);
            if (!pageReady) { pageReady = true; maybeReveal(); }
            ptrDone();
            Uri u = Uri.parse(url);
            // Each injected script checks a window flag first, so repeated finish events on the
            // same document install them only once.
            if (isOurPage(u)) {
                // Download-link capture
                v.evaluateJavascript(DOWNLOAD_JS, null);
                // Pull-to-refresh permission hook
                v.evaluateJavascript(PTR_JS, null);
                // Page background color → navigation bar
                syncNavColor();
            }
            // The place-saving script records the next unfinished item after a tap on a [data-tgl]
            // toggle, and stores tab, list, scroll offsets and item id in localStorage yam_place
            // when the page is hidden.
            if (isOurPage(u)) {
                // Remember the list position (and the next open item) whenever the page
                // is hidden, so a later launch can return to it.
                v.evaluateJavascript("(function(){if(window.__yamPlace)return;window.__yamPlace=1;" +
                    "var nx='';function P(){return document.querySelector('#paneList');}" +
                    "function done(x){return !!(x.checked||x.classList.contains('on'));}" +
                    "document.addEventListener('click',function(e){try{" +
                    "var t=e.target&&e.target.closest&&e.target.closest('[data-tgl]');" +
                    "var p=P();if(!t||!p||!p.contains(t))return;" +
                    "var a=[].slice.call(p.querySelectorAll('[data-tgl]')),k=a.indexOf(t);nx='';" +
                    "for(var j=k+1;j<a.length;j++)if(!done(a[j])&&a[j]!==t){" +
                    "nx=a[j].getAttribute('data-tgl');break;}}catch(x){}},true);" +
                    "function save(){try{var p=P();if(!p)return;" +
                    "var tb='',ac='';try{tb=tab;}catch(x){}try{ac=state.active||'';}catch(x){}" +
                    "var a=nx;if(!a){" +
                    "var pt=p.getBoundingClientRect().top,r=p.querySelectorAll('[data-tgl]');" +
                    "for(var i=0;i<r.length;i++){var b=r[i].getBoundingClientRect();" +
                    "if(b.height>0&&b.top>=pt){a=r[i].getAttribute('data-tgl');break;}}}" +
                    "localStorage.setItem('yam_place',JSON.stringify({t:Date.now(),tab:tb," +
                    "list:ac,top:p.scrollTop,wy:window.scrollY||0,a:a,n:!!nx}));" +
                    "}catch(x){}}" +
                    "document.addEventListener('visibilitychange',function(){" +
                    "if(document.visibilityState==='hidden')save();});" +
                    "window.addEventListener('pagehide',save);})();", null);
            }
            // The restore runs at most once per activity, because the flag is cleared before the
            // script is sent.
            if (isOurPage(u) && restorePlace) {
                // The script skips entries older than 12 h (43,200,000 ms), entries not on the
                // list tab, and entries near the top (≤ 40 px) with no next item. It polls for the
                // list up to 40 × 200 ms, 8 s in all.
                restorePlace = false;
                // Restore a remembered list position (at most 12 h old), highlight the
                // item and show a short "back where you were" pill.
                v.evaluateJavascript("(function(){var d;try{d=JSON.parse(localStorage.getItem('yam_place')||'null');}catch(x){}" +
                    "if(!d||Date.now()-d.t>12*3600000||d.tab!=='list'||!(d.top>40||d.wy>40||d.n))return;" +
                    "var n=0;(function go(){n++;var p=document.querySelector('#paneList'),tb='',ac='';" +
                    "try{tb=tab;}catch(x){}try{ac=state.active||'';}catch(x){}" +
                    "var r=p?p.querySelectorAll('[data-tgl]'):[];" +
                    "if((!p||!r.length||tb!=='list')&&n<40){setTimeout(go,200);return;}" +
                    "if(!p||!r.length||tb!=='list'||(d.list&&ac&&d.list!==ac))return;" +
                    "p.scrollTop=d.top;if(d.wy)window.scrollTo(0,d.wy);" +
                    "var el=null;for(var i=0;i<r.length;i++)if(r[i].getAttribute('data-tgl')===d.a" +
                    "){el=r[i].closest('.it,.row')||r[i].parentElement;break;}" +
                    "var dk=false;try{var c=getComputedStyle(document.body).backgroundColor" +
                    ".match(/\\d+/g);dk=c&&(+c[0]+ +c[1]+ +c[2])<300;}catch(x){}" +
                    "if(el){var pb=p.getBoundingClientRect(),eb=el.getBoundingClientRect();" +
                    "if(eb.top<pb.top+50||eb.bottom>pb.bottom)el.scrollIntoView({block:'center'});" +
                    "var o=el.style.outline,f=el.style.outlineOffset;" +
                    "el.style.outline='3px solid #f0a500';el.style.outlineOffset='3px';" +
                    "setTimeout(function(){el.style.outline=o;el.style.outlineOffset=f;},2800);}" +
                    "var b=document.createElement('div');b.id='yamPlacePill';b.setAttribute('role','status');" +
                    "b.textContent='\\u21a9 חזרת לאותו מקום ברשימה';" +
                    "b.style.cssText='position:sticky;top:6px;z-index:6;margin:0 0 10px;padding:9px 16px;" +
                    "border-radius:999px;text-align:center;font-weight:700;font-size:14px;" +
                    "box-shadow:0 1px 4px rgba(0,0,0,.08);transition:opacity .5s;" +
                    "background:'+(dk?'#1f3d37':'#dff1ea')+';color:'+(dk?'#9fe3d0':'#0b5e55');" +
                    "var old=document.getElementById('yamPlacePill');if(old)old.remove();" +
                    "p.insertBefore(b,p.firstChild);" +
                    "setTimeout(function(){b.style.opacity='0';setTimeout(function(){b.remove();},600);},3500);" +
                    "})();})();", null);
            }
            // A notification tap that arrived while the app was closed is applied now
            if (isOurPage(u)) BellActions.applyPending(AppActivity.this, v);
            // A photo captured with no waiting callback is sent once a site page has finished
            // loading.
            if (isOurPage(u) && pendingPhoto) sendPendingPhoto();
        }

        /**
         * The WebView may report renderer loss for a view that is no longer in web; that one is
         * only destroyed.
         */
        @Override
        public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
            // Not our current WebView — just drop it
            if (v != web) {
                // Returning true tells the WebView the app has handled the loss.
                try { v.destroy(); } catch (RuntimeException ignored) {}
                return true;
            }
            // didCrash separates a renderer crash from the system killing the renderer.
            boolean crash = d != null && d.didCrash();
            Crash.rendererGone(AppActivity.this, crash);
            // URL of the WebView that died.
            String u = v.getUrl();
            // A non-site or missing URL restarts at home instead.
            recreateWebView(u == null || !isOurPage(Uri.parse(u)) ? HOME : u);
            Toast.makeText(AppActivity.this, "האתר נטען מחדש", Toast.LENGTH_SHORT).show();
            return true;            // never let the app be killed with the renderer
        }

        @Override
        public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
            // Only main-frame errors count; a failing image or script leaves the page as it is.
            if (req.isForMainFrame()) mainFailed(req.getUrl());
        }

        /**
         * Example: a 503 main document goes to mainFailed; a 404 stays on screen as the site's own
         * page.
         */
        @Override
        public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse resp) {
            // A 5xx main document counts as a failed load; 4xx stays a real page.
            // Skipped while already on the offline snapshot.
            if (req.isForMainFrame() && resp != null && resp.getStatusCode() >= 500 && !offline)
                mainFailed(req.getUrl());
        }

        /**
         * Runs off the UI thread, hence the volatile flag; null lets the request go to the
         * network.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
            // While offline, requests are answered from the snapshot
            return offline ? Offline.serve(AppActivity.this, req.getUrl()) : null;
        }

        /**
         * Usually comes before onPageFinished, so the splash lifts as soon as content paints.
         */
        @Override
        public void onPageCommitVisible(WebView v, String url) {
            // Reveal as soon as content is visible, without waiting for onPageFinished
            if (!pageReady) { pageReady = true; maybeReveal(); }
        }
    }

    /**
     * Chrome client for the WebView: progress bar, camera, microphone and location permissions,
     * and file inputs.
     */
    class Chrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView v, int progress) {
            // The bar is hidden at 100 and shown below it.
            bar.setProgress(progress);
            bar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Only our site may use the microphone/camera, and only with a runtime grant
            if (!isOurPage(request.getOrigin())) { request.deny(); return; }
            // Web resources are mapped to runtime permissions: video to CAMERA, audio to
            // RECORD_AUDIO.
            List<String> need = new ArrayList<>();
            for (String r : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r))
                    need.add(android.Manifest.permission.CAMERA);
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r))
                    need.add(android.Manifest.permission.RECORD_AUDIO);
            }
            // Requests for other resources alone are denied.
            if (need.isEmpty()) { request.deny(); return; }
            // Only one request waits at a time; the older one is denied before being replaced.
            if (pendingWebPerm != null) { try { pendingWebPerm.deny(); } catch (RuntimeException ignored) {} }
            pendingWebPerm = request;
            // With everything already held, the grant happens at once; otherwise it waits for
            // REQ_WEB_PERMS.
            if (allGranted(need)) finishWebPerm();
            else requestPermissions(need.toArray(new String[0]), REQ_WEB_PERMS);
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // A cancelled request is only dropped, not answered.
            if (pendingWebPerm == request) pendingWebPerm = null;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
            // Other origins are refused, and the refusal is not remembered (last argument false).
            if (!isOurPage(Uri.parse(origin))) { cb.invoke(origin, false, false); return; }
            // Already allowed: granted at once, not remembered.
            if (hasLocation()) { cb.invoke(origin, true, false); return; }
            // An earlier request still waiting is denied, never dropped
            if (pendingGeoCallback != null) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
            }
            // The waiting origin and callback are kept until REQ_GEO comes back.
            pendingGeoOrigin = origin;
            pendingGeoCallback = cb;
            // Both fine and coarse are requested; either one is enough for the grant.
            requestPermissions(new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_GEO);
        }

        @Override
        public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
            // A chooser left open is answered with null before the new one takes its place.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = cb;
            // capture on an image input goes straight to the camera
            if (p.isCaptureEnabled() && acceptsImages(p.getAcceptTypes())) {
                // Capture inputs that accept images go straight to the camera; pendingChooser
                // keeps the params for the fallback.
                pendingChooser = p;
                // If the permission is missing, startCapture runs from the REQ_CAPTURE_PERM
                // result.
                if (checkSelfPermission(android.Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    startCapture();
                } else {
                    requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                            REQ_CAPTURE_PERM);
                }
                // true tells the WebView the callback will be answered later.
                return true;
            }
            Intent intent = p.createIntent();
            // Multi-select inputs ask the picker to allow more than one file.
            if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            try {
                // The result comes back in onActivityResult under REQ_FILE.
                startActivityForResult(Intent.createChooser(intent, null), REQ_FILE);
                return true;
            } catch (ActivityNotFoundException ignored) {
                // The callback is dropped because false tells the WebView no chooser was shown.
                fileCallback = null;
                Toast.makeText(AppActivity.this, "אין בטלפון אפליקציה לבחירת קבצים", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    // Called from the page on the JavaBridge thread; UI work is posted to the UI thread
    class Bridge {
        /**
         * onOurPage passes the JSON to Widget.set on the UI thread, and only while a site page is
         * showing.
         */
        @JavascriptInterface
        public void setWidget(String json) {
            // The JSON is passed as it is; Widget.set reads it.
            onOurPage(() -> Widget.set(getApplicationContext(), json));
        }

        @JavascriptInterface
        public void setDealWatch(String json) {
            onOurPage(() -> Deals.set(getApplicationContext(), json));
        }

        @JavascriptInterface
        public String btState() {
            // Runs directly on the bridge thread and returns bt's value to the page.
            return bt.state();
        }

        @JavascriptInterface
        public void btListen(String code, boolean visible) {
            onOurPage(() -> bt.listen(code, visible));
        }

        @JavascriptInterface
        public void btJoin(String code) {
            onOurPage(() -> bt.join(code));
        }

        @JavascriptInterface
        public void btConnect(String address, String code) {
            onOurPage(() -> bt.connect(address, code));
        }

        @JavascriptInterface
        public boolean btSend(String text) {
            return bt.send(text);
        }

        @JavascriptInterface
        public void btStop() {
            // Posted to the UI thread with no page check.
            runOnUiThread(() -> bt.stop());
        }

        @JavascriptInterface
        public void saveFile(String name, String mime, String b64) {
            // The URL check, size check and permission check all run on the UI thread.
            runOnUiThread(() -> {
                String u = web.getUrl();
                if (u == null || !isOurPage(Uri.parse(u))) return;
                // An empty payload is what the page script sends when it could not read the blob.
                if (b64 == null || b64.isEmpty()) {
                    Toast.makeText(AppActivity.this, "ההורדה נכשלה — נסו שוב", Toast.LENGTH_LONG).show();
                    return;
                }
                // Base64 length of the largest allowed file
                if (b64.length() > MAX_DOWNLOAD_BYTES / 3 * 4 + 4) {
                    // The limit 30 MiB = 31,457,280 bytes; divided by 3 and multiplied by 4 it
                    // gives 41,943,040, plus 4, so at most 41,943,044 base64 characters are
                    // accepted.
                    Toast.makeText(AppActivity.this, "הקובץ גדול מדי להורדה באפליקציה", Toast.LENGTH_LONG).show();
                    return;
                }
                // Before Android 10, writing to public Downloads needs WRITE_EXTERNAL_STORAGE; the
                // save waits in pendingSave until the result arrives.
                if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The whole payload is kept in memory until the REQ_STORAGE result comes back.
                    pendingSave = new String[]{ name, mime, b64 };
                    requestPermissions(new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
                    return;
                }
                AppActivity.this.saveFile(name, mime, b64);
            });
        }

        @JavascriptInterface
        public void shareText(String text) {
            // Native share sheet
            if (text == null || text.isEmpty()) return;
            // The share sheet opens only while a site page is showing.
            onOurPage(() -> {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                try { startActivity(Intent.createChooser(i, null)); }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(AppActivity.this, "אין בטלפון אפליקציה לשליחה", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public String lastCrash() {
            return Crash.take(getApplicationContext());
        }

        @JavascriptInterface
        public void setIcon(String key) {
            // A null key is passed as "".
            final String which = key == null ? "" : key;
            // Posted to the main handler; every exception from the icon change is caught, so none
            // reaches the page.
            ui.post(() -> {
                try {
                    // Icons.set reports whether anything changed; the key "sea" never gets the
                    // toast.
                    boolean changed = Icons.set(getApplicationContext(), which);
                    // The launcher may take a while to show the new icon; say so
                    if (changed && !which.equals("sea"))
                        Toast.makeText(AppActivity.this,
                            "האייקון במסך הבית מתעדכן (בחלק מהטלפונים לוקח כמה שניות)",
                            Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {}   // never surface a native error
            });
        }

        @JavascriptInterface
        public void setBars(String hex) {
            // The page sets the status-bar color; bad input is ignored
            if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) return;
            // Parsed on the bridge thread. Example: "#1E3A5F" is accepted; "red" or "#fff" is
            // ignored.
            int c = Color.parseColor(hex);
            // The strip colour and status-icon contrast change at once; the navigation bar then
            // follows the page background again.
            ui.post(() -> { barColor = c; applyBarIcons(); syncNavColor(); });
        }

        @JavascriptInterface
        public void ptr(boolean on) {
            // Read on the UI thread by the touch handler
            ptrOk = on;
        }

        @JavascriptInterface
        public void receiptJson(String url, String id) {
            // Only a pairzon document URL of one fixed shape is fetched; anything else
            // answers null
            if (url == null) url = "";
            if (id == null) id = "";
            // An id outside 1–20 lowercase letters or digits gets no reply at all.
            if (!id.matches("[a-z0-9]{1,20}")) return;
            // A URL that fails the fixed host-and-path pattern is not fetched, but the valid id
            // still gets a null reply.
            final boolean ok = url.matches("https://[a-z0-9-]{1,40}\\.pairzon\\.com"
                    + "/v1\\.0/documents/[0-9a-fA-F-]{36}\\?p=\\d{1,10}");
            final String u = url, i = id;
            // The fetch runs on its own thread, because network access is not allowed on the UI
            // thread.
            new Thread(() -> {
                String json = null;
                if (ok) {
                    HttpURLConnection c = null;
                    try {
                        // The URL has already matched the https pattern above.
                        c = (HttpURLConnection) new URL(u).openConnection();
                        c.setInstanceFollowRedirects(false);             // never leave the host
                        c.setUseCaches(false);
                        c.setConnectTimeout(10000);
                        c.setReadTimeout(15000);
                        c.setRequestProperty("Accept", "application/json");
                        // Only status 200 is read; with redirects off, a 3xx is never followed and
                        // ends as null.
                        if (c.getResponseCode() == 200) {
                            InputStream in = c.getInputStream();
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buf = new byte[16384];
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                out.write(buf, 0, n);
                                // A body over 3,000,000 bytes is discarded completely, so the page
                                // gets null rather than a truncated body.
                                if (out.size() > 3_000_000) { out.reset(); break; }
                            }
                            in.close();
                            // Decoded as UTF-8.
                            if (out.size() > 0) json = out.toString("UTF-8");
                        }
                    } catch (Exception ignored) {
                    } finally {
                        if (c != null) c.disconnect();
                    }
                }
                // Both values are JSON-quoted, so the body reaches the page as one string.
                final String js = "window.yamReceiptJson&&yamReceiptJson("
                        + JSONObject.quote(i) + "," + (json == null ? "null"
                        : JSONObject.quote(json)) + ")";
                // The reply is delivered only if a site page is showing when it arrives.
                ui.post(() -> {
                    String cur = web.getUrl();
                    if (cur != null && isOurPage(Uri.parse(cur)))
                        web.evaluateJavascript(js, null);
                });
            }).start();
        }

        @JavascriptInterface
        public String appInfo() {
            // The capability flags let the page see which native features this build offers; any
            // exception gives "{}".
            try {
                // Runs on the bridge thread.
                PackageInfo pi = Updater.self(AppActivity.this);
                JSONObject j = new JSONObject();
                j.put("ver", pi == null ? "" : pi.versionName);
                j.put("code", pi == null ? 0L : Updater.versionCode(pi));
                j.put("selfUpdate", true);
                j.put("speech", true);
                j.put("inbox", true);
                j.put("release", true);
                j.put("icons", true);
                j.put("keepScreen", true);
                j.put("buzz", true);
                j.put("notif", notifState());
                j.put("battery", Power.state(AppActivity.this));
                j.put("batLost", Power.lost(AppActivity.this));
                j.put("autostart", Power.xiaomi());
                j.put("widget", true);
                j.put("dealWatch", Deals.on(AppActivity.this));
                j.put("receiptJson", true);
                j.put("splash", true);
                j.put("offline", Offline.has(AppActivity.this));
                j.put("offlineNow", offline);
                j.put("bg", CheckJob.enabled(AppActivity.this));
                j.put("shabbat", CheckJob.prefs(AppActivity.this).getBoolean("shabbat", true));
                j.put("sdk", Build.VERSION.SDK_INT);
                j.put("model", Build.MANUFACTURER + " " + Build.MODEL);
                // The values come from several helpers; the JSON shape is fixed here.
                return j.toString();
            } catch (Exception e) { return "{}"; }
        }

        @JavascriptInterface
        public void keepScreen(boolean on) {
            // Passed to Incoming as it is, on the bridge thread, with no page check.
            Incoming.keepScreen(AppActivity.this, on);
        }

        @JavascriptInterface
        public void buzz(int ms) {
            // The duration is not checked here.
            Incoming.buzz(AppActivity.this, ms);
        }

        @JavascriptInterface
        public void speechStart(int session, String lang, boolean interim) {
            // Starting speech requires a site page; stop and abort below do not.
            runOnUiThread(() -> {
                String u = web.getUrl();
                if (u == null || !isOurPage(Uri.parse(u))) return;
                speech.start(session, lang, interim);
            });
        }

        @JavascriptInterface
        public void speechStop(int session) {
            // The session id is passed through.
            runOnUiThread(() -> speech.stop(session));
        }

        @JavascriptInterface
        public void speechAbort(int session) {
            runOnUiThread(() -> speech.abort(session));
        }

        @JavascriptInterface
        public void releaseCheck() {
            // Release lookup off the UI thread; the page gets "{}" when nothing is found
            new Thread(() -> {
                // The lookup runs on its own named thread.
                Release.Info r = Release.best(AppActivity.this);
                String body = "{}";
                try {
                    JSONObject j = new JSONObject();
                    if (r != null) j.put("version", r.version).put("notes", r.notes);
                    body = j.toString();
                } catch (Exception ignored) {}
                final String v = body;
                // tellJs posts to the UI thread itself; this runs it from the UI thread.
                runOnUiThread(() -> tellJs("release", v));
            }, "yam-release").start();
        }

        @JavascriptInterface
        public void installUpdate() {
            runOnUiThread(() -> {
                String u = web.getUrl();
                // Only a site page can start an install.
                if (u != null && isOurPage(Uri.parse(u))) startUpdate();
            });
        }

        @JavascriptInterface
        public String notifState() {
            return AppActivity.this.notifState();
        }

        @JavascriptInterface
        public void askNotify() {
            runOnUiThread(() -> {
                // Already allowed: answered at once, no dialog.
                if (Notifier.allowed(AppActivity.this)) { tellJs("perm", "granted"); return; }
                if (Build.VERSION.SDK_INT >= 33) {
                    // "asked" is stored before the dialog, so notifState can tell "denied" from
                    // "default" afterwards.
                    CheckJob.prefs(AppActivity.this).edit()
                            .putBoolean("asked", true).apply();
                    requestPermissions(new String[]{
                            android.Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
                } else {
                    // No system dialog below Android 13 — the switch lives in Settings
                    try {
                        startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                    } catch (Exception ignored) {}
                    // Reported as denied right away; the page cannot see what the user does in
                    // Settings.
                    tellJs("perm", "denied");
                }
            });
        }

        @JavascriptInterface
        public void askBattery() {
            runOnUiThread(() -> {
                // The battery screen opens only from a site page.
                String u = web.getUrl();
                if (u == null || !isOurPage(Uri.parse(u))) return;
                // true = a system screen is open; the state is sent on resume
                if (Power.ask(AppActivity.this)) pendingBattery = true;
                else tellJs("battery", Power.state(AppActivity.this));
            });
        }

        @JavascriptInterface
        public void openAutostart() {
            runOnUiThread(() -> {
                String u = web.getUrl();
                // Opens nothing unless a site page is showing.
                if (u != null && isOurPage(Uri.parse(u))) Power.openAutostart(AppActivity.this);
            });
        }

        @JavascriptInterface
        public void notify(String title, String body, String chip, String url) {
            runOnUiThread(() -> {
                String u = web.getUrl();
                if (u == null || !isOurPage(Uri.parse(u))) return;
                // Notification id from the tag (or the time when there is none), kept
                // in its own range
                final String tag = (chip == null || chip.isEmpty()) ? String.valueOf(System.currentTimeMillis()) : chip;
                // The offset is tag.hashCode() & 0x0FFF, 0–4095 above BELL_FROM, so a repeated
                // chip reuses its id and replaces the earlier notification.
                int id = Badge.BELL_FROM + (tag.hashCode() & 0x0FFF);
                String target = (url == null || url.isEmpty()) ? HOME : url;
                // Relative targets are resolved against the site root
                if (!target.startsWith("https:")) target = HOME.substring(0, HOME.lastIndexOf('/') + 1)
                        + target.replaceFirst("^\\.?/", "");
                // A chip starting with "chat:" goes to the inbox with the text after the prefix;
                // the target computed above is not used.
                if (chip != null && chip.startsWith("chat:")) {
                    // Chat messages go to the inbox instead of a notification
                    Inbox.fromSite(AppActivity.this, chip.substring(5), body == null ? "" : body);
                    return;
                }
                // BellActions gets the id, the target URL and the chip.
                BellActions.show(AppActivity.this, id, title, body, target, chip);
            });
        }

        @JavascriptInterface
        public void inboxLink() {
            // Hands the inbox token to our page
            runOnUiThread(() -> {
                String u = web.getUrl();
                if (u == null || !isOurPage(Uri.parse(u))) return;
                tellJs("token", Inbox.token(AppActivity.this));
            });
        }

        @JavascriptInterface
        public void inboxOn(boolean on) {
            // Stored in the same preferences that CheckJob reads.
            CheckJob.prefs(AppActivity.this).edit().putBoolean("inbox", on).apply();
            // Turning the inbox off also clears what is stored.
            if (!on) Inbox.clear(AppActivity.this);   // off means nothing stays on the device
        }

        @JavascriptInterface
        public void clearChat() {
            Inbox.clear(AppActivity.this);
        }

        @JavascriptInterface
        public void setBadge(int n) {
            // Coalesce bursts into one badge update
            badgeN = Math.max(0, n);
            // Each call restarts the 1.5 s wait. Example: counts 3, 4, 5 arriving within that time
            // write only 5; a negative count is written as 0.
            ui.removeCallbacks(badgeRun);
            ui.postDelayed(badgeRun, 1500);
        }

        @JavascriptInterface
        public void setBg(boolean on, boolean shabbatMode) {
            // Both flags go into the preferences that CheckJob reads.
            CheckJob.prefs(AppActivity.this).edit()
                    .putBoolean("on", on).putBoolean("shabbat", shabbatMode).apply();
        }
    }
}
