package tv.milevex.chromecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.AdditionalMatchers.aryEq;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.AdBreakInfo;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.milevex.engine.Engine;
import tv.milevex.youiengineone.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class ChromecastContextTest {
    private static final long PTR = 77L;
    private static final String A = "urn:x-cast:a", B = "urn:x-cast:b";
    private MockedStatic<CastContext> castStatic;
    private MockedStatic<MediaRouter> routerStatic;
    private MockedConstruction<GoogleApiClient.Builder> apiBuilders;
    private final SessionManager sessionManager = mock(SessionManager.class);
    private final CastSession session = mock(CastSession.class);
    private final RemoteMediaClient client = mock(RemoteMediaClient.class);
    private final MediaRouter router = mock(MediaRouter.class);
    private final GoogleApiClient apiClient = mock(GoogleApiClient.class);
    private ChromecastContext cast;

    @Before
    public void setUp() {
        Engine.reset();
        CastContext castContext = mock(CastContext.class);
        castStatic = mockStatic(CastContext.class);
        castStatic.when(() -> CastContext.getSharedInstance(any(Context.class))).thenReturn(castContext);
        routerStatic = mockStatic(MediaRouter.class);
        routerStatic.when(() -> MediaRouter.getInstance(any(Context.class))).thenReturn(router);
        apiBuilders = mockConstruction(GoogleApiClient.Builder.class, (builder, c) -> {
            when(builder.addApi(any(), any())).thenReturn(builder);
            when(builder.build()).thenReturn(apiClient);
        });
        when(castContext.getSessionManager()).thenReturn(sessionManager);
        when(sessionManager.getCurrentCastSession()).thenReturn(session);
        when(session.getRemoteMediaClient()).thenReturn(client);
        cast = new ChromecastContext(Robolectric.buildActivity(AppActivity.class).get(), PTR);
        cast._Initialize();
    }

    @After
    public void tearDown() {
        castStatic.close();
        routerStatic.close();
        apiBuilders.close();
    }

    private static MediaRouter.RouteInfo route(String id, String deviceId) {
        MediaRouter.RouteInfo route = mock(MediaRouter.RouteInfo.class);
        when(route.getId()).thenReturn(id);
        when(route.getName()).thenReturn("Room " + id);
        Bundle extras = new Bundle();
        if (deviceId != null) {
            CastDevice device = mock(CastDevice.class);
            when(device.getDeviceId()).thenReturn(deviceId);
            doCallRealMethod().when(device).putInBundle(any());
            device.putInBundle(extras);
        }
        when(route.getExtras()).thenReturn(extras);
        return route;
    }

    @Test
    public void discoveryListsRoutesAndConnectsByRouteId() {
        MediaRouter.RouteInfo tv = route("r1", "dev-1"), speaker = route("r2", null);
        when(router.getRoutes()).thenReturn(Arrays.asList(tv, speaker));
        cast._StartDiscovery();
        ArgumentCaptor<MediaRouter.Callback> discovery = ArgumentCaptor.forClass(MediaRouter.Callback.class);
        verify(router).addCallback(any(MediaRouteSelector.class), discovery.capture(),
                eq(MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN));
        discovery.getValue().onProviderAdded(router, null);
        discovery.getValue().onProviderChanged(router, null);
        discovery.getValue().onProviderRemoved(router, null);
        cast._FetchAvailableDevices();
        assertEquals(4, Engine.calls("nativeDeviceListUpdated").size());
        assertArrayEquals(new Object[] {PTR, new Object[] {tv, speaker}}, Engine.last("nativeDeviceListUpdated").args);
        cast._StopDiscovery();
        verify(router).removeCallback(discovery.getValue());

        Cast.Listener[] listener = new Cast.Listener[1];
        try (MockedConstruction<Cast.CastOptions.Builder> options = mockConstruction(Cast.CastOptions.Builder.class,
                (builder, c) -> listener[0] = (Cast.Listener) c.arguments().get(1))) {
            cast._ConnectToDevice("r9");
            assertArrayEquals(new Object[] {PTR}, Engine.last("nativeConnectionToDeviceFailed").args);
            cast._ConnectToDevice("r1");
        }
        verify(router).selectRoute(tv);
        verify(apiClient).connect();

        when(session.getVolume()).thenReturn(0.5);
        listener[0].onVolumeChanged();
        assertArrayEquals(new Object[] {PTR, 0.5, false}, Engine.last("nativeDeviceVolumeUpdated").args);
        when(session.isDisconnected()).thenReturn(true);
        listener[0].onApplicationStatusChanged();
        verify(client).unregisterCallback(any());
        when(session.isDisconnected()).thenReturn(false);
        listener[0].onApplicationStatusChanged();
        verify(client, times(2)).registerCallback(any());

        when(apiClient.isConnected()).thenReturn(true);
        listener[0].onApplicationDisconnected(0);
        verify(sessionManager).endCurrentSession(false);
        verify(apiClient).disconnect();
    }

    @Test
    public void loadMediaBuildsTheMediaInfoFromTheEngineJson() throws Exception {
        String json = ("{'contentId':'https://cdn/v.m3u8','streamType':1,'contentType':'application/x-mpegurl',"
                + "'duration':5400,'customData':'{\\'assetId\\':\\'A9\\'}','metadata':{'metadataType':2,'title':'T',"
                + "'subtitle':'S','seriesTitle':'Show','episode':3,'season':2,'releaseYear':2019,"
                + "'customMetadata':{'rating':'TV-14','':'x'},'images':[{'url':'https://cdn/i.jpg','width':640,'height':360}]}}")
                .replace('\'', '"');
        cast._LoadMedia(json, 90, true);
        ArgumentCaptor<MediaInfo> info = ArgumentCaptor.forClass(MediaInfo.class);
        ArgumentCaptor<MediaLoadOptions> options = ArgumentCaptor.forClass(MediaLoadOptions.class);
        verify(client).load(info.capture(), options.capture());
        assertEquals(90000, options.getValue().getPlayPosition());
        assertTrue(options.getValue().getAutoplay());

        MediaInfo media = info.getValue();
        assertEquals("https://cdn/v.m3u8", media.getContentId());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.getStreamType());
        assertEquals("application/x-mpegurl", media.getContentType());
        assertEquals(5400000, media.getStreamDuration());
        assertEquals("A9", media.getCustomData().getString("assetId"));
        MediaMetadata metadata = media.getMetadata();
        assertEquals(MediaMetadata.MEDIA_TYPE_TV_SHOW, metadata.getMediaType());
        assertEquals("T", metadata.getString(MediaMetadata.KEY_TITLE));
        assertEquals("S", metadata.getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals("Show", metadata.getString(MediaMetadata.KEY_SERIES_TITLE));
        assertEquals(3, metadata.getInt(MediaMetadata.KEY_EPISODE_NUMBER));
        assertEquals(2, metadata.getInt(MediaMetadata.KEY_SEASON_NUMBER));
        assertEquals(2019, metadata.getDate(MediaMetadata.KEY_RELEASE_DATE).get(Calendar.YEAR));
        assertEquals("TV-14", metadata.getString("rating"));
        assertFalse(metadata.containsKey(""));
        WebImage image = metadata.getImages().get(0);
        assertEquals("https://cdn/i.jpg", image.getUrl().toString());
        assertEquals(640, image.getWidth());
        assertEquals(360, image.getHeight());

        cast._LoadMedia("{\"contentId\":\"https://cdn/v.m3u8\"}", 0, false);
        verify(client).load(any(MediaInfo.class), any(MediaLoadOptions.class));
    }

    @Test
    public void playbackVolumeAndTracksGoToTheSession() throws Exception {
        cast._Play();
        cast._Pause();
        cast._Stop();
        cast._Seek(12000, RemoteMediaClient.RESUME_STATE_PAUSE);
        cast._SkipAd();
        cast._SelectTracks(new long[] {1, 4});
        cast._RequestMediaStatusUpdate();
        doThrow(new IOException()).when(session).setVolume(0.5);
        cast._SetDeviceVolume(0.5);
        cast._SetDeviceMuted(true);
        verify(client).play();
        verify(client).pause();
        verify(client).stop();
        verify(client).seek(12000, RemoteMediaClient.RESUME_STATE_PAUSE);
        verify(client).skipAd();
        verify(client).setActiveMediaTracks(aryEq(new long[] {1, 4}));
        verify(client).requestStatus();
        verify(session).setMute(true);

        when(session.getVolume()).thenReturn(0.25);
        when(session.isMute()).thenReturn(true);
        cast._FetchDeviceVolume();
        assertArrayEquals(new Object[] {PTR, 0.25, true}, Engine.last("nativeDeviceVolumeUpdated").args);
        when(session.getVolume()).thenThrow(new IllegalStateException());
        cast._FetchDeviceVolume();
        assertEquals(1, Engine.calls("nativeDeviceVolumeUpdated").size());

        MediaRouter.RouteInfo tv = route("r1", "dev-1");
        when(router.getSelectedRoute()).thenReturn(tv);
        cast._FetchCurrentDevice();
        assertArrayEquals(new Object[] {PTR, "dev-1", "r1", "Room r1"}, Engine.last("nativeCurrentDeviceFetched").args);
        when(sessionManager.getCurrentCastSession()).thenReturn(null);
        cast._FetchCurrentDevice();
        assertArrayEquals(new Object[] {PTR, "", "", ""}, Engine.last("nativeCurrentDeviceFetched").args);
        cast._Play();
        verify(client).play();
    }

    @Test
    public void expandedControlsStayOpenWhileCasting() {
        when(session.isConnected()).thenReturn(true);
        when(client.hasMediaSession()).thenReturn(true);
        assertFalse(Robolectric.buildActivity(ExpandedControlsActivity.class).setup().get().isFinishing());
    }

    @Test
    public void mediaStatusProgressAndAdInfoReachTheEngine() throws Exception {
        ArgumentCaptor<RemoteMediaClient.Callback> callback = ArgumentCaptor.forClass(RemoteMediaClient.Callback.class);
        ArgumentCaptor<RemoteMediaClient.ProgressListener> progress =
                ArgumentCaptor.forClass(RemoteMediaClient.ProgressListener.class);
        ArgumentCaptor<RemoteMediaClient.ParseAdsInfoCallback> ads =
                ArgumentCaptor.forClass(RemoteMediaClient.ParseAdsInfoCallback.class);
        verify(client).registerCallback(callback.capture());
        verify(client).addProgressListener(progress.capture(), eq(1000L));
        verify(client).setParseAdsInfoCallback(ads.capture());

        progress.getValue().onProgressUpdated(42000, 90000);
        assertEquals(42000, cast._GetStreamPosition());
        MediaStatus status = mock(MediaStatus.class);
        when(client.getMediaStatus()).thenReturn(status);
        when(client.getApproximateStreamPosition()).thenReturn(50000L);
        callback.getValue().onStatusUpdated();
        assertArrayEquals(new Object[] {PTR, status}, Engine.last("nativeMediaStatusUpdated").args);
        assertEquals(50000, cast._GetStreamPosition());
        callback.getValue().onMetadataUpdated();
        cast._FetchMediaStatus();
        assertEquals(3, Engine.calls("nativeMediaStatusUpdated").size());

        when(status.getCustomData()).thenReturn(new JSONObject(
                "{\"isPlayingAd\":true,\"adsCuepoints\":[{\"start\":30},{\"start\":600},{},{\"start\":900}]}"));
        assertTrue(ads.getValue().parseIsPlayingAdFromMediaStatus(status));
        List<AdBreakInfo> breaks = ads.getValue().parseAdBreaksFromMediaStatus(status);
        assertEquals(2, breaks.size());
        assertEquals(30000, breaks.get(0).getPlaybackPositionInMs());
        assertEquals(600000, breaks.get(1).getPlaybackPositionInMs());
        when(status.getCustomData()).thenReturn(null);
        assertFalse(ads.getValue().parseIsPlayingAdFromMediaStatus(status));
        assertTrue(ads.getValue().parseAdBreaksFromMediaStatus(status).isEmpty());

        // Once the session is gone, the client saved at _Initialize still gets its listeners back.
        when(sessionManager.getCurrentCastSession()).thenReturn(null);
        cast._FetchMediaStatus();
        assertArrayEquals(new Object[] {PTR, null}, Engine.last("nativeMediaStatusUpdated").args);
        cast._Cleanup();
        verify(client).unregisterCallback(callback.getValue());
        verify(client).removeProgressListener(progress.getValue());
        verify(client).setParseAdsInfoCallback(null);
    }

    @Test
    public void customChannelsCarryMessagesBothWays() throws Exception {
        Engine.answer("nativeGetCustomChannelNamespaces", new String[] {A, B});
        cast._CastStateChanged(CastState.CONNECTING);
        verify(session, never()).setMessageReceivedCallbacks(any(), any());
        cast._CastStateChanged(CastState.CONNECTED);
        ArgumentCaptor<Cast.MessageReceivedCallback> channel = ArgumentCaptor.forClass(Cast.MessageReceivedCallback.class);
        verify(session).setMessageReceivedCallbacks(eq(A), channel.capture());
        verify(session).setMessageReceivedCallbacks(eq(B), any());
        channel.getValue().onMessageReceived(null, A, "hello");
        assertArrayEquals(new Object[] {PTR, A, "hello"}, Engine.last("nativeCustomMessageReceived").args);

        when(session.sendMessage(A, "ping")).thenReturn(mock(PendingResult.class));
        cast._sendCustomMessage(A, "ping");
        cast._sendCustomMessage("urn:x-cast:other", "ping");
        verify(session).sendMessage(A, "ping");
        verify(session).sendMessage(any(), any());

        // A new connection registers each channel again, after removing it.
        cast._CastStateChanged(CastState.CONNECTED);
        verify(session).removeMessageReceivedCallbacks(A);
        verify(session, times(2)).setMessageReceivedCallbacks(eq(A), any());
        cast._removeCustomChannels();
        verify(session, times(2)).removeMessageReceivedCallbacks(B);
        cast._sendCustomMessage(A, "ping");
        verify(session).sendMessage(any(), any());
        cast._addCustomChannel("urn:x-cast:c");
        verify(session).setMessageReceivedCallbacks(eq("urn:x-cast:c"), any());
    }
}
