/*
 * Runs a foreground service that keeps a media-style notification and a MediaSessionCompat in step
 * with playback handled elsewhere, and sends user actions back to that playback. Playback code
 * registers itself in the static playbackController and calls notifyState. notifyState stores the
 * title, artist and playing flag in static fields and starts the service with an update intent.
 * onStartCommand then refreshes the session and reposts the notification. Notification buttons
 * come back as service intents carrying the ACTION_ constants, and those, the media-session
 * callbacks and screen on/off broadcasts are each forwarded to the controller when one is set.
 */
package com.fenbeno.jota;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

public class AudioService extends Service {

    /**
     * Every call into this interface comes after a null check on playbackController, so none of
     * these methods run while no controller is registered.
     */
    public interface PlaybackController {
        void onPlayPause();
        void onPrev();
        void onNext();
        void onCycleMode();
        void onSeekTo(long positionMs);
        long getPositionMs();
        long getDurationMs();
        void onScreenOff();
        void onScreenOn();
    }

    /**
     * Each use copies this into a local first, so a reset to null between the check and the call
     * cannot cause a NullPointerException.
     */
    public static volatile PlaybackController playbackController;

    private static final String CHANNEL_ID = "jota_audio_channel";
    /**
     * Every startForeground call passes this same id, so each call replaces the existing
     * notification instead of adding a second one.
     */
    private static final int    NOTIFICATION_ID = 1;

    static final String ACTION_PLAY_PAUSE = "com.fenbeno.jota.PLAY_PAUSE";
    static final String ACTION_PREV       = "com.fenbeno.jota.PREV";
    static final String ACTION_NEXT       = "com.fenbeno.jota.NEXT";
    static final String ACTION_MODE       = "com.fenbeno.jota.MODE";

    /**
     * These are static so notifyState can write them before the service instance exists; the first
     * notification built in onCreate then shows the latest values.
     */
    private static volatile boolean isPlaying   = false;
    private static volatile String  lastTitle   = "Jota Nanas";
    private static volatile String  lastArtist  = "";
    /**
     * True from onCreate until onDestroy; notifyState reads it to decide whether an update that is
     * not playing should still reach the service.
     */
    private static volatile boolean running     = false;
    static volatile String  currentMode         = "sequence";
    static volatile Bitmap  artworkBitmap       = null;
    private MediaSessionCompat mediaSession;

