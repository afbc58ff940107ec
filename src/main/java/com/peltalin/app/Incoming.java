package com.peltalin.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Signals from the outside world into the app (share sheet, deep links),
 * plus small device helpers the page asks for (screen on, vibration).
 */
final class Incoming {

    private Incoming() {}

    /**
     * Our host, with or without www, followed by any non-space characters.
     */
    private static final Pattern OUR_LINK =
            Pattern.compile("https://(?:www\\.)?peltalin\\.com\\S*", Pattern.CASE_INSENSITIVE);

    /**
     * An intent the user received from "send to app":
     * shared text/link → a URL we'll open on the website.
     * Returns null when it's not something we know how to handle.
     */
    static String url(Intent in) {
        if (in == null) return null;
        if (Intent.ACTION_SEND.equals(in.getAction())) {
            CharSequence cs = in.getCharSequenceExtra(Intent.EXTRA_TEXT);
            String text = cs == null ? "" : cs.toString().trim();
            if (text.isEmpty()) return null;
            // If the text is one of our links → open it normally.
            Matcher m = OUR_LINK.matcher(text);
            // Counts as a link only if, with the link removed, fewer than 3 characters remain (for
            // example trailing punctuation). Otherwise it's passed on as text.
            if (m.find() && text.replace(m.group(), "").trim().length() < 3) {
                Uri u = Uri.parse(m.group());
                if (AppActivity.isOurPage(u)) return AppActivity.onWww(u);
            }
            // Arbitrary text — hand it to the site.
            if (text.length() > 3000) text = text.substring(0, 3000);
            return "https://www.peltalin.com/?source=android&a=paste&t=" + Uri.encode(text);
        }
        Uri d = in.getData();
        if (d != null && AppActivity.isOurPage(d)) return AppActivity.onWww(d);
        return null;
    }

    /** Keep the screen on while the page asks. */
    static void keepScreen(final Activity a, final boolean on) {
        // Window flags may only be changed on the UI thread.
        a.runOnUiThread(() -> {
            if (on) a.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else a.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    /** Short buzz on the phone — gentle feedback. */
    static void buzz(Context c, int ms) {
        try {
            // Clamped to 10–300 ms: 1000 becomes 300, 0 becomes 10.
            int d = Math.max(10, Math.min(ms, 300));
            Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createOneShot(d, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(d);
            }
        } catch (Exception ignored) {}
    }
}
