/*
 * Robolectric tests of where taps, shares and links lead. Most start AppActivity with the intent a
 * tap or link would deliver and check the URL the WebView loaded; for links that leave the app
 * they check the activity started outside instead. loaded chains Page.start with the shadow's last
 * loaded URL, and tap unwraps a PendingIntent to the intent it holds.
 */
package com.peltalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Links into and out of the app: notification and widget taps, deep links, shares, outside links. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    final Context c = Page.app();

    static String loaded(Intent i) { return shadowOf(Page.start(i).web).getLastLoadedUrl(); }

    static Intent tap(android.app.PendingIntent pi) { return shadowOf(pi).getSavedIntent(); }

    @Test public void notificationTapsCarryTheirPage() {
        Page.allowNotifications();
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Notifier.showUrl(c, Notifier.CH_UPDATES, 6601, "גרסה", "", CheckJob.SITE + "/?appupdate=1");
        // The update notice, under id 6601, opens exactly the URL it was given.
        assertEquals(CheckJob.SITE + "/?appupdate=1", loaded(tap(shadowOf(nm).getNotification(6601).contentIntent)));

        BellActions.show(c, 7001, "ערב שבת", "מה חסר?", CheckJob.SITE + "/?x=1", "shb1");
        Notification.Action open = shadowOf(nm).getNotification(7001).actions[0];
        assertEquals("פתח רשימה", open.title);
        // For this shb1 bell the first action opens BellActions.LIST_URL, not the URL passed to
        // show.
        assertEquals(BellActions.LIST_URL, loaded(tap(open.actionIntent)));
    }

    @Test public void widgetAddButtonOpensTheAddPage() {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        int id = shadowOf(mgr).createWidget(Widget.class, R.layout.widget_list);
        // performClick runs the button's click PendingIntent; the activity it starts is then
        // replayed through loaded.
        shadowOf(mgr).getViewFor(id).findViewById(R.id.w_add).performClick();
        Intent started = shadowOf(Page.app()).getNextStartedActivity();
        assertEquals("https://www.peltalin.com/?source=widget&a=add", loaded(started));
    }

    @Test public void sharedOwnLinkOpensItAndOtherTextIsPasted() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://peltalin.com/x");
        // A shared link on the bare host opens on the www host; text that is no link goes to the
        // paste action, percent-encoded in t.
        assertEquals("https://www.peltalin.com/x", loaded(share));
        share.putExtra(Intent.EXTRA_TEXT, "חלב, לחם");
        assertEquals("https://www.peltalin.com/?source=android&a=paste&t=" + Uri.encode("חלב, לחם"), loaded(share));
    }

    @Test public void releaseLinksStayOnOurSite() {
        // Only a path on our own https site passes, made absolute; a foreign host, any query or
        // plain http gives null.
        assertEquals("https://www.peltalin.com/download/shop-2.3.apk", Release.safeUrl("/download/shop-2.3.apk"));
        assertNull(Release.safeUrl("https://evil.example/download/shop.apk"));
        assertNull(Release.safeUrl("/download/shop.apk?x=1"));
        assertNull(Release.safeUrl("http://www.peltalin.com/download/shop.apk"));
    }

    @Test public void deepLinksOpenOurPagesOnly() {
        assertEquals("https://www.peltalin.com/x", loaded(new Intent(Intent.ACTION_VIEW, Uri.parse("https://peltalin.com/x"))));
        // A link to another host is not loaded; the app falls back to HOME.
        assertEquals(AppActivity.HOME, loaded(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/x"))));
        ActivityController<AppActivity> ctl = Page.controller(Page.launcher());
        // newIntent hands the link to the activity already running, which loads it in place.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.peltalin.com/?tab=list")));
        assertEquals("https://www.peltalin.com/?tab=list", shadowOf(ctl.get().web).getLastLoadedUrl());
    }

    @Test public void foreignLinksOpenOutsideAndFallbacksOfOursStayIn() {
        AppActivity a = Page.start(Page.launcher());
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        // true keeps the WebView from loading it; the app starts a BROWSABLE ACTION_VIEW intent
        // with the same URL instead.
        assertTrue(client.shouldOverrideUrlLoading(a.web, Page.mainFrame("https://maps.example.com/p")));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://maps.example.com/p", out.getDataString());

        assertFalse(client.shouldOverrideUrlLoading(a.web, Page.mainFrame("https://www.peltalin.com/?tab=list")));
        assertNull(shadowOf(a).getNextStartedActivity());

        // An intent: URL whose percent-encoded browser_fallback_url points at our site is consumed
        // and the fallback loaded inside, moved to the www host, with no outside activity started.
        assertTrue(client.shouldOverrideUrlLoading(a.web, Page.mainFrame("intent://scan/#Intent;scheme=zxing;"
                + "S.browser_fallback_url=https%3A%2F%2Fpeltalin.com%2F%3Ftab%3Dscan;end")));
        assertEquals("https://www.peltalin.com/?tab=scan", shadowOf(a.web).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
