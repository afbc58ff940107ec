package com.peltalin.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Team chat inbox. The message list comes from the app_inbox RPC (bound
 * to the device token). A tap on the notification opens the chat page
 * through AppActivity, like any other notification click.
 *
 * New messages can also be reported by the site (fromSite), and the user
 * can reply right on the notification with "Reply".
 */
final class Inbox {

    private Inbox() {}

    static final String CH_MESSAGES = "messages";
    static final String CHAT_URL = "https://www.peltalin.com/?openchat=1";
    static final int NOTIF_ID = 6650;
    static final String KEY_REPLY = "reply";
    static final String ACTION_REPLY = "com.peltalin.app.REPLY";
    static final String ACTION_READ = "com.peltalin.app.READ";
    /** Dynamic Shortcut id of the conversation — the chat notification carries
     *  the same id, and that's what ties messages into a conversation within Android. */
    static final String SHORTCUT = "team_chat";

    /**
     * Lazily creates the per-device token the RPCs are bound to. Synchronized so two callers in
     * this process can't each store a different token. Any stored value that isn't exactly 48
     * chars is replaced.
     */
    static synchronized String token(Context c) {
        SharedPreferences p = CheckJob.prefs(c);
        String t = p.getString("dev_token", "");
        if (t.length() == 48) return t;
        // 24 random bytes, two hex digits each, give the 48 chars checked above. Locale.ROOT keeps
        // the digits ASCII.
        byte[] b = new byte[24];
        new java.security.SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(java.util.Locale.ROOT, "%02x", x));
        String fresh = sb.toString();
        p.edit().putString("dev_token", fresh).apply();
        return fresh;
    }

    static void channel(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CH_MESSAGES, "הודעות מצוות האתר",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("כשצוות חנות דוגמה עונה לך בצ'אט");
        ch.setShowBadge(true);
        nm.createNotificationChannel(ch);
    }

    /** Inbox check. */
    static void check(Context c) {
        try {
            // Runs before the fetch so a pending read report can reach the server before it lists
            // messages again.
            retryRead(c); // If "clear chat" happened offline — mark it read upstream now.
            JSONObject body = new JSONObject().put("p_token", token(c));
            String resp = CheckJob.post(CheckJob.SB_URL + "/rest/v1/rpc/app_inbox",
                    body.toString());
            JSONArray arr = new JSONArray(resp);
            java.util.List<Msg> inbox = new java.util.ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Server can come back stale (cache/delay) and include a message
                // the user already cleared — filter it locally too.
                if (wasRead(c, o.optString("id"))) continue;
                inbox.add(new Msg(
                        o.optString("id"),
                        o.optString("body"),
                        o.optString("author_name"),
                        time(o.optString("created_at"))));
            }
            // show() treats the end of the list as newest: it keeps the last six and adds them in
            // list order. Reversing the server order makes the list end with the newest.
            Collections.reverse(inbox);
            show(c, inbox, null);
        } catch (Exception ignored) {
            // No network / server error — the next run re-syncs.
        }
    }

    /** From the site: a new team message arrived. */
    static void fromSite(Context c, String id, String body) {
        // Builds on the last shown thread (at most six), appending at the end as the newest. The
        // author is empty and the time is the arrival time.
        if (wasRead(c, id)) return;
        java.util.List<Msg> cur = new java.util.ArrayList<>(load(c));
        for (Msg m : cur) if (m.id.equals(id)) return; // already known
        cur.add(new Msg(id, body, "", System.currentTimeMillis()));
        show(c, cur, null);
    }

    /**
     * Reads only the first 19 chars ("yyyy-MM-ddTHH:mm:ss") as UTC, dropping fractional seconds
     * and any zone suffix. Shorter or unparseable input falls back to now. A new formatter per
     * call because SimpleDateFormat isn't thread-safe.
     */
    static long time(String s) {
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.ROOT);
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return f.parse(s.substring(0, 19)).getTime();
        } catch (Exception e) { return System.currentTimeMillis(); }
    }

    /** Last shown notification (so we know whether it's new and build the thread). */
    static java.util.List<Msg> load(Context c) {
        // Keys "t", "a" and "at" must match save(). A parse error stops reading and returns
        // whatever entries were read before it.
        java.util.List<Msg> out = new java.util.ArrayList<>();
        try {
            JSONArray a = new JSONArray(
                    CheckJob.prefs(c).getString("inbox_shown", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new Msg(o.optString("id"), o.optString("t"),
                        o.optString("a"), o.optLong("at")));
            }
        } catch (Exception ignored) {}
        return out;
    }

    static void save(Context c, java.util.List<Msg> ms) {
        JSONArray a = new JSONArray();
        try {
            for (Msg m : ms) {
                a.put(new JSONObject()
                        .put("id", m.id).put("t", m.text)
                        .put("a", m.author).put("at", m.at));
            }
        } catch (Exception ignored) {}
        CheckJob.prefs(c).edit().putString("inbox_shown", a.toString()).apply();
    }

    /**
     * Put the thread on the notification. When {@code reply} is given (text
     * the user sent from the notification), it's added to the thread and
     * the alert is quiet — we don't buzz over something the user themselves sent.
     */
    static void show(Context c, java.util.List<Msg> msgs, String reply) {
        NotificationManager nm = (NotificationManager) c.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Cancels only if something was shown, so repeated empty checks don't touch the shade or
        // the badge.
        if (msgs.isEmpty() && reply == null) {
            // The team has nothing more to say (or the chat was cleared) → remove.
            if (!load(c).isEmpty()) {
                nm.cancel(NOTIF_ID);
                save(c, msgs);
                Badge.refresh(c);
            }
            return;
        }

        // New messages compared to the notification we showed last time?
        java.util.List<Msg> shown = load(c);
        // A reply always redraws. Otherwise only a message id missing from the shown list counts
        // as new.
        boolean fresh = reply != null;
        if (!fresh) {
            for (Msg m : msgs) {
                boolean old = false;
                for (Msg s : shown) if (s.id.equals(m.id)) { old = true; break; }
                if (!old) { fresh = true; break; }
            }
            if (!fresh) return; // Nothing new — don't spam the notification shade.
        }

        java.util.List<Msg> thread = msgs;
        if (thread.size() > 6) thread = thread.subList(thread.size() - 6, thread.size());
        // Saved before the permission check, so messages seen while notifications are blocked
        // won't count as new later.
        save(c, new java.util.ArrayList<>(thread));

        if (!Notifier.allowed(c)) return;
        Notifier.channels(c);
        channel(c);

        Icon icon = Icon.createWithResource(c, c.getApplicationInfo().icon);
        Person team = null;
        Notification.MessagingStyle style;
        if (Build.VERSION.SDK_INT >= 28) {
            team = new Person.Builder().setName("צוות חנות דוגמה").setIcon(icon)
                    .setKey("team").setImportant(true).build();
            // The style's own user. Messages added with a null sender are shown as this person.
            Person me = new Person.Builder().setName("את/ה").setKey("me").build();

            // Conversation thread:
            style = new Notification.MessagingStyle(me)
                    .setConversationTitle(null);
            for (Msg m : thread) {
                style.addMessage(new Notification.MessagingStyle.Message(m.text, m.at, team));
            }
            if (reply != null) {
                style.addMessage(new Notification.MessagingStyle.Message(
                        reply, System.currentTimeMillis(), (Person) null));
            }
        } else style = legacyStyle(thread, reply);

        // "Open" — like any other notification
        PendingIntent open = PendingIntent.getActivity(c, NOTIF_ID,
                new Intent(c, AppActivity.class)
                        .setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse(CHAT_URL))
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // "Reply" on the notification — RemoteInput
        PendingIntent replyIntent = PendingIntent.getBroadcast(c, 1,
                new Intent(c, ActionReceiver.class).setAction(ACTION_REPLY),
                (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)
                        | PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteInput ri = new RemoteInput.Builder(KEY_REPLY)
                .setLabel("כתיבת תשובה לצוות").build();
        Notification.Action replyAction = new Notification.Action.Builder(
                Icon.createWithResource(c, android.R.drawable.ic_menu_send),
                "↩️ השב", replyIntent)
                .addRemoteInput(ri).setAllowGeneratedReplies(true).build();

        // "Mark as read" — clears the thread without opening the app
        PendingIntent readIntent = PendingIntent.getBroadcast(c, 2,
                new Intent(c, ActionReceiver.class).setAction(ACTION_READ),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Action readAction = new Notification.Action.Builder(
                Icon.createWithResource(c, android.R.drawable.ic_menu_view),
                "✓ סימון כנקרא", readIntent).build();

        // Publish the conversation as a shortcut — without it Android won't
        // treat the notification as real messages.
        shortcut(c, team, icon);

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, CH_MESSAGES)
                : legacy(c);
        b.setSmallIcon(c.getApplicationInfo().icon)
                .setStyle(style)
                .setColor(Color.parseColor(AppActivity.BRAND))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentIntent(open)
                .setAutoCancel(true)
                .setNumber(thread.size())
                // The user's own message gets no noisy buzz
                .setOnlyAlertOnce(reply != null)
                .addAction(replyAction)
                .addAction(readAction);

        // setShortcutId is what Android uses to show the notification as a conversation.
        if (Build.VERSION.SDK_INT >= 30) b.setShortcutId(SHORTCUT);
        if (Build.VERSION.SDK_INT < 26) legacyHigh(b);

        try {
            nm.notify(NOTIF_ID, b.build());
        } catch (SecurityException ignored) {}
        Badge.refresh(c);
    }

    /** Before API 28 there is no Person: the user and the team are named as text. */
    @SuppressWarnings("deprecation")
    static Notification.MessagingStyle legacyStyle(java.util.List<Msg> thread, String reply) {
        Notification.MessagingStyle style = new Notification.MessagingStyle("את/ה");
        for (Msg m : thread) style.addMessage(m.text, m.at, "צוות חנות דוגמה");
        if (reply != null) style.addMessage(reply, System.currentTimeMillis(), (CharSequence) null);
        return style;
    }

    /** Kept inside a separate method for the API<26 branch. */
    static Notification.Builder legacy(Context c) { return new Notification.Builder(c); }
    static void legacyHigh(Notification.Builder b) {
        // Before channels existed, priority and default sound/vibration stand in for
        // IMPORTANCE_HIGH.
        b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
    }

    /** API 30+: Dynamic Shortcut for the conversation. */
    static void shortcut(Context c, Person team, Icon icon) {
        if (Build.VERSION.SDK_INT < 30) return;
        try {
            ShortcutManager sm = c.getSystemService(ShortcutManager.class);
            if (sm == null) return;
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(CHAT_URL), c, AppActivity.class);
            // Long-lived with a Person attached, as Android requires for a conversation shortcut.
            // pushDynamicShortcut needs API 30.
            ShortcutInfo s = new ShortcutInfo.Builder(c, SHORTCUT)
                    .setShortLabel("צוות חנות דוגמה")
                    .setLongLabel("צ'אט עם צוות חנות דוגמה")
                    .setIcon(icon)
                    .setIntent(it)
                    .setLongLived(true)
                    .setPerson(team)
                    .build();
            sm.pushDynamicShortcut(s);
        } catch (Exception ignored) {}
    }

    /** Dismiss the notification. */
    static void clear(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIF_ID);
        // Emptying the shown list means the next check sees every message as new unless it is on
        // the read list.
        save(c, new java.util.ArrayList<>());
        Badge.refresh(c);
    }

    /**
     * The user read the chat → clear the icon number and the notification, and
     * report upstream to the server (app_inbox_read) so the website won't keep
     * counting those messages as "unread".
     *
     * The message ids are kept locally (read list). The upstream report is
     * marked pending first, so when offline it is retried on a later check.
     */
    static void markRead(Context c) {
        SharedPreferences p = CheckJob.prefs(c);
        try {
            JSONArray a = new JSONArray(p.getString("inbox_read", "[]"));
            // Ids come from the shown list, so this has to run before clear() empties it.
            for (Msg m : load(c)) a.put(m.id);
            while (a.length() > 40) a.remove(0);
            p.edit().putString("inbox_read", a.toString())
                    .putBoolean("inbox_read_pending", true).apply();
        } catch (Exception ignored) {}
        // Runs even if writing the read list failed.
        clear(c); // zero the icon + dismiss the message
        // Upstream — as soon as there's network; if not, a later check retries.
        retryRead(c);
    }

    static boolean wasRead(Context c, String id) {
        try {
            JSONArray a = new JSONArray(
                    CheckJob.prefs(c).getString("inbox_read", "[]"));
            for (int i = 0; i < a.length(); i++)
                if (a.optString(i).equals(id)) return true;
        } catch (Exception e) { return false; }
        return false;
    }

    /**
     * If there's a pending "I read the chat" report upstream — send it now.
     * If offline — keep it pending so the next check re-reports it.
     */
    static void retryRead(Context c) {
        SharedPreferences p = CheckJob.prefs(c);
        if (!p.getBoolean("inbox_read_pending", false)) return;
        try {
            CheckJob.post(CheckJob.SB_URL + "/rest/v1/rpc/app_inbox_read",
                    new JSONObject().put("p_token", token(c)).toString());
            // The flag clears only after the post returns without throwing. Any failure leaves it
            // set for the next check.
            p.edit().putBoolean("inbox_read_pending", false).apply();
        } catch (Exception ignored) {
            // Keep pending → retried on the next check
        }
    }

    static final class Msg {
        /**
         * Immutable. An id is never rewritten after storage.
         */
        final String id, text, author;
        final long at;
        Msg(String id, String text, String author, long at) {
            this.id = id; this.text = text; this.author = author; this.at = at;
        }
    }
}
