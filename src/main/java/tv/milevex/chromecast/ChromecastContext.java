/*
 * Bridges a native engine to the Google Cast SDK on Android, covering route discovery, connecting
 * to a receiver, media playback control, volume, and namespaced custom message channels. Each
 * public underscore method is called with the opaque native handle stored at construction and
 * posts its work to the activity's UI thread. Results go back through the native methods, always
 * passing that same handle. The inner listener classes push device lists, volume and media status
 * to native as the SDK reports changes, and keep mMediaProgress current for the thread-free
 * _GetStreamPosition. _Initialize must be posted before discovery or channel calls, and _Cleanup
 * last.
 */
package tv.milevex.chromecast;

import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.AdBreakInfo;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.milevex.youiengine.CYIActivity;

/**
 * Holds one Cast connection's state for one native owner. Almost every member is touched only from
 * UI-thread runnables or SDK callbacks, so the maps and listener fields need no locking.
 */
public class ChromecastContext {

    /**
     * Opaque handle owned by native code; Java never interprets it and only passes it back as the
     * first argument of every native call.
     */
    private long mNativePointer;
    /**
     * Used both as the UI-thread dispatcher and as the Android context for the Cast and
     * MediaRouter singletons; _Cleanup nulls it, so it must be the last call made.
     */
    private CYIActivity mActivity;
    /**
     * Last known playback position in milliseconds. It is volatile because listeners write it on
     * the UI thread while _GetStreamPosition reads it directly from whatever thread native code
     * calls on.
     */
    private volatile long mMediaProgress;

    private MediaRouter.Callback mCallback;
    private MediaRouteSelector mSelector;
    /**
     * Separate Cast API connection created per device by ConnectCastApi; it carries the
     * CastListener that reports volume and application status changes.
     */
    private GoogleApiClient mApiClient;
    private Cast.Listener mCastListener;
    private RemoteMediaClient.Callback mMediaClientListener;
    private RemoteMediaClient.ProgressListener mProgressListener;

    // Because this class can receive multiple events regarding the application status change, use this so that we know when the tear down has happened.
    private boolean mForceMediaClientListenerDisconnect;

    // Keep our own reference to the remote media client so we don't have to worry about it becoming null as we clean up the lifecycle.
    private RemoteMediaClient mRemoteMediaClient;

    /**
     * Custom channels keyed by namespace; an entry exists only while the channel is known to this
     * class, and removal happens only when a session is present.
     */
    private Map<String, CustomChannel> mCustomChannels = new HashMap<>();

    /**
     * Stores references only; nothing Cast-related is created until _Initialize runs on the UI
     * thread.
     */
    public ChromecastContext(CYIActivity activity, long pointer) {
        mActivity = activity;
        mNativePointer = pointer;
    }

    /**
     * Builds the discovery callback and selector that _StartDiscovery and _StopDiscovery later
     * use, so it has to be posted first; runnables posted to the UI thread run in posting order.
     */
    public void _Initialize() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback = new DiscoveryCallback();
                mSelector = new MediaRouteSelector.Builder().addControlCategory("android.media.intent.category.REMOTE_PLAYBACK").build();
                mForceMediaClientListenerDisconnect = false;
                mRemoteMediaClient = null;