    /**
     * Only stores the value; the mode button shows it the next time buildNotification runs, for
     * example after the next notifyState call.
     */
    static void setMode(String mode) { currentMode = mode; }

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen events carry no state and are only forwarded; they are dropped when no
            // controller is registered.
            PlaybackController controller = playbackController;
            if (controller != null) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    controller.onScreenOff();
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    controller.onScreenOn();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        createNotificationChannel();
        // The session has to exist before buildNotification, which reads its session token.
        setupMediaSession();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);

        // A service started through startForegroundService has to call startForeground soon after
        // starting, so the notification is posted here straight away.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the sticky service; it falls through to a
        // plain refresh from the stored state.
        String action = intent != null ? intent.getAction() : null;
        Log.d("JotaAudio", "[AudioService] onStartCommand action=" + action);

        // START_NOT_STICKY keeps the system from recreating the service after stopSelf.
        if ("STOP".equals(action)) {
            if (mediaSession != null) mediaSession.setActive(false);
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Button actions only forward to the controller and return without rebuilding the
        // notification; the visible state changes when a later update intent arrives.
        if (ACTION_PLAY_PAUSE.equals(action)) {
            PlaybackController controller = playbackController;
            if (controller != null) controller.onPlayPause();
            return START_STICKY;
        }
        if (ACTION_PREV.equals(action)) {
            PlaybackController controller = playbackController;
            if (controller != null) controller.onPrev();
            return START_STICKY;
        }
        if (ACTION_NEXT.equals(action)) {
            PlaybackController controller = playbackController;
            if (controller != null) controller.onNext();
            return START_STICKY;
        }
        if (ACTION_MODE.equals(action)) {
            PlaybackController controller = playbackController;
            if (controller != null) controller.onCycleMode();
            return START_STICKY;
        }

        // Any other action, including the UPDATE sent by notifyState, ends up here. notifyState
        // puts no title or artist extras, so those come from the static fields it already wrote,
        // and a missing playing extra keeps the current isPlaying.
        if (intent != null) {
            String title  = intent.getStringExtra("title");
            String artist = intent.getStringExtra("artist");
            boolean play  = intent.getBooleanExtra("playing", isPlaying);
            if (title  != null) lastTitle  = title;
            if (artist != null) lastArtist = artist;
            isPlaying = play;
        }

        updateMediaSession();
        // Reposting under the same id refreshes the shown title, artist and play/pause button.
        startForeground(NOTIFICATION_ID, buildNotification());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Setting the field to null makes updateMediaSession return early if it is called after
        // destruction.
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the exception is caught here.
        try { unregisterReceiver(screenReceiver); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void setupMediaSession() {
        mediaSession = new MediaSessionCompat(this, "JotaSession");
        // onPlay and onPause both call onPlayPause, so the controller's toggle decides the
        // resulting state whichever one the system sends.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPlay() {
                PlaybackController controller = playbackController;
                if (controller != null) controller.onPlayPause();
            }
            @Override public void onPause() {
                PlaybackController controller = playbackController;
                if (controller != null) controller.onPlayPause();
            }
            @Override public void onStop() { stopSelf(); }
            @Override public void onSkipToNext() {
                PlaybackController controller = playbackController;
                if (controller != null) controller.onNext();
            }
            @Override public void onSkipToPrevious() {
                PlaybackController controller = playbackController;
                if (controller != null) controller.onPrev();
            }
            @Override public void onSeekTo(long posMs) {
                PlaybackController controller = playbackController;
                if (controller != null) controller.onSeekTo(posMs);
            }
        });
        mediaSession.setActive(true);
        // Publishes the first metadata; with no controller yet, pos is -1, so the state reads
        // STOPPED unless isPlaying is already true.
        updateMediaSession();
    }

    private void updateMediaSession() {
        if (mediaSession == null) return;

        PlaybackController controller = playbackController;
        // With no controller, position -1 and duration 0 are used, and a duration of 0 leaves the
        // duration key out below.
        long pos = controller != null ? controller.getPositionMs() : -1;
        long dur = controller != null ? controller.getDurationMs() : 0;

        MediaMetadataCompat.Builder mb = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE,     lastTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,    lastArtist)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artworkBitmap);
        // Only a positive duration is published, for example 183000 for a 3:03 track; otherwise
        // the session carries no duration.
        if (dur > 0) mb.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, dur);
        mediaSession.setMetadata(mb.build());

        // No position (-1) means nothing loaded yet: report stopped instead of paused
        int state = isPlaying ? PlaybackStateCompat.STATE_PLAYING
                : (pos == -1 ? PlaybackStateCompat.STATE_STOPPED : PlaybackStateCompat.STATE_PAUSED);
        // A speed of 1.0 while playing lets media controllers advance the shown position from pos
        // on their own, and 0 keeps it fixed. The action mask advertises the transport calls
        // handled by the callback in setupMediaSession.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, pos, isPlaying ? 1.0f : 0.0f)
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SEEK_TO)
                .build());
    }

    /**
     * The static fields are written before any intent is sent, so the next notification shows
     * these values even when no service is started. A start is requested only if the service is
     * already running or playback begins. For example, running=false with playing=false just
     * stores the values, and nothing is started.
     */
    static void notifyState(Context context, String title, String artist, boolean playing) {
        lastTitle  = title  != null ? title  : lastTitle;
        lastArtist = artist != null ? artist : lastArtist;
        isPlaying  = playing;
        if (running || playing) {
            Intent i = new Intent(context, AudioService.class);
            i.setAction("UPDATE");
            i.putExtra("playing", playing);
            context.startForegroundService(i);
        }
    }

    private Notification buildNotification() {
        // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a new copy.
        Intent openApp = new Intent(this, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentPI = PendingIntent.getActivity(
                this, 0, openApp,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Each button uses its own request code and action; FLAG_UPDATE_CURRENT updates a matching
        // PendingIntent in place instead of creating another.
        PendingIntent prevPI = PendingIntent.getService(this, 2,
                new Intent(this, AudioService.class).setAction(ACTION_PREV),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent playPausePI = PendingIntent.getService(this, 1,
                new Intent(this, AudioService.class).setAction(ACTION_PLAY_PAUSE),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent nextPI = PendingIntent.getService(this, 3,
                new Intent(this, AudioService.class).setAction(ACTION_NEXT),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent modePI = PendingIntent.getService(this, 4,
                new Intent(this, AudioService.class).setAction(ACTION_MODE),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The icon and label reflect isPlaying at build time, so they change only when the
        // notification is rebuilt.
        int playPauseIcon = isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        String playPauseLabel = isPlaying ? "Pausar" : "Reproducir";

        int modeIcon;
        String modeLabel;
        // An unknown mode string falls back to the sequence icon with a generic label. currentMode
        // must not be null, because a switch on a null String throws NullPointerException.
        switch (currentMode) {
            case "loop":
                modeIcon = R.drawable.ic_mode_loop;
                modeLabel = "Bucle";
                break;
            case "shuffle":
                modeIcon = R.drawable.ic_mode_shuffle;
                modeLabel = "Aleatorio";
                break;
            case "sequence":
                modeIcon = R.drawable.ic_mode_sequence;
                modeLabel = "Seguido";
                break;
            default:
                modeIcon = R.drawable.ic_mode_sequence;
                modeLabel = "Modo";
                break;
        }

        // setShowActionsInCompactView(0, 1, 2) selects previous, play/pause and next by their
        // order in addAction, which leaves the mode button in the expanded view only. Ongoing and
        // silent keep the notification from being swiped away or making a sound on each refresh.
        return new androidx.core.app.NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(lastTitle)
                .setContentText(lastArtist)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(artworkBitmap)
                .setContentIntent(contentPI)
                .setOngoing(true)
                .setSilent(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, "Anterior", prevPI)
                .addAction(playPauseIcon, playPauseLabel, playPausePI)
                .addAction(android.R.drawable.ic_media_next, "Siguiente", nextPI)
                .addAction(modeIcon, modeLabel, modePI)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .build();
    }

    private void createNotificationChannel() {
        // IMPORTANCE_LOW posts without sound. Creating a channel that already exists only updates
        // its name and description, so calling this on every onCreate has no further effect.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Reproducción de audio",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Jota reproduciendo música");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }
}
