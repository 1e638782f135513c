/*
 * Wraps a Bitmovin player so that a native engine can drive it: the engine calls the
 * underscore-prefixed methods with the pointer it passed at construction, and most of those
 * methods post their work to the activity's UI thread. Player events come back through the
 * listener fields, which forward them to the native callbacks with that pointer and to any
 * java.util.Observable observers as a PlayerEvent. Ad, DRM token, heartbeat and YouboraPlugin
 * setup are read when _prepareVideo's runnable runs or when the player becomes ready, so they need
 * to be set before then. The video views live in videoPositionParent, which is inserted behind the
 * app UI, removed on activity pause, ad-break end and cleanup, and rebuilt by
 * createAndAttachSurface. _stop pauses playback, stops both analytics plugins and hands off to
 * _cleanup, which destroys the player so that a later _prepareVideo builds a fresh one.
 */
package tv.milevex.youiengineone.player;

import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.adobe.primetime.va.simple.MediaHeartbeatConfig;
import com.bitmovin.player.BitmovinPlayer;
import com.bitmovin.player.BitmovinPlayerView;
import com.bitmovin.player.BitmovinSubtitleView;
import com.bitmovin.player.api.event.data.AdBreakFinishedEvent;
import com.bitmovin.player.api.event.data.AdBreakStartedEvent;
import com.bitmovin.player.api.event.data.AdErrorEvent;
import com.bitmovin.player.api.event.data.AdFinishedEvent;
import com.bitmovin.player.api.event.data.AdSkippedEvent;
import com.bitmovin.player.api.event.data.AdStartedEvent;
import com.bitmovin.player.api.event.data.DroppedVideoFramesEvent;
import com.bitmovin.player.api.event.data.ErrorEvent;
import com.bitmovin.player.api.event.data.PausedEvent;
import com.bitmovin.player.api.event.data.PlayEvent;
import com.bitmovin.player.api.event.data.PlaybackFinishedEvent;
import com.bitmovin.player.api.event.data.ReadyEvent;
import com.bitmovin.player.api.event.data.SeekEvent;
import com.bitmovin.player.api.event.data.SeekedEvent;
import com.bitmovin.player.api.event.data.SourceLoadedEvent;
import com.bitmovin.player.api.event.data.StallEndedEvent;
import com.bitmovin.player.api.event.data.StallStartedEvent;
import com.bitmovin.player.api.event.data.VideoPlaybackQualityChangedEvent;
import com.bitmovin.player.api.event.listener.OnAdBreakFinishedListener;
import com.bitmovin.player.api.event.listener.OnAdBreakStartedListener;
import com.bitmovin.player.api.event.listener.OnAdErrorListener;
import com.bitmovin.player.api.event.listener.OnAdFinishedListener;
import com.bitmovin.player.api.event.listener.OnAdSkippedListener;
import com.bitmovin.player.api.event.listener.OnAdStartedListener;
import com.bitmovin.player.api.event.listener.OnDroppedVideoFramesListener;
import com.bitmovin.player.api.event.listener.OnErrorListener;
import com.bitmovin.player.api.event.listener.OnPausedListener;
import com.bitmovin.player.api.event.listener.OnPlayListener;
import com.bitmovin.player.api.event.listener.OnPlaybackFinishedListener;
import com.bitmovin.player.api.event.listener.OnReadyListener;
import com.bitmovin.player.api.event.listener.OnSeekListener;
import com.bitmovin.player.api.event.listener.OnSeekedListener;
import com.bitmovin.player.api.event.listener.OnSourceLoadedListener;
import com.bitmovin.player.api.event.listener.OnStallEndedListener;
import com.bitmovin.player.api.event.listener.OnStallStartedListener;
import com.bitmovin.player.api.event.listener.OnVideoPlaybackQualityChangedListener;
import com.bitmovin.player.config.PlayerConfiguration;
import com.bitmovin.player.config.StyleConfiguration;
import com.bitmovin.player.config.advertising.AdItem;
import com.bitmovin.player.config.advertising.AdSource;
import com.bitmovin.player.config.advertising.AdSourceType;
import com.bitmovin.player.config.advertising.AdvertisingConfiguration;
import com.bitmovin.player.config.drm.WidevineConfiguration;
import com.bitmovin.player.config.media.SourceConfiguration;
import com.bitmovin.player.config.media.SourceItem;
import com.bitmovin.player.config.quality.VideoQuality;
import com.bitmovin.player.config.track.AudioTrack;
import com.bitmovin.player.config.track.SubtitleTrack;
import com.google.android.exoplayer2.text.CaptionStyleCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import tv.milevex.youiengine.CYIActivity;
import tv.milevex.youiengineone.YouboraPlugin;
import tv.milevex.youiengineone.analytics.HeartbeatPlugin;

public class CYIBitmovinPlayer extends Observable {
    private String currentURL;
    private static final String TAG = "CYIBitmovinPlayer";
    private BitmovinPlayer mediaPlayer;
    private BitmovinPlayerView bitmovinPlayerView;
    private BitmovinSubtitleView bitmovinSubtitleView;

    // Stores native C++ CYIBitmovinPlayer pointer. This must NOT be changed by JAVA code.
    private long nativePointer;
    /**
     * Supplies the UI thread, the main layout the video is inserted into, and the lifecycle
     * callbacks registered in the constructor.
     */
    private CYIActivity activity;

