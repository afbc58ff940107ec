/*
 * Shared helpers for PageTest and StartApp. controller empties JsLog.all and then builds a fully
 * set-up AppActivity from the given intent. bridge, grant and idle reach into what that run made.
 * told and chat read results back: the scripts collected in JsLog.all, and the message bundles on
 * the notification posted under Inbox.NOTIF_ID.
 */
package com.peltalin.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app as its start joins it, for the tests: a started AppActivity, its bridge, what its page was told. */
final class Page {
    private Page() {}

    static Intent launcher() {
        // Names MainActivity, as a launcher tap would; controller still builds AppActivity,
        // because buildActivity takes the class to create separately from the intent.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.peltalin.app", "com.peltalin.app.MainActivity");
    }

    static ActivityController<AppActivity> controller(Intent i) {
        // Emptied first because setup runs create, start, postCreate, resume and visible, and
        // scripts sent during those steps must land in the fresh log.
        JsLog.all.clear();
        return Robolectric.buildActivity(AppActivity.class, i).setup();
    }

    static AppActivity start(Intent i) { return controller(i).get(); }

    static AppActivity.Bridge bridge(AppActivity a) {
        return (AppActivity.Bridge) shadowOf(a.web).getJavascriptInterface("YamApp");
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static void grant(String... perms) { shadowOf(app()).grantPermissions(perms); }

    static void allowNotifications() { grant(Manifest.permission.POST_NOTIFICATIONS); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until c holds, for work the app does on its own threads. */
    static void waitFor(BooleanSupplier c) {
        // 200 rounds that each sleep 50 ms allow about ten seconds before fail. The check runs
        // right after idle, so a result the app posted back to the main thread counts in the same
        // round.
        for (int i = 0; i < 200; i++) {
            idle();
            if (c.getAsBoolean()) return;
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
        fail("timed out");
    }

    /** Whether the page was handed a script containing part. */
    static boolean told(String part) {
        synchronized (JsLog.all) {
            for (String s : JsLog.all) if (s.contains(part)) return true;
        }
        return false;
    }

    /** The messages on the team-chat notification, oldest first. */
    static List<String> chat() {
        List<String> out = new ArrayList<>();
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Inbox.NOTIF_ID);
        if (n != null) for (Parcelable m : n.extras.getParcelableArray(Notification.EXTRA_MESSAGES))
            out.add(((Bundle) m).getCharSequence("text").toString());
        return out;
    }

    static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
