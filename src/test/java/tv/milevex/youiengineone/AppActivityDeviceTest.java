/*
 * Robolectric tests of AppActivity's device-facing behaviour: audio focus, accelerometer
 * orientation, store links, TV mode, manufacturer and the handset size check. Engine records
 * native calls, and call() invokes the activity's engine-facing methods by name through
 * Engine.jni.
 */
package tv.milevex.youiengineone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;


import tv.milevex.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class AppActivityDeviceTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    /**
     * Package-visible so that AppActivityLocationTest reuses it.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        return Engine.jni(target, name, args);
    }

    @Before
    public void setUp() {
        Engine.reset();
        AppBootActivity.bBootActivityRun = true;
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void audioFocusKeptOnlyWhileInFront() {
        ShadowAudioManager audio = shadowOf(activity.getSystemService(AudioManager.class));
        // Focus is requested during setup, on the music stream, as a full gain.
        ShadowAudioManager.AudioFocusRequest first = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, first.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, first.durationHint);

        // A transient loss keeps the request; a full loss makes the activity request focus again.
        first.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertSame(first, audio.getLastAudioFocusRequest());
        first.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        ShadowAudioManager.AudioFocusRequest again = audio.getLastAudioFocusRequest();
        assertNotSame(first, again);

        // Once paused, the listener is abandoned and a further loss triggers no new request.
        controller.pause();
        assertSame(first.listener, audio.getLastAbandonedAudioFocusListener());
        first.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertSame(again, audio.getLastAudioFocusRequest());
    }

    @Test
    public void orientationOrdinalFollowsReadingsNearRightAngles() throws Exception {
        SensorManager sensorManager = activity.getSystemService(SensorManager.class);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // The pause and resume after adding the sensor let the activity register on it; until the
        // first reading the orientation is -1.
        controller.pause().resume();
        assertEquals(-1, call(activity, "_getDeviceOrientation"));

        // Pairs of {angle in degrees, expected ordinal}; gravity becomes (-sin θ, cos θ), so 0°
        // points along +y. Readings far from a right angle (45, 290, 110) keep the previous
        // ordinal, so the order matters; 71 switches to 2 while 110 keeps 1.
        int[][] readings = {{95, 2}, {45, 2}, {178, 3}, {290, 3}, {271, 4}, {350, 1}, {110, 1}, {71, 2}, {0, 1}};
        for (int[] reading : readings) {
            double angle = Math.toRadians(90 - reading[0]);
            float[] gravity = {(float) -Math.cos(angle), (float) Math.sin(angle), 0};
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
            assertEquals("reading " + reading[0], reading[1], call(activity, "_getDeviceOrientation"));
        }
    }

    @Test
    public void openStorePageViewsItsUrl() throws Exception {
        // The page must be opened as an ACTION_VIEW intent carrying the given URI unchanged.
        call(activity, "_openStorePage", "market://details?id=com.example");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.example", started.getDataString());
    }

    @Test
    public void deviceFactsAndHandsetSize() throws Exception {
        assertEquals(false, call(activity, "_IsDeviceUIModeTV"));
        // Setting the UI mode to television flips the check to true.
        shadowOf(activity.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(true, call(activity, "_IsDeviceUIModeTV"));
        ShadowBuild.setManufacturer("Acme");
        assertEquals("Acme", call(activity, "_getDeviceManufacturer"));

        // The default screen qualifiers count as a handset; a 600dp-wide screen does not.
        assertTrue(ApplicationUtility.isHandset(activity));
        RuntimeEnvironment.setQualifiers("w600dp-h960dp-mdpi");
        assertFalse(ApplicationUtility.isHandset(activity));
    }
}
