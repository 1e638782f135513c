/*
 * One test checks that AppActivity, on create, reads the Play install referrer and hands it to
 * Adobe Analytics exactly once, persisting a flag so it is not repeated. Mocks stand in for the
 * referrer client, its builder and the referrer details, while static mocks of
 * InstallReferrerClient.newBuilder and Analytics live inside try-with-resources so they are closed
 * afterwards.
 */
package tv.milevex.youiengineone;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.Context;

import com.adobe.mobile.Analytics;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.milevex.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class AppActivityReferrerTest {

    @Before
    public void setUp() {
        Engine.reset();
    }

    @Test
    public void handsTheInstallReferrerToAdobeOnce() throws Exception {
        InstallReferrerClient client = mock(InstallReferrerClient.class);
        InstallReferrerClient.Builder builder = mock(InstallReferrerClient.Builder.class);
        ReferrerDetails details = mock(ReferrerDetails.class);
        when(builder.build()).thenReturn(client);
        when(client.getInstallReferrer()).thenReturn(details);
        when(details.getInstallReferrer()).thenReturn("utm_source=store&utm_campaign=launch");
        try (MockedStatic<InstallReferrerClient> referrer = mockStatic(InstallReferrerClient.class);
             MockedStatic<Analytics> analytics = mockStatic(Analytics.class)) {
            referrer.when(() -> InstallReferrerClient.newBuilder(any())).thenReturn(builder);
            // create() alone is enough to start the referrer connection.
            AppActivity activity = Robolectric.buildActivity(AppActivity.class).create().get();

            ArgumentCaptor<InstallReferrerStateListener> listener =
                    ArgumentCaptor.forClass(InstallReferrerStateListener.class);
            verify(client).startConnection(listener.capture());
            // A disconnect before setup finishes makes the activity reconnect with the same
            // listener.
            listener.getValue().onInstallReferrerServiceDisconnected();
            verify(client, times(2)).startConnection(listener.getValue());

            // An OK response passes the referrer string to Analytics, ends the connection and
            // stores referrerHasBeenProcessed in the "acquisition" preferences.
            listener.getValue().onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK);
            analytics.verify(() -> Analytics.processGooglePlayInstallReferrerUrl("utm_source=store&utm_campaign=launch"));
            verify(client).endConnection();
            assertTrue(activity.getSharedPreferences("acquisition", Context.MODE_PRIVATE)
                    .getBoolean("referrerHasBeenProcessed", false));

            // With the flag stored, another disconnect or a direct call starts no connection,
            // builds no new client and sends nothing more to Analytics.
            listener.getValue().onInstallReferrerServiceDisconnected();
            activity.handleGooglePlayReferrer();
            verify(client, times(2)).startConnection(any());
            referrer.verify(() -> InstallReferrerClient.newBuilder(any()));
            analytics.verifyNoMoreInteractions();
        }
    }
}
