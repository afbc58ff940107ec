/*
 * Builds bell notifications with a primary button and a mark-as-read button, and carries the
 * user's choices back to the web page later. ActionReceiver sends button taps here synchronously.
 * handle cancels the notification and push appends the tag, and for adds the item text, to JSON
 * arrays in prefs, without duplicates and capped at 60. applyPending later inserts both arrays
 * into a JavaScript call on the WebView. The applying flag keeps that call from overlapping
 * itself, and a queue is emptied only when the page answered "ok" and the stored array is
 * unchanged since the snapshot.
 */
package com.peltalin.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import org.json.JSONArray;

/**
 * פעולות מתוך התראת פעמון: "סמן כנקרא" ו"הוסף לרשימה". הפעולות נשמרות בתור ב-prefs
 * ומוחלות על הדף בפעם הבאה שה-WebView זמין (applyPending).
 */
final class BellActions {
    /**
     * ActionReceiver compares against these two actions and handles them on the spot, without
     * goAsync().
     */
    static final String ACTION_READ = "com.peltalin.app.BELL_READ";
    static final String ACTION_ADD = "com.peltalin.app.BELL_ADD";
    /** כתובת לשונית הרשימה. */
    static final String LIST_URL = "https://www.peltalin.com/?tab=list";
    /** מונע הרצה כפולה של applyPending בזמן שהקודמת עוד רצה. */
    static boolean applying;
    private BellActions() {}
    /** האם ההתראה קשורה לרשימה — לפי הקישור או לפי תחילית ה-tag. */
    static boolean listRelated(String tag, String url) {
        // The URL is checked first, and tag prefixes only when it lacks tab=list. For example, a
        // null URL with tag "order:12" returns true.
        if (url != null) {
            if (url.contains("tab=list")) return true;
        }
        if (tag == null) return false;
        // "shb" has no colon, so any tag starting with those letters matches.
        for (String p : new String[]{"shb", "shopday:", "due:", "order:", "exp45:"})
            if (tag.startsWith(p)) return true;
        return false;
    }

