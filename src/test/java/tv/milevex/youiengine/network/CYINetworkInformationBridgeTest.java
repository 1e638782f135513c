/*
 * Tests how the network bridge maps the active network to the engine's type codes. It also checks
 * that connectivity broadcasts are forwarded only between starting and stopping the bridge's
 * listener, and only while the activity is resumed. One helper installs a fake active network
 * through the Robolectric connectivity shadow and reads back the bridge's code. Another sends a
 * connectivity broadcast and idles the main looper so receivers run.
 */
package tv.milevex.youiengine.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import tv.milevex.engine.Engine;
import tv.milevex.youiengineone.AppActivity;
import tv.milevex.youiengineone.AppBootActivity;

@RunWith(RobolectricTestRunner.class)
public class CYINetworkInformationBridgeTest {
    private ActivityController<AppActivity> controller;
    private ShadowConnectivityManager connectivity;
    private CYINetworkInformationBridge bridge;

    @Before
    public void setUp() {
        Engine.reset();
        AppBootActivity.bBootActivityRun = true;
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        // The shadow lets each test choose which network the bridge sees as active.
        connectivity = shadowOf(controller.get().getSystemService(ConnectivityManager.class));
        bridge = new CYINetworkInformationBridge(controller.get());
    }

    /**
     * Builds a network info whose detailed state is CONNECTED, with the given type, subtype 0,
     * available, and the given coarse state. Returns the code the bridge reports for it.
     */
    private int type(int connectionType, NetworkInfo.State state) {
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, connectionType, 0, true, state));
        return bridge._getNetworkType();
    }

    @Test
    public void networkTypes() {
        // Codes as the bridge reports them: 0 none, 1 wifi, 2 mobile, 3 wired, 4 other.
        int wifi = 1, mobile = 2, wired = 3, other = 4, none = 0;
        assertEquals(wifi, type(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        // WiMAX counts as wifi, and a CONNECTING state still yields a type. A DISCONNECTED state
        // or no active network gives 0.
        assertEquals(wifi, type(ConnectivityManager.TYPE_WIMAX, NetworkInfo.State.CONNECTING));
        assertEquals(mobile, type(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
        assertEquals(wired, type(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTED));
        assertEquals(other, type(ConnectivityManager.TYPE_BLUETOOTH, NetworkInfo.State.CONNECTED));
        assertEquals(none, type(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
        connectivity.setActiveNetworkInfo(null);
        assertEquals(none, bridge._getNetworkType());
    }

    @Test
    public void connectivityChangesReachEngineWhileStarted() {
        // Five broadcasts go out: before the listener starts (dropped), after start on ethernet
        // (3), while paused (dropped), after resume on wifi (1), and after stop (dropped). That
        // leaves two events, carrying 3 and then 1.
        type(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTED);
        broadcast();
        bridge._startNetworkStateListener();
        broadcast();
        controller.pause();
        broadcast();
        controller.resume();
        type(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        broadcast();
        bridge._stopNetworkStateListener();
        broadcast();
        assertEquals(2, Engine.calls("nativeNetworkStateEvent").size());
        // The first argument of each event is the network type code at the time of the broadcast.
        assertEquals(3, Engine.calls("nativeNetworkStateEvent").get(0).args[0]);
        assertEquals(1, Engine.calls("nativeNetworkStateEvent").get(1).args[0]);
    }

    private void broadcast() {
        controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
