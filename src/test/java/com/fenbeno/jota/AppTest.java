/*
 * Base class for the app tests. Each test starts with MainActivity launched, and with the player
 * and bridge read off its WebView. Each test ends by destroying whatever was run and putting back
 * the language, theme, mode and artwork that tests change. Work posted to the main looper runs
 * only when a helper idles it, so tests call idle or idleFor after each action. Page effects are
 * read from the scripts that PageScripts records. Private player fields are read by reflection.
 * Intents the app starts reach one service controller only when service() is called.
 */
package com.fenbeno.jota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity as a launcher does and reaches the player and the bridge the way the page
 * does: through the objects registered on the WebView. What the player sends back is read from the
 * WebView, and the service is run with the intents that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * A three-entry comma-separated queue; for example, playQueue with idx 1 splits it and plays
     * nanas/nana-2.wav.
     */
    static final String SONGS = "nanas/nana-1.wav,nanas/nana-2.wav,nanas/nana-3.wav";

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> activity;
    WebView webView;
    MainActivity.NativePlayer player;
    MainActivity.AudioBridge bridge;
    /**
     * Created from the first started intent and then reused, so every later intent goes to the
     * same service instance.
     */
    private ServiceController<AudioService> service;
    private int startId;

    @Before
    public void launch() {
        AndroidHost.prepare();
        // setup() takes the activity through create, start and resume, which registers the
        // JavaScript interfaces.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        bind();
    }

    /**
     * Must be called again after recreating the activity, because the fields would otherwise still
     * point at the old WebView.
     */
    void bind() {
        webView = activity.get().getBridge().getWebView();
        // The objects are read from the shadow that recorded the app's addJavascriptInterface
        // calls, which is how the page would reach them by name.
        player = (MainActivity.NativePlayer) shadowOf(webView).getJavascriptInterface("NativePlayer");
        bridge = (MainActivity.AudioBridge) shadowOf(webView).getJavascriptInterface("AudioBridge");
    }

    @After
    public void finish() {
        // This is null unless the test called service().
        if (service != null) service.destroy();
        // Skipped when the test has already finished and destroyed the activity itself.
        if (!activity.get().isDestroyed()) {
            activity.get().finish();
            activity.pause().stop().destroy();
        }
        // The player, AudioService's mode and the static artwork outlive a single test, so these
        // values are reset here to keep one test from leaking into the next.
        player.setLang("es");
        player.setTheme("night");
        AudioService.setMode("sequence");
        AudioService.artworkBitmap = null;
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Moves the clock forward and runs everything that falls due in between. The 250 ms time
     * updates and song completions depend on this clock.
     */
    void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Every script sent to the page so far. */
    List<String> page() { return ((PageScripts) Shadow.extract(webView)).sent; }

    boolean pageGot(String call) { return page().stream().anyMatch(s -> s.contains(call)); }

    JSONObject state() throws JSONException { return new JSONObject(player.getState()); }

    /**
     * The queue, mode and index are set before play, so that a completion advances through this
     * queue. The idle lets preparation finish so that playback starts.
     */
    void playQueue(String mode, int idx) {
        player.setAutoSongs(SONGS);
        player.setAutoMode(mode);
        player.setAutoIdx(idx);
        player.play(SONGS.split(",")[idx]);
        idle();
    }

    MediaPlayer mediaPlayer() { return ReflectionHelpers.getField(player, "mp"); }

    float mediaVolume() { return shadowOf(mediaPlayer()).getLeftVolume(); }

    boolean wakeLockHeld() { return ReflectionHelpers.<PowerManager.WakeLock>getField(player, "wakeLock").isHeld(); }

    /** Runs AudioService with each intent that the app has started since the last call. */
    AudioService service() {
        Intent intent;
        // Drains every intent started since the last call. The first intent also runs onCreate,
        // and each intent gets the next startId.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(AudioService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Callers must have caused at least one start before the first call, or there is no
        // controller to read.
        return service.get();
    }

    /**
     * Goes through service() first, so pending intents such as UPDATE are handled before the last
     * foreground notification is read.
     */
    Notification notification() { return shadowOf(service()).getLastForegroundNotification(); }

    static String title(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(); }
}
