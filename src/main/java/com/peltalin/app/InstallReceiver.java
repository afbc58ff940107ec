package com.peltalin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

/**
 * Receives the PackageInstaller result of an install.
 *
 * When the system needs the user's confirmation (STATUS_PENDING_USER_ACTION),
 * the confirmation dialog from the extra INTENT is launched; if that fails,
 * a notification offers it instead. Every outcome is reported to the page.
 */
public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent in) {
        // A missing status reads as STATUS_FAILURE and ends up reported as an error.
        int status = in.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = extraIntent(in);
            // Without a confirmation intent, nothing is launched or reported.
            if (confirm == null) return;
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppActivity live = AppActivity.current;
            try {
                // Prefers the live activity, which needs no new task. Otherwise the receiver's
                // context launches it with NEW_TASK.
                if (live != null && !live.isFinishing()) live.startActivity(confirm);
                else c.startActivity(confirm);
            } catch (Exception e) {
                // Couldn't open the confirmation → offer it via notification.
                Notifier.show(c, Notifier.CH_UPDATES, 9001,
                        "🔄 העדכון מוכן להתקנה",
                        "לוחצים כאן ואז \"עדכון\"",
                        confirm);
            }
            // Reported whether the dialog opened or the notification fallback was used.
            AppActivity.report("confirm", 100, "");
            return;
        }

        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                AppActivity.report("done", 100, "");
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                // The user dismissed the dialog.
                AppActivity.report("cancel", 0, "");
                break;
            default:
                String msg = in.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                AppActivity.report("error", 0, "install_" + status + (msg != null ? ": " + msg : ""));
                break;
        }
    }

    @SuppressWarnings("deprecation")
    static Intent extraIntent(Intent in) {
        if (Build.VERSION.SDK_INT >= 33) {
            // Typed getter on API 33+. The untyped one is deprecated there.
            return in.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }
        return in.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
