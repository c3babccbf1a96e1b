/*
 * Launches MainActivity the same way AppTest does, but asserts nothing. It prints the activity's
 * class and title, the URL the WebView loaded, the class registered under each JavaScript
 * interface name, and the player's starting state JSON.
 */
package com.fenbeno.jota;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as a launcher does: MainActivity under Robolectric, which stands in for the
 * device, and prints what the started app holds. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launchMainActivity() {
        // Must come before the activity is built, or the bridge finds no WebView package and media
        // has no length.
        AndroidHost.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView page = shadowOf(webView);
        System.out.println("Started " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        System.out.println("WebView loaded: " + page.getLastLoadedUrl());
        for (String name : new String[]{"NativePlayer", "AudioBridge"}) {
            // If a name has no registered interface, this line throws and the run fails.
            System.out.println("JavaScript interface " + name + ": " + page.getJavascriptInterface(name).getClass().getName());
        }
        MainActivity.NativePlayer player = (MainActivity.NativePlayer) page.getJavascriptInterface("NativePlayer");
        System.out.println("NativePlayer.getState(): " + player.getState());
    }
}
