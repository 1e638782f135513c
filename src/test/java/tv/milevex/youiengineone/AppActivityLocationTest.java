/*
 * Tests of AppActivity's _getLocation flow, with the location-settings check of Play services
 * mocked statically and LocationManager shadowed. Every provider starts disabled, and fix() sets
 * one provider's enabled state and its last known location with a given accuracy. Outcomes are
 * read back as nativeLocationUpdated, nativeLocationFailed and nativePermissionDenied calls
 * recorded by Engine.
 */
package tv.milevex.youiengineone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.List;

import tv.milevex.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class AppActivityLocationTest {
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Returned for any activity; by default its check succeeds with an empty response.
     */
    private final SettingsClient settings = mock(SettingsClient.class);
    private MockedStatic<LocationServices> services;
    private AppActivity activity;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        Engine.reset();
        AppBootActivity.bBootActivityRun = true;
        // The static mock must be closed in tearDown, or the next mockStatic of the same class on
        // this thread fails.
        services = mockStatic(LocationServices.class);
        services.when(() -> LocationServices.getSettingsClient(any(Activity.class))).thenReturn(settings);
        when(settings.checkLocationSettings(any())).thenReturn(Tasks.<LocationSettingsResponse>forResult(null));
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        locations = shadowOf(activity.getApplicationContext().getSystemService(LocationManager.class));
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            locations.setProviderEnabled(provider, false);
        }
    }

    @After
    public void tearDown() {
        services.close();
    }

    private void getLocation() throws Exception {
        AppActivityDeviceTest.call(activity, "_getLocation");
        // Idling the main looper lets the settings task callbacks and posted work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void fix(String provider, boolean enabled, float accuracy) {
        Location location = new Location(provider);
        location.setAccuracy(accuracy);
        locations.setProviderEnabled(provider, enabled);
        locations.setLastKnownLocation(provider, location);
    }

    @Test
    public void grantedRequestSendsMostAccurateEnabledFix() throws Exception {
        // Without the permission, the call only requests coarse location and makes no settings
        // check.
        getLocation();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{COARSE}, request.requestedPermissions);
        verify(settings, never()).checkLocationSettings(any());

        shadowOf(activity.getApplication()).grantPermissions(COARSE);
        fix(LocationManager.GPS_PROVIDER, true, 50);
        fix(LocationManager.NETWORK_PROVIDER, true, 20);
        fix(LocationManager.PASSIVE_PROVIDER, false, 5);
        // GPS (50) and network (20) are enabled, while passive (5) is more accurate but disabled,
        // so the network fix with 20 is sent.
        activity.onRequestPermissionsResult(request.requestCode, new String[]{COARSE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Location sent = (Location) Engine.last("nativeLocationUpdated").args[0];
        assertEquals(LocationManager.NETWORK_PROVIDER, sent.getProvider());
        assertEquals(20, sent.getAccuracy(), 0);

        // With no GPS fix and network disabled, the call fails once, sends no second update and
        // leaves no update listener registered.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        getLocation();
        assertEquals(1, Engine.calls("nativeLocationUpdated").size());
        assertEquals(1, Engine.calls("nativeLocationFailed").size());
        assertEquals(List.of(), locations.getLocationUpdateListeners());
    }

    @Test
    public void denialAndCancelledSettingsDialogReportDenied() throws Exception {
        // A denial is reported as nativePermissionDenied; any request code (34 here) reaches the
        // handler.
        activity.onRequestPermissionsResult(34, new String[]{COARSE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, Engine.calls("nativePermissionDenied").size());

        shadowOf(activity.getApplication()).grantPermissions(COARSE);
        PendingIntent dialog = PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // A resolvable settings error shows its dialog through the intent sender; cancelling it
        // counts as a denial.
        when(settings.checkLocationSettings(any())).thenReturn(Tasks.forException(new ResolvableApiException(
                new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, dialog))));
        getLocation();
        ShadowActivity.IntentSenderRequest shown = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(dialog.getIntentSender(), shown.intentSender);
        shadowOf(activity).callOnActivityResult(shown.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(2, Engine.calls("nativePermissionDenied").size());

        fix(LocationManager.GPS_PROVIDER, true, 30);
        // RESULT_OK resumes the flow, which sends the GPS fix of accuracy 30 and reports no
        // failure.
        shadowOf(activity).callOnActivityResult(shown.requestCode, Activity.RESULT_OK, null);
        assertEquals(30, ((Location) Engine.last("nativeLocationUpdated").args[0]).getAccuracy(), 0);
        assertNull(Engine.last("nativeLocationFailed"));

        // A settings error that cannot be resolved is reported as nativeLocationFailed.
        when(settings.checkLocationSettings(any())).thenReturn(Tasks.<LocationSettingsResponse>forException(
                new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE))));
        getLocation();
        assertEquals(1, Engine.calls("nativeLocationFailed").size());
    }
}
