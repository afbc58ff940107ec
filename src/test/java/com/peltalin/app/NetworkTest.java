/*
 * Robolectric tests of the background network checks, inbox replies, releases, self-update, deal
 * watch and receipts, run against the local Stub servers. Stub is started once for the class and
 * reset before every test, so each test seeds what it needs and, where the app posts back, reads
 * what the stub received. Results are read from the notification shadow, CheckJob.prefs and the
 * scripts the page is told; Page.waitFor covers work finishing on other threads.
 */
package com.peltalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

import com.peltalin.stubs.Stub;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** The network jobs, run against the stub servers (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    Context c;
    ShadowNotificationManager nm;

    @BeforeClass public static void up() throws Exception { Stub.start(); }
    @AfterClass public static void down() { Stub.stop(); }

    @Before public void setUp() {
        Stub.reset();
        c = Page.app();
        nm = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE));
        Page.allowNotifications();
    }

    /**
     * A timestamp minutesFromNow minutes away, at 60000 ms a minute, in CheckJob.iso form; at(-30)
     * is half an hour ago.
     */
    static String at(long minutesFromNow) { return CheckJob.iso(new Date(System.currentTimeMillis() + minutesFromNow * 60000)); }


    /**
     * Broadcasts to ActionReceiver as a notification button would; a reply is attached as
     * RemoteInput results under Inbox.KEY_REPLY, as an inline reply arrives.
     */
    void action(String what, String reply) {
        Intent i = new Intent(c, ActionReceiver.class).setAction(what);
        if (reply != null) {
            Bundle b = new Bundle();
            b.putCharSequence(Inbox.KEY_REPLY, reply);
            RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(Inbox.KEY_REPLY).build()}, i, b);
        }
        c.sendBroadcast(i);
    }

    @Test public void chatCheckPostsTheThreadWithoutReadMessages() throws Exception {
        String token = Inbox.token(c);
        Stub.message(token, "ההזמנה מוכנה", "דנה", at(-30));
        String old = Stub.message(token, "כבר נקראה", "דנה", at(-20));
        Stub.message(token, "אפשר לאסוף", "דנה", at(-10));
        // The middle message's id is put in inbox_read as a one-element JSON array, so the thread
        // must hold the other two, in order.
        CheckJob.prefs(c).edit().putBoolean("inbox", true).putString("inbox_read", "[\"" + old + "\"]").apply();
        CheckJob.run(c);
        // In Israel's quiet hours the whole run waits; the chat check itself is what it would run
        if (CheckJob.quiet(CheckJob.il())) { assertNull(nm.getNotification(Inbox.NOTIF_ID)); Inbox.check(c); }
        assertEquals(Arrays.asList("ההזמנה מוכנה", "אפשר לאסוף"), Page.chat());
    }

    @Test public void replyFromTheNotificationReachesTheTeamOrTellsItFailed() throws Exception {
        String token = Inbox.token(c);
        Stub.message(token, "מה חסר?", "דנה", at(-5));
        Inbox.check(c);
        action(Inbox.ACTION_REPLY, "רק חלב");
        Page.waitFor(() -> Page.chat().contains("רק חלב"));
        assertEquals(Collections.singletonList("רק חלב"), Stub.replies(token));
        Page.waitFor(() -> nm.getNotification(Inbox.NOTIF_ID) == null);   // shown for a moment, then cleared

        Stub.reset();   // the server no longer knows this token and refuses the reply
        action(Inbox.ACTION_REPLY, "עוד משהו");
        // Notification 6651 appearing marks the failed reply; the empty reply list confirms
        // nothing reached the stub.
        Page.waitFor(() -> nm.getNotification(6651) != null);
        assertTrue(Stub.replies(token).isEmpty());
    }

    @Test public void markReadReportsUpstreamAndClearsTheThread() throws Exception {
        String token = Inbox.token(c);
        Stub.message(token, "שלום", "דנה", at(-5));
        Inbox.check(c);
        assertEquals(1, Page.chat().size());
        action(Inbox.ACTION_READ, null);
        // The default true holds the wait until the flag is written false, after the read report
        // has gone out.
        Page.waitFor(() -> !CheckJob.prefs(c).getBoolean("inbox_read_pending", true));
        assertEquals(Collections.singletonList(token), Stub.readReports());
        assertNull(nm.getNotification(Inbox.NOTIF_ID));
        assertTrue(Inbox.load(c).isEmpty());
        Inbox.check(c);
        assertNull(nm.getNotification(Inbox.NOTIF_ID));
    }

    @Test public void storeNoticesStartFromABaselineThenShowNewerOnes() throws Exception {
        Stub.notice("", "ישן", "", "/", at(-60));
        // The first check only sets the notice_seen baseline; the hour-old notice is not shown.
        Notices.check(c);
        assertTrue(nm.getAllNotifications().isEmpty());
        String since = CheckJob.prefs(c).getString("notice_seen", "");
        String newest = at(5);
        Stub.notice("", "מבצע נגמר היום", "עד חצות", "/?tab=deals", at(2));
        Stub.notice(Inbox.token(c), "הודעה אישית", "", "https://evil.example/", newest);
        Stub.notice("someone-else", "לא לך", "", "/", at(3));
        Notices.check(c);
        // The general notice and the one for our token show and the other token's does not: 2 in
        // all, with notice_seen at the newest time.
        assertEquals(2, nm.getAllNotifications().size());
        assertEquals(newest, CheckJob.prefs(c).getString("notice_seen", ""));
        // The strings compare as text, which holds because both come from CheckJob.iso.
        assertTrue(newest.compareTo(since) > 0);
    }

    @Test public void whatsNewShowsAtMostTwoAndMovesPastAll() throws Exception {
        SharedPreferences p = CheckJob.prefs(c);
        CheckJob.checkNews(c, p);
        for (int i = 1; i <= 3; i++) Stub.update("חדש " + i, "", at(i));
        CheckJob.checkNews(c, p);
        assertEquals(2, nm.getAllNotifications().size());
        // at(3) is computed again here, so only the first 16 characters are compared, leaving room
        // for seconds of drift.
        assertEquals(at(3).substring(0, 16), p.getString("news_seen", "").substring(0, 16));
    }

    @Test public void releaseCheckOffersNewerBlockedGivesWayAndThePageHearsIt() throws Exception {
        Stub.appVersion("2.3", "מהיר יותר");
        Release.Info r = Release.best(c);
        assertEquals("2.3", r.version);
        assertEquals("https://www.peltalin.com/download/shop.apk", r.url);

        // A release for our token that blocks 2.3 makes 2.2.5 the best, with its relative path
        // made absolute.
        Stub.release(Inbox.token(c), Collections.singletonList("2.3"), "2.2.5", "תיקון", "/download/shop-2.2.5.apk");
        r = Release.best(c);
        assertEquals("2.2.5", r.version);
        assertEquals("https://www.peltalin.com/download/shop-2.2.5.apk", Release.downloadUrl(c));

        Stub.reset();
        Stub.appVersion("2.2");
        assertNull(Release.best(c));

        Stub.appVersion("2.4", "חדש");
        CheckJob.checkVersion(c, CheckJob.prefs(c));   // the background version notice, once per version
        assertEquals("🔄 גרסה חדשה לאפליקציה (2.4)", nm.getNotification(6601).extras.getString(Notification.EXTRA_TITLE));
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The second check for 2.4 stays silent even though the first notice was cleared.
        CheckJob.checkVersion(c, CheckJob.prefs(c));
        assertNull(nm.getNotification(6601));
        AppActivity a = Page.start(Page.launcher());
        Page.bridge(a).releaseCheck();
        // The page hears the release through yamNat66, its data passed as an escaped JSON string.
        Page.waitFor(() -> Page.told("yamNat66(\"release\",\"{\\\"version\\\":\\\"2.4\\\",\\\"notes\\\":\\\"חדש\\\"}\")"));
    }

    @Test public void selfUpdateDownloadsVerifiesInstallsAndReports() {
        shadowOf(c.getPackageManager()).setCanRequestPackageInstalls(true);
        AppActivity a = Page.start(Page.launcher());
        Page.bridge(a).installUpdate();
        Page.waitFor(() -> Page.told("'update',\"install\",100,\"2.3\""));
        Page.waitFor(() -> !Updater.running);
        assertEquals(1, c.getPackageManager().getPackageInstaller().getAllSessions().size());
        // The commit hands the session's status to InstallReceiver
        assertTrue(shadowOf(Page.app()).getBroadcastIntents().stream().anyMatch(i -> Updater.ACTION_STATUS.equals(i.getAction())));

        // Success is reported to the page as done, an aborted install as cancel, and a storage
        // failure as error with install_ and its status code.
        new InstallReceiver().onReceive(c, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        new InstallReceiver().onReceive(c, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        new InstallReceiver().onReceive(c, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE));
        Page.idle();
        assertTrue(Page.told("'update',\"done\""));
        assertTrue(Page.told("'update',\"cancel\""));
        assertTrue(Page.told("'update',\"error\",0,\"install_" + PackageInstaller.STATUS_FAILURE_STORAGE));

        // With version code 23 installed, the same request reports latest instead of installing.
        shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).setLongVersionCode(23);
        Page.bridge(a).installUpdate();
        Page.waitFor(() -> Page.told("'update',\"latest\",100,\"2.3\""));
    }

    @Test public void dealWatchNotifiesNewMatchesOnceAndAWatchWithoutWordsOnlyRecords() throws Exception {
        Stub.store("s1", "רמי לוי", "תלפיות", "ירושלים");
        Stub.deal("s1", "111", "חלב 3%", "2 ב-10", 10, 2, "2026-12-31", 20);
        Stub.deal("s1", "222", "לחם אחיד", "", 8, 1, "", 0);
        Stub.deal("s1", "333", "חלב שקדים", "", 12, 1, "", 0);
        Deals.set(c, "{\"on\":true,\"stores\":[\"s1\"],\"words\":[\"חלב\"],\"exclude\":\"333\"}");
        Deals.check(c);
        // One id per store: 7700 plus the low 8 bits of the store id's hash, so 7700 to 7955.
        int id = 7700 + ("s1".hashCode() & 0xff);
        Notification n = nm.getNotification(id);
        // Only deal 111 matches a word and is not excluded: 222 matches no word and 333 is named
        // in exclude.
        assertEquals("חלב 3% במבצע ברמי לוי", n.extras.getString(Notification.EXTRA_TITLE));
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Removing Deals.K_AT lets the check run again at once; the same match is not shown twice.
        CheckJob.prefs(c).edit().remove(Deals.K_AT).apply();
        Deals.check(c);
        assertNull(nm.getNotification(id));

        Deals.set(c, "{\"on\":false}");
        // A watch with stores and no words only records: no notification, K_BASE set and s1 in
        // K_SEEN.
        Deals.set(c, "{\"on\":true,\"stores\":[\"s1\"]}");
        CheckJob.prefs(c).edit().remove(Deals.K_AT).apply();
        Deals.check(c);
        assertTrue(nm.getAllNotifications().isEmpty());
        assertTrue(CheckJob.prefs(c).getBoolean(Deals.K_BASE, false));
        assertTrue(CheckJob.prefs(c).getString(Deals.K_SEEN, "").contains("s1"));
    }

    @Test public void receiptJsonHandsThePageTheDocumentOrNull() {
        String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
        Stub.document(id, "{\"total\":42.5}");
        AppActivity a = Page.start(Page.launcher());
        Page.bridge(a).receiptJson("https://r.pairzon.com/v1.0/documents/" + id + "?p=1", "abc1");
        Page.waitFor(() -> Page.told("yamReceiptJson(\"abc1\",\"{\\\"total\\\":42.5}\")"));
        Page.bridge(a).receiptJson("https://r.pairzon.com/v1.0/documents/" + id.replace('0', '1') + "?p=1", "abc2");
        Page.bridge(a).receiptJson("https://evil.example/v1.0/documents/" + id + "?p=1", "abc3");
        // The request key comes back with each answer: an unknown document id and a foreign host
        // both answer null.
        Page.waitFor(() -> Page.told("yamReceiptJson(\"abc2\",null)") && Page.told("yamReceiptJson(\"abc3\",null)"));
    }
}
