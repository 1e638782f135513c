package tv.milevex.youiengine.player;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.accessibility.CaptioningManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.CaptionStyleCompat;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleLayout;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.util.Util;

import java.util.Collections;
import java.util.List;

import tv.milevex.youiengine.CYIActivity;

/**
 * Bridges ExoPlayer to the native engine: player events go out through the native methods, tagged
 * with nativePointer. Methods that touch views post their work to the UI thread.
 */
public class CYIExoPlayer {
    native void nativeOnPlayerError(long nativePointer, String errorMessage);
    native void nativeOnPlayerStateChanged(long nativePointer, boolean playWhenReady, int playbackState);
    native void nativeOnVideoSizeChanged(long nativePointer, int videoWidth, int videoHeight);

    private static final String LOG_TAG = "CYIExoPlayer";

    // Minimum buffer length handed to ExoPlayer and reported in the statistics
    private static final int MIN_BUFFER_LENGTH_MS = 2500;

    /**
     * The order of these values is part of the native contract, because videoTypeId is used as an
     * index into values(). Reordering them changes which type a given id selects.
     */
    private enum VideoType {
        HLS,
        SMOOTH_STREAMING,
        DASH,
        OTHER
    }

    // Indexes for our renderers
    private static final int VIDEO_RENDERER_INDEX = 0;
    private static final int AUDIO_RENDERER_INDEX = 1;
    private static final int TEXT_RENDERER_INDEX = 2;
    /**
     * This must equal the number of renderers passed to prepare(), and the indexes above must
     * follow that argument order: video, audio, text.
     */
    private static final int RENDERER_COUNT = 3;

    // Local copy of the video types for faster conversion from ID to enum
    static final VideoType[] videoTypeValues = VideoType.values();

    private long nativePointer;

    private ExoPlayer exoPlayer;

    // SurfaceView and SubtitleLayout to render video and subtitles, respectively
    private SurfaceView surface;
    private MediaCodecVideoTrackRenderer videoRenderer;
    private FrameLayout videoAndSubtitleContainer;
    private AbsoluteLayout videoPositionParent;
    private SubtitleLayout subtitleLayout;

    // Audio renderer
    private MediaCodecAudioTrackRenderer audioRenderer;
    private float volume;

    // The handler shared amongst the various components interacting with ExoPlayer
    private Handler mainHandler;

    // User agent for requests
    private String userAgent;

    // Used to track the original URL and video type
    // We need these when we rebuild the player on resuming.
    private String currentURL;
    private int currentVideoType;

    private CYIActivity activity;

    // Listeners used by ExoPlayer for callbacks from internal events
    private CYIExoPlayerListener exoPlayerEventListener;
    private CYILifecycleListener lifecycleListener;

    private CYIAbstractRendererBuilder rendererBuilder;

    // Used to keep track of states for suspending/restoring to play a video
    private boolean inPreparePlayerState;
    private boolean shouldPrepareOnResume;

    private long onResumeSeekTime;
    private int onResumeAudioTrack;
    private int onResumeTextTrack;