    // Lifecycle listener to handle application pause/resume
    private CYILifecycleListener lifecycleListener = new CYILifecycleListener();

    /**
     * Built once in the constructor and filled with the source and advertising settings on every
     * _prepareVideo; it is handed to the player view only when the player is first created.
     */
    private PlayerConfiguration m_PlayerConfiguration;
    /**
     * Created by _setupYoubora, started when the player is ready, resumed on each surface attach,
     * stopped by _stop and cleared by _cleanup.
     */
    private YouboraPlugin youboraPlugin = null;
    /**
     * Set by _setupHeartbeat and read in onReady, so it must be set before the source becomes
     * ready for the heartbeat plugin to receive it.
     */
    private MediaHeartbeatConfig heartbeatConfig;
    /**
     * Null means no ads; _setupAd sets or clears it, and _prepareVideo copies it into the player
     * configuration.
     */
    private AdvertisingConfiguration advertisingConfiguration = null;
    /**
     * Set by the first seek event and cleared by the matching seeked event, so only one seek start
     * and one seek complete are reported per seek, however many raw events the player fires in
     * between.
     */
    private boolean isSeeking = false;
    /**
     * Queue index of the ad now playing, stored when an ad starts so the finished event can report
     * the same id.
     */
    private int m_nCurrentAdId = 0;

    /**
     * Both seek positions are whole seconds, truncated in _seek, and are multiplied by 1000 only
     * when they are reported to native code.
     */
    private long m_seekFromPosition;
    private long m_seekToPosition;

    /**
     * Holds the player view; it is the child of videoPositionParent and is null whenever the views
     * are detached.
     */
    private RelativeLayout playerFrame;
    /**
     * Root of the video views, with the player frame and the subtitle view as children, added to
     * the main layout at index 0 so that it draws behind the app UI.
     */
    private AbsoluteLayout videoPositionParent;

    /**
     * Sent as the x-isp-token header on license requests; an empty token is still sent as a
     * header.
     */
    private String mMediaDrmToken = "";

    /**
     * Key/value metadata passed to each new HeartbeatPlugin on ready; _stop replaces it with an
     * empty map so the next video starts without the old values.
     */
    private HashMap<String, String> heartbeatVideoVariablesMap = new HashMap<String, String>();

    private static final String WIDEVINE_LICENSE_URL = "https://widevine.license.istreamplanet.com/widevine/api/license/YOUR_LICENSE_ID";

    /**
     * Contains a collection of player events that may be listened for on this component
     */
    public enum PlayerEvent {
        /**
         * Each constant carries the string returned by getType; observers receive the enum
         * constant itself through notifyObservers.
         */
        VIDEO_LOAD("video_load"),
        VIDEO_UNLOAD("video_unload"),
        PLAY("play"),
        PAUSE("pause"),
        SEEK_START("seek_start"),
        SEEK_COMPLETE("seek_complete"),
        BUFFER_START("buffer_start"),
        BUFFER_COMPLETE("buffer_complete"),
        BITRATE_CHANGE("bitrate_change"),
        AD_START("ad_start"),
        AD_COMPLETE("ad_complete"),
        CHAPTER_START("chapter_start"),
        CHAPTER_COMPLETE("chapter_complete"),
        COMPLETE("COMPLETE");

        private final String _type;
        PlayerEvent(String type) {
            _type = type;
        }

        public String getType() {
            return _type;
        }
    }

    enum PlayerStatus {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        READY,
        PLAYBACK_START,
        PLAYBACK_COMPLETE,
        PLAYING,
        PAUSED,
        SEEK_START,
        SEEK_COMPLETE,
        BUFFER_START,
        BUFFER_COMPLETE,
        PLAYBACK_ERROR,
        RELEASED,
        SUSPENDED
    }

    /**
     * Kept so that anonymous listeners can pass the outer instance, because this inside an
     * anonymous class refers to the listener object.
     */
    CYIBitmovinPlayer cyiBitmovinPlayer = this;

    /**
     * Registers the same listener field instances that RemovePlayerListeners removes, so the two
     * lists must be changed together or a listener would stay attached to a destroyed player.
     */
    private void AddPlayerListeners() {
        mediaPlayer.addEventListener(onSourceLoadedListener);
        mediaPlayer.addEventListener(onReadyListener);
        mediaPlayer.addEventListener(onPlayListener);
        mediaPlayer.addEventListener(onPausedListener);
        mediaPlayer.addEventListener(onStallStartedListener);
        mediaPlayer.addEventListener(onStallEndedListener);
        mediaPlayer.addEventListener(onSeekListener);
        mediaPlayer.addEventListener(onSeekedListener);
        mediaPlayer.addEventListener(onPlaybackFinishedListener);
        mediaPlayer.addEventListener(onErrorListener);
        mediaPlayer.addEventListener(onDroppedVideoFramesListener);
        mediaPlayer.addEventListener(onVideoPlaybackQualityChangedListener);
        mediaPlayer.addEventListener(onAdBreakStartedListener);
        mediaPlayer.addEventListener(onAdBreakFinishedListener);
        mediaPlayer.addEventListener(onAdStartedListener);
        mediaPlayer.addEventListener(onAdFinishedListener);
        mediaPlayer.addEventListener(onAdSkippedListener);
        mediaPlayer.addEventListener(onAdErrorListener);
    }

