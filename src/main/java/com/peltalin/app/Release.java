/*
 * Decides which app update, if any, to offer by combining a public version manifest with a server
 * answer that carries a block-list and a per-customer offer. The winner is kept only if it is
 * newer than the installed version, and it is saved to preferences through remember(), which
 * either stores or clears it. downloadUrl() reads the saved link back and checks it again with
 * safeUrl before use. Every outside URL goes through safeUrl, which accepts only https APK paths
 * on a host that AppActivity.isOurHost approves.
 */
package com.peltalin.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What update, if any, is being offered — the single place that makes that decision.
 */
final class Release {

  /** @param url the download link to open. */
  static final class Info {
    final String version, notes, url;
    Info(String v, String n, String u) { version = v; notes = n; url = u; }
  }

  private Release() {}

  /** null = no newer version is offered, or there is no usable answer. */
  static Info best(Context ctx) {
    // When the app's own package info is unavailable, the installed version is compared as "0".
    PackageInfo me = Updater.self(ctx);
    String current = me == null ? "0" : me.versionName;

    // (1) Public manifest; its download is always the default APK.
    Info manifest = null;
    try {
      JSONObject j = new JSONObject(CheckJob.get("https://www.peltalin.com/download/app-version.json"));
      String v = j.optString("version", "");
      JSONArray notes = j.optJSONArray("notes");
      StringBuilder n = new StringBuilder();
      // At most four notes are joined with " · ", and a missing notes array gives empty notes.
      for (int i = 0; notes != null && i < notes.length() && i < 4; i++)
        n.append(i > 0 ? " · " : "").append(notes.optString(i));
      // A missing or empty version makes the whole manifest unusable.
      if (!v.isEmpty()) manifest = new Info(v, n.toString(), "https://www.peltalin.com/download/shop.apk");
    } catch (Exception e) { manifest = null; }

    // (2) Server block-list and per-customer offer.
    try {
      JSONObject body = new JSONObject().put("p_token", Inbox.token(ctx));
      JSONObject r = new JSONObject(CheckJob.post(CheckJob.SB_URL + "/rest/v1/rpc/app_release_for",
        body.toString()));
      JSONArray block = r.optJSONArray("block");
      if (block == null) block = new JSONArray();
      JSONObject o = r.optJSONObject("offer");
      Info offer = null;
      if (o != null) {
        // An offer whose URL fails safeUrl is dropped entirely, even if its version is newer.
        String u = safeUrl(o.optString("url", ""));
        if (u != null) offer = new Info(o.optString("version", ""), o.optString("notes", ""), u);
      }

      // A blocked version is never offered from the manifest.
      if (manifest != null && blocked(block, manifest.version)) manifest = null;
      // The server offer wins only when it is newer than the manifest.
      if (offer != null && !offer.version.isEmpty()
          && (manifest == null || CheckJob.newer(offer.version, manifest.version)))
        manifest = offer;
    } catch (Exception ignored) {}

    // If step 2 throws, the manifest is kept without any block-list filtering. Example: installed
    // 2.1, manifest 2.3 blocked, offer 2.2. The manifest is dropped, the offer takes its place,
    // and 2.2 is newer than 2.1, so it is returned. Every call also overwrites the stored offer,
    // which clears stale entries.
    if (manifest != null && CheckJob.newer(manifest.version, current)) { remember(ctx, manifest); return manifest; }
    remember(ctx, null);
    return null;
  }

  /** Exact membership, not range. */
  static boolean blocked(JSONArray block, String version) {
    // Versions are compared as exact strings, so "2.3" and "2.3.0" are treated as different.
    for (int i = 0; i < block.length(); i++) if (version.equals(block.optString(i))) return true;
    return false;
  }

  /**
   * null = do not send the user here. Accepts only an https APK download on our own host,
   * without a query string.
   */
  static String safeUrl(String u) {
    if (u == null || u.isEmpty()) return null;
    // Relative paths are on our site.
    if (u.startsWith("/")) u = CheckJob.SITE + u;
    Uri x = Uri.parse(u);
    String p = x.getPath();
    return "https".equals(x.getScheme()) && x.getHost() != null && AppActivity.isOurHost(x.getHost())
        && p != null && p.matches("^/download/shop(-[0-9.]{1,12})?\\.apk$")
        && x.getQuery() == null ? u : null;
  }

  static void remember(Context ctx, Info best) {
    SharedPreferences.Editor e = CheckJob.prefs(ctx).edit();
    // Clearing all three keys makes downloadUrl fall back to the default APK.
    if (best == null) e.remove("rel_ver").remove("rel_url").remove("rel_notes");
    else e.putString("rel_ver", best.version).putString("rel_url", best.url).putString("rel_notes", best.notes);
    e.apply();
  }

  /** What the install button should open. Falls back to the default APK. */
  static String downloadUrl(Context ctx) {
    // The stored link is checked again on read, and a missing key gives "", which safeUrl rejects,
    // so the default link is used.
    String stored = safeUrl(CheckJob.prefs(ctx).getString("rel_url", ""));
    return stored != null ? stored : "https://www.peltalin.com/download/shop.apk";
  }
}
