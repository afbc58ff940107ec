/*
 * Robolectric tests of how AppActivity starts and recovers: the launcher alias, sign-in returns,
 * crash records, renderer loss and the offline fallback. Each test starts the activity through
 * Page with an intent and reads the WebView's state through its Robolectric shadow. The crash and
 * renderer tests read back the single record Crash keeps under Crash.KEY, which is removed as it
 * is read.
 */
package com.peltalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test public void launcherStartsHomeWithBridgeJobAndAlarm() {
        // setPackage limits the query to this app, so exactly one launcher entry is expected: the
        // MainActivity alias, whose target is AppActivity.
        List<ResolveInfo> r = Page.app().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.peltalin.app"), 0);
        assertEquals(1, r.size());
        assertEquals("com.peltalin.app.MainActivity", r.get(0).activityInfo.name);
        assertEquals("com.peltalin.app.AppActivity", r.get(0).activityInfo.targetActivity);

        AppActivity a = Page.start(Page.launcher());
        assertEquals(AppActivity.HOME, shadowOf(a.web).getLastLoadedUrl());
        assertNotNull(Page.bridge(a));
        JobScheduler js = (JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(js.getPendingJob(CheckJob.JOB_ID));
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped through two shadows to reach the intent it will
        // fire.
        assertEquals(Wake.ACTION, shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test public void signInReturnCarriesTheCodeOrTheError() {
        // With code abc123 the code is handed on as app_code; with code x the page gets
        // app_auth_err=1 instead, both as an extra parameter on HOME.
        AppActivity a = Page.start(new Intent(Intent.ACTION_VIEW, Uri.parse("peltalin://auth?code=abc123")));
        assertEquals(AppActivity.HOME + "&app_code=abc123", shadowOf(a.web).getLastLoadedUrl());
        a = Page.start(new Intent(Intent.ACTION_VIEW, Uri.parse("peltalin://auth?code=x")));
        assertEquals(AppActivity.HOME + "&app_auth_err=1", shadowOf(a.web).getLastLoadedUrl());
    }

    @Test public void crashIsRecordedHandedOnAndTakenOnce() throws Exception {
        Throwable[] seen = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The recorder is set before the activity starts, so Crash.install keeps it as prev, and
        // seen[0] proves the exception was handed on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
        try {
            AppActivity a = Page.start(Page.launcher());
            Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
            t.start();
            // join waits until the worker's handler, and so the commit in Crash.save, has
            // finished.
            t.join();
            assertTrue(seen[0] instanceof IllegalStateException);
            String rec = Page.bridge(a).lastCrash();
            assertTrue(rec, rec.contains("IllegalStateException") && rec.contains("boom") && rec.contains("worker"));
            // Crash.take removes the record as it returns it, so a second read gives null.
            assertNull(Page.bridge(a).lastCrash());
        } finally {
            // Restoring the earlier handler keeps the recorder and the Crash wrapper out of later
            // tests in the same JVM.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test public void rendererLossIsRecordedAndThePageReloadsInANewView() {
        AppActivity a = Page.start(Page.launcher());
        WebView old = a.web;
        old.loadUrl("https://www.peltalin.com/?tab=list");
        WebViewClient client = shadowOf(old).getWebViewClient();
        // didCrash true is what the stored record's "crash":true reflects; true from
        // onRenderProcessGone means the app handled the loss.
        assertTrue(client.onRenderProcessGone(old, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertNotSame(old, a.web);
        assertEquals("https://www.peltalin.com/?tab=list", shadowOf(a.web).getLastLoadedUrl());
        // The new view must take the old one's place as content's first child and reload the old
        // view's last URL.
        assertSame(a.web, a.content.getChildAt(0));
        String rec = Crash.take(a);
        assertTrue(rec, rec.contains("renderer") && rec.contains("\"crash\":true"));
    }

    @Test public void failedMainPageFallsBackToTheSnapshotThenTheErrorView() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) Page.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AppActivity a = Page.start(Page.launcher());
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        a.web.loadUrl("about:blank");
        // With no network, this main-frame error leaves HOME loaded and the error view hidden,
        // since the snapshot has a page for it.
        client.onReceivedError(a.web, Page.mainFrame(AppActivity.HOME), null);
        Page.idle();
        assertEquals(AppActivity.HOME, shadowOf(a.web).getLastLoadedUrl());
        assertEquals(View.GONE, a.errorView.getVisibility());

        WebResourceResponse r = client.shouldInterceptRequest(a.web, Page.mainFrame(AppActivity.HOME));
        assertEquals("text/html", r.getMimeType());
        assertTrue(read(r.getData()).contains("https://www.peltalin.com/?source=android"));
        assertNull(client.shouldInterceptRequest(a.web, Page.mainFrame("https://cdn.example.net/app.js")));

        // A page of ours that the snapshot doesn't hold fails again: the error view shows
        String order = "https://www.peltalin.com/orders/5531";
        a.web.loadUrl(order);
        // Offline.serve makes /orders/5531 into offline/orders/5531/index.html, as the last
        // segment has no dot; that asset is absent, so null and the error view.
        assertNull(client.shouldInterceptRequest(a.web, Page.mainFrame(order)));
        client.onReceivedError(a.web, Page.mainFrame(order), null);
        assertEquals(View.VISIBLE, a.errorView.getVisibility());

        // The network comes back: with no field in focus the same page loads live, uncovered
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(null);
        // Two idle seconds let the delayed work after onAvailable run; answering its script with
        // "false" lets the reload go ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(View.GONE, a.errorView.getVisibility());
        assertEquals(order, shadowOf(a.web).getLastLoadedUrl());
        assertNull(client.shouldInterceptRequest(a.web, Page.mainFrame(AppActivity.HOME)));
    }

    /**
     * Drains the stream and decodes it as UTF-8; transferTo needs Java 9 or later.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
