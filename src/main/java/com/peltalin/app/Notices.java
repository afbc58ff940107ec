package com.peltalin.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pull store notices from the app_notices_for RPC.
 *
 * We keep the time of the newest notice we saw ("notice_seen"). On pull we
 * ask for notices newer than that time and show each one, then advance the
 * time to the newest one we just showed.
 */
final class Notices {

    private Notices() {}

    static void check(Context c) {
        try {
            SharedPreferences p = CheckJob.prefs(c);
            String seen = p.getString("notice_seen", "");
            if (seen.isEmpty()) {
                // First time — don't show old notices, just mark "from now".
                p.edit().putString("notice_seen", CheckJob.iso(new Date())).apply();
                return;
            }
            JSONObject body = new JSONObject()
                    .put("p_token", Inbox.token(c))
                    .put("p_since", seen);
            String resp = CheckJob.post(CheckJob.SB_URL + "/rest/v1/rpc/app_notices_for",
                    body.toString());
            JSONArray arr = new JSONArray(resp);
            String newest = seen;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String at = o.optString("created_at", "");
                // String comparison gives time order only while every timestamp shares the same
                // ISO format and zone.
                if (at.compareTo(newest) > 0) newest = at;
                String u = o.optString("url", "");
                // Safety: relative path to the site only, never arbitrary.
                if (!(u.startsWith("/") && !u.startsWith("//"))) u = "/";
                String full = CheckJob.SITE + u;
                // The same notice id always gets the same slot, so showing it again replaces it.
                // Different ids can share a slot and replace each other.
                int nid = Badge.NOTICE_FROM + (Math.abs(o.optString("id").hashCode()) % 30);
                Notifier.showUrl(c, Notifier.CH_NOTICES, nid,
                        o.optString("title", "חנות דוגמה"),
                        o.optString("body", ""),
                        full);
            }
            if (!newest.equals(seen)) p.edit().putString("notice_seen", newest).apply();
        } catch (Exception ignored) {
            // No network / server error — the next check retries.
        }
    }
}
