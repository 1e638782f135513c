/*
 * Connects a native video player to an Android MediaSession so system media controls and media
 * buttons can drive playback. Setup runs on the UI thread and only on Lollipop or later; it
 * registers an activity lifecycle listener, creates and activates the session, and publishes a
 * first playback state. Play and pause commands from the session reach native code through the
 * stored pointer, and each one republishes the playback state. Metadata is published in two steps:
 * the fields are wrapped in a VideoMedia, artwork is downloaded on a background thread, and the
 * metadata is built on the UI thread once the download ends. _clearSession deactivates and
 * releases the session, and removes the lifecycle listener on the UI thread.
 */
package tv.milevex.youiengineone.session;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.turner.tve.tntgo.smartphone.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import tv.milevex.youiengine.CYIActivity;
import tv.milevex.youiengineone.AppActivity;
import tv.milevex.youiengineone.model.VideoMedia;

public class VideoSession {
    private static final String TAG = "VideoSession";

    /**
     * Stays null below Lollipop and until the constructor's posted runnable runs, which is why
     * every user checks it for null first.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private MediaSession mSession;
    /**
     * A single instance is created up front so that the same object that is added at setup is the
     * one removed in _clearSession.
     */
    private LifecycleListener mLifecycleListener = new LifecycleListener();
    private AppActivity mActivity;
    /**
     * Opaque handle that is passed unchanged to the native play and pause calls; the Java code
     * never reads it for anything else.
     */
    private long mNativePointer;
    
