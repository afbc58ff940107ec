/*
 * Reports whether the app may keep running in the background, and opens the settings screen that
 * can change that. state() is the base check: it reads the background restriction and the
 * battery-optimisation exemption, and records a flag once the exemption is seen granted. lost()
 * compares the current state with that flag, and ask() uses the state to pick which screen to
 * open. For Xiaomi-family devices, autostartIntent() looks for a known Security Center screen, and
 * openAutostart() falls back to the app details page when none is found.
 */
package com.peltalin.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Locale;

/**
 * Background-run helpers.
 *
 * Two independent knobs, one helper each:
 *
 *   Battery ignore — the generic "let this app run when the phone sleeps" flag.
 *
 *   autostart — Xiaomi's own OEM flag, set on a screen hosted by the Security Center app.
 */
final class Power {

  /**
   * Tried in array order by autostartIntent, and the first entry that resolves on the device is
   * used.
   */
  static final ComponentName[] AUTOSTART = {
    new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
    new ComponentName("com.miui.securitycenter", "com.miui.powercenter.PowerSettings"),
  };

  private Power() {}

  /** "blocked", "ok", "ask" or "na". Remembers once the battery exemption has been granted. */
  static String state(Context ctx) {
    // Any exception from the system services yields "na", so callers treat a failure like an
    // unavailable feature.
    try {
      // isBackgroundRestricted exists from API 28, and it is checked first, so a restricted app
      // reports "blocked" even when it is also exempt.
      if (Build.VERSION.SDK_INT >= 28) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Background restriction can only be lifted by the user from the app details page.
        if (am != null && am.isBackgroundRestricted()) return "blocked";
      }
      PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      if (pm == null) return "na";
      boolean ok = pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
      // The flag is only ever set to true here and is never cleared, so lost() can tell a revoked
      // exemption from one never granted.
      if (ok) CheckJob.prefs(ctx).edit().putBoolean("bat_was_ok", true).apply();
      return ok ? "ok" : "ask";
    } catch (Exception e) {
      return "na";
    }
  }

  /** "It was fine and isn't any more": the exemption was granted once and is now gone. */
  static boolean lost(Context ctx) {
    String s = state(ctx);
    // Both "blocked" and "ask" count as lost, while "na" does not, because that state is unknown.
    // Example: the exemption is granted, so the flag is true; the user later revokes it, state
    // becomes "ask", and lost returns true.
    return !"ok".equals(s) && !"na".equals(s) && CheckJob.prefs(ctx).getBoolean("bat_was_ok", false);
  }

  /** @return true if something was opened (so the caller knows to re-check on resume). */
  static boolean ask(Activity a) {
    // For "ok" and "na" nothing is opened and the result is false.
    String s = state(a);
    if ("blocked".equals(s)) {
      try {
        a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + a.getPackageName())));
        return true;
      } catch (Exception e) {}
      return false;
    }
    if (!"ask".equals(s)) return false;
    try {
      // If this direct request dialog cannot be started, the code falls through to the general
      // list below.
      a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + a.getPackageName())));
      return true;
    } catch (Exception e) {}
    // Fallback: the generic battery optimisation list.
    try {
      a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
      return true;
    } catch (Exception e) {}
    return false;
  }

  static boolean xiaomi() {
    // Lowercasing with Locale.ROOT keeps the match independent of the device locale. Example:
    // "Xiaomi" plus "POCO" becomes "xiaomi poco", which matches.
    String id = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
    return id.contains("xiaomi") || id.contains("redmi") || id.contains("poco");
  }

  /** null when not on Xiaomi or when none of the known autostart screens resolves. */
  static Intent autostartIntent(Context ctx) {
    if (!xiaomi()) return null;
    PackageManager pm = ctx.getPackageManager();
    for (ComponentName cn : AUTOSTART) {
      Intent i = new Intent().setComponent(cn);
      try {
        // A component that does not resolve, or a lookup that throws, moves on to the next
        // candidate.
        if (pm.resolveActivity(i, 0) != null) return i;
      } catch (Exception ignored) {}
    }
    return null;
  }

  /** Opens the autostart screen, or the app details page when there is none. */
  static void openAutostart(Activity a) {
    Intent i = autostartIntent(a);
    if (i != null) {
      // If starting the autostart screen throws, the details page is tried instead, and a failure
      // there is silently ignored.
      try { a.startActivity(i); return; } catch (Exception ignored) {}
    }
    try {
      a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + a.getPackageName())));
    } catch (Exception e) {}
  }
}
