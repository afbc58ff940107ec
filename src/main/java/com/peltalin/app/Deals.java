/*
 * Watches selected stores for new deals and notifies about them. set receives a JSON
 * configuration, validates and trims it, and saves it under dw_cfg in the shared background
 * preferences. CheckJob.run calls check, which at most every 55 minutes fetches deals for those
 * stores and filters their names by the saved keywords. It then compares each deal's key, built by
 * id from the code, price, quantity and end date, against the per-store list in dw_seen. dw_base
 * marks that a first baseline was taken, so an unfiltered watch does not notify about every
 * existing deal on its first fetch.
 */
package com.peltalin.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** התראות על מבצעים חדשים בחנויות שנבחרו, לפי מילות-מפתח והחרגות שנשמרות בהעדפות. */
final class Deals {
    private Deals() {}

    static final String K_CFG = "dw_cfg";

    /**
     * Maps a store id to a JSON array of recently seen deal keys, oldest first, with at most 150
     * per store.
     */
    static final String K_SEEN = "dw_seen";

    /**
     * True once check has stored a baseline. While it is false, new deals notify only when
     * keywords are set.
     */
    static final String K_BASE = "dw_base";
    /**
     * Time of the last check attempt, used by the 55-minute throttle.
     */
    static final String K_AT = "dw_at";

    static void set(Context ctx, String json) {
        SharedPreferences.Editor e = CheckJob.prefs(ctx).edit();
        try {
            JSONObject in = new JSONObject(json != null ? json : "{}");
            JSONArray stores = in.optJSONArray("stores");
            // Turning the watch off or sending no stores clears the config, the seen keys and the
            // baseline flag, so enabling it again starts fresh; dw_at is kept.
            if (!in.optBoolean("on") || stores == null || stores.length() == 0) {
                e.remove(K_CFG).remove(K_SEEN).remove(K_BASE).apply();
                return;
            }
            JSONObject cfg = new JSONObject();
            JSONArray st = new JSONArray();
            // Only the first 8 input entries are considered. Invalid ones are skipped but still
            // count toward the 8.
            for (int i = 0; i < stores.length() && i < 8; i++) {
                String s = stores.optString(i, "");
                if (!s.matches("[A-Za-z0-9_:.-]{1,60}")) continue;
                st.put(s);
            }
            cfg.put("stores", st);
            JSONArray words = in.optJSONArray("words");
            if (words != null) {
                JSONArray cleaned = new JSONArray();
                for (int i = 0; i < words.length() && i < 300; i++) {
                    // Words are normalised the same way match normalises names. Up to 300 input
                    // entries are read, keeping those 2 to 60 characters long.
                    String w = norm(words.optString(i, ""));
                    if (w.length() < 2 || w.length() > 60) continue;
                    cleaned.put(w);
                }
                cfg.put("words", cleaned);
            }
            // Characters outside the allowed set are removed rather than rejecting the whole
            // value.
            cfg.put("exclude", in.optString("exclude", "").replaceAll("[^A-Za-z0-9_,:.-]", ""));
            String who = in.optString("who", "");
            if (who.matches("[ug]:[0-9a-zA-Z-]{1,60}")) cfg.put("who", who);
            boolean newCfg = CheckJob.prefs(ctx).getString(K_CFG, "").isEmpty();
            e.putString(K_CFG, cfg.toString());
            // Seen keys and the base flag from the input are taken only when no configuration was
            // stored before. Later calls update the filters but keep check's own history.
            if (newCfg) { JSONObject seen = in.optJSONObject("seen"); if (seen != null) e.putString(K_SEEN, seen.toString()); e.putBoolean(K_BASE, in.optBoolean("base")); }
            e.apply();
        } catch (Exception ignored) {}
    }

    static boolean on(Context ctx) {
        return !CheckJob.prefs(ctx).getString(K_CFG, "").isEmpty();
    }