    // CONSTRUCTOR: VideoSession
    // ************************************************************
    // ************************************************************
    public VideoSession(AppActivity activity, long nativePointer) {
        mActivity = activity;
        mNativePointer = nativePointer;
        // Setup is posted rather than run inline, so the constructor returns before mSession
        // exists.
        mActivity.runOnUiThread(new Runnable() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mActivity.addLifecycleListener(mLifecycleListener);
                    mSession = new MediaSession(mActivity, "tnt");
                    mSession.setCallback(new VideoSessionCallback());
                    // Without these flags the session would not be sent media button events or
                    // transport controls such as play and pause.
                    int flags = MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS;
                    mSession.setFlags(flags);
                    if (!mSession.isActive()) {
                        mSession.setActive(true);
                    }
                    // Publishing a state right away lets controllers see the play and pause
                    // actions before any command arrives.
                    _updateProgress(PlaybackState.PLAYBACK_POSITION_UNKNOWN);
                    Log.d(TAG, "VideoSession: VideoSession session created.");
                } else {
                    Log.d(TAG, "VideoSession: Background playback not supported on this version of the SDK.");
                }
            }
        });
    }


    // Private Helper Functions
    // ************************************************************
    // ************************************************************
    private void _updateProgress(long position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mSession != null && mActivity != null) {
                PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
                // The state is always reported as paused at normal speed; only the position varies
                // with the argument.
                playbackStateBuilder.setState(PlaybackState.STATE_PAUSED, position, 1.0f);
                // Only play and pause are advertised, matching the two commands that
                // VideoSessionCallback overrides.
                playbackStateBuilder.setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE);
                mSession.setPlaybackState(playbackStateBuilder.build());
            }
        } else {
            Log.d(TAG, "updateSession: Background playback not supported on this version of the SDK.");
        }
    }

    private void _updateMetadata(String displayTitle, String displaySubTitle, String title, String artist, long duration, String bitmap) {
        // The network fetch must not run on the UI thread, so the work goes to an AsyncTask whose
        // onPostExecute applies the metadata back on the UI thread.
        new FetchImageArtTask().execute(
                new VideoMedia(displayTitle, displaySubTitle, title, artist, duration, bitmap));
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void _clearSession() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mSession != null && mActivity != null) {
                // The session is deactivated before it is released, so controllers stop targeting
                // it first.
                if (mSession.isActive()) {
                    mSession.setActive(false);
                }
                // Listener removal is posted to the UI thread, so it can take effect only after
                // release below has already returned.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mActivity.removeLifecycleListener(mLifecycleListener);
                    }
                });
                
                // Now release the session resources.
                mSession.release();
                Log.d(TAG, "_clearSession: VideoSession was released.");
            }
        } else {
            Log.d(TAG, "_clearSession: Background playback not supported on this version of the SDK.");
        }
    }


    // Native Methods
    // ************************************************************
    // ************************************************************
    private native boolean nativeOnPause(long nativePointer);
    /**
     * Both native calls receive mNativePointer; their boolean results are not read by the
     * callbacks.
     */
    private native boolean nativeOnPlay(long nativePointer);


    // LifecycleListener - Pause / Play Methods
    // ************************************************************
    // ************************************************************
    class LifecycleListener implements CYIActivity.LifecycleListener {
        /**
         * When the activity goes to the background, the session is made active and its state
         * republished so that system controls keep reaching it.
         */
        public void onActivityPaused() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mSession != null && mActivity != null) {
                    if (!mSession.isActive()) {
                        mSession.setActive(true);
                    }
                    _updateProgress(PlaybackState.PLAYBACK_POSITION_UNKNOWN);
                    Log.d(TAG, "onPause: Activity is Inactive.");
                }
            } else {
                Log.d(TAG, "onPause: Background playback not supported on this version of the SDK.");
            }
        }
        
        public void onActivityResumed() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mSession != null && mActivity != null) {
                    if (!mSession.isActive()) {
                        mSession.setActive(false);
                    }
                    _updateProgress(PlaybackState.PLAYBACK_POSITION_UNKNOWN);
                    Log.d(TAG, "onPlay: Activity is Active.");
                }
            } else {
                Log.d(TAG, "onPlay: Background playback not supported on this version of the SDK.");
            }
        }
    }


    // MediaSession Callbacks
    // ************************************************************
    // ************************************************************
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class VideoSessionCallback extends MediaSession.Callback {
        /**
         * The default implementation turns media button key events into onPlay or onPause calls,
         * so logging here does not change that dispatch.
         */
        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            Log.d(TAG, "onMediaButtonEvent(): " + intent);
            return super.onMediaButtonEvent(intent);
        }
        
        @Override
        public void onPlay() {
            Log.d("VideoSessionCallback", "onPlay()");
            // Native code is told first; the session is then kept active and the playback state
            // republished, which still reports paused because _updateProgress always sets that
            // state.
            nativeOnPlay(mNativePointer);
            if (mSession != null) {
                mSession.setActive(true);
            }
            _updateProgress(PlaybackState.PLAYBACK_POSITION_UNKNOWN);
        }
        
        @Override
        public void onPause() {
            Log.d("VideoSessionCallback", "onPause()");
            // Pause follows the same order as play: native call first, then the session is kept
            // active and the state is refreshed.
            nativeOnPause(mNativePointer);
            if (mSession != null) {
                mSession.setActive(true);
            }
            _updateProgress(PlaybackState.PLAYBACK_POSITION_UNKNOWN);
        }
    }


    // Private Tasks
    // ************************************************************
    // ************************************************************
    private class FetchImageArtTask extends AsyncTask<VideoMedia, Void, Bitmap> {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs the second only after
         * the first has finished, so the value is ready there.
         */
        private VideoMedia mMedia;

        protected Bitmap doInBackground(VideoMedia... media) {
            Bitmap bitmap = null;
            
            try {
                // Only the first VideoMedia passed to execute is used.
                mMedia = media[0];
                URL aURL = new URL(mMedia.getBitmap());
                URLConnection connection = aURL.openConnection();
                // try-with-resources closes the stream even when decoding throws.
                try (InputStream inputStream = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
            } catch (Exception e) {
                // Any failure, such as a malformed or null URL or a network error, is logged and
                // leaves bitmap null, so the metadata is still published without artwork.
                Log.e(TAG, "fetchImageArtTask: Failed!\n" + e.getMessage());
            }
            
            return bitmap;
        }
        
        protected void onPostExecute(Bitmap result) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Skips publishing while no session exists, for example when the download finishes
                // before the UI-thread setup has run.
                if (mSession != null && mActivity != null) {
                    // Set up MediaMetadata...
                    MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
                    metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, mActivity.getApplicationContext().getString(R.drawable.logo_recommendation));
                    metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, mMedia.getDisplayTitle());
                    metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, mMedia.getDisplaySubTitle());
                    metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, mMedia.getTitle());
                    metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, mMedia.getArtist());
                    // Unboxes the stored Long; values built by _updateMetadata always come from a
                    // primitive long, so they are non-null.
                    metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, mMedia.getDuration());
                    // result is null when the download or decoding failed, and the metadata is
                    // then set without art.
                    metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, result);
                    mSession.setMetadata(metadataBuilder.build());
                }
            } else {
                Log.d(TAG, "_updateMetadata: Background playback not supported on this version of the SDK.");
            }
        }
    }
}
