package com.peltalin.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping every script the app evaluates (the page's side of the bridge). */
@Implements(WebView.class)
public class JsLog extends ShadowWebView {
    static final List<String> all = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> cb) {
        all.add(script);
        super.evaluateJavascript(script, cb);
    }
}
