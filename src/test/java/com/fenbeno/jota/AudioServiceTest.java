/*
 * Checks AudioService from outside. The player or bridge is driven, the intents it starts are run
 * through the service, and then the foreground notification, its action buttons and the
 * MediaSessionCompat metadata and playback state are examined. Buttons are pressed in two ways: by
 * re-sending the intent that each notification action wraps, and by calling the framework session
 * callback that the system would use for headset and lock screen buttons. The action order is 0
 * previous, 1 play or pause, 2 next and 3 mode, as the index changes in
 * notificationButtonsReachThePlayer show.
 */
package com.fenbeno.jota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.session.MediaSession;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AudioServiceTest extends AppTest {

    /**
     * The session is a private field of the service, so this also runs any pending start intents
     * first.
     */
    private MediaSessionCompat session() { return ReflectionHelpers.getField(service(), "mediaSession"); }

    /** Sends a notification button's intent, as a tap on it does. */
    private void tap(int action) {
        // The saved intent is the one the button's PendingIntent would send. service() delivers
        // it, and idle runs whatever the service hands back to the player on the main looper.
        app.startService(shadowOf(notification().actions[action].actionIntent).getSavedIntent());
        service();
        idle();
    }

    @Test
    public void notificationAndMediaSessionShowTheTrackAndItsState() {
        playQueue("sequence", 1);
        player.setSongTitle("Nana 2");
        idle();
        Notification n = notification();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The channel is read back from NotificationManager through the id the notification
        // carries.
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(n.getChannelId()).getImportance());
        assertEquals("Nana 2", title(n));
        // The labels are Spanish because the tests run with the language that finish restores.
        assertEquals("Pausar", n.actions[1].title.toString());
        assertEquals("Seguido", n.actions[3].title.toString());
        // The notification must carry the session's framework token so the system links its media
        // controls to this session.
        assertEquals(session().getSessionToken().getToken(),
                n.extras.<MediaSession.Token>getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // The compat session exposes its metadata only through the private mMetadata field of its
        // implementation.
        MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mImpl"), "mMetadata");
        assertEquals("Nana 2", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // The 3000 comes from AndroidHost.SONG_MS.
        assertEquals(3000, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session().getController().getPlaybackState().getState());

        player.pause();
        idle();
        assertEquals("Reproducir", notification().actions[1].title.toString());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session().getController().getPlaybackState().getState());
    }

    @Test
    public void notificationButtonsReachThePlayer() throws Exception {
        playQueue("sequence", 0);
        // Previous from index 0 in sequence mode wraps to the last entry, 2, and the page is told
        // about it. Next from 2 then wraps back to 0.
        tap(0);
        assertEquals(2, state().getInt("idx"));
        assertTrue(pageGot("window._nativeSongChanged(2)"));
        tap(2);
        assertEquals(0, state().getInt("idx"));
        // The same action toggles between pause and play.
        tap(1);
        assertFalse(state().getBoolean("playing"));
        tap(1);
        assertTrue(state().getBoolean("playing"));
        // The mode goes from sequence to shuffle, and the page is asked to cycle its own mode too.
        tap(3);
        assertEquals("shuffle", state().getString("mode"));
        assertTrue(pageGot("window._nativeCycleMode()"));
    }

    @Test
    public void modeCyclesWithItsNotificationLabel() throws Exception {
        // The label cycle is shuffle (Aleatorio), then loop (Bucle), then sequence (Seguido).
        playQueue("shuffle", 0);
        assertEquals("Aleatorio", notification().actions[3].title.toString());
        tap(3);
        assertEquals("Bucle", notification().actions[3].title.toString());
        tap(3);
        assertEquals("Seguido", notification().actions[3].title.toString());
        // An unknown mode cycles on to sequence.
        player.setAutoMode("other");
        tap(3);
        assertEquals("sequence", state().getString("mode"));
    }

    @Test
    public void nextWithAnEmptyQueueDoesNothing() throws Exception {
        // With an empty queue, next and previous load nothing and send no song change to the page.
        player.setAutoSongs("");
        player.onNext();
        player.onPrev();
        idle();
        assertFalse(state().getBoolean("loaded"));
        assertFalse(pageGot("_nativeSongChanged("));
    }

    @Test
    public void mediaSessionButtonsReachThePlayer() throws Exception {
        playQueue("sequence", 1);
        // The system hands headset and lock screen buttons to the session's framework callback.
        MediaSession fwk = (MediaSession) session().getMediaSession();
        // Two private mCallback fields lead to the framework callback that the system calls for
        // media buttons.
        MediaSession.Callback buttons = ReflectionHelpers.getField(ReflectionHelpers.getField(fwk, "mCallback"), "mCallback");
        buttons.onPause();
        idle();
        assertFalse(state().getBoolean("playing"));
        buttons.onPlay();
        idle();
        assertTrue(state().getBoolean("playing"));
        // In sequence mode, next moves 1 to 2 and previous moves back to 1.
        buttons.onSkipToNext();
        idle();
        assertEquals(2, state().getInt("idx"));
        buttons.onSkipToPrevious();
        idle();
        assertEquals(1, state().getInt("idx"));
        // The session seeks in milliseconds, while the player reports seconds: 2000 ms becomes
        // 2.0.
        buttons.onSeekTo(2000);
        idle();
        assertEquals(2f, player.getCurrentTime(), 0.001f);
        buttons.onStop();
        // Stop ends the service itself rather than only pausing.
        assertTrue(shadowOf(service()).isStoppedBySelf());
    }

    @Test
    public void screenOffStopsTimeUpdatesAndScreenOnRestartsThem() {
        player.play("nanas/nana-1.wav");
        idle();
        // Runs the started service before the screen broadcasts are sent.
        service();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // The list is cleared so that only scripts sent after screen off count. Running updates
        // would give four within 1000 ms.
        page().clear();
        idleFor(1000);
        assertFalse(pageGot("_nativeTimeUpdate("));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idleFor(250);
        // The position is 1.25 because playback went on for the 1000 ms with the screen off and
        // the 250 ms after it came on; only the updates to the page stopped.
        assertTrue(pageGot("window._nativeTimeUpdate(1.25,3.0)"));
    }

    @Test
    public void pageStartsUpdatesAndStopsTheService() {
        // The page's title and text become the notification's EXTRA_TITLE and EXTRA_TEXT.
        bridge.startService("Nana 1", "Jota Nanas");
        Notification n = notification();
        assertEquals("Nana 1", title(n));
        assertEquals("Jota Nanas", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        bridge.updateService("Nana 2", "Jota Nanas");
        assertEquals("Nana 2", title(notification()));
        bridge.stopService();
        assertTrue(shadowOf(service()).isStoppedBySelf());
        // Stopping from the page both removes the foreground state and ends the service.
        assertTrue(shadowOf(service()).isForegroundStopped());
    }
}
