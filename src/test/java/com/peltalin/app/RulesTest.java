/*
 * Robolectric tests of small static rules behind the checks and jobs: version order, deal matching
 * and keys, host checks and run claiming.
 */
package com.peltalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test public void versionsCompareByNumberedParts() {
        // Parts compare as numbers, so 1.10 beats 1.9 although it sorts lower as text. A trailing
        // .0 adds nothing, anything beats null, and 2.x is not newer than 2.0.
        assertTrue(CheckJob.newer("1.10", "1.9"));
        assertFalse(CheckJob.newer("1.2.0", "1.2"));
        assertTrue(CheckJob.newer("2.3", null));
        assertFalse(CheckJob.newer("2.x", "2.0"));
    }

    @Test public void dealWordsMatchByPartsAndKeysIgnoreNumberForm() throws Exception {
        assertTrue(Deals.match("חלב שיבולת 1L", Collections.singletonList("שיבולת חלב")));
        assertFalse(Deals.match("לחם אחיד", Collections.singletonList("חלב")));
        assertEquals(Deals.id(new JSONObject("{\"code\":123.0,\"deal_price\":9.9}")),
                Deals.id(new JSONObject("{\"code\":\"123\",\"deal_price\":\"9.9\",\"qty\":0}")));
    }

    @Test public void onlyOurHttpsHostsCount() {
        // xpeltalin.com fails, so a match must end on a dot boundary. Case is ignored, plain http
        // is refused, and onWww keeps path and query.
        assertFalse(AppActivity.isOurHost("xpeltalin.com"));
        assertTrue(AppActivity.isOurHost("Shop.Peltalin.com"));
        assertFalse(AppActivity.isOurPage(Uri.parse("http://www.peltalin.com/")));
        assertEquals("https://www.peltalin.com/a?b=1", AppActivity.onWww(Uri.parse("https://peltalin.com/a?b=1")));
    }

    @Test public void claimCollapsesCloseStartsButNotAfterTheClockMovedBack() {
        Context c = Page.app();
        assertTrue(CheckJob.claim(c));
        assertFalse(CheckJob.claim(c));
        // A run_at an hour ahead, as after the clock was set back, must not block a new claim.
        CheckJob.prefs(c).edit().putLong("run_at", System.currentTimeMillis() + 3_600_000L).commit();
        assertTrue(CheckJob.claim(c));
    }
}