    static void check(Context ctx) {
        SharedPreferences p = CheckJob.prefs(ctx);
        String raw = p.getString(K_CFG, "");
        if (raw.isEmpty()) return;
        long now = System.currentTimeMillis();
        long last = p.getLong(K_AT, 0);
        // dw_at is written before the fetch, so a failed request also waits 55 minutes.
        if (now - last < 55 * 60 * 1000L && now >= last) return;
        p.edit().putLong(K_AT, now).apply();
        try {
            JSONObject cfg = new JSONObject(raw);
            JSONArray stores = cfg.getJSONArray("stores");
            StringBuilder stCsv = new StringBuilder();
            for (int i = 0; i < stores.length(); i++) stCsv.append(i > 0 ? "," : "").append(stores.getString(i));
            JSONArray wa = cfg.optJSONArray("words");
            java.util.List<String> words = null;
            if (wa != null) {
                words = new ArrayList<>();
                for (int i = 0; i < wa.length(); i++) words.add(wa.getString(i));
                // A words array that ended up empty stops the check; a missing one means every
                // deal matches.
                if (words.isEmpty()) return;
            }
            String url = CheckJob.SITE + "/api/prices/deals?per=25&stores="
                    + URLEncoder.encode(stCsv.toString(), "UTF-8")
                    + (cfg.optString("exclude").isEmpty() ? "" : "&exclude=" + URLEncoder.encode(cfg.optString("exclude"), "UTF-8"));
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000); conn.setReadTimeout(25000);
            if (!cfg.optString("who").isEmpty()) conn.setRequestProperty("X-Yam-Who", cfg.optString("who"));
            // The optional who value travels in an X-Yam-Who header. read throws on any non-200
            // status, which ends the whole check without saving seen keys.
            JSONObject res = new JSONObject(CheckJob.read(conn));
            JSONObject seen = new JSONObject(p.getString(K_SEEN, "{}"));
            boolean hasBase = p.getBoolean(K_BASE, false);
            JSONArray rows = res.optJSONArray("stores");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject group = rows.optJSONObject(i);
                if (group == null) continue;
                JSONObject store = group.optJSONObject("store");
                String sid = store == null ? "" : store.optString("store", "");
                if (sid.isEmpty()) continue;
                java.util.LinkedHashSet<String> keys = new java.util.LinkedHashSet<>();
                JSONArray old = seen.optJSONArray(sid);
                for (int j = 0; old != null && j < old.length(); j++) keys.add(old.optString(j));
                java.util.List<JSONObject> added = new ArrayList<>();
                JSONArray deals = group.optJSONArray("deals");
                for (int j = 0; deals != null && j < deals.length(); j++) {
                    JSONObject d = deals.optJSONObject(j);
                    if (d == null || !match(d.optString("name"), words)) continue;
                    String key = id(d);
                    if (!keys.contains(key)) added.add(d);
                    // Re-adding moves the key to the end, so deals that are still returned stay
                    // recent, while keys that stop appearing drift to the front and are cut first.
                    keys.remove(key); keys.add(key); // מעבירים לסוף — הישנים נחתכים ראשונים
                }
                JSONArray trimmed = new JSONArray();
                java.util.List<String> ks = new ArrayList<>(keys);
                // Keeps the newest 150 keys: with 170 keys, indexes 20 to 169 remain.
                for (int j = Math.max(0, ks.size() - 150); j < ks.size(); j++) trimmed.put(ks.get(j));
                seen.put(sid, trimmed);
                // New deals notify when a baseline already exists or when keywords filter the
                // results; the first unfiltered fetch only fills the seen list.
                if (!added.isEmpty() && (hasBase || words != null)) {
                    String chain = store.optString("chain_name", store.optString("chain", ""));
                    String name = store.optString("name", "");
                    String city = store.optString("city", "");
                    String place = chain + (!name.isEmpty() && !name.equals(city) ? " " + name : "") + (city.isEmpty() ? "" : " · " + city);
                    // One new deal puts its name in the title; several put the count.
                    String title = added.size() == 1 ? added.get(0).optString("name") + " במבצע ב" + chain : added.size() + " מבצעים חדשים ב" + chain;
                    StringBuilder body = new StringBuilder(place).append(": ");
                    // The body lists up to three deals, preferring text over name and adding the
                    // percent off when it is positive. More than three adds a trailing marker.
                    for (int j = 0; j < added.size() && j < 3; j++) {
                        JSONObject d = added.get(j);
                        String t = d.optString("text", "");
                        body.append(j > 0 ? " · " : "").append(t.isEmpty() ? d.optString("name") : t);
                        int pct = d.optInt("pct", 0);
                        if (pct > 0) body.append(" (−").append(pct).append("%)");
                    }
                    if (added.size() > 3) body.append(" ועוד");
                    // The id is 7700 plus the low byte of the store id's hash, in the range
                    // 7700–7955, so a later notification for the same store replaces the earlier
                    // one.
                    Notifier.showUrl(ctx, Notifier.CH_GENERAL, 7700 + (sid.hashCode() & 0xff), title, body.toString(), CheckJob.SITE + "/?tab=neardeals");
                }
            }
            // Setting dw_base to true after any completed fetch ends the baseline phase.
            p.edit().putString(K_SEEN, seen.toString()).putBoolean(K_BASE, true).apply();
        } catch (Exception ignored) {}
    }

    static String norm(String s) {
        // Removes straight and curly apostrophes, backticks, the Hebrew geresh and double quotes,
        // then collapses runs of whitespace into one space.
        return s != null ? s.replaceAll("['’`׳\"]", "").replaceAll("\\s+", " ").trim() : "";
    }

    static boolean match(String name, java.util.List<String> words) {
        if (words == null) return true;
        name = norm(name);
        for (String word : words) {
            if (name.contains(word)) return true;
            boolean all = true;
            // A multi-word entry also matches when every space-separated part appears somewhere in
            // the name: oat milk matches milk, oat 1L. Matching is case-sensitive.
            for (String part : word.split(" ")) if (part.isEmpty() || !name.contains(part)) { all = false; break; }
            if (all) return true;
        }
        return false;
    }

    static String id(JSONObject d) {
        String base = js(d.opt("code"));
        if (base.isEmpty()) base = js(d.opt("name"));
        String qty = js(d.opt("qty"));
        // A qty that is empty, 0 or false counts as 1, so missing and single quantities share a
        // key. Example: code 123.0, deal_price 9.9, no qty and no until give 123|9.9|1|.
        String key = base + "|" + js(d.opt("deal_price")) + "|" + (qty.isEmpty() || qty.equals("0") || qty.equals("false") ? "1" : qty) + "|" + js(d.opt("until"));
        int h = 5381;
        for (int i = 0; i < key.length(); i++) h = (h << 5) + h + key.charAt(i);
        // The multiply-by-33 string hash wraps around in int. Masking to unsigned 32 bits and
        // printing in base 36 gives a short, non-negative key.
        return Long.toString(h & 0xffffffffL, 36);
    }

    /** ערך JSON כמחרוזת; מספר שלם שמגיע כ-double נכתב בלי ".0", כדי שהמפתח יישאר
     *  יציב גם אם מחיר/כמות מגיעים פעם כמספר ופעם כמחרוזת. */
    static String js(Object v) {
        if (v == null || v == JSONObject.NULL) return "";
        if (v instanceof Double) {
            double d = (Double) v;
            if (d == Math.rint(d) && !Double.isInfinite(d)) return Long.toString((long) d);
        }
        return String.valueOf(v);
    }
}