    private void RemovePlayerListeners() {
        mediaPlayer.removeEventListener(onSourceLoadedListener);
        mediaPlayer.removeEventListener(onReadyListener);
        mediaPlayer.removeEventListener(onPlayListener);
        mediaPlayer.removeEventListener(onPausedListener);
        mediaPlayer.removeEventListener(onStallStartedListener);
        mediaPlayer.removeEventListener(onStallEndedListener);
        mediaPlayer.removeEventListener(onSeekListener);
        mediaPlayer.removeEventListener(onSeekedListener);
        mediaPlayer.removeEventListener(onPlaybackFinishedListener);
        mediaPlayer.removeEventListener(onErrorListener);
        mediaPlayer.removeEventListener(onDroppedVideoFramesListener);
        mediaPlayer.removeEventListener(onVideoPlaybackQualityChangedListener);
        mediaPlayer.removeEventListener(onAdBreakStartedListener);
        mediaPlayer.removeEventListener(onAdBreakFinishedListener);
        mediaPlayer.removeEventListener(onAdStartedListener);
        mediaPlayer.removeEventListener(onAdFinishedListener);
        mediaPlayer.removeEventListener(onAdSkippedListener);
        mediaPlayer.removeEventListener(onAdErrorListener);
    }

    /**
     * Only records state and builds a configuration here; no player exists until _prepareVideo
     * runs on the UI thread.
     */
    public CYIBitmovinPlayer(CYIActivity parentActivity, long nativePtr)
    {
        activity = parentActivity;
        nativePointer = nativePtr;
        videoPositionParent = new AbsoluteLayout(parentActivity);
        // Clearing the layout animation stops child additions and removals from animating when the
        // video views are attached or detached.
        videoPositionParent.setLayoutAnimation(null);

        activity.addLifecycleListener(lifecycleListener);

        StyleConfiguration styleConfig = new StyleConfiguration();
        // The player's own controls are turned off, so the view only draws video and the engine
        // supplies any UI.
        styleConfig.setUiEnabled(false);

        m_PlayerConfiguration = new PlayerConfiguration();
        m_PlayerConfiguration.setStyleConfiguration(styleConfig);
    }

    /**
     * The first call builds the player view and player from the full configuration and registers
     * listeners; later calls only load the new source configuration into the existing player,
     * whose listeners are already attached.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public void _prepareVideo(final String url) {
        Log.d(TAG, "_prepareVideo");

        // Stored in a field because the runnable reads it later on the UI thread; a second call
        // before the runnable runs would make both runnables load the newer URL.
        currentURL = url;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Setup source

                final SourceConfiguration sourceConfig = new SourceConfiguration();
                final SourceItem source = new SourceItem(currentURL);

                // Setup DRM
                WidevineConfiguration widevineConfig = addDrmConfiguration();

                // Add DRM configuration to source
                source.addDRMConfiguration(widevineConfig);

                // A null value here means the configuration carries no ads; set _setupAd first if
                // ads are wanted.
                m_PlayerConfiguration.setAdvertisingConfiguration(advertisingConfiguration);

                sourceConfig.addSourceItem(source);
                m_PlayerConfiguration.setSourceConfiguration(sourceConfig);

                if (mediaPlayer == null)
                {
                    bitmovinPlayerView = new BitmovinPlayerView(activity.getApplicationContext(), m_PlayerConfiguration);
                    bitmovinPlayerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    mediaPlayer = bitmovinPlayerView.getPlayer();

                    AddPlayerListeners();
                }
                else {
                    mediaPlayer.load(sourceConfig);
                }

                // Already on the UI thread, so this attach runs at once, after mediaPlayer has
                // been set, which the attach code requires.
                createAndAttachSurface();
            }
        });
    }

    /**
     * Reads mMediaDrmToken at call time, so a token set by _setDrmToken after _prepareVideo's
     * runnable has run does not reach the current source.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private WidevineConfiguration addDrmConfiguration()
    {
        WidevineConfiguration widevineConfig = new WidevineConfiguration(WIDEVINE_LICENSE_URL);

        Map<String, String> headers = new HashMap<String,String>();
        headers.put("x-isp-token", mMediaDrmToken);
        widevineConfig.setHttpHeaders(headers);

        return widevineConfig;
    }

    /**
     * A non-null endpoint builds a single IMA ad item placed at the "pre" position; null clears
     * any earlier ad setup so the next prepared source has no ads.
     */
    public void _setupAd(String vastEndpoint)
    {
        advertisingConfiguration = null;
        if (vastEndpoint != null)
        {
            AdSource adSource = new AdSource(AdSourceType.IMA, vastEndpoint);
            AdItem adItem = new AdItem("pre", adSource);

            advertisingConfiguration = new AdvertisingConfiguration(adItem);
        }
    }

    /**
     * Runs on the UI thread; it detaches the views before destroying the player and nulls both
     * view holders so createAndAttachSurface will rebuild them.
     */
    public void _cleanup()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                youboraPlugin = null;
                if (playerFrame != null) {
                    playerFrame.removeView(bitmovinPlayerView);
                    videoPositionParent.removeView(playerFrame);

                    activity.getMainLayout().removeView(videoPositionParent);

                    videoPositionParent = null;
                    playerFrame = null;
                }