    /**
     * The views are built in a posted runnable. Until it runs, videoPositionParent and
     * videoAndSubtitleContainer are null.
     */
    public CYIExoPlayer(CYIActivity context, long inPointer) {
        inPreparePlayerState = false;
        shouldPrepareOnResume = false;

        volume = 1.0f;

        lifecycleListener = new CYILifecycleListener();

        activity = context;
        nativePointer = inPointer;

        userAgent = Util.getUserAgent(activity, "CYIExoPlayer");

        // Renderer builder callbacks go through this handler, so they arrive on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoPositionParent = new AbsoluteLayout(activity);
                videoPositionParent.setLayoutAnimation(null);
                videoAndSubtitleContainer = new FrameLayout(activity);
                videoAndSubtitleContainer.setLayoutAnimation(null);
                videoPositionParent.addView(videoAndSubtitleContainer);
            }
        });
    }

    /**
     * Registered in _prepareVideo and removed in _stop. It is never registered before the player
     * exists.
     */
    class CYILifecycleListener implements CYIActivity.LifecycleListener {
        @Override
        public void onActivityPaused() {
            Log.d(LOG_TAG, "Activity is pausing. Pausing video and removing view from hierarchy.");

            // Keep track and restore seek time, audio track, and text Track
            onResumeSeekTime = exoPlayer.getCurrentPosition();
            // Track selections are saved before the tracks are disabled below. Read afterwards,
            // they would all report the disabled state.
            onResumeAudioTrack = exoPlayer.getSelectedTrack(AUDIO_RENDERER_INDEX);
            onResumeTextTrack = exoPlayer.getSelectedTrack(TEXT_RENDERER_INDEX);

            // Pause the player and remove the view from the hierarchy
            exoPlayer.setPlayWhenReady(false);
            // All renderers are disabled before releaseSurface() removes the SurfaceView that the
            // video renderer draws into.
            exoPlayer.setSelectedTrack(VIDEO_RENDERER_INDEX, ExoPlayer.TRACK_DISABLED);
            exoPlayer.setSelectedTrack(AUDIO_RENDERER_INDEX, ExoPlayer.TRACK_DISABLED);
            exoPlayer.setSelectedTrack(TEXT_RENDERER_INDEX, ExoPlayer.TRACK_DISABLED);
            releaseSurface();

            // The listener is removed before stop(), so inPreparePlayerState keeps its value and
            // the native side gets no state change from the pause.
            exoPlayer.removeListener(exoPlayerEventListener);
            // The player is stopped only while it is preparing. In that case it is rebuilt from
            // currentURL and currentVideoType on resume, not restored.
            if (inPreparePlayerState) {
                shouldPrepareOnResume = true;
                // We stop, as recreating player requires exoplayer to not
                // be in this state. Hence, we stop, as we'll re-prepare
                // on resume.
                exoPlayer.stop();

            }
        }

        @Override
        public void onActivityResumed() {
            Log.d(LOG_TAG, "Activity is resuming. Re-creating surface and adding view to hierarchy. Video will remain paused.");

            // Recreate the surface and add it back to the tree
            createAndAttachSurface();

            // The listener was removed on pause and is re-added here. This also covers the case
            // where onRenderersAvailable ran with no surface and skipped adding it.
            if (exoPlayer != null) {
                exoPlayer.addListener(exoPlayerEventListener);

                // Re-enable the video renderer, set the surface, and seek to where we left off
                exoPlayer.setSelectedTrack(VIDEO_RENDERER_INDEX, ExoPlayer.TRACK_DEFAULT);

                // Restore our selected audio and text tracks
                exoPlayer.setSelectedTrack(AUDIO_RENDERER_INDEX, onResumeAudioTrack);
                exoPlayer.setSelectedTrack(TEXT_RENDERER_INDEX, onResumeTextTrack);

                // createAndAttachSurface() just made a new SurfaceView, so its surface has to be
                // handed to the video renderer again. Renderers still being built get it in
                // onRenderersAvailable.
                if (videoRenderer != null) {
                    exoPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface.getHolder().getSurface());
                }
                // Playback stays paused, because setPlayWhenReady(false) from the pause is still
                // in effect.
                exoPlayer.seekTo(onResumeSeekTime);
            }

            // If the player was paused during prepare, we reprepare here.
            if (shouldPrepareOnResume) {
                // The flag is cleared first. createAndInitializeExoplayer releases the player
                // configured above and builds a new one.
                shouldPrepareOnResume = false;
                createAndInitializeExoplayer(currentURL, currentVideoType);
            }
        }
    }


    /**
     * videoPositionParent is only detached, not discarded. createAndAttachSurface re-adds it and
     * creates a new surface and subtitle layout.
     */
    private void releaseSurface() {
        videoAndSubtitleContainer.removeView(surface);
        surface = null;

        videoAndSubtitleContainer.removeView(subtitleLayout);
        subtitleLayout = null;

        activity.getMainLayout().removeView(videoPositionParent);
    }

    /**
     * Call this only while videoPositionParent is detached, so only after construction or
     * releaseSurface(). Adding a view that already has a parent throws. Index 0 puts the video
     * beneath the other children of the main layout.
     */
    private void createAndAttachSurface() {
        // Create a view to render the frames
        surface = new SurfaceView(activity);
        videoAndSubtitleContainer.addView(surface);
        activity.getMainLayout().addView(videoPositionParent, 0);
        surface.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));

        // Create a view to render any subtitle data
        subtitleLayout = new SubtitleLayout(activity);
        subtitleLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        videoAndSubtitleContainer.addView(subtitleLayout);

         // Updates text style in subtitleLayout
        configureSubtitles();
    }

    /**
     * On API 19 and above, the user's system caption style and font scale are used. Earlier
     * versions use the default style at scale 1.
     */
    private void configureSubtitles() {
        CaptionStyleCompat userCaptionStyle;
        float captionTextSize;

        if (Util.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            CaptioningManager captioningManager = (CaptioningManager) activity.getSystemService(Context.CAPTIONING_SERVICE);
            userCaptionStyle = CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
            captionTextSize = captioningManager.getFontScale();
        } else {
            userCaptionStyle = CaptionStyleCompat.DEFAULT;
            captionTextSize = 1f;
        }

        subtitleLayout.setStyle(userCaptionStyle);
        // The size is a fraction of the layout height, scaled by the user's font scale. For
        // example, a scale of 1.5 gives about 0.08.
        subtitleLayout.setFractionalTextSize(captionTextSize * 0.0533f);
    }

    // This explicitly mirrors the ExoPlayer.Listener interface
    class CYIExoPlayerListener implements ExoPlayer.Listener {
        @Override
        public void onPlayWhenReadyCommitted() {
        }

        // OnPlayerStateChanged
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            nativeOnPlayerStateChanged(nativePointer, playWhenReady, playbackState);
            // Only the last reported state counts. The pause handler uses this flag to decide
            // whether to re-prepare on resume.
            if (playbackState == ExoPlayer.STATE_PREPARING) {
                inPreparePlayerState = true;
            } else {
                inPreparePlayerState = false;
            }
        }

        // OnPlayerError
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            nativeOnPlayerError(nativePointer, error.getMessage());
        }
    }

    /**
     * Cues can arrive while the views are released, when subtitleLayout is null. Those cues are
     * dropped.
     */
    class CYITextRenderer implements TextRenderer {
        @Override
        public void onCues(List<Cue> cues) {
            if (subtitleLayout != null) {
                subtitleLayout.setCues(cues);
            }
        }
    }

    // Receives the renderers from either CYIDefaultRendererBuilder or CYIHLSRendererBuilder
    class CYIRendererListener implements CYIAbstractRendererBuilder.Listener {
        // OnRenderersAvailable Callback
        @Override
        public void onRenderersAvailable(MediaCodecVideoTrackRenderer videoRendererInstance, MediaCodecAudioTrackRenderer audioRendererInstance, TrackRenderer textRenderer) {

            videoRenderer = videoRendererInstance;
            // The renderer goes through setAudioRenderer so that an earlier mute is applied to it.
            setAudioRenderer(audioRendererInstance);

            exoPlayer.prepare(videoRenderer, audioRenderer, textRenderer);


            // The surface is null if the activity paused before the renderers arrived. In that
            // case onActivityResumed sends the surface and adds the listener.
            if (surface != null) {
                exoPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface.getHolder().getSurface());

                // Start listening to player state changes now that the surface is set
                exoPlayer.addListener(exoPlayerEventListener);
            }

            // Captions start disabled. A caller must select a track through
            // _selectClosedCaptionsTrack.
            exoPlayer.setSelectedTrack(TEXT_RENDERER_INDEX, ExoPlayer.TRACK_DISABLED);
        }

        // OnError Callback
        @Override
        public void onError(String message) {
            nativeOnPlayerError(nativePointer, message);
        }
    }

    /**
     * Only size changes are forwarded to the native side. Dropped frames are logged, and the other
     * events are ignored.
     */
    class CYIMediaCodecVideoListener implements MediaCodecVideoTrackRenderer.EventListener {
        // OnDroppedFrames Callback
        @Override
        public void onDroppedFrames(int count, long elapsed) {
            Log.d(LOG_TAG, "Dropped " + count + " frames. Elapsed is " + elapsed);
        }

        // OnVideoSizeChanged Callback
        @Override
        public void onVideoSizeChanged(int videoWidth, int videoHeight, int rotationDegrees, float pixelWidthHeightRatio) {
            nativeOnVideoSizeChanged(nativePointer, videoWidth, videoHeight);
        }

        @Override
        public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        }

        @Override
        public void onCryptoError(MediaCodec.CryptoException e) {
        }

        @Override
        public void onDecoderInitialized(String decoderName, long elapsedRealTimeMs, long initializationDurationMs) {
        }

        @Override
        public void onDrawnToSurface(Surface surface) {
        }
    }

    /**
     * This method creates the ExoPlayer, the renderers, and renderer builders.
     * Then, we just startup the rendererBuilder.
     * @param url
     * @param videoTypeId Index into the VideoType enum
     */
    public void createAndInitializeExoplayer(final String url, final int videoTypeId) {
        // An id outside 0..3 throws ArrayIndexOutOfBoundsException before any player is touched.
        VideoType videoType = videoTypeValues[videoTypeId];
        // Dispose of any existing players
        if (exoPlayer != null) {
            // The old player keeps its own listener instance. A fresh one is created below for the
            // new player.
            exoPlayer.release();
        }

        // Create our player with one renderer each for video, audio and text
        exoPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT, MIN_BUFFER_LENGTH_MS, MIN_BUFFER_LENGTH_MS);

        // Create the ExoPlayer listener. These directly mirror ExoPlayer.Listener with little added functionality.
        exoPlayerEventListener = new CYIExoPlayerListener();

        // HLS gets its own renderer builder; every other type uses the default one.
        if (videoType == VideoType.HLS) {
            // Only HLS has a dedicated builder. DASH, SMOOTH_STREAMING and OTHER all use the
            // default builder.
            rendererBuilder = new CYIHLSRendererBuilder(activity, userAgent, mainHandler, new CYIRendererListener(), new CYIMediaCodecVideoListener(), new CYITextRenderer());
        } else {
            rendererBuilder = new CYIDefaultRendererBuilder(activity, userAgent, mainHandler, new CYIRendererListener(), new CYIMediaCodecVideoListener(), new CYITextRenderer());
        }
        // This returns before prepare(). The player is prepared later, in
        // CYIRendererListener.onRenderersAvailable.
        rendererBuilder.requestRenderers(url);
    }

    /**
     * Creates the surface and the player on the UI thread.
     * @param url
     * @param videoType
     */
    public void _prepareVideo(final String url, final int videoType) {
        // These are kept so the pause/resume path can rebuild the player.
        currentURL = url;
        currentVideoType = videoType;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createAndAttachSurface();
                createAndInitializeExoplayer(url, videoType);

                // The listener is added only after the player exists, because the pause handler
                // dereferences exoPlayer.
                activity.addLifecycleListener(lifecycleListener);
            }
        });
    }

    /**
     * Starts playback on the UI thread.
     */
    public void _playVideo() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When called from the same thread, this runs after the runnable posted by
                // _prepareVideo, so the player already exists.
                exoPlayer.setPlayWhenReady(true);
            }
        });
    }

    /**
     * Pauses playback on the UI thread.
     */
    public void _pauseVideo() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                exoPlayer.setPlayWhenReady(false);
            }
        });
    }

    /**
     * Positions the video and subtitle container. Dispatches to the UI thread.
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public void _setVideoRectangle(final int x, final int y, final int width, final int height) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Position and size are in pixels, relative to videoPositionParent.
                videoAndSubtitleContainer.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
            }
        });
    }

    /**
     * Gets the duration of the video in milliseconds.
     * Live streams have -1 duration returned from ExoPlayer. We just return 0.
     */
    public long _getVideoDuration() {
        return exoPlayer.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : exoPlayer.getDuration(); // -1 for live streams
    }

    public long _getCurrentTime() {
        return exoPlayer.getCurrentPosition();
    }

    /**
     * @param timeMs Time in milliseconds to seek to
     */
    public void _seek(long timeMs) {
        exoPlayer.seekTo(timeMs);
    }

    /** @returns true if volume is 0, false otherwise */
    public boolean _isMuted() {
        // This is an exact comparison. volume is only ever set to 0.0f or 1.0f.
        return Float.compare(0.0f, volume) == 0;
    }

    /**
     * Sets the volume to 0 when muting, or to 1 otherwise.
     * @param mute
     */
    public void _mute(boolean mute) {
        // With no audio renderer yet, the value is only stored. setAudioRenderer applies it when
        // the renderer arrives.
        volume = mute ? 0.0f : 1.0f;
        if (audioRenderer != null) {
            exoPlayer.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
        }
    }

    // Stores the audio renderer and reapplies the mute state to it
    public void setAudioRenderer(MediaCodecAudioTrackRenderer audio) {
        audioRenderer = audio;

        // Only the muted state is re-sent. A volume of 1 is not sent to a new renderer.
        if (_isMuted()) {
            _mute(true);
        }
    }

    public int _getAudioTrackCount() {
        return exoPlayer.getTrackCount(AUDIO_RENDERER_INDEX);
    }

    /**
     * @param trackNumber the track (track index 0, track index 1, etc.)
     * @return the audio track language based on the Mediafile's MediaFormat.language
     */
    public String _getAudioTrackLanguage(int trackNumber) {
        int trackCount = _getAudioTrackCount();
        // An out-of-range index returns "" instead of throwing. Callers cannot tell this apart
        // from an unknown language.
        if (!(trackNumber >= 0 && trackNumber < trackCount)) {
            return "";
        }

        MediaFormat audioMediaFormat = exoPlayer.getTrackFormat(AUDIO_RENDERER_INDEX, trackNumber);
        if (audioMediaFormat == null) return ""; // null protection
        if (audioMediaFormat.language == null) return ""; // null protection
        return audioMediaFormat.language;
    }

    /**
     * @param audioIndex of the track in the media file
     * @return true if the index was valid and the track was selected
     */
    public boolean _selectAudioTrack(int audioIndex) {
        int trackCount = _getAudioTrackCount();
        // An invalid index leaves the current selection unchanged.
        if (audioIndex >= 0 && audioIndex < trackCount) {

            exoPlayer.setSelectedTrack(AUDIO_RENDERER_INDEX, audioIndex);
            return true;
        }
        return false;
    }

    /**
     * @return -1 if audio track is disabled. Otherwise, returns the index of the selected audio track in the Media file.
     */
    public int _getActiveAudioTrack() {
        int trackCount = _getAudioTrackCount();
        int activeTrack = exoPlayer.getSelectedTrack(AUDIO_RENDERER_INDEX);
        // A selection at or beyond the count is reported as -1. For example, track 0 with a count
        // of 0 gives -1.
        if (activeTrack < trackCount) {
            return activeTrack;
        } else {
            return -1;
        }
    }

    public void _disableClosedCaptions() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (subtitleLayout != null) {
                    subtitleLayout.setCues(Collections.<Cue> emptyList());
                }
                exoPlayer.setSelectedTrack(TEXT_RENDERER_INDEX, ExoPlayer.TRACK_DISABLED);
            }
        });
    }

    public int _getClosedCaptionsTrackCount() {
        return exoPlayer.getTrackCount(TEXT_RENDERER_INDEX);
    }

    /**
     * @param trackNumber the track (track index 0, track index 1, etc.)
     * @return the closed captions track language based on the Mediafile's MediaFormat.language
     */
    public String _getClosedCaptionsTrackLanguage(int trackNumber) {
        int trackCount = _getClosedCaptionsTrackCount();
        if (!(trackNumber >= 0 && trackNumber < trackCount)) {
            return "";
        }

        MediaFormat textMediaFormat = exoPlayer.getTrackFormat(TEXT_RENDERER_INDEX, trackNumber);
        if (textMediaFormat == null) return ""; // null protection
        if (textMediaFormat.language == null) return ""; // null protection
        return textMediaFormat.language;
    }

    /**
     * @param ccIndex of the track in the media file
     * @return true if the index was valid and the track was selected
     */
    public boolean _selectClosedCaptionsTrack(int ccIndex) {
        // The visible cues are cleared asynchronously on the UI thread, even when ccIndex turns
        // out to be invalid. The selection itself happens on the calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (subtitleLayout != null) {
                    subtitleLayout.setCues(Collections.<Cue> emptyList());
                }
            }
        });

        int trackCount = _getClosedCaptionsTrackCount();
        if (ccIndex >= 0 && ccIndex < trackCount) {
            exoPlayer.setSelectedTrack(TEXT_RENDERER_INDEX, ccIndex);
            return true;
        }
        return false;
    }

    /**
     * @return -1 if CC track is disabled. Otherwise, returns the index of the selected CC track in the Media file.
     */
    public int _getActiveClosedCaptionsTrack() {
        int trackCount = _getClosedCaptionsTrackCount();
        int activeTrack = exoPlayer.getSelectedTrack(TEXT_RENDERER_INDEX);
        if (activeTrack < trackCount) {
            return activeTrack;
        } else {
            return -1;
        }
    }

    // Data class holding the playback statistics
    public class Statistics {
        /**
         * A value of -1 means the figure was not available.
         */
        public boolean bIsLive = false;
        public float fBitrateKbps = -1f;
        public float fDefaultBitrateKbps = -1f;
        public float fBufferLengthMs = -1f;
        public float fMinimumBufferLengthMs = -1f;
        public float fFramesPerSecond = -1f;
    }

    public  CYIExoPlayer.Statistics _getStatistics() {

        CYIExoPlayer.Statistics stats = new CYIExoPlayer.Statistics();

        // With no player or builder, for example after _stop, only the minimum buffer length is
        // filled in.
        if (exoPlayer != null && rendererBuilder != null) {

            stats.bIsLive = rendererBuilder.isLive();

            long defaultBitrate = rendererBuilder.getDefaultBitrate();
            if (defaultBitrate >= 0) {
                // Bits per second become kbps. For example, 2,500,000 becomes 2500.
                stats.fDefaultBitrateKbps = defaultBitrate / 1000f;
            }

            long currentBitrate = rendererBuilder.getCurrentBitrate();
            if (currentBitrate >= 0) {
                stats.fBitrateKbps = currentBitrate / 1000f;
            }

            long bufferedPosition = exoPlayer.getBufferedPosition();
            // This is the buffered media ahead of the playhead, clamped at 0. For example,
            // buffered to 12000 with the playhead at 9500 gives 2500.
            if (bufferedPosition != ExoPlayer.UNKNOWN_TIME) {
                float bufferLengthMs = bufferedPosition - exoPlayer.getCurrentPosition();
                stats.fBufferLengthMs = bufferLengthMs > 0 ? bufferLengthMs : 0;
            }

            CYIMediaCodecVideoTrackRenderer videoRenderer = rendererBuilder.getVideoRenderer();
            if (videoRenderer != null) {
                stats.fFramesPerSecond = videoRenderer.getCurrentFPS();
            }
        }

        // This is an ideal. Not a given.
        stats.fMinimumBufferLengthMs = MIN_BUFFER_LENGTH_MS;

        return stats;
    }


    public void _stop() {
        // The player is stopped but not released; _cleanup releases it. Clearing rendererBuilder
        // turns _getStatistics and _setMaxBitrate into no-ops.
        exoPlayer.stop();
        rendererBuilder = null;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is removed first, so a later pause does not touch the released
                // views.
                activity.removeLifecycleListener(lifecycleListener);
                releaseSurface();
            }
        });
    }

    public  void _cleanup() {
        if (exoPlayer != null) {
            // The reference is kept after release.
            exoPlayer.release();
        }
    }

    /**
     * Passes the maximum bitrate on to the renderer builder, if there is one.
     */
    public  void _setMaxBitrate(long bitrate) {
        // The value is not stored. A call made before _prepareVideo or after _stop has no effect.
        if (rendererBuilder != null) {
            rendererBuilder.setMaxBitrate(bitrate);
        }
    }

    /** @return the current version of CYIExoPlayer as a string */
    public String _getVersion() {
        return "1.5.11";
    }
}
