package com.peltalin.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Self-update: download the current build, check that it is this package and
 * newer than what is installed, and hand it to a PackageInstaller session that
 * asks for no user action where the system allows it. If that fails, falls
 * back to the normal "install?" sheet. The install status broadcast goes to
 * InstallReceiver.
 */
final class Updater {
  static final String ACTION_STATUS = "com.peltalin.app.INSTALL_STATUS";
  static final String APK_URL = "https://www.peltalin.com/download/app.apk";
  static final int MAX_BYTES = 60 * 1024 * 1024;

  /** True while an update is running. */
  static volatile boolean running = false;

  interface Progress { void on(String state, int pct, String detail); }

  private Updater() {}

  /** versionCode goes through this: one codepath for both API levels. */
  static long versionCode(PackageInfo pi) {
    // getLongVersionCode exists only from API 28 (P). Older releases read the deprecated int
    // field, so both sides of a comparison are always longs.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : legacyCode(pi);
  }
  @SuppressWarnings("deprecation")
  static long legacyCode(PackageInfo pi) { return pi.versionCode; }

  /** The currently installed package info, or null. */
  static PackageInfo self(Context c) {
    try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0); }
    catch (PackageManager.NameNotFoundException e) { return null; }
  }

  static boolean canInstall(Context c) {
    // Before O (API 26) there is no per-app "install unknown apps" permission to check. From O on,
    // the user must have granted it.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        || c.getPackageManager().canRequestPackageInstalls();
  }

  /** Download + install on a background thread, reporting progress through cb. */
  static void start(Context context, Progress cb) {
    // A second call while an update runs starts no new thread. It only reports "download" with
    // unknown progress.
    if (running) { cb.on("download", -1, ""); return; }   // already going
    running = true;
    // Only the application context goes into the thread, so a long download holds no activity.
    final Context app = context.getApplicationContext();
    new Thread(() -> {
      File out = new File(app.getCacheDir(), CaptureProvider.UPDATE);
      try {
        cb.on("start", 0, "");
        download(out, Release.downloadUrl(app), cb);
        cb.on("verify", 100, "");
        // The file must be this package, and newer than what is installed.
        PackageInfo us = self(app);
        PackageInfo got = app.getPackageManager().getPackageArchiveInfo(out.getAbsolutePath(), 0);
        if (got == null || !app.getPackageName().equals(got.packageName)) throw new Exception("bad_file");
        // A same or older build is discarded and reported as "latest". If self() returned null, no
        // version is compared and the file is installed.
        if (us != null && versionCode(got) <= versionCode(us)) {
          out.delete();
          cb.on("latest", 100, got.versionName != null ? got.versionName : "");
          return;
        }
        cb.on("install", 100, got.versionName != null ? got.versionName : "");
        try {
          install(app, out);
        } catch (Exception u) {
          // session install failed → normal "install?" sheet. If even that
          // refuses, surface the original failure.
          if (!openInstaller(app)) throw u;
          cb.on("confirm", 100, "fallback");
        }
      } catch (Exception e) {
        // Any failure removes the partial or rejected file. The callback always gets a non-null
        // detail.
        out.delete();
        cb.on("error", 0, e.getMessage() != null ? e.getMessage() : "error");
      } finally { running = false; }
    }, "app-update").start();
  }

  /** HttpURLConnection following up to 3 redirects, each only to https on our own hosts. */
  static void download(File out, String url, Progress cb) throws Exception {
    URL u = new URL(url);
    HttpURLConnection conn = null;
    // At most 4 requests. Each 3xx Location is resolved against the current URL, so relative
    // redirects work.
    for (int hops = 0; hops < 4; hops++) {
      conn = (HttpURLConnection) u.openConnection();
      conn.setInstanceFollowRedirects(false);
      conn.setConnectTimeout(20000);
      conn.setReadTimeout(30000);
      conn.setRequestProperty("Cache-Control", "no-cache");
      int code = conn.getResponseCode();
      if (code >= 300 && code < 400) {
        u = new URL(u, conn.getHeaderField("Location"));
        conn.disconnect();
        if (hops == 3) throw new Exception("too_many_redirects");
        // Only redirect targets pass this check, and it runs before the next hop is opened.
        if (!"https".equals(u.getProtocol()) || !AppActivity.isOurHost(u.getHost()))
          throw new Exception("bad_redirect");
        continue;
      }
      if (code != 200) throw new Exception("http_" + code);
      break;
    }
    // This is -1 when the server sends no length. Then this check passes and the per-chunk limit
    // below is the only cap.
    long total = conn.getContentLengthLong();
    if (total > MAX_BYTES) throw new Exception("too_big");
    try (InputStream in = conn.getInputStream(); OutputStream fos = new FileOutputStream(out)) {
      byte[] buf = new byte[65536];
      long got = 0;
      int lastPct = -1, n;
      while ((n = in.read(buf)) > 0) {
        got += n;
        if (got > MAX_BYTES) throw new Exception("too_big");
        fos.write(buf, 0, n);
        // The product is computed in long because 60 MiB × 100 is about 6.3e9, past int range.
        // Example: total 20,000,000 and got 5,000,000 gives 25. Only multiples of 5 are reported,
        // each once.
        int pct = total > 0 ? (int) (got * 100 / total) : -1;
        if (pct != lastPct && (pct < 0 || pct % 5 == 0)) { lastPct = pct; cb.on("download", pct, ""); }
      }
      // Anything under 10,000 bytes is rejected before the package check.
      if (got < 10_000) throw new Exception("bad_file"); // not a real APK
    } finally { conn.disconnect(); }
  }

  /** The normal sheet — used when the session install is refused. */
  static boolean openInstaller(Context c) {
    try {
      // The sheet reads the APK through a content URI with a one-off read grant.
      Intent i = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(CaptureProvider.UPDATE_URI, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
      // Starting from a live activity keeps the sheet in its task. The application context path
      // relies on FLAG_ACTIVITY_NEW_TASK.
      AppActivity cur = AppActivity.current;
      if (cur != null && !cur.isFinishing()) cur.startActivity(i);
      else c.startActivity(i);
      return true;
    } catch (Exception e) { return false; }
  }

  /** Commit the verified APK to a PackageInstaller session, without user action where the system allows it. */
  static void install(Context c, File apk) throws Exception {
    PackageInstaller installer = c.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    // The session is restricted to this package name.
    params.setAppPackageName(c.getPackageName());                   // can only ever hit us
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // This is only a request. From API 31 the system may still ask the user.
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
    int id = installer.createSession(params);
    try (PackageInstaller.Session session = installer.openSession(id)) {
      try (InputStream in = new FileInputStream(apk);
           OutputStream out = session.openWrite("app.apk", 0, apk.length())) {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        // fsync before the streams close, so the bytes are on disk before commit.
        session.fsync(out);
      } catch (Exception e) { session.abandon(); throw e; }   // no staged session is left behind
      // streams are closed before the session is committed
      Intent cb = new Intent(c, InstallReceiver.class).setAction(ACTION_STATUS);
      // Request code 7 with FLAG_UPDATE_CURRENT reuses one PendingIntent. From S it must be
      // mutable so the installer can add its status extras.
      PendingIntent pi = PendingIntent.getBroadcast(c, 7, cb,
          PendingIntent.FLAG_UPDATE_CURRENT
          | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
      session.commit(pi.getIntentSender());
    }
  }
}
