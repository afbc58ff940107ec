/*
 * Keeps one JSON snapshot in the shared preferences from CheckJob.prefs and paints it onto every
 * placed instance of this widget. set stores it and calls refresh, which looks up the placed ids
 * and calls draw; the system reaches draw through onUpdate. draw fills the title, up to four rows
 * and a footer, then binds both tap targets.
 */
package com.peltalin.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home-screen list. Paints a JSON snapshot pushed by the web side
 * (title, items, more count); taps open the site in AppActivity.
 */
public class Widget extends AppWidgetProvider {
  static final String K = "widget";
  /**
   * The row ids are in display order, so the array length caps visible items at four.
   */
  static final int[] ITEMS = { R.id.w_i1, R.id.w_i2, R.id.w_i3, R.id.w_i4 };

  @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) { draw(ctx, mgr, ids); }

  /** Stores a pushed snapshot (at most 4000 chars) and redraws. */
  static void set(Context c, String json) {
    // Null or oversized payloads are dropped silently, and the previous snapshot stays.
    if (json == null || json.length() > 4000) return;
    CheckJob.prefs(c).edit().putString(K, json).apply();
    refresh(c);
  }

  static void refresh(Context c) {
    AppWidgetManager mgr = AppWidgetManager.getInstance(c);
    if (mgr == null) return;
    int[] ids = mgr.getAppWidgetIds(new ComponentName(c, Widget.class));
    // With no widget placed, nothing is drawn, but the stored snapshot is used at the next
    // onUpdate.
    if (ids != null && ids.length > 0) draw(c, mgr, ids);
  }

  static void draw(Context c, AppWidgetManager mgr, int[] ids) {
    RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_list);
    try {
      // An empty store parses as "{}", which hides all rows and blanks the footer. Malformed JSON
      // jumps to the catch, but the tap bindings below still run.
      JSONObject d = new JSONObject(CheckJob.prefs(c).getString(K, "{}"));
      String title = d.optString("title", "");
      if (!title.isEmpty()) v.setTextViewText(R.id.w_title, "🛒 " + title);
      JSONArray items = d.optJSONArray("items");
      int n = items == null ? 0 : items.length();
      for (int i = 0; i < ITEMS.length; i++) {
        if (i < n) { v.setTextViewText(ITEMS[i], "○  " + items.optString(i)); v.setViewVisibility(ITEMS[i], View.VISIBLE); }
        else v.setViewVisibility(ITEMS[i], View.GONE);
      }
      int more = d.optInt("more", 0);
      // With more=3 and no moreTxt, the footer shows the default word, then " 3…". "items":[]
      // shows the empty text, and a missing items key leaves the footer blank.
      if (more > 0)
        v.setTextViewText(R.id.w_more, d.optString("moreTxt", "ועוד") + " " + more + "…");
      else if (n == 0 && d.has("items"))                 // a loaded, empty list
        v.setTextViewText(R.id.w_more, d.optString("empty", "הרשימה ריקה 🎉"));
      else v.setTextViewText(R.id.w_more, "");
    } catch (Exception ignored) {}
    // The whole widget and its add button open the site in AppActivity.
    v.setOnClickPendingIntent(R.id.w_root, open(c, "https://www.peltalin.com/?source=widget", 7801));
    v.setOnClickPendingIntent(R.id.w_add, open(c, "https://www.peltalin.com/?source=widget&a=add", 7802));
    mgr.updateAppWidget(ids, v);
  }

  static PendingIntent open(Context c, String url, int rc) {
    Intent i = new Intent(c, AppActivity.class)
        .setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(c, rc, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
}
