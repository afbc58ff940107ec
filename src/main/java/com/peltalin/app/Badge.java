/*
 * Works out the number shown on the app icon and keeps a quiet summary notification in step with
 * it. site stores the unread bell count, clamped at zero, and calls refresh. refresh scans the
 * app's active notifications by id range: it counts visible bell notifications (or cancels them
 * all when the count is zero) and counts local notices. It then posts or cancels the summary and
 * sends the total to launchers through a generic broadcast, plus a provider call on matching
 * manufacturers. refresh is synchronized, so two callers cannot interleave a scan with a post, and
 * any failure inside it is swallowed.
 */
package com.peltalin.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.util.Locale;

/**
 * מונה העדכונים על אייקון האפליקציה: מספר הפעמון מהאתר, הודעות תיבת הדואר והתראות מקומיות.
 */
final class Badge {
    static final String CH_BADGE = "badge";
    /**
     * The notice range, SUMMARY_ID and the bell range do not overlap, so refresh puts each active
     * id in at most one bucket.
     */
    static final int NOTICE_FROM = 6660, NOTICE_TO = 6689; // טווח מזהי ההתראות המקומיות
    /**
     * Inclusive range of 4096 ids, from 7000 to 11095.
     */
    static final int BELL_FROM = 7000, BELL_TO = 11095; // טווח מזהי התראות הפעמון
    static final int SUMMARY_ID = 6690;
    private Badge() {}
    /** שומר את מספר הפעמון שלא נקרא (bell_unread) ומרענן את המונה. */
    static void site(Context ctx, int n) {
        // A negative server count is stored as 0; for example -3 becomes 0, and refresh then
        // cancels every visible bell notification.
        CheckJob.prefs(ctx).edit().putInt("bell_unread", Math.max(0, n)).apply();
        refresh(ctx);
    }
    /** מחשב את המספר הכולל לאייקון, ומציג התראת סיכום לעדכוני פעמון שאין להם התראה גלויה. */
    static synchronized void refresh(Context ctx) {
        try {
            SharedPreferences p = CheckJob.prefs(ctx);
            int n = p.getInt("bell_unread", 0);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            int rest = 0;
            if (nm != null) {
                int shown = 0;
                for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                    int id = sbn.getId();
                    if (id >= BELL_FROM && id <= BELL_TO) {
                        // With no unread bell items, any bell notification still showing is stale,
                        // so it is removed instead of counted.
                        if (n == 0) nm.cancel(id);
                        else shown++;
                    } else if (id >= NOTICE_FROM && id <= NOTICE_TO) {
                        rest++;
                    }
                }
                // סיכום רק כשיש עדכוני פעמון מעבר למה שכבר גלוי
                if (n - shown > 0) summary(ctx, nm, n, n - shown);
                else nm.cancel(SUMMARY_ID);
            }
            // Total is bell count + inbox entries + local notices, e.g. 5 + 1 + 2 = 8. Visible
            // bell notifications are not added again because n already includes them.
            launcher(ctx, n + Inbox.load(ctx).size() + rest);
        } catch (Exception ignored) {}
    }
    /** התראת "עדכונים חדשים בפעמון" — בערוץ שקט, בלי צליל. */
    static void summary(Context ctx, NotificationManager nm, int n, int overflow) {
        if (!Notifier.allowed(ctx)) return;
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is created on every call. Creating a channel id that already exists does
            // not reset the importance the user chose.
            NotificationChannel ch = new NotificationChannel(CH_BADGE, "מספר על האייקון", NotificationManager.IMPORTANCE_MIN);
                    ch.setDescription("כמה עדכונים מחכים בפעמון — בשקט, בלי צליל");
                    ch.setShowBadge(true); ch.setSound(null, null);
                    nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(ctx, AppActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://www.peltalin.com/?notif=1"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The fixed request code SUMMARY_ID with FLAG_UPDATE_CURRENT makes each new summary
        // replace the previous PendingIntent.
        PendingIntent body = PendingIntent.getActivity(ctx, SUMMARY_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, CH_BADGE)
                : new Notification.Builder(ctx);
        String title = "🔔 " + (n == 1 ? "עדכון חדש אחד בפעמון" : n + " עדכונים חדשים בפעמון");
        b.setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText("לוחצים כאן כדי לראות")
                .setColor(Color.parseColor(AppActivity.BRAND))
                .setNumber(overflow)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(body);
        // Before API 26 there are no channels, so a minimum priority stands in for the channel's
        // IMPORTANCE_MIN.
        if (Build.VERSION.SDK_INT >= 26) b.setBadgeIconType(Notification.BADGE_ICON_SMALL);
        else b.setPriority(Notification.PRIORITY_MIN);
        try { nm.notify(SUMMARY_ID, b.build()); } catch (SecurityException ignored) {}
    }
    /** מספר על האייקון במשגרים: broadcast גנרי, ובנוסף ה-content provider של Huawei/Honor. */
    static void launcher(Context ctx, int n) {
        final String pkg = ctx.getPackageName();
        final String cls = Icons.launcher(ctx);
        try {
            // This broadcast is sent on every device, whatever the manufacturer.
            Intent bc = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            bc.putExtra("badge_count", n);
            bc.putExtra("badge_count_package_name", pkg);
            bc.putExtra("badge_count_class_name", cls);
            ctx.sendBroadcast(bc);
        } catch (Exception ignored) {}
        // A null manufacturer becomes an empty string, so only the generic broadcast above goes
        // out.
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        if (m.contains("huawei") || m.contains("honor")) {
            try {
                Bundle extra = new Bundle();
                extra.putString("package", pkg);
                extra.putString("class", cls);
                extra.putInt("badgenumber", n);
                ctx.getContentResolver().call(
                        Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                        "change_badge", null, extra);
            } catch (Exception ignored) {}
        }
    }
}