                // Check if the cast session already exists, and connect channels / remote media client.
                CastSession session = CastContext.getSharedInstance(mActivity).getSessionManager().getCurrentCastSession();
                // A session can already be active when this object is created, for example when
                // casting continued across an activity restart; reattaching here means media
                // status flows without waiting for a new CONNECTED state.
                if (session != null) {
                    ConnectCastApi(session.getCastDevice());
                    ConnectMediaClientListeners();
                }
            }
        });
    }

    /**
     * Reverses _Initialize: stops discovery, drops media listeners while the remote client is
     * still reachable, then releases the API client. Nulling mActivity last means any underscore
     * method called afterwards cannot dispatch.
     */
    public void _Cleanup() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaRouter.getInstance(mActivity).removeCallback(mCallback);
                mCallback = null;
                mSelector = null;

                DisconnectMediaClientListeners();

                if (null != mApiClient) {
                    mApiClient.disconnect();
                    mApiClient = null;
                }

                mCastListener = null;
                mActivity = null;
            }
        });
    }

    /**
     * Only CastState.CONNECTED is acted on; every other state value is ignored here, and teardown
     * is driven by the CastListener callbacks instead.
     */
    public void _CastStateChanged(final int castState) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (castState == CastState.CONNECTED) {
                    // An existing API client is kept as is, so repeated CONNECTED notifications
                    // for the same session do not rebuild the connection.
                    if (mApiClient == null) {
                        CastSession session = CastContext.getSharedInstance(mActivity).getSessionManager().getCurrentCastSession();
                        if (session != null) {
                            ConnectCastApi(session.getCastDevice());
                        }
                    }

                    // setupCustomChannels will remove and readd channels, that requires an established connection with the remote receiver.
                    setupCustomChannels();
                    // Runs after channel setup so media status callbacks start only once the
                    // session's channels are registered.
                    ConnectMediaClientListeners();
                }
            }
        });
    }

    public void _StartDiscovery() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaRouter mediaRouter = MediaRouter.getInstance(mActivity);
                // Active scanning makes the router probe the network for receivers rather than
                // only reporting cached routes; results arrive through DiscoveryCallback.
                mediaRouter.addCallback(mSelector, mCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            }
        });
    }

    /**
     * Registration needs a current session; without one the channel is only recorded and gets
     * registered later when setupCustomChannels runs on CONNECTED.
     */
    public void _addCustomChannel(final String nameSpace) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addCustomChannel(nameSpace);
            }
        });
    }

    public void _removeCustomChannel(final String nameSpace) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeCustomChannel(nameSpace);
            }
        });
    }

    /**
     * The namespace list comes from native code, not from mCustomChannels, so only namespaces
     * native still reports are removed.
     */
    public void _removeCustomChannels() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (String name : nativeGetCustomChannelNamespaces(mNativePointer)) {
                    removeCustomChannel(name);
                }
            }
        });
    }

    /**
     * A namespace with no entry in mCustomChannels is silently ignored, and so is the case of no
     * current session.
     */
    public void _sendCustomMessage(final String channelNamespace, final String message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!channelNamespace.contains(channelNamespace)) return;
                CustomChannel channel = mCustomChannels.get(channelNamespace);
                if (channel != null) {
                    // Send custom message
                    try {
                        CastSession session = CastContext.getSharedInstance(mActivity).getSessionManager().getCurrentCastSession();
                        if (null != session) {
                            // Delivery is asynchronous; a failed Status is only logged and native
                            // code is not told.
                            session.sendMessage(channel.getNamespace(), message).setResultCallback(
                                    new ResultCallback<Status>() {
                                        @Override
                                        public void onResult(Status status) {
                                            if (!status.isSuccess()) {
                                                Log.e(
                                                        ChromecastContext.class.getSimpleName(),
                                                        "Sending message failed");
                                            }
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        Log.e(ChromecastContext.class.getSimpleName(), "Exception while sending message", e);
                    }
                }
            }
        });
    }

    /**
     * Returns every namespace native code wants open; setupCustomChannels and
     * _removeCustomChannels both rely on it.
     */
    native String[] nativeGetCustomChannelNamespaces(long pointer);

    /**
     * Calling this twice for one namespace keeps the existing channel object but registers it with
     * the session again, replacing the earlier registration.
     */
    private void addCustomChannel(String nameSpace) {
        if (!mCustomChannels.containsKey(nameSpace)) {
            // Create a new custom channel
            mCustomChannels.put(nameSpace, new CustomChannel(mNativePointer, nameSpace));
        }
        // Register the channel
        CastSession session = CastContext.getSharedInstance(mActivity).getSessionManager().getCurrentCastSession();
        if (session != null) {
            try {
                // The stored channel object is the message receiver for its namespace, so incoming
                // messages go to the object built with the native handle.
                session.setMessageReceivedCallbacks(mCustomChannels.get(nameSpace).getNamespace(), mCustomChannels.get(nameSpace));
            } catch (IOException e) {
                Log.e(ChromecastContext.class.getSimpleName(), "IO Exception while creating channel", e);
            } catch (IllegalStateException e) {
                Log.e(ChromecastContext.class.getSimpleName(), "Illegal State Exception while creating channel", e);
            }
        }
    }

    /**
     * Removing every channel before adding them all back gives each namespace a fresh channel
     * object bound to the new session. For example, a namespace left over from an earlier session
     * is unregistered and dropped from the map, then recreated and registered.
     */
    private void setupCustomChannels() {
        String[] nameSpaces = nativeGetCustomChannelNamespaces(mNativePointer);
        for (String nameSpace : nameSpaces)
        {
            removeCustomChannel(nameSpace);
        }
        for (String nameSpace : nameSpaces)
        {
            addCustomChannel(nameSpace);
        }
    }

    /**
     * When there is no current session the entry stays in the map, so a later add reuses the old
     * object instead of creating a new one.
     */
    private void removeCustomChannel(String nameSpace) {
        // Only proceed if this channel is already established in our collection.
        if (!mCustomChannels.containsKey(nameSpace)) return;
        CastSession session = CastContext.getSharedInstance(mActivity).getSessionManager().getCurrentCastSession();
        if (session != null) {
            try {
                session.removeMessageReceivedCallbacks(nameSpace);
            } catch (IOException e) {
                Log.e(ChromecastContext.class.getSimpleName(), "Exception while removing channel", e);
            }
            // Runs even when unregistering threw an IOException, so the map entry is always
            // dropped once a session exists.
            mCustomChannels.remove(nameSpace);
        }
    }

    public void _StopDiscovery() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaRouter mediaRouter = MediaRouter.getInstance(mActivity);
                // Must pass the same callback instance that _StartDiscovery added, which is the
                // one created in _Initialize.
                mediaRouter.removeCallback(mCallback);
            }
        });
    }

    public void _FetchAvailableDevices() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaRouter mediaRouter = MediaRouter.getInstance(mActivity);
                List<MediaRouter.RouteInfo> devices = mediaRouter.getRoutes();
                // Routes go to native as a plain Object array of RouteInfo; a null list is
                // forwarded as null instead of an empty array.
                nativeDeviceListUpdated(mNativePointer, (null == devices) ? null : devices.toArray());
            }
        });
    }

    /**
     * Native always receives a callback, with a null status when there is no client or no status
     * yet; the stored position is refreshed only when a status exists.
     */
    public void _FetchMediaStatus() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaStatus mediaStatus = null;
                RemoteMediaClient mediaClient = GetMediaClient();
                if (mediaClient != null) {
                    mediaStatus = mediaClient.getMediaStatus();
                    if (mediaStatus != null) {
                        mMediaProgress = mediaClient.getApproximateStreamPosition();
                    }
                }
                nativeMediaStatusUpdated(mNativePointer, mediaStatus);
            }
        });
    }

    /**
     * Reads the cached value without touching the UI thread, so it can lag the receiver by up to
     * the 1000 ms progress interval or the last status callback.
     */
    public long _GetStreamPosition() {
        return mMediaProgress;
    }

    /**
     * Nothing is reported when there is no session or the Cast API throws IllegalStateException,
     * so native code keeps its previous volume.
     */
    public void _FetchDeviceVolume() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CastSession session = CastContext.getSharedInstance(mActivity).getSessionManager().getCurrentCastSession();
                if (session != null) {
                    try {
                        final double volumeLevel = session.getVolume();
                        final boolean isMuted = session.isMute();
                        nativeDeviceVolumeUpdated(mNativePointer, volumeLevel, isMuted);
                    } catch (IllegalStateException e) {
                        // This is raised if Cast API has not loaded or if there is no connection.
                        // Intentionally ignored.
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike the posted methods, and returns null for a null route.
     */
    public CastDevice _GetCastDevice(MediaRouter.RouteInfo route) {
        return (route != null) ? CastDevice.getFromBundle(route.getExtras()) : null;
    }

    public void _FetchCurrentDevice() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // A route is only looked up while a session exists, so a selected route without a
                // session is reported as no device.
                CastSession session =
                        CastContext.getSharedInstance(mActivity).getSessionManager().getCurrentCastSession();

                MediaRouter.RouteInfo route = null;
                CastDevice device = null;

                if (session != null)
                {
                    route = MediaRouter.getInstance(mActivity).getSelectedRoute();
                    device = (route != null) ? CastDevice.getFromBundle(route.getExtras())
                                             : null;
                }

                if (device != null)
                {
                    Log.i("ChromecastContext", "MediaRoute : _GetConnectedRoute, found current device. Reporting to native : " + route.getName());
                    // Reports the device id, the router's route id and the display name; the route
                    // id is the value _ConnectToDevice later matches against.
                    nativeCurrentDeviceFetched(mNativePointer, device.getDeviceId(), route.getId(), route.getName());
                }
                else
                {
                    Log.i("ChromecastContext", "MediaRoute : _GetConnectedRoute, device is null. Reporting null to native");
                    // Empty strings are the signal to native code that no device is connected.
                    nativeCurrentDeviceFetched(mNativePointer, "", "", "");
                }
            }
        });
    }

    public void _RequestMediaStatusUpdate() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RemoteMediaClient mediaClient = GetMediaClient();
                if (null != mediaClient) {
                    // The answer arrives asynchronously through
                    // MediaClientListener.onStatusUpdated rather than here.
                    mediaClient.requestStatus();
                }
            }
        });
    }

    /**
     * The argument is compared with route ids, not Cast device ids, and the first exact match
     * wins.
     */
    public void _ConnectToDevice(final String deviceId) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaRouter mediaRouter = MediaRouter.getInstance(mActivity);

                List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();

                MediaRouter.RouteInfo matchingRoute = null;
                for (int i = 0; i < routes.size(); i++) {
                    if (routes.get(i).getId().compareTo(deviceId) == 0) {
                        matchingRoute = routes.get(i);
                        break;
                    }
                }

                // The separate API client is connected before the route is selected, so
                // CastListener callbacks are in place when the session starts.
                if (matchingRoute != null) {
                    CastDevice castDevice = CastDevice.getFromBundle(matchingRoute.getExtras());
                    ConnectCastApi(castDevice);
                    mediaRouter.selectRoute(matchingRoute);
                } else {
                    // Reported synchronously whenever no route id matches, including when the
                    // route list is empty.
                    nativeConnectionToDeviceFailed(mNativePointer);
                }
            }
        });
    }

    public native void nativeConnectionToDeviceFailed(long pointer);

    /**
     * A null device does nothing and leaves any existing client in place. Otherwise the old client
     * is disconnected before a new one replaces it, so at most one API client stays referenced;
     * connect() returns at once and finishes in the background.
     */
    private void ConnectCastApi(CastDevice castDevice) {
        if (null != castDevice) {
            if (null != mApiClient) {
                mApiClient.disconnect();
            }
            mCastListener = new CastListener();
            Cast.CastOptions.Builder apiOptionsBuilder = new Cast.CastOptions
                    .Builder(castDevice, mCastListener);
            mApiClient = new GoogleApiClient.Builder(mActivity)
                    .addApi(Cast.API, apiOptionsBuilder.build())
                    .build();
            mApiClient.connect();
        }
    }

    /**
     * Reached from CastListener.onApplicationDisconnected; it ends the current session without
     * stopping the receiver app, then releases listeners and the API client. The listener cleanup
     * is skipped when no API client exists.
     */
    private void _Disconnect() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CastContext.getSharedInstance(mActivity).getSessionManager().endCurrentSession(false);
                if (null != mApiClient) {

                    DisconnectMediaClientListeners();

                    if (mApiClient.isConnected()) {
                        mApiClient.disconnect();
                    }

                    mCastListener = null;
                    mApiClient = null;
                }
            }
        });
    }

    // _LoadMedia will hold on to a single media client, and will not retrieve reference inside of the method.
    public void _LoadMedia(final String mediaJson, final long playPosition, final boolean bAutoPlay) {
        // The client is looked up once and used for the whole load, so a session change partway
        // through does not switch clients.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RemoteMediaClient mediaClient = GetMediaClient();
                if (null != mediaClient) {
                    // A null result means the JSON was incomplete or malformed, and the load is
                    // skipped with no report to native.
                    MediaInfo mediaInfo = ConstructMediaInfo(mediaJson);

                    if (mediaInfo != null) {
                        // playPosition and the duration inside ConstructMediaInfo are seconds and
                        // are converted to milliseconds; a position of 90 becomes 90000.
                        mediaClient.load(mediaInfo, new MediaLoadOptions.Builder()
                                .setPlayPosition(playPosition * 1000L)
                                .setAutoplay(bAutoPlay)
                                .build());
                    }
                }
            }
        });
    }

    public void _Pause() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RemoteMediaClient mediaClient = GetMediaClient();
                if (null != mediaClient) {
                    mediaClient.pause();
                }
            }
        });
    }

    public void _Play() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RemoteMediaClient mediaClient = GetMediaClient();
                if (null != mediaClient) {
                    mediaClient.play();
                }
            }
        });
    }

    public void _Stop() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RemoteMediaClient mediaClient = GetMediaClient();
                if (null != mediaClient) {
                    mediaClient.stop();
                }
            }
        });
    }

    public void _Seek(final long playPosition, final int seekResumeState) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RemoteMediaClient mediaClient = GetMediaClient();
                if (null != mediaClient) {
                    // The position is passed to the SDK unconverted, and seekResumeState is
                    // forwarded as the SDK resume state value.
                    mediaClient.seek(playPosition, seekResumeState);
                }
            }
        });
    }

    public void _SkipAd() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RemoteMediaClient mediaClient = GetMediaClient();
                if (null != mediaClient) {
                    mediaClient.skipAd();
                }
            }
        });
    }

    public void _SetDeviceVolume(final double volumeLevel) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CastSession session =
                        CastContext.getSharedInstance(mActivity).getSessionManager().getCurrentCastSession();
                if (session != null) {
                    try {
                        // Any failure is swallowed and native code is not notified; the actual
                        // level arrives later through CastListener.onVolumeChanged.
                        session.setVolume(volumeLevel);
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    public void _SetDeviceMuted(final boolean isMuted) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CastSession session =
                        CastContext.getSharedInstance(mActivity).getSessionManager().getCurrentCastSession();
                if (session != null) {
                    try {
                        session.setMute(isMuted);
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    public void _SelectTracks(final long[] trackIds) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RemoteMediaClient mediaClient = GetMediaClient();
                if (null != mediaClient) {
                    // The ids replace the whole active track set, so tracks not listed are
                    // deactivated.
                    mediaClient.setActiveMediaTracks(trackIds);
                }
            }
        });
    }

    /**
     * Returns null whenever there is no current session; every caller checks for that before use.
     */
    private RemoteMediaClient GetMediaClient() {
        RemoteMediaClient client = null;
        CastSession session =
        CastContext.getSharedInstance(mActivity).getSessionManager().getCurrentCastSession();
        if (session != null) {
            client = session.getRemoteMediaClient();
        }
        return client;
    }

    /**
     * Any listeners already registered are removed first, so repeated calls from CONNECTED and
     * application status changes never leave two sets registered on the client.
     */
    private void ConnectMediaClientListeners()
    {
        Log.d("ChromecastContext", "ConnectMediaClientListeners");

        RemoteMediaClient mediaClient = GetMediaClient();
        if (null != mediaClient)
        {
            if (mMediaClientListener != null) {
                Log.d("ChromecastContext", "ConnectMediaClientListeners - disconnecting already connected listeners");
                DisconnectMediaClientListeners();
            }

            mMediaClientListener = new MediaClientListener();
            // Fires roughly every 1000 ms while media plays and keeps mMediaProgress current for
            // _GetStreamPosition.
            mProgressListener = new RemoteMediaClient.ProgressListener() {
                @Override
                public void onProgressUpdated(long progress, long duration) {
                    Log.e("PLAYER_POS_PROG", String.valueOf(duration));
                    mMediaProgress = progress;
                }
            };

            mediaClient.registerCallback(mMediaClientListener);
            mediaClient.addProgressListener(mProgressListener, 1000);
            // Ad state is read from the receiver's custom status data under the isPlayingAd and
            // adsCuepoints keys.
            mediaClient.setParseAdsInfoCallback(new RemoteMediaClient.ParseAdsInfoCallback() {
                @Override
                public boolean parseIsPlayingAdFromMediaStatus(MediaStatus mediaStatus) {
                    return parseAdSession(mediaStatus.getCustomData());
                }

                @Override
                public List<AdBreakInfo> parseAdBreaksFromMediaStatus(MediaStatus mediaStatus) {
                    return parseAdBreaks(mediaStatus.getCustomData());
                }
            });

            // Saved so DisconnectMediaClientListeners can still unregister after the session has
            // gone and GetMediaClient returns null.
            mRemoteMediaClient = mediaClient;
        }
        else
        {
            Log.d("ChromecastContext", "ConnectMediaClientListeners - remote media client is null; can't connect");
        }
    }

    /**
     * A null object, a missing isPlayingAd key or a non-boolean value all give false, the last two
     * after logging.
     */
    private boolean parseAdSession(JSONObject customData) {
        if (customData != null)
        {
            try
            {
                return customData.getBoolean("isPlayingAd");
            }
            catch (JSONException e)
            {
                Log.e("ChromecastContext", e.toString());
            }
        }

        return false;
    }

    /**
     * Each cue point's start is read in seconds; cue points [{start:0},{start:300}] give breaks at
     * 0 and 300000 ms. A missing array yields an empty list, and a bad element stops parsing with
     * the breaks collected so far kept.
     */
    private List<AdBreakInfo> parseAdBreaks(JSONObject customData) {
        List<AdBreakInfo> result = new ArrayList<>();

        if (customData != null)
        {
            try
            {
                JSONArray adsCuepoints = customData.getJSONArray("adsCuepoints");
                if (null != adsCuepoints)
                {
                    for (int i = 0; i < adsCuepoints.length(); ++i)
                    {
                        JSONObject adsCuepoint = adsCuepoints.getJSONObject(i);
                        if (adsCuepoint != null)
                        {
                            long start = adsCuepoint.getLong("start");
                            AdBreakInfo ads = new AdBreakInfo
                                    .Builder(start * 1000) // seconds to milliseconds
                                    .build();
                            result.add(ads);
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                Log.e("ChromecastContext", e.toString());
            }
        }

        return result;
    }

    /**
     * Does nothing when no listener is registered. The live client is preferred; the saved client
     * is used only after the session is gone, and it is cleared only on that path.
     */
    private void DisconnectMediaClientListeners()
    {
        Log.d("ChromecastContext", "DisconnectMediaClientListeners");

        if (mMediaClientListener != null)
        {
            RemoteMediaClient mediaClient = GetMediaClient();
            if (null != mediaClient) {
                mediaClient.unregisterCallback(mMediaClientListener);
                mediaClient.removeProgressListener(mProgressListener);
                // Clearing the ad parser stops the client from calling back into this object after
                // teardown.
                mediaClient.setParseAdsInfoCallback(null);
            } else {
                if (mRemoteMediaClient != null) {
                    Log.d("ChromecastContext", "DisconnectMediaClientListeners - remote media client is null; disconnecting with saved client");
                    mRemoteMediaClient.unregisterCallback(mMediaClientListener);
                    mRemoteMediaClient.removeProgressListener(mProgressListener);
                    mRemoteMediaClient.setParseAdsInfoCallback(null);
                    mRemoteMediaClient = null;
                }
            }

            mMediaClientListener = null;
            mProgressListener = null;
        }
    }

    /**
     * Builds the SDK media description from the engine's JSON. Any missing required key throws
     * JSONException and the whole result becomes null; optional parts are customData,
     * customMetadata and images.
     */
    private MediaInfo ConstructMediaInfo(String jsonString) {
        MediaInfo result = null;

        try {
            JSONObject json     = new JSONObject(jsonString);

            String contentId    = json.getString("contentId");
            int streamType      = json.getInt("streamType");
            String contentType  = json.getString("contentType");
            JSONObject metadata = json.getJSONObject("metadata");
            // Read as an int and later multiplied by 1000, so a duration of 3600 seconds becomes
            // 3600000 ms.
            long duration       = json.getInt("duration");

            JSONObject customData = null;

            if (!json.isNull("customData")) {
                // customData is read as a string and parsed again, so it can be given as
                // JSON-encoded text.
                String customDataStr = json.getString("customData");
                customData           = new JSONObject(customDataStr);
            }

            // Create Calendar object and set the release year
            // This is confusing, but in order to set a calendar year, you must set a "default" month and day as well.
            Calendar releaseDate = Calendar.getInstance();
            // releaseYear is required; only its year is meant to be meaningful in the stored date.
            releaseDate.set(metadata.getInt("releaseYear"), 1, 1);

            MediaMetadata mediaMetadata = new MediaMetadata(
                    metadata.getInt("metadataType"));

            mediaMetadata.putString(MediaMetadata.KEY_TITLE, metadata.getString("title"));
            mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, metadata.getString("subtitle"));
            mediaMetadata.putString(MediaMetadata.KEY_SERIES_TITLE, metadata.getString("seriesTitle"));
            mediaMetadata.putInt(MediaMetadata.KEY_EPISODE_NUMBER, metadata.getInt("episode"));
            mediaMetadata.putInt(MediaMetadata.KEY_SEASON_NUMBER, metadata.getInt("season"));
            mediaMetadata.putDate(MediaMetadata.KEY_RELEASE_DATE, releaseDate);

            // Non-reserved keys
            if (!metadata.isNull("customMetadata")) {
                // Every custom value is stored as a string whatever its JSON type, and entries
                // with empty keys are skipped.
                JSONObject customMetadata = metadata.getJSONObject("customMetadata");
                Iterator<String> keys = customMetadata.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!key.isEmpty()) {
                        String val = customMetadata.getString(key);

                        mediaMetadata.putString(key, val);
                    }
                }
            }

            // Images
            if (!metadata.isNull("images")) {
                JSONArray imagesJsonArray = metadata.getJSONArray("images");
                for (int i = 0; i < imagesJsonArray.length(); i++) {
                    // Each image entry needs url, width and height; one incomplete entry makes the
                    // whole media info null.
                    JSONObject image = imagesJsonArray.getJSONObject(i);

                    mediaMetadata.addImage(new WebImage(Uri.parse(image
                            .getString("url")), image.getInt("width"), image.getInt("height")));
                }
            }

            // Setup a TextTrackStyle object that draws subtitles with a transparent background and a black outline.
            TextTrackStyle textTrackStyle = TextTrackStyle.fromSystemSettings(mActivity.getApplicationContext());
            // The style starts from the device's caption settings, so everything except background
            // and edge keeps the user's choices; the leading 00 alpha byte makes the background
            // invisible whatever the colour bytes are.
            textTrackStyle.setBackgroundColor(Color.parseColor("#00FF0000"));
            textTrackStyle.setEdgeType(TextTrackStyle.EDGE_TYPE_OUTLINE);
            textTrackStyle.setEdgeColor(Color.BLACK);

            result = new MediaInfo.Builder(contentId)
                    .setStreamType(streamType)
                    .setContentType(contentType)
                    .setMetadata(mediaMetadata)
                    .setCustomData(customData)
                    .setStreamDuration(duration * 1000L)
                    .setMediaTracks(null)
                    .setTextTrackStyle(textTrackStyle)
                    .build();

        } catch (JSONException e) {
            // Logging the raw JSON next to the error shows which key was missing or of the wrong
            // type.
            result = null;

            Log.d("ChromecastContext", "error: " + e.toString() + "\njsonString: " + jsonString);
        }

        return result;
    }

    public native void nativeDeviceListUpdated(long pointer, Object[] devicesArray);

    public native void nativeMediaStatusUpdated(long pointer, Object mediaStatus);

    public native void nativeDeviceVolumeUpdated(long pointer, double volumeLevel, boolean isMuted);

    public native void nativeCurrentDeviceFetched(long pointer, String id, String routeId, String friendlyName);

    /**
     * Stores every progress report in mMediaProgress, the same way as the anonymous listener
     * created in ConnectMediaClientListeners.
     */
    public class ProgressListener implements RemoteMediaClient.ProgressListener {
        @Override
        public void onProgressUpdated(long progress, long duration) {
            Log.d("ChromecastContext", "progress: " + progress);
            mMediaProgress = progress;
        }
    }

    /**
     * Receives events from the separate API client built in ConnectCastApi and keeps native code
     * and the media listeners in step with the receiver application.
     */
    public class CastListener extends Cast.Listener {

        @Override
        public void onVolumeChanged() {
            // Reads the values back from the session instead of from the event, so native gets the
            // current level and mute state.
            CastSession session =
                    CastContext.getSharedInstance(mActivity).getSessionManager().getCurrentCastSession();
            if (session != null) {
                try {
                    double volumeLevel   = session.getVolume();
                    boolean bIsMuted     = session.isMute();
                    nativeDeviceVolumeUpdated(mNativePointer, volumeLevel, bIsMuted);
                } catch ( IllegalStateException e) {
                    // This is raised if Cast API has not loaded or if there is no connection.
                    // Intentionally ignored.
                }
            }
        }

        @Override
        public void onApplicationStatusChanged() {
            Log.d("ChromecastContext", "onApplicationStatusChanged");

            // Volume is pushed first on every status change, then listeners are dropped or
            // reattached depending on session state, and finally the current media status is sent.
            CastSession session = CastContext.getSharedInstance(mActivity).getSessionManager().getCurrentCastSession();
            if (session != null)
            {
                Log.d("ChromecastContext", "onApplicationStatusChanged - session is not null");

                try {
                    double volumeLevel   = session.getVolume();
                    boolean bIsMuted     = session.isMute();
                    nativeDeviceVolumeUpdated(mNativePointer, volumeLevel, bIsMuted);
                } catch ( IllegalStateException e) {
                    // This is raised if Cast API has not loaded or if there is no connection.
                    // Intentionally ignored.
                }

                // A session that is going away loses its listeners here even though it is not yet
                // null.
                if (session.isDisconnecting() || session.isDisconnected())
                {
                    DisconnectMediaClientListeners();
                }
                else
                {
                    // One disconnection and another connection have been issued, re-establish full connection.
                    if (mForceMediaClientListenerDisconnect && GetMediaClient() != null)
                    {
                        DisconnectMediaClientListeners();
                        ConnectMediaClientListeners();
                        mForceMediaClientListenerDisconnect = false;
                    }
                    else
                    {
                        // When session is null, it will disconnect. But onApplicationStatusChanged is called first from Cast
                        // and it may tell us to reconnect listeners in a disconnected state. We're solving this with a flag.
                        if (mMediaClientListener == null)
                        {
                            ConnectMediaClientListeners();
                        }
                    }
                }
            }
            else
            {
                Log.d("ChromecastContext", "onApplicationStatusChanged - session is null");
                DisconnectMediaClientListeners();
            }

            // Sends status only when the receiver has reported one, refreshing the position first
            // so native and _GetStreamPosition agree.
            RemoteMediaClient mediaClient = GetMediaClient();
            if (null != mediaClient)
            {
                MediaStatus mediaStatus = mediaClient.getMediaStatus();
                if (null != mediaStatus) {
                    mMediaProgress = mediaClient.getApproximateStreamPosition();
                    nativeMediaStatusUpdated(mNativePointer, mediaStatus);
                }
            }
        }

        @Override
        public void onApplicationDisconnected(int statusCode) {
            // The receiver application ending is treated as a full disconnect from the device.
            _Disconnect();
        }
    }

    /**
     * Forwards each status and metadata change to native, refreshing the cached position first
     * when a status exists.
     */
    public class MediaClientListener extends RemoteMediaClient.Callback {

        @Override
        public void onStatusUpdated() {
            MediaStatus mediaStatus = null;
            RemoteMediaClient mediaClient = GetMediaClient();

            if (null != mediaClient)
            {
                mediaStatus = mediaClient.getMediaStatus();
                if (null != mediaStatus) {
                    mMediaProgress = mediaClient.getApproximateStreamPosition();
                }
                // Native can receive a null status here when the client exists but has none yet;
                // nothing is sent when there is no client.
                nativeMediaStatusUpdated(mNativePointer, mediaStatus);
            }
        }

        @Override
        public void onMetadataUpdated()
        {
            MediaStatus mediaStatus = null;
            RemoteMediaClient mediaClient = GetMediaClient();

            if (null != mediaClient)
            {
                mediaStatus = mediaClient.getMediaStatus();
                if (null !=  mediaStatus) {
                    // When a new media load occurs and we get metadata back, we should proactively update the progress.
                    mMediaProgress = mediaClient.getApproximateStreamPosition();
                }

                nativeMediaStatusUpdated(mNativePointer, mediaStatus);
            }
        }
    }

    /**
     * Only provider-level events are handled, and each sends the complete current route list
     * instead of the change, so native can replace its list wholesale.
     */
    public final class DiscoveryCallback extends MediaRouter.Callback {

        @Override
        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
            MediaRouter mediaRouter = MediaRouter.getInstance(mActivity);
            List<MediaRouter.RouteInfo> devices = mediaRouter.getRoutes();
            nativeDeviceListUpdated(mNativePointer, (null == devices) ? null : devices.toArray());
        }

        @Override
        public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
            MediaRouter mediaRouter = MediaRouter.getInstance(mActivity);
            List<MediaRouter.RouteInfo> devices = mediaRouter.getRoutes();
            nativeDeviceListUpdated(mNativePointer, (null == devices) ? null : devices.toArray());
        }

        @Override
        public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
            MediaRouter mediaRouter = MediaRouter.getInstance(mActivity);
            List<MediaRouter.RouteInfo> devices = mediaRouter.getRoutes();
            nativeDeviceListUpdated(mNativePointer, (null == devices) ? null : devices.toArray());
        }
    }
}
