/*
 * Builds and posts simple notifications that open pages of the site. showUrl routes general and
 * notices notifications to BellActions and builds a plain notification for any other channel. show
 * checks allowed and re-creates the channels before every post, so callers need no setup step.
 * Before API 26, channels does nothing and the builder takes no channel id. Titles and bodies are
 * shortened by clip.
 */
package com.peltalin.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

/**
 * Notification channels and helpers for showing simple notifications that
 * open a page of the site.
 */
final class Notifier {

    private Notifier() {}

    static final String CH_GENERAL = "general";   // reminders and alerts
    static final String CH_UPDATES = "updates";   // app version update
    static final String CH_NOTICES = "notices";   // messages the store team sends

    /** True if the user allows notifications. */
    static boolean allowed(Context c) {
        // From API 33 the runtime permission is checked first; without it nothing is posted,
        // whatever the manager would report.
        if (Build.VERSION.SDK_INT >= 33
                && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }

    /**
     * Re-creating an existing channel only updates its name and description, so show can call this
     * before every post.
     */
    static void channels(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel upd = new NotificationChannel(CH_UPDATES, "עדכונים וחידושים",
                NotificationManager.IMPORTANCE_DEFAULT);
        upd.setDescription("גרסה חדשה לאפליקציה ומה חדש באתר");
        nm.createNotificationChannel(upd);

        // General channel: reminders, price drops and deals.
        NotificationChannel gen = new NotificationChannel(CH_GENERAL, "תזכורות והתראות",
                NotificationManager.IMPORTANCE_DEFAULT);
        gen.setDescription("ערב שבת, הוזלות מחיר, מבצעים ותזכורות מהרשימה");
        nm.createNotificationChannel(gen);

        // Store team messages — higher importance so they show up.
        NotificationChannel not = new NotificationChannel(CH_NOTICES, "הודעות מחנות דוגמה",
                NotificationManager.IMPORTANCE_HIGH);
        not.setDescription("הודעות שצוות האתר שולח, למשל מבצעים שעומדים להיגמר");
        nm.createNotificationChannel(not);
    }

    /**
     * Show a notification that opens a URL. General and notices notifications
     * are handed to BellActions; other channels get a plain notification.
     */
    static void showUrl(Context c, String channel, int id, String title, String body, String url) {
        // For example, CH_UPDATES takes this branch and never reaches BellActions.
        if (!CH_GENERAL.equals(channel) && !CH_NOTICES.equals(channel)) {
            Intent in = new Intent(c, AppActivity.class);
            in.setAction(Intent.ACTION_VIEW);
            Uri u = (url == null || url.isEmpty()) ? null : Uri.parse(url);
            // A URL outside our site is dropped, so the tap just opens AppActivity with no data.
            if (u != null && AppActivity.isOurPage(u)) in.setData(u);
            in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            show(c, channel, id, title, body, in);
            return;
        }
        BellActions.show(c, channel, id, title, body, url, null);
    }

    static void show(Context c, String channel, int id, String title, String body, Intent into) {
        if (!allowed(c)) return;
        channels(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The notification id is also the request code, so each id keeps its own PendingIntent,
        // and FLAG_UPDATE_CURRENT swaps in the new intent when the same id is posted again.
        PendingIntent pi = PendingIntent.getActivity(c, id, into,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, channel)
                : new Notification.Builder(c);
        b.setSmallIcon(c.getApplicationInfo().icon)
                .setContentTitle(clip(title, 120))
                .setContentText(clip(body, 300))
                .setStyle(new Notification.BigTextStyle().bigText(clip(body, 600)))
                .setColor(Color.parseColor(AppActivity.BRAND))
                .setAutoCancel(true)
                .setContentIntent(pi);
        // If posting is refused with a SecurityException, the notification is skipped without an
        // error.
        try {
            nm.notify(id, b.build());
        } catch (SecurityException ignored) {}
    }

    /**
     * Keeps the result at most n characters, the ellipsis included: clip("abcdef", 4) gives
     * "abc…", while "abc" comes back unchanged. Null gives an empty string, and n must be at least
     * 1.
     */
    static String clip(String s, int n) {
        if (s == null) return "";
        return s.length() > n ? s.substring(0, n - 1) + "…" : s;
    }
}
