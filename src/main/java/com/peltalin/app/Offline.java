package com.peltalin.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * The offline snapshot shipped in assets/offline/: served in place of our pages while the
 * site can't be reached.
 */
final class Offline {
    static final String DIR = "offline";

    private Offline() {}

    /** True when the snapshot's index.html is in the app's assets. */
    static boolean has(Context c) {
        try (InputStream in = c.getAssets().open(DIR + "/index.html")) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The snapshot file for a page of ours; null for anything else or a file it lacks. */
    static WebResourceResponse serve(Context c, Uri u) {
        if (!AppActivity.isOurPage(u)) return null;
        String p = u.getPath() == null ? "/" : u.getPath();
        if (p.contains("..")) return null;
        // "/" or a path with no file name gives that folder's index.html
        String last = p.substring(p.lastIndexOf('/') + 1);
        if (!last.contains(".")) p = (p.endsWith("/") ? p : p + "/") + "index.html";
        String name = DIR + p;
        try {
            InputStream in = c.getAssets().open(name);
            String mime = URLConnection.guessContentTypeFromName(name);
            if (mime == null) mime = "application/octet-stream";
            return new WebResourceResponse(mime, mime.startsWith("text/") ? "UTF-8" : null, in);
        } catch (IOException e) {
            return null;
        }
    }
}
