/*
 * Hosts a Capacitor web app and gives its JavaScript two native objects: a music player built on
 * one MediaPlayer, and a bridge for mail, the foreground audio service and battery settings. The
 * player is kept in a static field, so it survives activity recreation. Each new activity rebinds
 * it to its WebView, and only a finishing activity releases it. Commands from JS and from the
 * notification (AudioService.PlaybackController) are posted to a main-thread Handler, which orders
 * loading, pausing and track advances on one Looper. Results go back to the page through
 * window._native* callbacks and to the notification through AudioService.notifyState. Track order
 * (sequence, shuffle, loop) is chosen natively, so songs keep advancing while the page is in the
 * background.
 */
package com.fenbeno.jota;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MainActivity extends BridgeActivity {

    /**
     * The activity's handle on the shared player; cleared in onDestroy so a destroyed activity no
     * longer drives it.
     */
    private NativePlayer nativePlayer;
    private WebView webView;
    private static final String TAG = "JotaAudio";
    // Player compartido — sobrevive a recreaciones de la activity. Se libera solo cuando la activity termina.
    private static NativePlayer sharedPlayer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ── WebView: debugging desactivado ──
        WebView.setWebContentsDebuggingEnabled(false);
        // If the bridge has no WebView, no interfaces are registered and nativePlayer stays null,
        // so onResume and onDestroy skip all player work.
        webView = getBridge().getWebView();
        if (webView != null) {
            Log.d(TAG, "[onCreate] player existente=" + (sharedPlayer != null));
            // Reuses the static player when the activity is recreated, so playback and the
            // AudioService controller registration carry over. A new one is built only on first
            // launch or after a finishing activity released the old one.
            if (sharedPlayer == null) sharedPlayer = new NativePlayer(getApplicationContext());
            nativePlayer = sharedPlayer;
            nativePlayer.attachWebView(webView);  // rebind al nuevo WebView tras recrear activity
            // Each object becomes a window global under the given name; only methods annotated
            // @JavascriptInterface can be called from the page.
            webView.addJavascriptInterface(new AudioBridge(), "AudioBridge");
            webView.addJavascriptInterface(nativePlayer, "NativePlayer");
        }
        // ── Android 13+: pedir permiso de notificaciones para el foreground service ──
        requestNotificationPermission();
    }

    private void requestNotificationPermission() {
        // Only API 33+ needs the runtime grant for the service notification. The app itself never
        // reads the result for request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume, so screenshots and recording of this window are allowed.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
            // On Android 12+ the WebView and each ancestor up the chain are marked for scroll
            // capture; the loop stops at the first parent that is not a View.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                webView.setScrollCaptureHint(View.SCROLL_CAPTURE_HINT_INCLUDE);
                View current = (View) webView.getParent();
                while (current != null) {
                    current.setScrollCaptureHint(View.SCROLL_CAPTURE_HINT_INCLUDE);
                    ViewParent parent = current.getParent();
                    current = (parent instanceof View) ? (View) parent : null;
                }
            }
        }
        // Lets the player restart its time updates and push a full state sync to the page now that
        // it is visible again.
        if (nativePlayer != null) nativePlayer.onScreenOn();
    }

    @Override
    public void onPause() {
        // Playback is not touched when the activity pauses.
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (nativePlayer != null) {
            // Detaching first turns any later evalJs call into a no-op instead of targeting a
            // WebView that is being destroyed.
            nativePlayer.detachWebView();
            // Solo destruir el player cuando la activity muere de verdad (no por rotación)
            if (isFinishing()) {
                nativePlayer.release();
                // Clearing the static lets the next onCreate build a fresh player, since this
                // one's MediaPlayer is gone.
                sharedPlayer = null;
            }
        }
        nativePlayer = null;
        super.onDestroy();
    }

    // ── Reproductor nativo ──────────────────────────────────────────────────
    static class NativePlayer implements AudioService.PlaybackController {

        /**
         * The application context, not the activity, so the long-lived player does not keep a
         * destroyed activity reachable.
         */
        private final Context appContext;
        private volatile WebView webView;       // null cuando la activity está inactiva (background)
        /**
         * One MediaPlayer is reused for every song through reset(); it is null only after
         * release().
         */
        private MediaPlayer mp;
        private final AudioManager audioManager;
        /**
         * Held while a song plays or loads. It is acquired with a 6-hour timeout in play, resume
         * and onPlayPause. It is released on pause, end of list, error and permanent focus loss.
         */
        private final PowerManager.WakeLock wakeLock;
        private AudioFocusRequest focusRequest;
        private AudioManager.OnAudioFocusChangeListener focusListener;
        private final AudioAttributes audioAttributes;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Random rand = new Random();
        private float volume = 0.8f;       // volumen aplicado al MediaPlayer
        private float userVolume = 0.8f;   // volumen del usuario (para duck y restore)
        /**
         * Length in seconds of the current track, set in onPrepared; it keeps the previous track's
         * value until the next prepare completes.
         */
        private float duration = 0;
        /**
         * True only between onPrepared and the next reset, completion, error or release; it guards
         * the MediaPlayer calls that need a prepared player.
         */
        private boolean prepared = false;
        private volatile boolean cargando = false;  // true mientras prepareAsync() en vuelo
        private Runnable timeUpdater;
        /**
         * Raised by every play() call on the caller's thread. Each completion listener captures
         * its own value and auto-advances only if no newer play was requested.
         */
        private volatile int playVersion = 0;

        // Lang compartido — se actualiza desde JS vía setLang()
        private static volatile String currentLang = "es";
        // Tema compartido — true=noche, false=día — se actualiza desde JS vía setTheme()
        private static volatile boolean isNightTheme = true;

        // Auto-play config
        private String[] autoSongs = null;
        /**
         * Any value other than these three makes getAutoNext return -1.
         */
        private String autoMode = "sequence"; // 'sequence'|'shuffle'|'loop'
        /**
         * Index into autoSongs of the current song, or -1 before one is chosen; playCurrent checks
         * its range before use.
         */
        private int autoIdx = -1;
        /**
         * Holds a permutation of 0..n-1. shuffleQueueIdx points at the entry last handed out, so
         * the first getAutoNext after a rebuild returns entry 1.
         */
        private int[] shuffleQueue = null;
        private int shuffleQueueIdx = 0;

        /**
         * Order matters: audioAttributes must exist before setupAudioFocus and initPlayer use it,
         * and registering as AudioService.playbackController comes last, once the object is fully
         * built.
         */
        NativePlayer(Context context) {
            appContext = context;
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, so MediaPlayer
            // callbacks and auto-advance still run.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jota:audio");
            wakeLock.setReferenceCounted(false); // un solo acquire/release, sin contador
            setupAudioFocus();
            initPlayer();
            loadArtwork();
            AudioService.playbackController = this;
        }

        /**
         * Decodes the current theme's PNG into AudioService.artworkBitmap. With inSampleSize 4, a
         * 1024×1024 image decodes to 256×256. On any failure the previous bitmap stays and only a
         * log line is written.
         */
        private void loadArtwork() {
            try {
                String assetPath = isNightTheme
                    ? "public/assets/jota-player-noche.png"
                    : "public/assets/jota-player-siestita.png";
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 4; // reduce a 1/4: suficiente para notificación, ahorra RAM
                InputStream is = appContext.getAssets().open(assetPath);
                AudioService.artworkBitmap = BitmapFactory.decodeStream(is, null, opts);
                is.close();
            } catch (Exception e) {
                Log.e(TAG, "[loadArtwork] error: " + e.getMessage());
            }
        }

        /**
         * Only the activity calls these; while detached, evalJs drops every script.
         */
        void attachWebView(WebView wv) { webView = wv; }
        void detachWebView() { webView = null; }

        /**
         * Copies the volatile field into a local, so a detach racing with this call cannot null it
         * between the check and the post. The script runs later on the main thread and its result
         * is discarded.
         */
        private void evalJs(final String js) {
            WebView wv = webView;
            if (wv == null) return;
            handler.post(() -> wv.evaluateJavascript(js, null));
        }

        // ── Audio Focus ───────────────────────────────────────────────────
        private void setupAudioFocus() {
            // On a duck it lowers to a fifth of userVolume. A transient loss pauses; a permanent
            // loss pauses and gives everything up. A gain restores full volume and restarts a
            // stopped prepared track.
            focusListener = focusChange -> {
                    Log.d(TAG, "[focus] change=" + focusChange + " prepared=" + prepared);
                    // With userVolume 0.8 the duck sets 0.16 on both channels; the GAIN branch
                    // sets 0.8 again.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        // Llamada o notificación → bajar al 20% del volumen del usuario
                        if (prepared) try { mp.setVolume(userVolume * 0.2f, userVolume * 0.2f); } catch (IllegalStateException ignored) {}
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        // Otro audio (música, vídeo) → pausar
                        pauseForFocusLoss();
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        // Perdida total → pausar y abandonar
                        pauseForFocusLoss();
                        // After a permanent loss, focus and the wake lock are given up, as no GAIN
                        // callback is expected. The next play or resume takes both again.
                        abandonFocus();
                        releaseWakeLock();
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        // Volvemos a tener foco → restaurar volumen; reanudar si está pausado
                        if (prepared) try {
                            // Any prepared but stopped track is started here, so a GAIN also
                            // resumes playback that pauseForFocusLoss stopped.
                            mp.setVolume(userVolume, userVolume);
                            if (!mp.isPlaying()) {
                                mp.start();
                                startTimeUpdater();
                                evalJs("window._nativePlaying&&window._nativePlaying()");
                                AudioService.notifyState(appContext, null, null, true);
                            }
                        } catch (IllegalStateException ignored) {}
                    }
                };
            // On API 26+ one request object is built here and reused for every request and
            // abandon. Older versions pass the listener directly in requestFocus and abandonFocus.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setOnAudioFocusChangeListener(focusListener, handler)
                        .build();
            }
        }

        /**
         * Anything other than GRANTED returns false, and every caller then returns without
         * starting playback.
         */
        private boolean requestFocus() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return audioManager.requestAudioFocus(focusRequest)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
            return audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Any exception is swallowed, so pause, end-of-list and release paths never fail here,
         * even when focus was already abandoned.
         */
        private void abandonFocus() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                } else {
                    audioManager.abandonAudioFocus(focusListener);
                }
            } catch (Exception ignored) {}
        }

        /**
         * Unlike pause(), this keeps focus and the wake lock, so a later GAIN can resume the
         * track. It does nothing when the track is not playing.
         */
        private void pauseForFocusLoss() {
            if (prepared) try {
                if (mp.isPlaying()) {
                    mp.pause();
                    stopTimeUpdater();
                    evalJs("window._nativePaused&&window._nativePaused()");
                    AudioService.notifyState(appContext, null, null, false);
                }
            } catch (IllegalStateException ignored) {}
        }

        // ── Player init ───────────────────────────────────────────────────
        private void initPlayer() {
            // Listeners set here persist across reset(); only the completion listener is replaced
            // per track, in play().
            mp = new MediaPlayer();
            mp.setAudioAttributes(audioAttributes);
            // Makes MediaPlayer hold its own partial wake lock while playing; play() sets it again
            // after each reset.
            mp.setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK);
            mp.setOnPreparedListener(player -> {
                // getDuration is in milliseconds, so 183500 becomes 183.5 seconds.
                duration = player.getDuration() / 1000f;
                prepared  = true;
                cargando  = false;
                // Playback starts as soon as preparation finishes, so one play() call is enough to
                // hear a song.
                player.setVolume(userVolume, userVolume);
                player.start();
                startTimeUpdater();
                evalJs("window._nativePlaying&&window._nativePlaying()");
                AudioService.notifyState(appContext, null, null, true);
            });
            // After a seek, the notification is refreshed with the player's actual playing flag;
            // if isPlaying throws, it reports not playing.
            mp.setOnSeekCompleteListener(player -> {
                boolean playing = false;
                try { playing = player.isPlaying(); } catch (IllegalStateException ignored) {}
                AudioService.notifyState(appContext, null, null, playing);
            });
            // Clears loading and prepared state so sonando() reports idle. The reset returns the
            // player to idle for the next play().
            mp.setOnErrorListener((player, what, extra) -> {
                Log.e(TAG, "MediaPlayer error: what=" + what + " extra=" + extra);
                prepared = false;
                cargando = false;
                stopTimeUpdater();
                releaseWakeLock();
                AudioService.notifyState(appContext, null, null, false);
                try { player.reset(); } catch (Exception ignored) {}
                return true; // true = no llames a onCompletion
            });
        }

        // ── Title helper ──────────────────────────────────────────────────
        @JavascriptInterface
        public void setLang(String lang) {
            // A null language falls back to "es"; unknown codes are stored as given, and
            // buildSongTitle maps them to "Nana".
            currentLang = (lang != null) ? lang : "es";
            // The notification title is refreshed only when a song index is known.
            if (autoIdx >= 0) {
                String title = buildSongTitle(autoIdx);
                AudioService.notifyState(appContext, title, null, sonando());
            }
        }

        @JavascriptInterface
        public void setTheme(String theme) {
            // Any value other than "day", including null, selects the night artwork.
            isNightTheme = !"day".equals(theme);
            loadArtwork(); // recarga el PNG correcto
            // Re-notifies AudioService right after the bitmap swap, passing null title and artist
            // and the current playing state.
            AudioService.notifyState(appContext, null, null, sonando());
        }

        /** true si hay audio reproduciéndose o preparándose (evita apagar el foreground service mientras prepara) */
        private boolean sonando() {
            // Reports activity while a prepare is in flight, even though isPlaying is still false
            // then.
            if (cargando) return true;
            try { return prepared && mp != null && mp.isPlaying(); } catch (IllegalStateException ignored) { return false; }
        }

        /**
         * For language "fr" and idx 2 this returns "Berceuse 3"; the map is rebuilt on every call.
         */
        private String buildSongTitle(int idx) {
            Map<String, String> titles = new HashMap<>();
            titles.put("eu", "Sehaska-kanta");
            titles.put("es", "Nana");
            titles.put("ca", "Cançó de bressol");
            titles.put("en", "Lullaby");
            titles.put("fr", "Berceuse");
            titles.put("de", "Wiegenlied");
            titles.put("it", "Ninna nanna");
            titles.put("pt", "Canção de embalar");
            titles.put("ja", "子守歌");
            titles.put("zh", "摇篮曲");
            String name = titles.containsKey(currentLang) ? titles.get(currentLang) : "Nana";
            return name + " " + (idx + 1);
        }

        // ── Auto-play config ──────────────────────────────────────────────
        @JavascriptInterface
        public void setAutoSongs(final String pathsCsv) {
            // Posted so the list change is ordered with play() and completion on the same Looper.
            // Null or empty gives zero songs, which makes getAutoNext return -1 and onNext and
            // onPrev do nothing. "a.mp3, b.mp3" splits into "a.mp3" and " b.mp3", because nothing
            // is trimmed. The old shuffle queue is dropped because its indices may not fit the new
            // length.
            handler.post(() -> {
                autoSongs = (pathsCsv == null || pathsCsv.isEmpty()) ? new String[0] : pathsCsv.split(",");
                shuffleQueue = null;
                Log.d(TAG, "[setAutoSongs] " + autoSongs.length + " canciones");
            });
        }

        @JavascriptInterface
        public void setAutoMode(final String mode) {
            // Switching to shuffle reshuffles at once; AudioService.setMode receives the same
            // string.
            handler.post(() -> {
                autoMode = mode;
                if ("shuffle".equals(mode)) buildShuffleQueue();
                AudioService.setMode(mode);
                Log.d(TAG, "[setAutoMode] mode=" + mode);
            });
        }

        @JavascriptInterface
        public void setAutoIdx(final int idx) {
            // No range check here; playCurrent and onPrev work with whatever index is stored.
            handler.post(() -> {
                autoIdx = idx;
                Log.d(TAG, "[setAutoIdx] idx=" + idx);
            });
        }

        /**
         * An empty or missing list returns early and leaves shuffleQueue as it was. With n=3 the
         * loop swaps from index 2 down to 1, each time with a random j in [0, i].
         */
        private void buildShuffleQueue() {
            if (autoSongs == null || autoSongs.length == 0) return;
            int n = autoSongs.length;
            shuffleQueue = new int[n];
            for (int i = 0; i < n; i++) shuffleQueue[i] = i;
            // Fisher-Yates shuffle
            for (int i = n - 1; i > 0; i--) {
                int j = rand.nextInt(i + 1);
                int tmp = shuffleQueue[i]; shuffleQueue[i] = shuffleQueue[j]; shuffleQueue[j] = tmp;
            }
            shuffleQueueIdx = 0;
        }

        /**
         * Picks the next index by mode. Loop repeats the current index, or 0 if it is out of
         * range. Sequence wraps: with n=4, autoIdx 3 gives 0 and autoIdx -1 gives 0. Shuffle
         * consumes one queue entry per call.
         */
        private int getAutoNext() {
            if (autoSongs == null || autoSongs.length == 0) return -1;
            int n = autoSongs.length;
            switch (autoMode) {
                case "loop":
                    return (autoIdx >= 0 && autoIdx < n) ? autoIdx : 0;
                case "sequence":
                    return ((autoIdx >= 0 ? autoIdx : -1) + 1) % n;
                case "shuffle": {
                    if (shuffleQueue == null) buildShuffleQueue();
                    shuffleQueueIdx++;
                    // With n=3, a fresh queue hands out entries 1 and 2. The next call reaches 3,
                    // reshuffles and returns entry 0 of the new queue.
                    if (shuffleQueueIdx >= n) {
                        // Cola agotada → rebarajar
                        buildShuffleQueue();
                        shuffleQueueIdx = 0;
                    }
                    return shuffleQueue[shuffleQueueIdx];
                }
            }
            return -1; // mode desconocido
        }

        // ── Lógica de auto-play ───────────────────────────────────────────
        @JavascriptInterface
        public void play(final String assetPath) {
            // The version is raised before posting, so a completion listener from the previous
            // track already sees the mismatch, even before this runnable runs.
            final int myVersion = ++playVersion;
            Log.d(TAG, "[play] path=" + assetPath + " v=" + myVersion);
            handler.post(() -> {
                try {
                    // Stopping the updater and resetting first returns the player to idle, which
                    // setDataSource requires; any prepare still in flight is dropped.
                    prepared = false;
                    stopTimeUpdater();
                    mp.reset();
                    mp.setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK);
                    // If focus is refused, the player is left idle with nothing loaded and no JS
                    // callback fires.
                    if (!requestFocus()) {
                        return;
                    }
                    if (!wakeLock.isHeld()) {
                        // 6 * 60 * 60 * 1000 = 21,600,000 ms; the lock lapses on its own after
                        // that even if no release happens.
                        wakeLock.acquire(6 * 60 * 60 * 1000L); // 6h máximo
                    }
                    // Paths are relative to public/ inside the APK assets. openFd only works on
                    // assets stored uncompressed; otherwise it throws IOException and the catch
                    // below handles it.
                    AssetFileDescriptor afd = appContext.getAssets().openFd("public/" + assetPath);
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mp.setOnCompletionListener(player -> {
                        stopTimeUpdater();
                        prepared = false;
                        Log.d(TAG, "[onCompletion] v=" + myVersion + "/" + playVersion + " autoMode=" + autoMode + " autoIdx=" + autoIdx);
                        if (myVersion != playVersion) return; // se pidió otra canción mientras sonaba
                        // In sequence mode with 5 songs and autoIdx 4, next is 0, so the list
                        // wraps; loop mode replays the same index.
                        int next = getAutoNext();
                        if (next >= 0 && autoSongs != null && next < autoSongs.length) {
                            autoIdx = next;
                            Log.d(TAG, "[onCompletion] avance automático → idx=" + next);
                            // The next play() raises playVersion, so this listener's version no longer
                            // matches after the advance.
                            play(autoSongs[next]);
                            // The page and notification are told immediately, while the new song
                            // is still loading.
                            evalJs("window._nativeSongChanged&&window._nativeSongChanged(" + next + ")");
                            AudioService.notifyState(appContext, buildSongTitle(next), null, true);
                        } else {
                            // With no next song (empty list or unknown mode), playback ends: wake
                            // lock and focus are released and the page gets _nativeEnded.
                            releaseWakeLock();
                            abandonFocus();
                            evalJs("window._nativeEnded&&window._nativeEnded()");
                            AudioService.notifyState(appContext, null, null, false);
                        }
                    });
                    // Marcar como cargando ANTES de prepareAsync para blindar el foreground service
                    cargando = true;
                    // prepareAsync returns at once; onPrepared later starts playback on the main
                    // thread.
                    mp.prepareAsync();
                    // Started on every play. Android expects a service started this way to call
                    // startForeground within a few seconds.
                    appContext.startForegroundService(new Intent(appContext, AudioService.class));
                    AudioService.notifyState(appContext, null, null, true);
                } catch (IOException | IllegalStateException e) {
                    // A missing asset or a bad player state clears loading and releases the wake
                    // lock; no JS callback fires.
                    Log.e(TAG, "[play] error: " + e.getMessage());
                    cargando = false;
                    releaseWakeLock();
                }
            });
        }

        @JavascriptInterface
        public void pause() {
            // A playing track is paused, and focus and the wake lock are given up. A track still
            // loading is reset instead. In every case without an exception, the page then receives
            // _nativePaused, even if nothing was playing.
            handler.post(() -> {
                try {
                    if (prepared && mp.isPlaying()) {
                        mp.pause();
                        stopTimeUpdater();
                        abandonFocus();
                        releaseWakeLock();
                        AudioService.notifyState(appContext, null, null, false);
                    } else if (cargando) {
                        // Still preparing: the reset drops the pending prepare so it cannot start.
                        mp.reset();
                        cargando = false;
                        abandonFocus();
                        releaseWakeLock();
                        AudioService.notifyState(appContext, null, null, false);
                    }
                    evalJs("window._nativePaused&&window._nativePaused()");
                } catch (IllegalStateException e) {
                    Log.e(TAG, "[pause] " + e.getMessage());
                }
            });
        }

        @JavascriptInterface
        public void resume() {
            // A paused prepared track restarts at full user volume. One already playing only
            // re-announces _nativePlaying. With nothing prepared, playCurrent reloads
            // autoSongs[autoIdx] from its start.
            handler.post(() -> {
                try {
                    if (prepared && !mp.isPlaying()) {
                        if (!requestFocus()) return;
                        if (!wakeLock.isHeld()) wakeLock.acquire(6 * 60 * 60 * 1000L);
                        mp.setVolume(userVolume, userVolume);
                        mp.start();
                        startTimeUpdater();
                        evalJs("window._nativePlaying&&window._nativePlaying()");
                        AudioService.notifyState(appContext, null, null, true);
                    } else if (prepared) {
                        evalJs("window._nativePlaying&&window._nativePlaying()");
                    } else {
                        playCurrent();
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "[resume] " + e.getMessage());
                }
            });
        }

        /**
         * Does nothing when there is no list or the index is out of range.
         */
        private void playCurrent() {
            if (autoSongs == null || autoIdx < 0 || autoIdx >= autoSongs.length) return;
            Log.d(TAG, "[playCurrent] idx=" + autoIdx);
            play(autoSongs[autoIdx]);
        }

        /**
         * Builds JSON by hand, for example
         * {"idx":2,"loaded":true,"playing":true,"mode":"shuffle","time":12.5,"duration":183.5,"volume":0.8};
         * volume reports userVolume.
         */
        private String stateJson() {
            boolean playing = false;
            float time = 0;
            try {
                if (prepared && mp != null) {
                    playing = mp.isPlaying();
                    time = mp.getCurrentPosition() / 1000f;
                }
            } catch (IllegalStateException ignored) {}
            return "{\"idx\":" + autoIdx +
                   ",\"loaded\":"  + prepared +
                   ",\"playing\":" + playing +
                   ",\"mode\":\""  + autoMode + "\"" +
                   ",\"time\":"    + time +
                   ",\"duration\":"+ duration +
                   ",\"volume\":"  + userVolume + "}";
        }

        /**
         * Runs on the JS bridge thread, not the handler, so it answers at once without waiting for
         * queued commands.
         */
        @JavascriptInterface
        public String getState() { return stateJson(); }

        @JavascriptInterface
        public void setVolume(final float v) {
            // The value is clamped at once: 1.5 becomes 1.0 and -0.2 becomes 0.0. The MediaPlayer
            // change is posted and skipped when no track is prepared.
            volume = Math.max(0f, Math.min(1f, v));
            handler.post(() -> {
                try { if (prepared) mp.setVolume(volume, volume); } catch (IllegalStateException ignored) {}
            });
        }

        @JavascriptInterface
        public void setUserVolume(final float v) {
            // userVolume is what start, resume, focus gain and onScreenOn apply again later.
            // Forwarding to setVolume keeps both fields equal.
            userVolume = Math.max(0f, Math.min(1f, v));
            Log.d(TAG, "[setUserVolume] " + userVolume);
            setVolume(userVolume); // aplica al MediaPlayer directamente
        }

        @JavascriptInterface
        public float getVolume() { return volume; }

        @JavascriptInterface
        public void seekTo(final float seconds) {
            handler.post(() -> {
                try {
                    // Seconds become truncated milliseconds, so 12.75 becomes 12750. Seeks sent
                    // while a track is loading are dropped.
                    if (prepared) mp.seekTo((int)(seconds * 1000));
                } catch (IllegalStateException ignored) {}
            });
        }

        @JavascriptInterface
        public float getCurrentTime() {
            // Called from the bridge thread; returns 0 when nothing is prepared or the player is
            // in a bad state.
            if (!prepared) return 0;
            try { return mp.getCurrentPosition() / 1000f; } catch (IllegalStateException e) { return 0; }
        }

        @JavascriptInterface
        public float getDuration() { return duration; }

        @JavascriptInterface
        public void setSongTitle(final String title) {
            // Posted, so the title reaches AudioService after any commands already queued.
            handler.post(() -> AudioService.notifyState(appContext, title, null, sonando()));
        }

        // ── PlaybackController ────────────────────────────────────────────
        @Override
        public void onPlayPause() {
            // Works as the notification toggle. With nothing prepared, it cancels a load in
            // progress through pause() (which posts again) or otherwise starts the current song.
            // With a prepared track, it mirrors pause() or resume().
            handler.post(() -> {
                if (!prepared) { if (cargando) pause(); else playCurrent(); return; }
                try {
                    if (mp.isPlaying()) {
                        mp.pause();
                        stopTimeUpdater();
                        abandonFocus();
                        releaseWakeLock();
                        evalJs("window._nativePaused&&window._nativePaused()");
                        AudioService.notifyState(appContext, null, null, false);
                    } else {
                        if (!requestFocus()) return;
                        if (!wakeLock.isHeld()) wakeLock.acquire(6 * 60 * 60 * 1000L);
                        mp.setVolume(userVolume, userVolume);
                        mp.start();
                        startTimeUpdater();
                        evalJs("window._nativePlaying&&window._nativePlaying()");
                        AudioService.notifyState(appContext, null, null, true);
                    }
                } catch (IllegalStateException ignored) {}
            });
        }

        @Override
        public void onSeekTo(long ms) {
            handler.post(() -> { try { if (prepared) mp.seekTo((int) ms); } catch (IllegalStateException ignored) {} });
        }

        @Override
        public long getPositionMs() {
            // -1 tells the caller there is no position; getDurationMs below answers 0 in the same
            // case, and 183.5 seconds becomes 183500.
            if (!prepared || mp == null) return -1L;
            try { return mp.getCurrentPosition(); } catch (IllegalStateException e) { return -1L; }
        }

        @Override
        public long getDurationMs() {
            return prepared ? (long)(duration * 1000) : 0;
        }

        @Override
        public void onScreenOff() {
            // Stops only the JS time updates; audio keeps playing.
            handler.post(this::stopTimeUpdater);
        }

        @Override
        public void onPrev() {
            Log.d(TAG, "[onPrev] ejecutando nativamente");
            // Always steps back in list order, whatever the mode, and wraps from index 0 or -1 to
            // the last song; with 5 songs and autoIdx 0 it plays index 4.
            handler.post(() -> {
                if (autoSongs == null || autoSongs.length == 0) return;
                int prev = autoIdx - 1;
                if (prev < 0) prev = autoSongs.length - 1;
                autoIdx = prev;
                play(autoSongs[prev]);
                evalJs("window._nativeSongChanged&&window._nativeSongChanged(" + prev + ")");
                AudioService.notifyState(appContext, buildSongTitle(prev), null, true);
            });
        }

        @Override
        public void onNext() {
            Log.d(TAG, "[onNext] ejecutando nativamente");
            // Uses the mode's choice. In loop mode Next replays the current song. The +1 fallback
            // applies only to an unknown mode, since the list was checked for emptiness first.
            handler.post(() -> {
                if (autoSongs == null || autoSongs.length == 0) return;
                int next = getAutoNext();
                if (next < 0) next = (autoIdx + 1) % autoSongs.length;
                autoIdx = next;
                play(autoSongs[next]);
                evalJs("window._nativeSongChanged&&window._nativeSongChanged(" + next + ")");
                AudioService.notifyState(appContext, buildSongTitle(next), null, true);
            });
        }

        @Override
        public void onCycleMode() {
            Log.d(TAG, "[onCycleMode] ejecutando nativamente");
            // Cycles sequence → shuffle → loop → sequence; an unknown mode resets to sequence.
            // Entering shuffle here does not rebuild the queue; getAutoNext builds it lazily if it
            // is missing.
            handler.post(() -> {
                String[] modes = {"sequence", "shuffle", "loop"};
                int j = -1;
                for (int k = 0; k < modes.length; k++) if (modes[k].equals(autoMode)) { j = k; break; }
                String nextMode = (j < 0) ? modes[0] : modes[(j + 1) % modes.length];
                autoMode = nextMode;
                AudioService.setMode(nextMode);
                AudioService.notifyState(appContext, null, null, sonando());
                evalJs("window._nativeCycleMode&&window._nativeCycleMode()");
            });
        }

        // llamado desde onResume cuando la activity vuelve a primer plano
        @Override
        public void onScreenOn() {
            // Applies userVolume again, undoing a leftover duck, and restarts the update loop. The
            // sync, which carries the full stateJson, is sent only when a song index is known.
            handler.post(() -> {
                if (prepared) {
                    try {
                        if (mp.isPlaying()) {
                            mp.setVolume(userVolume, userVolume);
                            startTimeUpdater();
                        }
                    } catch (IllegalStateException ignored) {}
                }
                if (autoIdx >= 0) {
                    evalJs("window._nativeSync&&window._nativeSync(" + stateJson() + ")");
                }
            });
        }

        // ── Time update loop ──────────────────────────────────────────────
        private void startTimeUpdater() {
            // Stopping first keeps at most one loop queued. The loop then reports the time every
            // 250 ms, four times a second, on the main thread.
            stopTimeUpdater();
            timeUpdater = new Runnable() {
                @Override
                public void run() {
                    // Returning without reposting ends the loop on its own once the track is
                    // unloaded.
                    if (!prepared) return;
                    try {
                        float t = mp.getCurrentPosition() / 1000f;
                        evalJs("window._nativeTimeUpdate&&window._nativeTimeUpdate(" + t + "," + duration + ")");
                    } catch (IllegalStateException ignored) {}
                    handler.postDelayed(this, 250);
                }
            };
            handler.post(timeUpdater);
        }

        private void stopTimeUpdater() {
            if (timeUpdater != null) {
                handler.removeCallbacks(timeUpdater);
                timeUpdater = null;
            }
        }

        private void releaseWakeLock() {
            // The lock is not reference counted, so one release undoes any number of acquires.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        }

        /**
         * Unregisters from AudioService first, so notification controls stop reaching a player
         * that is being torn down. Afterwards mp is null, and MainActivity drops the static
         * reference.
         */
        void release() {
            AudioService.playbackController = null;
            stopTimeUpdater();
            abandonFocus();
            releaseWakeLock();
            cargando = false;
            if (mp != null) {
                try { mp.release(); } catch (Exception ignored) {}
                mp = null;
            }
            prepared = false;
        }
    }

    // ── Bridge expuesto al JS de Jota ────────────────────────────────────────
    public class AudioBridge {

        // Abre app de correo con destinatario preseleccionado (sin adjuntos).
        // Si ninguna app lo gestiona, copia el email al portapapeles como fallback.
        @JavascriptInterface
        public String escribirCorreo(String destinatario) {
            // Returns "abierto" when a mail app accepted the intent, or "copiado" when the address
            // was copied to the clipboard instead.
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + destinatario));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(i);
                return "abierto";
            } catch (ActivityNotFoundException e) {
                // The copied clip carries the label "Jota" and the bare address.
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Jota", destinatario));
                return "copiado";
            }
        }
        @JavascriptInterface
        public void startService(String title, String artist) {
            // Always marks the state as playing; if the service is already running, the intent
            // just delivers these extras to it again.
            Intent intent = new Intent(MainActivity.this, AudioService.class);
            intent.putExtra("title", title);
            intent.putExtra("artist", artist);
            intent.putExtra("playing", true);
            startForegroundService(intent);
        }

        @JavascriptInterface
        public void stopService() {
            Intent intent = new Intent(MainActivity.this, AudioService.class);
            // Sent with startService rather than startForegroundService, so this intent does not
            // oblige the service to enter the foreground.
            intent.setAction("STOP");
            MainActivity.this.startService(intent);
        }

        @JavascriptInterface
        public void updateService(String title, String artist) {
            // Actualiza la notificación sin reiniciar el servicio
            Intent intent = new Intent(MainActivity.this, AudioService.class);
            intent.putExtra("title", title);
            intent.putExtra("artist", artist);
            intent.putExtra("playing", true);
            // Builds the same intent as startService above.
            startForegroundService(intent);
        }

        // ── Optimización de batería ─────────────────────────────────────

        @JavascriptInterface
        public boolean isBatteryExempted() {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Lets JS check the exemption before or after asking for it.
            return pm.isIgnoringBatteryOptimizations(getPackageName());
        }

        @JavascriptInterface
        public void requestBatteryExemption() {
            // Abre el diálogo del sistema que pide excluir la app de la optimización de batería
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The dialog's outcome is not returned here; JS can call isBatteryExempted afterwards
            // to see the result.
            startActivity(i);
        }
    }
}
