package com.peltalin.app;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * Crash reports for the page: an uncaught exception or a lost WebView renderer is kept in the
 * background preferences until the page reads it through lastCrash().
 */
final class Crash {
    static final String KEY = "crash";

    private Crash() {}

    /** Our handler; the one that was there before still gets every exception. */
    static final class Handler implements Thread.UncaughtExceptionHandler {
        final Context app;
        final Thread.UncaughtExceptionHandler prev;
        Handler(Context app, Thread.UncaughtExceptionHandler prev) { this.app = app; this.prev = prev; }

        @Override public void uncaughtException(Thread t, Throwable e) {
            try {
                StringBuilder top = new StringBuilder();
                StackTraceElement[] st = e.getStackTrace();
                for (int i = 0; i < st.length && i < 8; i++) top.append(st[i]).append('\n');
                save(app, new JSONObject().put("kind", "crash")
                        .put("at", System.currentTimeMillis())
                        .put("thread", t.getName())
                        .put("type", e.getClass().getName())
                        .put("msg", Notifier.clip(String.valueOf(e.getMessage()), 300))
                        .put("stack", Notifier.clip(top.toString(), 1500)));
            } catch (Throwable ignored) {}
            // The process ends as it would have without us
            if (prev != null) prev.uncaughtException(t, e);
        }
    }

    /** Once per process: a handler that is already ours is not wrapped again. */
    static synchronized void install(Activity a) {
        Thread.UncaughtExceptionHandler cur = Thread.getDefaultUncaughtExceptionHandler();
        if (cur instanceof Handler) return;
        Thread.setDefaultUncaughtExceptionHandler(new Handler(a.getApplicationContext(), cur));
    }

    /** The WebView renderer went away: crashed, or killed by the system to free memory. */
    static void rendererGone(Context c, boolean crash) {
        try {
            save(c, new JSONObject().put("kind", "renderer")
                    .put("at", System.currentTimeMillis())
                    .put("crash", crash));
        } catch (Exception ignored) {}
    }

    /** The stored record as JSON text, removed as it is read; null when there is none. */
    static synchronized String take(Context c) {
        String s = CheckJob.prefs(c).getString(KEY, null);
        if (s != null) CheckJob.prefs(c).edit().remove(KEY).commit();
        return s;
    }

    static void save(Context c, JSONObject rec) {
        // commit, not apply: the process may be about to end
        CheckJob.prefs(c).edit().putString(KEY, rec.toString()).commit();
    }
}
