/*
 * Robolectric tests of notifications raised from the page through AppActivity.Bridge, their
 * buttons, the launcher badge and the CheckJob rules. setUp builds the activity through a
 * controller so tests can pause and resume it, takes its bridge as yam and allows notifications;
 * tests that deny them do so themselves. Outcomes are read from the notification shadow and from
 * the preferences that the page, the buttons and CheckJob write.
 */
package com.peltalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Notifications from the page and their buttons, the badge and the background checks. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    final Context c = Page.app();
    final SharedPreferences p = CheckJob.prefs(c);
    ShadowNotificationManager nm;
    ActivityController<AppActivity> ctl;
    AppActivity.Bridge yam;

    @Before public void setUp() {
        nm = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE));
        ctl = Page.controller(Page.launcher());
        yam = Page.bridge(ctl.get());
        Page.allowNotifications();
    }

    /**
     * 7000 plus the low 12 bits of the tag's hash, so ids run from 7000 to 11095.
     */
    static int bellId(String tag) { return 7000 + (tag.hashCode() & 0x0FFF); }

    String tapped(Notification n) { return shadowOf(n.contentIntent).getSavedIntent().getDataString(); }


    @Test public void bellNotificationsFromThePage() {
        yam.notify("מבצע", "חלב 3%", "deal:7", "https://www.peltalin.com/?tab=deals");
        Notification n = nm.getNotification(bellId("deal:7"));
        // A deal: tag gets add-to-list then mark-read buttons, and its tap opens the given URL.
        assertEquals("הוסף לרשימה", n.actions[0].title);
        assertEquals("סמן כנקרא", n.actions[1].title);
        assertEquals("https://www.peltalin.com/?tab=deals", tapped(n));

        yam.notify("תזכורת", "", "due:1", "./?tab=orders");
        // A relative ./ link is resolved against the site.
        assertEquals("https://www.peltalin.com/?tab=orders", tapped(nm.getNotification(bellId("due:1"))));
        yam.notify("ערב שבת", "מה חסר?", "shb5", "");
        assertEquals("פתח רשימה", nm.getNotification(bellId("shb5")).actions[0].title);

        shadowOf(Page.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        yam.notify("מבצע", "לחם", "deal:8", "");
        assertNull(nm.getNotification(bellId("deal:8")));
    }

    @Test public void bellButtonsQueueForThePageUntilItTakesThem() throws Exception {
        yam.notify("מבצע", "חלב 3%", "deal:7", "");
        Notification.Action add = nm.getNotification(bellId("deal:7")).actions[0];
        add.actionIntent.send();
        Page.idle();
        assertEquals("✓ נוסף לרשימה", nm.getNotification(bellId("deal:7")).extras.getString(Notification.EXTRA_TITLE));
        add.actionIntent.send();
        Page.idle();
        // After two sends of the add action, bell_add holds the item once and bell_read holds the
        // tag.
        assertEquals("[\"חלב 3%\"]", p.getString("bell_add", ""));
        assertEquals("[\"deal:7\"]", p.getString("bell_read", ""));

        ctl.pause().resume();
        AppActivity a = ctl.get();
        // Each resume hands both queues to the page in one script, read tags first, then added
        // items.
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().endsWith("([\"deal:7\"],[\"חלב 3%\"])"));
        // A "wait" answer keeps the queues; only "ok" on a later resume empties both to [].
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"wait\"");
        assertEquals("[\"חלב 3%\"]", p.getString("bell_add", ""));
        ctl.pause().resume();
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
        assertEquals("[]", p.getString("bell_add", ""));
        assertEquals("[]", p.getString("bell_read", ""));
    }

    @Test public void chatFromThePageTokenAndSwitchingOff() {
        yam.notify("צוות", "ההזמנה מוכנה", "chat:42", "");
        assertEquals(List.of("ההזמנה מוכנה"), Page.chat());
        // A chat: tag goes into the chat thread, not a bell of its own.
        assertNull(nm.getNotification(bellId("chat:42")));
        yam.inboxLink();
        String token = Inbox.token(c);
        // inboxLink makes a 48-character token and tells it to the page.
        assertEquals(48, token.length());
        assertTrue(Page.told("yamNat66(\"token\",\"" + token + "\")"));
        yam.inboxOn(false);
        assertNull(nm.getNotification(Inbox.NOTIF_ID));
        assertFalse(p.getBoolean("inbox", true));
        yam.notify("צוות", "עוד משהו", "chat:43", "");
        yam.clearChat();
        // With the inbox off, a new chat message and clearChat leave no thread notification.
        assertNull(nm.getNotification(Inbox.NOTIF_ID));
    }

    List<Intent> badges() {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(Page.app()).getBroadcastIntents())
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) out.add(i);
        return out;
    }

    @Test public void badgeIsWrittenOnceForABurstWithASummaryForHiddenBells() {
        yam.notify("צוות", "שלום", "chat:1", "");
        yam.notify("מבצע", "חלב", "deal:7", "");
        int before = badges().size();
        // Only one broadcast goes out for the burst, after 1500 ms, with the later value.
        yam.setBadge(2);
        yam.setBadge(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Page.waitFor(() -> badges().size() > before);
        assertEquals(before + 1, badges().size());
        assertEquals(5, p.getInt("bell_unread", 0));
        // 5 unread plus the chat thread gives a badge of 6; the summary counts 5 less the one
        // visible bell, 4.
        assertEquals(5 + 1, badges().get(badges().size() - 1).getIntExtra("badge_count", -1));
        assertEquals(4, nm.getNotification(Badge.SUMMARY_ID).number);

        yam.setBadge(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Page.waitFor(() -> nm.getNotification(Badge.SUMMARY_ID) == null);
        // Setting 0 clears the summary and the visible bell.
        assertNull(nm.getNotification(bellId("deal:7")));
    }

    @Test public void backgroundJobIsScheduledClaimedAndWokenByTheAlarm() {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        js.cancelAll();
        // schedule drops the job under the old id and leaves one periodic, persisted job under
        // JOB_ID.
        js.schedule(new JobInfo.Builder(CheckJob.OLD_JOB_ID, new ComponentName(c, CheckJob.class)).setMinimumLatency(1000).build());
        CheckJob.schedule(c);
        assertNull(js.getPendingJob(CheckJob.OLD_JOB_ID));
        JobInfo job = js.getPendingJob(CheckJob.JOB_ID);
        assertTrue(job.isPeriodic() && job.isPersisted());

        CheckJob svc = Robolectric.buildService(CheckJob.class).create().get();
        assertTrue(svc.onStartJob(null));
        Page.waitFor(() -> shadowOf(svc).getIsJobFinished());
        assertFalse(svc.onStartJob(null));   // within 12 minutes of the last run

        // Clearing run_at lifts the 12-minute limit for the wake's run; commit makes the removal
        // land before the broadcast.
        p.edit().remove("run_at").remove("notice_seen").commit();
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        am.cancelAll();
        c.sendBroadcast(new Intent(c, Wake.class).setAction(Wake.ACTION));
        Page.idle();
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
        assertTrue(p.getLong("run_at", 0) > 0);
        if (!CheckJob.quiet(CheckJob.il())) Page.waitFor(() -> p.contains("notice_seen") && p.contains("news_seen"));
    }

    /**
     * Moves today's Israel calendar to the given weekday and hour in the same week; minutes stay
     * as they are.
     */
    static Calendar israel(int day, int hour) {
        Calendar k = CheckJob.il();
        k.set(Calendar.DAY_OF_WEEK, day);
        k.set(Calendar.HOUR_OF_DAY, hour);
        return k;
    }

    @Test public void backgroundRulesPermissionQuietHoursSwitchAndShabbat() throws Exception {
        shadowOf(Page.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CheckJob.run(c);
        // Without notification permission a run stamps nothing.
        assertFalse(p.contains("ver_at") || p.contains("notice_seen"));

        // Quiet from Friday 15:00 until Saturday 21:00; Friday 14 and Saturday 21 fall outside.
        assertFalse(CheckJob.quiet(israel(Calendar.FRIDAY, 14)));
        assertTrue(CheckJob.quiet(israel(Calendar.FRIDAY, 15)));
        assertTrue(CheckJob.quiet(israel(Calendar.SATURDAY, 20)));
        assertFalse(CheckJob.quiet(israel(Calendar.SATURDAY, 21)));

        Page.allowNotifications();
        yam.setDealWatch("{\"on\":true,\"stores\":[\"s1\"]}");
        yam.setBg(false, true);
        CheckJob.run(c);
        boolean quiet = CheckJob.quiet(CheckJob.il());
        // With setBg(false, true) only the version check stamps, outside quiet hours; slow_at,
        // news_seen and Deals.K_AT stay unset.
        assertEquals(!quiet, p.contains("ver_at"));
        assertFalse(p.contains("slow_at") || p.contains("news_seen") || p.contains(Deals.K_AT));

        // The reminder, id 6620, shows at Friday 10 but not at 14.
        CheckJob.shabbat(c, p, israel(Calendar.FRIDAY, 14));
        assertNull(nm.getNotification(6620));
        CheckJob.shabbat(c, p, israel(Calendar.FRIDAY, 10));
        assertNotNull(nm.getNotification(6620));
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        CheckJob.shabbat(c, p, israel(Calendar.FRIDAY, 11));
        assertNull(nm.getNotification(6620));   // once a day
        // Removing shb_told allows another reminder, but setBg(true, false) now keeps it off.
        p.edit().remove("shb_told").apply();
        yam.setBg(true, false);
        CheckJob.shabbat(c, p, israel(Calendar.FRIDAY, 10));
        assertNull(nm.getNotification(6620));
    }

    @Test public void dealWatchSettingsAreCleanedAndFollowAppInfo() throws Exception {
        yam.setDealWatch("{\"on\":true,\"stores\":[\"a1\",\"bad id!\",\"a3\",\"a4\",\"a5\",\"a6\",\"a7\",\"a8\",\"a9\"],"
                + "\"words\":[\"ח'לב\",\"x\",\"  לחם   אחיד \"]}");
        JSONObject cfg = new JSONObject(p.getString(Deals.K_CFG, ""));
        // bad id! is dropped and the list stops at seven; words lose the apostrophe, one-letter
        // words go and spaces are trimmed and collapsed.
        assertEquals("[\"a1\",\"a3\",\"a4\",\"a5\",\"a6\",\"a7\",\"a8\"]", cfg.getJSONArray("stores").toString());
        assertEquals("[\"חלב\",\"לחם אחיד\"]", cfg.getJSONArray("words").toString());
        assertTrue(new JSONObject(yam.appInfo()).getBoolean("dealWatch"));
        yam.setDealWatch("{\"on\":false}");
        // Switching off removes the stored config, and appInfo reports dealWatch false.
        assertFalse(p.contains(Deals.K_CFG));
        assertFalse(new JSONObject(yam.appInfo()).getBoolean("dealWatch"));
    }
}
