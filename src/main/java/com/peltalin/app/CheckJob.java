/*
 * Runs the app's periodic background checks through JobScheduler. schedule registers a persisted
 * 15-minute periodic job. Each start first passes claim, which keeps a shared run_at timestamp in
 * the yam_bg preferences so that starts close together collapse into one, and then runs run on a
 * worker thread. run applies a permission gate and a quiet-hours gate, then calls the inbox,
 * notices, badge, version, news, Shabbat and deals checks in a fixed order. Each of these is
 * throttled by its own timestamp or once-only marker in the same preferences. The static HTTP
 * helpers get, post and read are also used by the deals check.
 */
package com.peltalin.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** עבודה מחזורית של JobScheduler שמריצה את בדיקות הרקע. */
public class CheckJob extends JobService {
    static final int JOB_ID = 67;
    static final int OLD_JOB_ID = 66; // מבטלים כשרושמים

    /** מבטיח שהעבודה רשומה (idempotent). */
    static void schedule(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // The previous job id is cancelled first so that only one periodic job of this service
        // remains. Returning when JOB_ID is already pending makes repeated calls harmless and
        // keeps the existing period from being reset.
        if (js.getPendingJob(OLD_JOB_ID) != null) js.cancel(OLD_JOB_ID);
        if (js.getPendingJob(JOB_ID) != null) return;
        JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, CheckJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L, 5 * 60 * 1000L) // 15 ד' / חלון 5 ד'
                .setPersisted(true) // שורד הפעלה מחדש
                .build();
        // Scheduling failures are swallowed, so the caller gets no signal and the job may simply
        // not be registered.
        try { js.schedule(info); } catch (Exception ignored) {}
    }

    static final String PREFS = "yam_bg";
    static final String SITE = "https://www.peltalin.com";
    static final String SB_URL = "https://backend.example";
    static final String SB_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The general-notifications switch counts as on when the key was never written.
     */
    static boolean enabled(Context c) { return prefs(c).getBoolean("on", true); }

    /** האם לרוץ עכשיו — רק אם עברו ~12 ד' מהריצה האחרונה, כך ששתי הפעלות סמוכות
     *  לא מריצות את הבדיקות פעמיים. */
    static synchronized boolean claim(Context c) {
        SharedPreferences p = prefs(c);
        long now = System.currentTimeMillis();
        long last = p.getLong("run_at", 0);
        // Skips when less than 12 minutes have passed since run_at, which is shorter than the
        // 15-minute period so regular runs still pass. Example: with run_at at 10:00, a start at
        // 10:05 returns false and one at 10:13 runs. If the clock moved back (now < last), the
        // guard does not hold and the run proceeds.
        if (now - last < 12 * 60 * 1000L && now >= last) return false;
        // commit (סינכרוני) — התפיסה נשמרת מיד
        p.edit().putLong("run_at", now).commit();
        return true;
    }

    @Override public boolean onStartJob(final JobParameters params) {
        Wake.arm(getApplicationContext());
        // Returning false tells JobScheduler that no work is pending, so this start counts as
        // finished.
        if (!claim(getApplicationContext())) return false; // ריצה קודמת קרובה מדי
        new Thread(() -> {
            try { run(getApplicationContext()); } catch (Exception ignored) {}
            // Called even when run throws, with reschedule false, so the job slot is released and
            // the next start comes from the periodic schedule.
            jobFinished(params, false);
        }, "yam-check").start();
        return true; // עבודת רקע אסינכרונית
    }

    /**
     * Returning true asks the system to reschedule this run when it is stopped early.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }

    /**
     * Israel local time, independent of the device time zone; quiet and shabbat read the day and
     * hour from it.
     */
    static Calendar il() { return Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem")); }

    /** שעות שקטות: שישי מ-15:00 ועד שבת 21:00. */
    static boolean quiet(Calendar il) {
        int dow = il.get(Calendar.DAY_OF_WEEK), h = il.get(Calendar.HOUR_OF_DAY);
        // Together the two tests cover Friday 15:00 through Saturday 20:59. Saturday at 20:30 is
        // quiet; Saturday at 21:00 is not.
        if (dow == Calendar.SATURDAY && h < 21) return true;
        if (dow == Calendar.FRIDAY && h >= 15) return true;
        return false;
    }

    static void run(Context c) throws Exception {
        // התראות לא מורשות — לא עושים כלום, גם לא בקשות רשת.
        if (!Notifier.allowed(c)) return;
        Calendar il = il();
        if (quiet(il)) return; // שעות שקטות — אפילו הריענונים הפנימיים נדחים
        SharedPreferences p = prefs(c);
        // נבדקים גם כשההתראות הכלליות כבויות
        if (p.getBoolean("inbox", false)) Inbox.check(c);
        Notices.check(c);
        Badge.refresh(c);             // תג על סמל האפליקציה

        long now = System.currentTimeMillis();

        // בדיקת גרסה — גם כשההתראות הכלליות כבויות
        long lastVer = p.getLong("ver_at", 0);
        // ver_at is stored before the network call, so a failed check waits for the next
        // 170-minute window instead of retrying on every run. now < lastVer lets it run again
        // after the clock moved back.
        if (now - lastVer > 170 * 60 * 1000L || now < lastVer) {
            p.edit().putLong("ver_at", now).apply();
            checkVersion(c, p);
        }

        // Everything below needs the on switch; the checks above ran regardless of it.
        if (!enabled(c)) return;

        long lastSlow = p.getLong("slow_at", 0);
        if (now - lastSlow > 170 * 60 * 1000L || now < lastSlow) {
            p.edit().putLong("slow_at", now).apply();
            checkNews(c, p);     // "מה חדש"
        }

        // shabbat and Deals.check carry their own time and once-only guards, so they are called on
        // every run that gets this far.
        shabbat(c, p, il);
        Deals.check(c);
    }

    static void checkVersion(Context c, SharedPreferences p) {
        try {
            Release.Info rel = Release.best(c);
            // Notifies once per version string. ver_told is saved only after showUrl returns, so
            // an exception leaves it unchanged and the same version is offered again in the next
            // window.
            if (rel == null || rel.version.equals(p.getString("ver_told", ""))) return;
            Notifier.showUrl(c, Notifier.CH_UPDATES, 6601,
                    "🔄 גרסה חדשה לאפליקציה (" + rel.version + ")",
                    (rel.notes.isEmpty() ? "" : rel.notes + "\n") +
                    "לוחצים כאן לעדכון בתוך האפליקציה",
                    SITE + "/?appupdate=1");
            p.edit().putString("ver_told", rel.version).apply();
        } catch (Exception ignored) {}
    }

    /** עד שתי התראות על עדכונים שפורסמו מאז הפעם האחרונה שנבדק. */
    static void checkNews(Context c, SharedPreferences p) {
        try {
            String seen = p.getString("news_seen", "");
            String nowIso = iso(new Date());
            // The very first call only records a baseline and fetches nothing, so updates
            // published before then never notify.
            if (seen.isEmpty()) { p.edit().putString("news_seen", nowIso).apply(); return; }
            String body = post(SB_URL + "/rest/v1/rpc/updates_public", "{}");
            JSONArray arr = new JSONArray(body);
            String maxAt = seen; int shown = 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject u = arr.getJSONObject(i);
                String at = u.optString("created_at", "");
                // created_at strings are compared as plain strings against news_seen, which orders
                // them correctly when both use the same fixed-width form that iso produces.
                if (at.compareTo(seen) <= 0) continue;          // ראית עד כאן
                if (at.compareTo(maxAt) > 0) maxAt = at;
                if (shown < 2) {                                 // לא מציפים — עד 2
                    // The id is 6610 plus the item's array index, so each shown item gets its own
                    // notification.
                    Notifier.showUrl(c, Notifier.CH_UPDATES, 6610 + i,
                            "🆕 " + u.optString("title", "מה חדש"),
                            u.optString("body", ""),
                            SITE + "/?whatsnew=1");
                }
                // shown counts every newer item, but maxAt already covers all of them, so items
                // past the first two are marked seen without being shown. Example: five new items
                // show two and advance news_seen past all five.
                shown++;
            }
            if (!maxAt.equals(seen)) p.edit().putString("news_seen", maxAt).apply();
        } catch (Exception ignored) {}
    }

    /** תזכורת שבת — רק ביום שישי בין 08 ל-14, פעם ביום. */
    static void shabbat(Context c, SharedPreferences p, Calendar il) {
        if (!p.getBoolean("shabbat", true)) return;
        if (il.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) return;
        int h = il.get(Calendar.HOUR_OF_DAY);
        if (h < 8 || h >= 14) return;
        // The date key allows the reminder at most once per calendar day, even though the job can
        // run several times in the 08:00–13:59 window.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(il.getTime());
        if (day.equals(p.getString("shb_told", ""))) return;
        Notifier.showUrl(c, Notifier.CH_GENERAL, 6620,
                "🕯️ ערב שבת קודש",
                "כדאי לבדוק את רשימת הקניות לשבת — מה עוד חסר?",
                SITE + "/?tab=list");
        p.edit().putString("shb_told", day).apply();
    }

    // --- עזרים ---

    static String iso(Date d) {
        // Produces UTC at second precision with no zone suffix, in the shape yyyy-MM-ddTHH:mm:ss.
        // checkNews stores this value and compares server timestamps against it.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static boolean newer(String a, String b) {
        // Compares dotted versions part by part as integers, so 1.10 is newer than 1.9. Missing
        // parts count as 0 (1.2 against 1.2.0 gives false), a null b counts as 0, and equal
        // versions return false.
        String[] pa = a.split("\\."), pb = (b == null ? "0" : b).split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? num(pa[i]) : 0, y = i < pb.length ? num(pb[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }
    /**
     * Any part that is empty or not a number parses as 0.
     */
    static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

    static String get(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(15000); con.setReadTimeout(20000);
        con.setRequestProperty("Cache-Control", "no-cache");
        return read(con);
    }

    static String post(String url, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(15000); con.setReadTimeout(20000);
        con.setRequestMethod("POST"); con.setDoOutput(true);
        // The apikey header carries SB_KEY to the backend endpoints; get sends no key.
        con.setRequestProperty("apikey", SB_KEY);
        con.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = con.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        return read(con);
    }

    static String read(HttpURLConnection con) throws Exception {
        try {
            // Any status other than 200, including other 2xx codes, throws, so the callers' catch
            // blocks treat the check as failed.
            if (con.getResponseCode() != 200) throw new Exception("http_" + con.getResponseCode());
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192]; int n;
                while ((n = in.read(b)) > 0 && buf.size() < 512 * 1024) buf.write(b, 0, n);
                // Reading stops at the end of the stream or once at least 512 KiB are buffered;
                // the last chunk can add up to 8 KiB more. The body is decoded as UTF-8 whatever
                // charset the response declares.
                return buf.toString("UTF-8");
            }
        } finally { con.disconnect(); }
    }
}
