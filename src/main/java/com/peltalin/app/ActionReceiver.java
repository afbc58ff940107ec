package com.peltalin.app;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * מקבל את כפתורי "סמן כנקרא" / "הוסף לרשימה" של התראות הפעמון, וכן תשובה או סימון כנקרא
 * מתוך התראת הצ'אט, בלי לפתוח את האפליקציה.
 */
public class ActionReceiver extends BroadcastReceiver {

    /**
     * Bell buttons only touch notifications and prefs, so they finish on the main thread; only the
     * reply and read actions need network and go async.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context is used because the work outlives this onReceive call.
        final Context app = context.getApplicationContext();
        // כפתורי פעמון מטופלים מיד, בלי goAsync()
        if (BellActions.ACTION_READ.equals(intent.getAction())
                || BellActions.ACTION_ADD.equals(intent.getAction())) {
            BellActions.handle(app, intent);
            return;
        }
        // שאר הפעולות (תשובה / סימון כנקרא) רצות ברקע
        final PendingResult pending = goAsync();
        final String action = intent.getAction();
        // The reply text is read here, before the thread starts, and the thread only uses the
        // copy.
        Bundle rin = RemoteInput.getResultsFromIntent(intent);
        final CharSequence reply = rin == null ? null : rin.getCharSequence(Inbox.KEY_REPLY);
        new Thread(() -> {
            try {
                String token = Inbox.token(app);
                if (Inbox.ACTION_REPLY.equals(action) && reply != null && reply.toString().trim().length() > 0) {
                    String resp = CheckJob.post(CheckJob.SB_URL + "/rest/v1/rpc/app_inbox_reply", new JSONObject()
                            .put("p_token", token).put("p_body", reply.toString().trim()).toString());
                    // A send counts as successful only when the response object says "ok": true.
                    if (new JSONObject(resp).optBoolean("ok")) {
                        Inbox.show(app, new ArrayList<>(Inbox.load(app)), reply.toString().trim()); // מציג את התשובה שנשלחה
                        // The sent reply stays visible for 2.5 seconds before the chat
                        // notification is cleared.
                        Thread.sleep(2500);
                        Inbox.clear(app);
                    } else {
                        Notifier.showUrl(app, Notifier.CH_GENERAL, 6651,
                                "⚠️ התשובה לא נשלחה",
                                "פותחים את האפליקציה וכותבים בצ'אט",
                                Inbox.CHAT_URL);
                    }
                } else if (Inbox.ACTION_READ.equals(action)) {
                    Inbox.markRead(app);
                }
            } catch (Exception ignored) {
                // כשל בשליחת תשובה: מודיעים למשתמש; בשאר הפעולות נבלע בשקט
                if (Inbox.ACTION_REPLY.equals(action)) {
                    Notifier.showUrl(app, Notifier.CH_GENERAL, 6651,
                            "⚠️ התשובה לא נשלחה", "אין אינטרנט? פותחים את האפליקציה וכותבים בצ'אט",
                            Inbox.CHAT_URL);
                }
            } finally {
                // Always called, even after an exception, so the async broadcast is completed.
                pending.finish();
            }
        }, "yam-action").start();
    }
}
