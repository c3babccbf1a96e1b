/*
 * Checks what the activity's lifecycle does to the player and what the bridge asks of the system.
 * A single NativePlayer is registered on the WebView and shared with AudioService as
 * playbackController. That player survives recreation, keeping its playback, and is released only
 * when the activity really finishes. Resume restores volume, window flags and the page's state.
 * The bridge's mail and battery-exemption calls are checked through the intents that the app
 * starts and the system services that Robolectric shadows.
 */
package com.fenbeno.jota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startRegistersOnePlayerAndTheBridgeOnTheWebView() {
        assertNotNull(player);
        assertNotNull(bridge);
        assertSame(player, AudioService.playbackController);
        assertNotNull(AudioService.artworkBitmap);
        // Without the permission granted, launching asks for POST_NOTIFICATIONS alone.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void notificationPermissionIsNotAskedOnceGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, the recreated activity makes no request at all.
        activity.recreate();
        assertNull(shadowOf(activity.get()).getLastRequestedPermission());
    }

    @Test
    public void recreatedActivityKeepsThePlayerAndFinishingReleasesIt() throws Exception {
        MainActivity.NativePlayer before = player;
        WebView oldWebView = webView;
        // Recreation builds a new WebView, so bind() reads the interfaces again. The same player
        // instance shows that it outlives the activity.
        activity.recreate();
        bind();
        assertNotSame(oldWebView, webView);
        assertSame(before, player);
        player.play("nanas/nana-1.wav");
        idle();
        // page() reads the new WebView, so this shows the kept player now reports to the new page.
        assertTrue(pageGot("window._nativePlaying()"));

        // Calling finish before destroy makes this a real end rather than a recreation. Only then
        // is the controller cleared and the media unloaded.
        activity.get().finish();
        activity.pause().stop().destroy();
        assertNull(AudioService.playbackController);
        assertFalse(state().getBoolean("loaded"));
    }

    @Test
    public void resumeClearsSecureFlagRestoresVolumeAndSyncsThePage() {
        player.play("nanas/nana-1.wav");
        idle();
        // Ducking through the focus listener lowers the volume, so the 0.8 checked after resume
        // shows that resume restored it.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // The flag is added only to show that resume clears it again.
        activity.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        activity.pause().resume();
        idle();
        // After the player was started by path alone, with no queue index set, resume sends no
        // sync to the page.
        assertFalse(pageGot("_nativeSync("));
        assertEquals(0.8f, mediaVolume(), 0.001f);
        assertEquals(0, activity.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(View.SCROLL_CAPTURE_HINT_INCLUDE, webView.getScrollCaptureHint());
        assertEquals(View.SCROLL_CAPTURE_HINT_INCLUDE, ((View) webView.getParent()).getScrollCaptureHint());

        // With queue index 1 set, resume sends the page the player's state as JSON.
        player.setAutoIdx(1);
        activity.pause().resume();
        idle();
        assertTrue(pageGot("window._nativeSync({\"idx\":1,\"loaded\":true,\"playing\":true"));
    }

    @Test
    public void escribirCorreoOpensAMailAppOrCopiesTheAddress() {
        // The bridge returns abierto when a mail app takes the mailto intent.
        assertEquals("abierto", bridge.escribirCorreo("jota@example.com"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:jota@example.com", mail.getDataString());

        // Makes starting an intent that no activity resolves fail, as on a device with no mail
        // app. The bridge then copies the address and returns copiado.
        shadowOf(app).checkActivities(true);
        assertEquals("copiado", bridge.escribirCorreo("jota@example.com"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("jota@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void batteryExemptionIsReadFromPowerManagerAndAskedOfTheSystem() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The answer follows PowerManager for this package in both directions.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(bridge.isBatteryExempted());
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        assertFalse(bridge.isBatteryExempted());

        bridge.requestBatteryExemption();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request names the app's own package in a package: URI.
        assertEquals("package:com.fenbeno.jota", request.getDataString());
    }
}
