/*
 * Checks NativePlayer through the methods the page calls. The tests cover playing assets, the
 * queue and its modes on completion, error paths, volume, seeking, notification titles and
 * artwork, and audio focus. Results are read from several places: the getState JSON, the scripts
 * sent to the page, the shadowed MediaPlayer, the wake lock, the focus requests and abandons
 * recorded by ShadowAudioManager, and log lines under the JotaAudio tag. Time is moved with
 * idleFor, so a song of AndroidHost.SONG_MS completes after exactly that much idling.
 */
package com.fenbeno.jota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

public class NativePlayerTest extends AppTest {

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    private boolean logged(String text) {
        // True if any message logged under the JotaAudio tag contains the text.
        return ShadowLog.getLogsForTag("JotaAudio").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void playOpensTheAssetAndPlaysWithTimeUpdatesAndTheNotification() throws Exception {
        player.play("nanas/nana-1.wav");
        idle();
        // A play requests focus, takes the wake lock, sets the media volume to 0.8 and tells the
        // page. After 250 ms the page gets position 0.25 and duration 3.0 in seconds.
        assertNotNull(audio().getLastAudioFocusRequest());
        assertTrue(wakeLockHeld());
        assertTrue(state().getBoolean("playing"));
        assertEquals(0.8f, mediaVolume(), 0.001f);
        assertTrue(pageGot("window._nativePlaying()"));
        idleFor(250);
        assertTrue(pageGot("window._nativeTimeUpdate(0.25,3.0)"));
        assertEquals("Pausar", notification().actions[1].title.toString());
    }

    @Test
    public void playErrorsLeaveNothingPlaying() throws Exception {
        // A missing asset fails inside play, which logs the failure and holds nothing.
        player.play("nanas/missing.wav");
        idle();
        assertFalse(state().getBoolean("playing"));
        assertFalse(wakeLockHeld());
        assertTrue(logged("[play] error"));

        player.play("nanas/nana-1.wav");
        idle();
        // An error reported by MediaPlayer after a successful start unloads the player and
        // releases the wake lock.
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(state().getBoolean("loaded"));
        assertFalse(wakeLockHeld());
        assertTrue(logged("MediaPlayer error"));

        page().clear();
        // When focus is refused, nothing is loaded and the page is never told that playback
        // started.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        player.play("nanas/nana-1.wav");
        idle();
        assertFalse(state().getBoolean("loaded"));
        assertFalse(wakeLockHeld());
        assertFalse(pageGot("window._nativePlaying()"));
    }

    @Test
    public void resumeWithNothingLoadedPlaysTheQueueEntryAndPauseResumeToggle() throws Exception {
        // With nothing loaded, resume plays the queue entry at index 2.
        player.setAutoSongs(SONGS);
        player.setAutoIdx(2);
        player.resume();
        idle();
        assertTrue(state().getBoolean("playing"));

        // Pause gives up focus and the wake lock, and resume takes both back.
        player.pause();
        idle();
        assertFalse(state().getBoolean("playing"));
        assertTrue(pageGot("window._nativePaused()"));
        assertFalse(wakeLockHeld());
        assertNotNull(audio().getLastAbandonedAudioFocusRequest());

        player.resume();
        idle();
        assertTrue(state().getBoolean("playing"));
        assertTrue(wakeLockHeld());
    }

    @Test
    public void completionAdvancesTheQueueAndTheLastSongEndsPlayback() throws Exception {
        playQueue("sequence", 0);
        // One song length plays entry 0 to completion. Sequence mode then moves to index 1 and
        // keeps playing. With no title set, the notification shows Nana 2, the Spanish title for
        // index 1.
        idleFor(AndroidHost.SONG_MS);
        assertTrue(pageGot("window._nativeSongChanged(1)"));
        assertEquals(1, state().getInt("idx"));
        assertTrue(state().getBoolean("playing"));
        assertEquals("Nana 2", title(notification()));

        // In mode none, the next completion ends playback instead of advancing, and releases the
        // wake lock and focus.
        player.setAutoMode("none");
        idleFor(AndroidHost.SONG_MS);
        assertTrue(pageGot("window._nativeEnded()"));
        assertFalse(state().getBoolean("playing"));
        assertFalse(wakeLockHeld());
        assertNotNull(audio().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void nextSongFollowsTheMode() throws Exception {
        // Sequence wraps from the last index 2 to 0, and loop replays 2.
        playQueue("sequence", 2);
        idleFor(AndroidHost.SONG_MS);
        assertEquals(0, state().getInt("idx"));

        playQueue("loop", 2);
        idleFor(AndroidHost.SONG_MS);
        assertEquals(2, state().getInt("idx"));

        // Two successive shuffle picks are expected to differ.
        playQueue("shuffle", 0);
        idleFor(AndroidHost.SONG_MS);
        int first = state().getInt("idx");
        idleFor(AndroidHost.SONG_MS);
        assertNotEquals(first, state().getInt("idx"));
    }

    @Test
    public void supersededTrackNeverAdvances() throws Exception {
        playQueue("sequence", 0);
        // Keeps the player of the first track so that its completion can fire after a newer track
        // has replaced it.
        MediaPlayer mp = mediaPlayer();
        player.play("nanas/nana-3.wav");
        // The stale completion must be ignored: no song change, and the index stays 0.
        shadowOf(mp).invokeCompletionListener();
        idle();
        assertFalse(pageGot("_nativeSongChanged("));
        assertEquals(0, state().getInt("idx"));
    }

    @Test
    public void stateReportsQueuePlaybackAndVolume() {
        // Before any play, the index is -1, nothing is loaded, the mode is sequence and the volume
        // is 0.8.
        assertEquals("{\"idx\":-1,\"loaded\":false,\"playing\":false,\"mode\":\"sequence\",\"time\":0.0,"
                + "\"duration\":0.0,\"volume\":0.8}", player.getState());
        player.setUserVolume(0.5f);
        playQueue("loop", 2);
        // Playing 1250 ms into entry 2 gives time 1.25 and duration 3.0; the user volume of 0.5
        // set before play is kept.
        idleFor(1250);
        assertEquals("{\"idx\":2,\"loaded\":true,\"playing\":true,\"mode\":\"loop\",\"time\":1.25,"
                + "\"duration\":3.0,\"volume\":0.5}", player.getState());
    }

    @Test
    public void volumeIsClampedAndApplied() {
        player.play("nanas/nana-1.wav");
        idle();
        // setVolume clamps to the range 0 to 1: 1.5 gives 1 and -0.5 gives 0, and the clamped
        // value reaches MediaPlayer.
        player.setVolume(1.5f);
        assertEquals(1f, player.getVolume(), 0f);
        player.setVolume(-0.5f);
        idle();
        assertEquals(0f, player.getVolume(), 0f);
        assertEquals(0f, mediaVolume(), 0f);
        // setUserVolume changes both the reported volume and the media volume.
        player.setUserVolume(0.3f);
        idle();
        assertEquals(0.3f, player.getVolume(), 0f);
        assertEquals(0.3f, mediaVolume(), 0.001f);
    }

    @Test
    public void seekMovesPlaybackAndRefreshesTheNotification() {
        player.play("nanas/nana-1.wav");
        idle();
        // Draining the started intents here means the next intent read is the one the seek starts.
        service();
        // Seeks take seconds, so 1.5 lands at 1.5 of the 3.0 second track.
        player.seekTo(1.5f);
        idle();
        assertEquals(1.5f, player.getCurrentTime(), 0.001f);
        assertEquals(3f, player.getDuration(), 0f);
        assertEquals("UPDATE", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void songTitleLanguageAndThemeReachTheNotification() {
        // A title set before play is the one the notification shows.
        player.setSongTitle("Mi nana");
        idle();
        player.play("nanas/nana-1.wav");
        idle();
        assertEquals("Mi nana", title(notification()));

        // With a queue index set, the title follows the language: en gives Lullaby 1, and an
        // unknown code falls back to Nana 1.
        player.setAutoIdx(0);
        idle();
        player.setLang("en");
        assertEquals("Lullaby 1", title(notification()));
        player.setLang("xx");
        assertEquals("Nana 1", title(notification()));

        // The placeholder artwork is 64 px for night and 48 px for day, loaded at a quarter of that.
        player.setTheme("day");
        assertEquals(12, AudioService.artworkBitmap.getWidth());
        player.setTheme("night");
        assertEquals(16, AudioService.artworkBitmap.getWidth());
    }

    @Test
    public void audioFocusChangesDuckPauseAndResume() throws Exception {
        player.play("nanas/nana-1.wav");
        idle();
        AudioManager.OnAudioFocusChangeListener focus = audio().getLastAudioFocusRequest().listener;

        // Ducking scales the 0.8 volume to 0.16, a fifth of it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.16f, mediaVolume(), 0.001f);
        // A transient loss pauses but keeps the wake lock, so playback can come back on regain.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertFalse(state().getBoolean("playing"));
        assertTrue(wakeLockHeld());
        assertTrue(pageGot("window._nativePaused()"));

        page().clear();
        // Regaining focus restarts playback at the full 0.8 and tells the page.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertTrue(state().getBoolean("playing"));
        assertEquals(0.8f, mediaVolume(), 0.001f);
        assertTrue(pageGot("window._nativePlaying()"));

        // A permanent loss pauses, gives up focus and releases the wake lock, and only an explicit
        // resume takes them back.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(state().getBoolean("playing"));
        assertNotNull(audio().getLastAbandonedAudioFocusRequest());
        assertFalse(wakeLockHeld());
        player.resume();
        idle();
        assertTrue(state().getBoolean("playing"));
        assertTrue(wakeLockHeld());
    }
}
