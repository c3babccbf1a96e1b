/*
 * Gives Robolectric the two things MainActivity needs from a device: an installed WebView package,
 * and a fixed length and preparation delay for every media source.
 */
package com.fenbeno.jota;

import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * The part of the run that a device plays and Robolectric leaves out: an installed WebView package,
 * which Capacitor's Bridge reads, and what each media file holds (length and preparation delay).
 */
final class AndroidHost {
    /**
     * Every source reports this length, so the tests expect a duration of 3.0 seconds, and idling
     * this long plays one song to completion.
     */
    static final int SONG_MS = 3000;

    private AndroidHost() {}

    /**
     * Must run before MainActivity is built, as AppTest.launch and Start do.
     */
    static void prepare() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The provider ignores the source and gives the same length to every path. The zero delay
        // lets preparation finish without moving the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
    }
}