    /** רק התראות מבצע (deal:) שאינן הכרזה כללית, וגוף באורך 2–80 תווים, ניתנות להוספה לרשימה. */
    static boolean addable(String tag, String title, String item) {
        // Example: tag "deal:9", title "Milk 5.90" and body " milk " give a trimmed length of 4,
        // so the notification is addable. A body of "x" has trimmed length 1 and is rejected.
        return tag != null && tag.startsWith("deal:")
                && title != null && !title.contains("מבצע על") && !title.contains("📢")
                && item != null && item.trim().length() > 1 && item.trim().length() <= 80;
    }
    /** מציג התראת פעמון בערוץ הכללי. */
    static void show(Context ctx, int id, String title, String body, String url, String tag) {
        show(ctx, Notifier.CH_GENERAL, id, title, body, url, tag);
    }
    /** מציג התראת פעמון עם כפתור ראשי (הוספה / פתיחת רשימה / פתיחה) וכפתור "סמן כנקרא". */
    static void show(Context ctx, String ch, int id, String title, String body, String url, String tag) {
        if (!Notifier.allowed(ctx)) return;
        Notifier.channels(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Using the notification id as request code gives each notification its own open
        // PendingIntent, so one does not overwrite another's URL.
        PendingIntent open = PendingIntent.getActivity(ctx, id,
                openIntent(ctx, url), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Icon ic = Icon.createWithResource(ctx, ctx.getApplicationInfo().icon);
        Notification.Action primary;
        if (addable(tag, title, body)) {
            // body is non-null here because addable checked it. Its trimmed text is what gets
            // queued and shown.
            Intent add = new Intent(ctx, ActionReceiver.class)
                    .setAction(ACTION_ADD)
                    .putExtra("id", id)
                    .putExtra("tag", tag)
                    .putExtra("item", body.trim());
            // Broadcast request codes are id*2 for read and id*2+1 for add, so the two buttons of
            // one notification never share a PendingIntent. For id 7000 they are 14000 and 14001.
            primary = new Notification.Action.Builder(ic, "הוסף לרשימה",
                    PendingIntent.getBroadcast(ctx, id * 2 + 1, add,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
        } else if (listRelated(tag, url)) {
            // A list-related notification whose body cannot be added gets a button that opens the
            // list tab.
            primary = new Notification.Action.Builder(ic, "פתח רשימה",
                    PendingIntent.getActivity(ctx, 50000 + id,
                            openIntent(ctx, LIST_URL), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
        } else {
            primary = new Notification.Action.Builder(ic, "פתח", open).build();
        }
        // A null tag is sent as "". push ignores empty values, so pressing read then only cancels
        // the notification.
        Intent rd = new Intent(ctx, ActionReceiver.class)
                .setAction(ACTION_READ)
                .putExtra("id", id)
                .putExtra("tag", tag == null ? "" : tag);
        Notification.Action mark = new Notification.Action.Builder(ic, "סמן כנקרא",
                PendingIntent.getBroadcast(ctx, id * 2, rd,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, ch)
                : new Notification.Builder(ctx);
        // Text is clipped to 120 characters for the title, 300 for the collapsed body and 600 for
        // the expanded body.
        b.setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle(Notifier.clip(title, 120))
                .setContentText(Notifier.clip(body, 300))
                .setStyle(new Notification.BigTextStyle().bigText(Notifier.clip(body, 600)))
                .setColor(Color.parseColor(AppActivity.BRAND))
                .setShowWhen(true)
                .setAutoCancel(true)
                .setContentIntent(open)
                .addAction(primary)
                .addAction(mark);
        try { nm.notify(id, b.build()); } catch (SecurityException ignored) {}
    }

    /** Intent לפתיחת האפליקציה; הקישור מצורף רק אם הוא דף של האתר שלנו. */
    static Intent openIntent(Context ctx, String url) {
        // The data URI is set only when isOurPage accepts the link; otherwise the activity opens
        // with no URL.
        Intent in = new Intent(ctx, AppActivity.class).setAction(Intent.ACTION_VIEW);
        Uri u = url == null || url.isEmpty() ? null : Uri.parse(url);
        if (u != null && AppActivity.isOurPage(u)) in.setData(u);
        return in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** מטפל בלחיצה על כפתור: מסיר את ההתראה, שומר את הפעולה בתור, ובהוספה מציג אישור קצר. */
    static void handle(Context ctx, Intent it) {
        int id = it.getIntExtra("id", 0);
        String tag = it.getStringExtra("tag");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // For an add, the confirmation below is posted under the same id, so it takes the
        // cancelled notification's slot.
        if (nm != null) nm.cancel(id);
        // Both buttons queue the tag as read; an add also queues the item text.
        push(ctx, "bell_read", tag);
        if (ACTION_ADD.equals(it.getAction())) {
            String item = it.getStringExtra("item");
            push(ctx, "bell_add", item);
            if (nm != null && Notifier.allowed(ctx)) {
                Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, Notifier.CH_GENERAL)
                        : new Notification.Builder(ctx);
                b.setSmallIcon(ctx.getApplicationInfo().icon)
                        .setColor(Color.parseColor(AppActivity.BRAND))
                        .setContentTitle("✓ נוסף לרשימה")
                        .setContentText(Notifier.clip(item, 120))
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(ctx, 60000 + id,
                                openIntent(ctx, LIST_URL),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                // On API 26+ the confirmation clears itself after 5 seconds; before that it stays
                // until tapped or swiped.
                if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(5000);
                if (Build.VERSION.SDK_INT >= 26) b.setOnlyAlertOnce(true);
                try { nm.notify(id, b.build()); } catch (SecurityException ignored) {}
            }
        }
    }
    /** מוסיף ערך לתור JSON ב-prefs, בלי כפילויות ועד 60 ערכים (הישנים נזרקים). */
    static synchronized void push(Context ctx, String key, String item) {
        if (item == null || item.isEmpty()) return;
        // These two separators are replaced because the stored array is later pasted directly into
        // JavaScript source.
        item = item.replace('\u2028', ' ').replace('\u2029', ' '); // מפרידי שורה שאינם חוקיים בקוד JS
        SharedPreferences p = CheckJob.prefs(ctx);
        try {
            JSONArray a = new JSONArray(p.getString(key, "[]"));
            // A duplicate returns before any write, so the queue keeps its order and is not saved
            // again.
            for (int i = 0; i < a.length(); i++) if (item.equals(a.optString(i))) return;
            a.put(item);
            while (a.length() > 60) a.remove(0);
            // The cap drops the oldest entries: when a 61st entry arrives, index 0 is removed
            // first.
            p.edit().putString(key, a.toString()).apply();
        } catch (Exception ignored) {}
    }
    /** מחיל על הדף את הפעולות שבתור; התור מתרוקן רק אם הדף החזיר 'ok' ולא נוספו בינתיים ערכים. */
    static void applyPending(Context ctx, WebView wv) {
        // Without a WebView, or while a previous run awaits its callback, the queue stays as it is
        // for a later call.
        if (wv == null || applying) return;
        SharedPreferences p = CheckJob.prefs(ctx);
        String read = p.getString("bell_read", "[]");
        String add = p.getString("bell_add", "[]");
        // Both checks compare the raw stored strings, which hold exactly "[]" when the key was
        // never written or was cleared below.
        if ("[]".equals(read) && "[]".equals(add)) return;
        applying = true;
        // The script returns 'wait' until the page's inbox and a non-empty list exist, and the
        // queue is then kept. Read tags are matched against inbox ids, and only unread items are
        // changed, so repeating a read does nothing. The inbox is saved once if anything changed,
        // and each queued string is passed to addItem.
        String js = "(function(r,a){try{if(typeof inbox==='undefined'||typeof state==='undefined'||!state.lists||!state.lists.length)return 'wait';"
                + "var ch=0;inbox.forEach(function(x){if(r.indexOf(x.id)>=0&&!x.read){x.read=true;ch=1;}});"
                + "if(ch){saveInbox();updateBell(false);}"
                + "a.forEach(function(n){if(typeof n==='string'&&n)addItem(n,'');});"
                + "return 'ok';}catch(e){return 'err';}})(" + read + "," + add + ")";
        try {
            // The flag is reset on every result, so 'wait' or 'err' lets the next call try again.
            wv.evaluateJavascript(js, res -> {
                applying = false;
                // evaluateJavascript hands back the result JSON-encoded, so a string arrives
                // wrapped in quotes.
                if ("\"ok\"".equals(res)) {
                    SharedPreferences.Editor ed = p.edit();
                    // Each key is cleared only if it still equals the snapshot. If push added an
                    // entry meanwhile, the whole array stays, and the entries already applied run
                    // again on the next call.
                    if (read.equals(p.getString("bell_read", "[]"))) ed.putString("bell_read", "[]");
                    if (add.equals(p.getString("bell_add", "[]"))) ed.putString("bell_add", "[]");
                    ed.apply();
                }
            });
        } catch (Exception e) { applying = false; }
    }
}
