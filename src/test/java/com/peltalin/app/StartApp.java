package com.peltalin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.peltalin.stubs.Stub;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: the app launched as a launcher launches it, under Robolectric (its host here), with the
 * stub servers up and seeded from stubs/seed.json. Its name keeps it out of the normal test run:
 * mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        Stub.start();
        try {
            Stub.seed(new File("stubs/seed.json"));
            Context c = Page.app();
            Page.allowNotifications();   // as the user allows them
            // The entry may be an activity-alias, so both its name and targetActivity are printed;
            // starting by that name follows whichever alias is enabled.
            ResolveInfo launcher = c.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(c.getPackageName()), 0);
            System.out.println("launcher entry: " + launcher.activityInfo.name + " -> " + launcher.activityInfo.targetActivity);
            AppActivity a = Page.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(c.getPackageName(), launcher.activityInfo.name));
            System.out.println("WebView loaded: " + shadowOf(a.web).getLastLoadedUrl());
            System.out.println("JS interface YamApp: " + shadowOf(a.web).getJavascriptInterface("YamApp"));
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            System.out.println("pending job: " + js.getPendingJob(CheckJob.JOB_ID));
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
            System.out.println("Wake alarm: " + shadowOf(alarm.operation).getSavedIntent().getAction() + " at " + alarm.triggerAtTime);

            Page.bridge(a).releaseCheck();
            // Polls until the page is told about the release, so the latest script printed next is
            // that answer.
            Page.waitFor(() -> Page.told("yamNat66(\"release\""));
            System.out.println("page told: " + JsLog.all.get(JsLog.all.size() - 1));
            CheckJob.run(c);   // the background check, as the job runs it
            System.out.println(CheckJob.quiet(CheckJob.il()) ? "background check: quiet hours, nothing shown" : "background check done");
            for (Notification n : shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
        } finally {
            Stub.stop();
        }
    }
}