                if (mediaPlayer != null)
                {
                    // Listeners are removed before destroy so no event is forwarded to native code
                    // for a player that is being torn down.
                    RemovePlayerListeners();

                    mediaPlayer.destroy();
                    mediaPlayer = null;
                }
            }
        });
    }

    private OnSourceLoadedListener onSourceLoadedListener = new OnSourceLoadedListener() {
        @Override
        public void onSourceLoaded(SourceLoadedEvent event) {
            Log.d(TAG, "onSourceLoadedListener::onSourceLoaded");
        }
    };

    /**
     * Passes the new rendition's bitrate and frame rate to the heartbeat plugin, which exists only
     * after onReady, then notifies observers.
     */
    private OnVideoPlaybackQualityChangedListener onVideoPlaybackQualityChangedListener = new OnVideoPlaybackQualityChangedListener() {
        @Override
        public void onVideoPlaybackQualityChanged(VideoPlaybackQualityChangedEvent event) {
            VideoQuality newVideoQuality = event.getNewVideoQuality();
            heartbeat.setBitRate(newVideoQuality.getBitrate());
            heartbeat.setFrameRate(newVideoQuality.getFrameRate());
            // setChanged is required first because Observable.notifyObservers does nothing unless
            // the changed flag is set; the same pairing appears before every notifyObservers call.
            setChanged();
            notifyObservers(PlayerEvent.BITRATE_CHANGE);

            Log.d(TAG, "OnVideoPlaybackQualityChangedListener");
        }
    };

    private OnDroppedVideoFramesListener onDroppedVideoFramesListener = new OnDroppedVideoFramesListener() {
        @Override
        public void onDroppedVideoFrames(DroppedVideoFramesEvent event) {
            Log.d(TAG, "OnDroppedVideoFramesListener");

            heartbeat.setDroppedFrames(event.getDroppedFrames());
        }
    };
    /**
     * Builds a new HeartbeatPlugin for each ready source, feeding it the config and metadata set
     * earlier, starts YouboraPlugin on the player, then tells native code and observers the video
     * is loaded.
     */
    private OnReadyListener onReadyListener = new OnReadyListener() {
        @Override
        public void onReady(ReadyEvent event) {
            Log.d(TAG, "onReadyListener::onReady");

            heartbeat = new HeartbeatPlugin(cyiBitmovinPlayer);
            heartbeat.SetupMetadata(heartbeatConfig);
            heartbeat.SetVideoMetadata(heartbeatVideoVariablesMap);

            if (youboraPlugin != null) {
                youboraPlugin.Start(bitmovinPlayerView.getPlayer());
            }

            nativeOnPlaybackReady(nativePointer);

            setChanged();
            notifyObservers(PlayerEvent.VIDEO_LOAD);
        }
    };

    /**
     * Replaced on every ready event and stopped by _stop when present.
     */
    private HeartbeatPlugin heartbeat;

    /**
     * Stall events are posted to the UI thread before they reach native code and observers, unlike
     * most other player events, which are forwarded on the thread that delivers them.
     */
    private OnStallStartedListener onStallStartedListener = new OnStallStartedListener() {
        @Override
        public void onStallStarted(StallStartedEvent event) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onStallStartedListener::onStallStarted");
                    nativeOnBufferingStarted(nativePointer);

                    setChanged();
                    notifyObservers(PlayerEvent.BUFFER_START);
                }
            });
        }
    };

    private OnStallEndedListener onStallEndedListener = new OnStallEndedListener() {
        @Override
        public void onStallEnded(StallEndedEvent event) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onStallEndedListener::onStallEnded");
                    nativeOnBufferingEnded(nativePointer);

                    setChanged();
                    notifyObservers(PlayerEvent.BUFFER_COMPLETE);
                }
            });
        }
    };

    /**
     * Builds the view tree only when a player exists and only if the player frame is not yet a
     * child of videoPositionParent, so repeated calls do not add the same views twice.
     */
    private void createAndAttachSurface()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "createAndAttachSurface...");

                if (mediaPlayer != null) {
                    if (playerFrame == null) {
                        playerFrame = new RelativeLayout(activity);
                    }

                    if (videoPositionParent == null) {
                        videoPositionParent = new AbsoluteLayout(activity);
                        videoPositionParent.setLayoutAnimation(null);
                    }

                    // A freshly built or detached tree fails this test; an attached one passes it
                    // and is left alone, which keeps the subtitle view from being duplicated.
                    if (videoPositionParent.indexOfChild(playerFrame) < 0) {
                        videoPositionParent.addView(playerFrame);

                        // Index 0 puts the video below every existing child of the main layout,
                        // behind the app UI.
                        activity.getMainLayout().addView(videoPositionParent, 0);
                        playerFrame.addView(bitmovinPlayerView);
                        bitmovinSubtitleView = new BitmovinSubtitleView(activity);
                        bitmovinSubtitleView.setLayoutAnimation(null);
                        // White text on transparent window and background, with a black outline
                        // edge so the captions stay readable on bright video.
                        CaptionStyleCompat subtitleStyle = new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT,
                                Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null);
                        bitmovinSubtitleView.setStyle(subtitleStyle);
                        bitmovinSubtitleView.setPlayer(mediaPlayer);
                        // The subtitle view is a sibling of the player frame, so it leaves with
                        // videoPositionParent when releaseSurface removes it.
                        videoPositionParent.addView(bitmovinSubtitleView);
                    }
                }

                // Runs even when no player exists, so YouboraPlugin is resumed on every attach
                // attempt.
                if (youboraPlugin != null) {
                    youboraPlugin.Resume();
                }
            }
        });
    }

    /**
     * Runs on the calling thread; it does nothing unless both the player and the view tree exist,
     * pausing a playing player before removing the views.
     */
    private void releaseSurface() {
        Log.d(TAG, "releaseSurface...");

        if (mediaPlayer != null && playerFrame != null)
        {
            if (mediaPlayer.isPlaying() == true)
            {
                mediaPlayer.pause();
            }

            playerFrame.removeView(bitmovinPlayerView);
            videoPositionParent.removeView(playerFrame);

            activity.getMainLayout().removeView(videoPositionParent);

            // Nulling both holders makes the next createAndAttachSurface build a new tree instead
            // of re-adding views whose parent was removed.
            videoPositionParent = null;
            playerFrame = null;
        }
    }

    /**
     * Posted to the UI thread and ignored when no player exists, so calling it before
     * _prepareVideo has no effect.
     */
    public void _play() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null)
                {
                    mediaPlayer.play();
                }
            }
        });
    }

    public void _pause() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null)
                {
                    mediaPlayer.pause();
                }
            }
        });
    }

    /**
     * Fires on every play event, including resumes after pause, so the audio and caption track
     * lists are re-sent to native code each time.
     */
    private OnPlayListener onPlayListener = new OnPlayListener() {
        @Override
        public void onPlay(PlayEvent event) {
            Log.d(TAG, "onPlayListener::onPlay");
            nativeOnPlaybackBegan(nativePointer);

            fetchAudioTracks();
            fetchClosedCaptionsTracks();

            setChanged();
            notifyObservers(PlayerEvent.PLAY);
        }
    };
    private OnPausedListener onPausedListener = new OnPausedListener() {
        @Override
        public void onPaused(PausedEvent event) {
            Log.d(TAG, "onPausedListener::onPaused");
            nativeOnPlaybackPaused(nativePointer);

            setChanged();
            notifyObservers(PlayerEvent.PAUSE);
        }
    };
    /**
     * Reports the positions recorded by _seek and resumes playback, so every seek ends in play
     * even if the player was paused before it.
     */
    private OnSeekedListener onSeekedListener = new OnSeekedListener() {
        @Override
        public void onSeeked(SeekedEvent event) {
            if (isSeeking) {
                isSeeking = false;
                // The positions are whole seconds, so the reported times lose any fractional part,
                // e.g. a seek to 12345 ms is reported as 12000.
                nativeOnSeekComplete(nativePointer, m_seekToPosition * 1000, m_seekFromPosition * 1000);
                setChanged();
                notifyObservers(PlayerEvent.SEEK_COMPLETE);
                _play();
            }
        }
    };
    private OnErrorListener onErrorListener = new OnErrorListener() {
        @Override
        public void onError(ErrorEvent event) {
            // Only the message text is passed on; observers are not notified of errors.
            nativeOnPlayerError(nativePointer, event.getMessage());
        }
    };
    private OnSeekListener onSeekListener = new OnSeekListener() {
        @Override
        public void onSeek(SeekEvent event) {
            if (!isSeeking) {
                isSeeking = true;
                nativeOnSeekStarted(nativePointer, m_seekToPosition * 1000, m_seekFromPosition * 1000);
                setChanged();
                notifyObservers(PlayerEvent.SEEK_START);
            }
        }
    };

    /**
     * Observers hear COMPLETE before native code gets its completion callback.
     */
    private OnPlaybackFinishedListener onPlaybackFinishedListener = new OnPlaybackFinishedListener() {
        @Override
        public void onPlaybackFinished(PlaybackFinishedEvent event) {
            Log.d(TAG, "onPlaybackFinishedListener::onPlaybackFinished");
            setChanged();
            notifyObservers(PlayerEvent.COMPLETE);

            nativeOnPlaybackComplete(nativePointer);
        }
    };

    /**
     * Moves the video tree above the app UI so the ad shows on top; break number, ad count and
     * total duration are sent as zeros.
     */
    private OnAdBreakStartedListener onAdBreakStartedListener = new OnAdBreakStartedListener() {
        @Override
        public void onAdBreakStarted(AdBreakStartedEvent event) {
            Log.d(TAG, "onAdBreakStartedListener::onAdBreakStarted");

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getMainLayout().bringChildToFront(videoPositionParent);
                }
            });
            nativeAdBreakStarted(nativePointer, 0, 0, 0);
        }
    };
    private OnAdBreakFinishedListener onAdBreakFinishedListener = new OnAdBreakFinishedListener() {
        @Override
        public void onAdBreakFinished(AdBreakFinishedEvent event) {
            Log.d(TAG, "onAdBreakFinishedListener::onAdBreakFinished");

            // Detaching and re-attaching puts the video back at index 0, behind the app UI,
            // undoing the bring-to-front done when the break started. Detaching pauses the
            // player, so playback that was going on is started again.
            boolean wasPlaying = mediaPlayer != null && mediaPlayer.isPlaying();
            // releaseSurface pauses a playing player, so wasPlaying is read before it.
            releaseSurface();
            createAndAttachSurface();
            if (wasPlaying) {
                mediaPlayer.play();
            }

            nativeAdBreakCompleted(nativePointer);
        }
    };
    private OnAdStartedListener onAdStartedListener = new OnAdStartedListener() {
        @Override
        public void onAdStarted(AdStartedEvent event) {
            Log.d(TAG, "onAdStartedListener::onAdStarted");
            // The cast drops any fractional part of the duration the event reports.
            long adDurationMS = (long)event.getDuration();
            m_nCurrentAdId = event.getIndexInQueue();

            // The queue index is passed in the breakId parameter of the native call.
            nativeAdStarted(nativePointer, m_nCurrentAdId, adDurationMS);
        }
    };
    private OnAdFinishedListener onAdFinishedListener = new OnAdFinishedListener() {
        @Override
        public void onAdFinished(AdFinishedEvent event) {
            Log.d(TAG, "OnAdFinishedListener::onAdFinished");
            // Uses the id stored when the ad started, because the finish event's own data is not
            // read.
            nativeAdCompleted(nativePointer, m_nCurrentAdId);
        }
    };
    private OnAdSkippedListener onAdSkippedListener = new OnAdSkippedListener() {
        @Override
        public void onAdSkipped(AdSkippedEvent event) {
            Log.d(TAG, "OnAdSkippedListener::onAdSkipped");
        }
    };
    private OnAdErrorListener onAdErrorListener = new OnAdErrorListener() {
        @Override
        public void onAdError(AdErrorEvent event) {
            Log.d(TAG, "onAdErrorListener::onAdError");
        }
    };

    /**
     * Takes milliseconds and is ignored during an ad. Both positions are kept as truncated seconds
     * for the seek listeners, e.g. 90500 ms seeks the player to 90.5 s and stores 90. It reads
     * mediaPlayer without a null check, so it requires a prepared player.
     */
    public void _seek(long seekToPosition)
    {
        if (mediaPlayer.isAd()) {
            Log.d(TAG, "seek is forbidden when in ad break");
            return;
        }
        m_seekFromPosition = (long)mediaPlayer.getCurrentTime();
        float seekToSeconds = seekToPosition / 1000.0F;
        m_seekToPosition = (long)seekToSeconds;
        mediaPlayer.seek(seekToSeconds);
    }

    public void _seekToLiveEdge()
    {
        // Only live streams are shifted; timeShift(0) moves playback to the live edge, and
        // on-demand content is left where it is.
        if (mediaPlayer.isLive()) {
            mediaPlayer.timeShift(0);
        }
    }

    /**
     * Works whether or not a player exists: it pauses, stops the heartbeat and YouboraPlugin,
     * posts _cleanup, then resets the metadata map.
     */
    public void _stop()
    {
        if (mediaPlayer != null)
        {
            // While an ad is playing, the pause is posted to the UI thread
            if (mediaPlayer.isAd())
            {
                _pause();
            }
            else
            {
                mediaPlayer.pause();
            }
        }

        if (heartbeat != null) {
            heartbeat.Stop();
        }

        // Stopped before _cleanup, which clears youboraPlugin on the UI thread.
        if (youboraPlugin != null) {
            youboraPlugin.Stop();
        }

        _cleanup();
        heartbeatVideoVariablesMap = new HashMap<String, String>();
    }

    public void _mute(boolean isMuted)
    {
        if (isMuted) {
            mediaPlayer.mute();
        }
        else {
            mediaPlayer.unmute();
        }
    }

    public void _setVideoRectangle(int x, int y, int width, int height)
    {

    }

    /**
     * The player reports seconds; the result is converted to milliseconds, e.g. 95.25 s gives
     * 95250.
     */
    public long _getVideoDuration()
    {
        return (int)(mediaPlayer.getDuration() * 1000);
    }

    /**
     * Returns 0 when no player exists; otherwise seconds are converted to milliseconds, e.g. 12.5
     * s gives 12500.
     */
    public long _getCurrentTime()
    {
        long current = 0;
        if (mediaPlayer != null)
        {
            current = (long)(mediaPlayer.getCurrentTime() * 1000);
        }

        return current;
    }

    public boolean _isLive()
    {
        return mediaPlayer.isLive();
    }

    public boolean _isMuted()
    {
        return mediaPlayer.isMuted();
    }

    /**
     * The index is a position in the player's available-audio list, matching the indexes from
     * _getAudioTracks. It returns true at once, before the selection runs, and an index at or
     * beyond the list length is ignored.
     */
    public boolean _selectAudioTrack(final int trackIndex)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AudioTrack tracks[] = mediaPlayer.getAvailableAudio();

                if (trackIndex < tracks.length)
                {
                    mediaPlayer.setAudio(tracks[trackIndex].getId());
                }
            }
        });

        return true;
    }

    /**
     * Sends the full track list and the active track's index; if no active track is matched the
     * index is -1.
     */
    private void fetchAudioTracks()
    {
        if (mediaPlayer != null)
        {
            AudioTrackInfo currentTrack = _getActiveAudioTrack();
            AudioTrackInfo tracks[] = _getAudioTracks();
            nativeOnAudioTracksUpdated(nativePointer, tracks, currentTrack.index);
        }
    }

    /**
     * Passed to native code as the element type of the audio track array; index is the track's
     * position in the player's list, and the no-argument form uses -1 with empty strings to mean
     * no track.
     */
    public class AudioTrackInfo {
        public String name;
        public String language;
        public int index;

        public AudioTrackInfo() {
            this(-1, "", "");
        }

        public AudioTrackInfo(int index, String name, String language) {
            this.index = index;
            this.name = name;
            this.language = language;
        }
    }

    /**
     * Returns an empty array when there is no player or no track; otherwise one entry per
     * available track, in the player's order, with index equal to array position.
     */
    public AudioTrackInfo[] _getAudioTracks() {
        AudioTrackInfo[] result = {};
        if (mediaPlayer != null)
        {
            AudioTrack[] tracks = mediaPlayer.getAvailableAudio();
            if (tracks.length == 0) {
                return result;
            }
            result = new AudioTrackInfo[tracks.length];
            for (int i = 0; i < tracks.length; i++) {
                result[i] = new AudioTrackInfo(i, tracks[i].getLabel(), tracks[i].getLanguage());
            }
        }

        return result;
    }

    /**
     * Finds the active track by comparing ids against the available list, so the returned index
     * agrees with _getAudioTracks, e.g. an active id matching the third entry gives index 2. Falls
     * back to index -1 when no player exists or no id matches.
     */
    public AudioTrackInfo _getActiveAudioTrack()
    {
        if (mediaPlayer != null)
        {
            AudioTrack activeAudioTrack = mediaPlayer.getAudio();
            AudioTrack[] trackList = mediaPlayer.getAvailableAudio();

            for (int i = 0; i < trackList.length; i++) {
                if (trackList[i].getId().equals(activeAudioTrack.getId())) {
                    return new AudioTrackInfo(i, activeAudioTrack.getLabel(), activeAudioTrack.getLanguage());
                }
            }
        }
        return new AudioTrackInfo();
    }

    /**
     * Runs on the UI thread; it skips tracks whose language is null, renumbers the rest from 0,
     * and sends native code parallel arrays of ids, titles, languages and validity flags. Nothing
     * is sent when the player has no subtitles.
     */
    private void fetchClosedCaptionsTracks() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                class ClosedCaptionsTrackInfo {
                    int _id;
                    boolean _isValid;
                    String _title;
                    String _language;

                    ClosedCaptionsTrackInfo(int id, boolean isValid, String title, String language) {
                        _id = id;
                        _isValid = isValid;
                        _title = title;
                        _language = language;
                        // Missing or empty titles and empty languages are reported as "Unknown".
                        // Null languages are filtered out by the caller.
                        if (_title == null || _title.isEmpty()) {
                            _title = "Unknown";
                        }
                        if (_language.isEmpty()) {
                            _language = "Unknown";
                        }
                    }
                }

                if (mediaPlayer != null && mediaPlayer.getAvailableSubtitles().length > 0) {

                    SubtitleTrack[] subtitles = mediaPlayer.getAvailableSubtitles();
                    ArrayList<ClosedCaptionsTrackInfo> validTracks = new ArrayList<>();

                    // Stays Integer.MAX_VALUE when no kept track is the selected one, which is how
                    // native code learns that captions are off.
                    int selectedSubtitleIndex = Integer.MAX_VALUE;
                    int number = 0;
                    for (int i = 0; i < subtitles.length; i++) {

                        SubtitleTrack subtitle = subtitles[i];
                        // A skipped track does not advance number, e.g. tracks [no language, en,
                        // fr selected] are reported as ids 0 and 1 with selection 1.
                        if (subtitle.getLanguage() == null) {
                            continue;
                        }

                        // Reference identity against the player's current subtitle decides
                        // selection, rather than comparing ids.
                        boolean isSelected = subtitle == mediaPlayer.getSubtitle();
                        if (isSelected) {
                            selectedSubtitleIndex = number;
                        }

                        Log.d(TAG, "fetchClosedCaptionsTracks() id: " + subtitle.getId() +
                                " number (i): " + number + ", title: " + subtitle.getLabel() +
                                ", is selected: " + isSelected + ", Language: " + subtitle.getLanguage());

                        validTracks.add(new ClosedCaptionsTrackInfo(number++, true, subtitle.getLabel(), subtitle.getLanguage()));
                    }

                    // Native code takes plain arrays, so the list is split into parallel arrays
                    // that share one index per track.
                    int[] trackId = new int[validTracks.size()];
                    String[] trackTitle = new String[validTracks.size()];
                    String[] trackLang = new String[validTracks.size()];
                    boolean[] isValid = new boolean[validTracks.size()];

                    for (int i = 0; i < validTracks.size(); i++) {
                        trackId[i] = validTracks.get(i)._id;
                        trackTitle[i] = validTracks.get(i)._title;
                        trackLang[i] = validTracks.get(i)._language;
                        isValid[i] = validTracks.get(i)._isValid;
                    }
                    nativeOnClosedCaptionUpdated(nativePointer, trackId, trackTitle, trackLang, isValid, selectedSubtitleIndex);
                }
            }
        });
    }

    /**
     * Picks the entry one past trackNumber in the player's full subtitle list, e.g. 0 selects the
     * second entry; when trackNumber + 1 is at or beyond the list length nothing changes.
     */
    public void _selectClosedCaptionsTrack(final int trackNumber) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null)
                {
                    SubtitleTrack[] subtitles = mediaPlayer.getAvailableSubtitles();

                    if (trackNumber + 1 < subtitles.length) {
                        mediaPlayer.setSubtitle((subtitles[trackNumber + 1].getId()));
                    }
                }
            }
        });
    }

    public void _disableClosedCaptions() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null)
                {
                    // A null subtitle id turns captions off in the player.
                    mediaPlayer.setSubtitle(null);
                }
            }
        });
    }

    /**
     * Passed straight to the player, which requires that _prepareVideo has already created it.
     */
    public void _setMaxBitrate(int bitrate)
    {
        mediaPlayer.setMaxSelectableVideoBitrate(bitrate);
    }

    /**
     * Only stores the settings; they take effect when the next ready event builds a
     * HeartbeatPlugin.
     */
    private void _setupHeartbeat(String trackingServer, String playerName, String channel, boolean useSSL, boolean debugLogging)
    {
        heartbeatConfig = new MediaHeartbeatConfig();
        heartbeatConfig.trackingServer = trackingServer;
        heartbeatConfig.channel = channel;
        heartbeatConfig.playerName = playerName;
        heartbeatConfig.ssl = useSSL;
        heartbeatConfig.debugLogging = debugLogging;
    }

    /**
     * Pairs keys and values by position, so valueList must be at least as long as keyList. The map
     * is swapped in on the UI thread, so it reaches the heartbeat only if it is set before the
     * next ready event.
     */
    private void _setHeartbeatVideoMetadata(final String[] keyList, final String[] valueList)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                for (int i = 0; i < keyList.length; i++) {
                    Log.d(TAG, "_setHeartbeatVideoMetadata: " + keyList[i] + ": " + valueList[i]);
                    hashMap.put(keyList[i], valueList[i]);
                }

                // A new map replaces the old one, so keys from earlier calls are not kept.
                heartbeatVideoVariablesMap = hashMap;
            }
        });
    }

    /**
     * Reuses an existing plugin and overwrites its options; the plugin is started later in
     * onReady, so calling this after the player is ready does not restart it.
     */
    public void _setupYoubora(String franchiseName,
                              String episodeNumber,
                              String seasonNumber,
                              String mvpdName,
                              String videoName,
                              String appName,
                              boolean useDebugLogging)
    {
        Log.d(TAG, "_setupYoubora: franchiseName : " + franchiseName);
        Log.d(TAG, "_setupYoubora: episodeNumber : " + episodeNumber);
        Log.d(TAG, "_setupYoubora: seasonNumber : " + seasonNumber);
        Log.d(TAG, "_setupYoubora: mvpdName : " + mvpdName);
        Log.d(TAG, "_setupYoubora: videoName : " + videoName);
        Log.d(TAG, "_setupYoubora: appName : " + appName);

        if (youboraPlugin == null) {
            youboraPlugin = new YouboraPlugin(activity);
        }

        youboraPlugin.SetOptions(franchiseName, episodeNumber, seasonNumber, mvpdName, videoName, appName, useDebugLogging);
    }

    /**
     * Used by addDrmConfiguration when _prepareVideo's runnable builds the source, so set it
     * before preparing.
     */
    private void _setDrmToken(String drmToken)
    {
        mMediaDrmToken = drmToken;
    }

    public String _getVersion()
    {
        return "2.29.0";
    }

    native void nativeOnVideoSizeChanged(long nativePointer, int width, int height);
    native void nativeOnPlaybackReady(long nativePointer);
    native void nativeOnPlaybackPaused(long nativePointer);
    native void nativeOnPlaybackComplete(long nativePointer);
    native void nativeOnPlaybackBegan(long nativePointer);
    native void nativeOnBufferingStarted(long nativePointer);
    native void nativeOnBufferingEnded(long nativePointer);
    native void nativeOnPlayerError(long nativePointer, String errorMessage);
    /**
     * Callers pass the target position first and the starting position second, both in
     * milliseconds.
     */
    native void nativeOnSeekStarted(long nativePointer, long newTime, long oldTime);
    native void nativeOnSeekComplete(long nativePointer, long newTime, long oldTime);

    native void nativeOnAudioTracksUpdated(long nativePointer, AudioTrackInfo[] audioTrackInfos, int activeTrackIndex);
    native void nativeOnClosedCaptionUpdated(long nativePointer, int[] closedCaptionList, String[] closedCaptionTitle, String[] closedCaptionLanguage, boolean[] isValid, int activeTrackIndex);

    native void nativeAdBreakStarted(long nativePointer, int breakNumber, int numberAds, int totalDurationMS);
    native void nativeAdBreakCompleted(long nativePointer);
    native void nativeAdBreakProgress(long nativePointer, int currentAdId);
    native void nativeAdBreakUpdated(long nativePointer, int[] breakIds, int[] breakDurations, int breakCount);
    native void nativeAdStarted(long nativePointer, int breakId, long durationMs);
    native void nativeAdCompleted(long nativePointer, int breakId);

    /**
     * Detaches the video when the activity pauses and reattaches it when it resumes, because the
     * views are removed from the hierarchy rather than kept while the activity is in the
     * background.
     */
    class CYILifecycleListener implements CYIActivity.LifecycleListener
    {
        @Override
        public void onActivityPaused()
        {
            Log.d(TAG, "Activity is pausing. Pausing video and removing view from hierarchy.");
            if (mediaPlayer != null) {
                // Both the pause and the detach below are needed: releaseSurface also pauses, but
                // only when the view tree exists.
                _pause();
            }
            releaseSurface();
        }

        @Override
        public void onActivityResumed()
        {
            Log.d(TAG, "Activity is resuming. Re-creating surface and adding view to hierarchy.");

            createAndAttachSurface();
            if (mediaPlayer != null) {
                // During an ad the reattached video is brought back above the app UI, matching the
                // state set when the ad break started.
                if (mediaPlayer.isAd()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.getMainLayout().bringChildToFront(videoPositionParent);
                        }
                    });
                }
                // Called directly on the activity callback thread, so playback resumes on every
                // activity resume even if it was paused before the activity paused.
                mediaPlayer.play();
            }
        }
    }
}
