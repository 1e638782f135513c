package tv.milevex.chromecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.milevex.engine.Engine;
import tv.milevex.youiengineone.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class ChromecastSessionHandlerTest {
    private MockedStatic<CastContext> castStatic;
    private MockedStatic<GoogleApiAvailability> apiStatic;
    private final CastContext castContext = mock(CastContext.class);
    private final SessionManager sessionManager = mock(SessionManager.class);
    private final GoogleApiAvailability api = mock(GoogleApiAvailability.class);

    @Before
    public void setUp() {
        Engine.reset();
        castStatic = mockStatic(CastContext.class);
        castStatic.when(() -> CastContext.getSharedInstance(any(Context.class))).thenReturn(castContext);
        when(castContext.getSessionManager()).thenReturn(sessionManager);
        apiStatic = mockStatic(GoogleApiAvailability.class);
        apiStatic.when(GoogleApiAvailability::getInstance).thenReturn(api);
    }

    @After
    public void tearDown() {
        castStatic.close();
        apiStatic.close();
    }

    private static Object call(AppActivity activity, String name) throws Exception {
        return Engine.jni(activity, name);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void sessionAndCastStateReachTheEngine() throws Exception {
        Engine.answer("nativeGetReceiverAppId", "ABCD1234");
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();

        assertEquals(true, call(activity, "_IsChromecastAvailable"));
        call(activity, "_InitializeChromecast");
        verify(castContext).setReceiverApplicationId("ABCD1234");

        ArgumentCaptor<CastStateListener> state = ArgumentCaptor.forClass(CastStateListener.class);
        verify(castContext).addCastStateListener(state.capture());
        state.getValue().onCastStateChanged(CastState.CONNECTED);
        assertArrayEquals(new Object[] {CastState.CONNECTED}, Engine.last("nativeCastStateChanged").args);

        ArgumentCaptor<SessionManagerListener> listener = ArgumentCaptor.forClass(SessionManagerListener.class);
        verify(sessionManager).addSessionManagerListener(listener.capture(), eq(CastSession.class));
        CastSession session = mock(CastSession.class);
        CastDevice device = mock(CastDevice.class);
        when(session.getCastDevice()).thenReturn(device);
        when(device.getDeviceId()).thenReturn("dev-1");
        listener.getValue().onSessionStarted(session, "session-7");
        assertArrayEquals(new Object[] {"session-7"}, Engine.last("nativeSessionStarted").args);
        listener.getValue().onSessionStartFailed(session, 15);
        assertArrayEquals(new Object[] {"dev-1", 15}, Engine.last("nativeSessionStartFailed").args);
        listener.getValue().onSessionResumeFailed(null, 7);
        assertArrayEquals(new Object[] {"", 7}, Engine.last("nativeSessionStartFailed").args);

        controller.pause();
        verify(sessionManager).removeSessionManagerListener(listener.getValue(), CastSession.class);
        controller.stop().destroy();

        // What the Cast framework reads: the options provider named in the manifest, whose options
        // name a declared expanded controls activity.
        Context app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        OptionsProvider provider = (OptionsProvider) Class.forName(info.metaData.getString(
                "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")).getConstructor().newInstance();
        String expanded = provider.getCastOptions(app).getCastMediaOptions().getExpandedControllerActivityClassName();
        app.getPackageManager().getActivityInfo(new ComponentName(app, expanded), 0);
        assertEquals(ExpandedControlsActivity.class.getName(), expanded);
    }

    @Test
    public void noCastOnTvOnFireTvOrWithoutPlayServices() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        when(api.isGooglePlayServicesAvailable(any(Context.class))).thenReturn(ConnectionResult.SERVICE_MISSING);
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals(false, call(controller.get(), "_IsChromecastAvailable"));
        call(controller.get(), "_InitializeChromecast");

        // Play services that turn up later are picked up on the next resume.
        when(api.isGooglePlayServicesAvailable(any(Context.class))).thenReturn(ConnectionResult.SUCCESS);
        controller.pause().resume();
        assertEquals(true, call(controller.get(), "_IsChromecastAvailable"));
        castStatic.verify(() -> CastContext.getSharedInstance(any(Context.class)));
        controller.pause().stop().destroy();

        shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        AppActivity fireTv = Robolectric.buildActivity(AppActivity.class).create().get();
        shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", false);
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        AppActivity tv = Robolectric.buildActivity(AppActivity.class).create().get();
        assertEquals(false, call(fireTv, "_IsChromecastAvailable"));
        assertEquals(false, call(tv, "_IsChromecastAvailable"));
        castStatic.verify(() -> CastContext.getSharedInstance(any(Context.class)));
    }
}
