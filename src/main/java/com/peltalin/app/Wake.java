package com.peltalin.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarm heartbeat: re-arms itself every EVERY ms, keeps CheckJob scheduled,
 * and runs the same check a running app makes when it can claim one.
 */
public class Wake extends BroadcastReceiver {
  static final String ACTION = "com.peltalin.app.WAKE";
  static final long EVERY = 15 * 60 * 1000L;

  static void arm(Context c) {
    try {
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      PendingIntent pi = PendingIntent.getBroadcast(c, 6702,
          new Intent(c, Wake.class).setAction(ACTION),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // This alarm fires once and may fire in Doze. Request code 6702 with FLAG_UPDATE_CURRENT
      // replaces any pending alarm instead of adding another.
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + EVERY, pi);
    } catch (Exception ignored) { /* alarm unavailable — the CheckJob schedule remains */ }
  }

  @Override public void onReceive(Context ctx, Intent i) {
    Context c = ctx.getApplicationContext();
    arm(c);                       // every wake arms the next
    CheckJob.schedule(c);         // keep the job schedule alive too
    // Runs only when the claim succeeds, so it does not repeat a check already claimed elsewhere.
    if (!CheckJob.claim(c)) return;
    // goAsync keeps the broadcast alive while the thread works. finish() is always reached because
    // exceptions are swallowed.
    final PendingResult pr = goAsync();
    new Thread(() -> {
      try { CheckJob.run(c); } catch (Exception ignored) {}
      pr.finish();
    }, "app-wake").start();
  }
}
