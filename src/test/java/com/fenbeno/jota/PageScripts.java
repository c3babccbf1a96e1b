/*
 * Replaces Robolectric's WebView shadow so that every script passed to evaluateJavascript is kept
 * in order; AppTest.page reads this list and tests may clear it.
 */
package com.fenbeno.jota;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script that the app sends its page; Robolectric's own WebView keeps only the last. */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {
    final List<String> sent = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The base shadow still records the call, so its last-script behaviour is kept.
        super.evaluateJavascript(script, callback);
        sent.add(script);
    }
}
