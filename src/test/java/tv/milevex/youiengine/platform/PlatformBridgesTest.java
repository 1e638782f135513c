/*
 * Tests three static platform bridges against Robolectric shadows of the application. The device
 * UUID is built from the secure Android id and, once phone-state permission is granted, from the
 * device id and SIM serial as well. Closed-caption status is read through a captioning manager
 * that becomes available once AppActivity starts. Music-stream volume is checked as a fraction,
 * with mute, and with volume-change broadcasts forwarded to the engine only while observed.
 */
package tv.milevex.youiengine.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.accessibility.CaptioningManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import tv.milevex.engine.Engine;
import tv.milevex.youiengineone.AppActivity;
import tv.milevex.youiengineone.AppBootActivity;

@RunWith(RobolectricTestRunner.class)
public class PlatformBridgesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Engine.reset();
    }

    @Test
    public void deviceFactsAndUuidWithAndWithoutPhoneState() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The UUID's high 64 bits are the String hash of the Android id, sign-extended to long.
        long androidId = "9774d56d682e549c".hashCode();
        // Without READ_PHONE_STATE, the low 64 bits are 0.
        assertEquals(new UUID(androidId, 0).toString(), CYIDeviceUtility._getDeviceUuid(app));

        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber("89014103211118510720");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The low 64 bits hold the device-id hash in the upper half and the SIM-serial hash in the
        // lower half. The mask stops a negative hash from sign-extending over the upper half.
        long phone = ((long) "356938035643809".hashCode() << 32) | ("89014103211118510720".hashCode() & 0xFFFFFFFFL);
        assertEquals(new UUID(androidId, phone).toString(), CYIDeviceUtility._getDeviceUuid(app));
    }

    @Test
    public void captionsSettingReadAfterPlatformBridgesInit() {
        // With the cached manager cleared, the status is false before any activity starts. Once
        // AppActivity is set up, the status follows the system captioning setting.
        CYIClosedCaptionsStatusBridge.mCaptioningManager = null;
        assertFalse(CYIClosedCaptionsStatusBridge._getClosedCaptionsStatus(app));
        AppBootActivity.bBootActivityRun = true;
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowOf(activity.getSystemService(CaptioningManager.class)).setEnabled(true);
        assertTrue(CYIClosedCaptionsStatusBridge._getClosedCaptionsStatus(activity));
        shadowOf(activity.getSystemService(CaptioningManager.class)).setEnabled(false);
        assertFalse(CYIClosedCaptionsStatusBridge._getClosedCaptionsStatus(activity));
    }

    @Test
    public void volumeAsFractionMuteAndChangesToEngine() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Half volume is truncated to max/2; for a max of 15 that is 7, and getVolume then returns
        // 7/15.
        CYIAudioVolumeBridge.adjustVolume(0.5f, app);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals((max / 2) / (float) max, CYIAudioVolumeBridge.getVolume(app), 1e-6);
        CYIAudioVolumeBridge.setMute(true, app);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        CYIAudioVolumeBridge.setMute(false, app);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        CYIAudioVolumeBridge.startObservingVolumeChanges(app);
        // A change from 7 to 6 reports 6. Equal values report nothing, and nothing is reported
        // after stopping, so exactly one event carries 6.
        volumeChanged(6, 7);
        volumeChanged(6, 6);
        CYIAudioVolumeBridge.stopObservingVolumeChanges(app);
        volumeChanged(3, 6);
        assertEquals(1, Engine.calls("nativeVolumeChangedEvent").size());
        assertEquals(6, Engine.last("nativeVolumeChangedEvent").args[0]);
    }

    /**
     * Sends the volume-changed broadcast with the stream type and the new and previous values as
     * extras, then idles the main looper so receivers run.
     */
    private void volumeChanged(int current, int previous) {
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", current)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", previous));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
