/*
 * Extends the ExoPlayer video renderer to measure a frame rate. Each output buffer for which the
 * superclass returns true bumps a counter, and once at least a second has passed since the last
 * window, that count is published as the current FPS and reset.
 */
package tv.milevex.youiengine.player;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;

import java.nio.ByteBuffer;

/**
 * Handles video rendering
 */
class CYIMediaCodecVideoTrackRenderer extends MediaCodecVideoTrackRenderer
{
    static final int ONE_SECOND_NS   = 1000000000;

    private long mPreviousFPSUpdateTimeNs;
    private long mCurrentFPS;
    private long mFPSCount;

    CYIMediaCodecVideoTrackRenderer(
            Context context,
            SampleSource source,
            MediaCodecSelector mediaCodecSelector,
            int videoScalingMode,
            long allowedJoiningTimeUs,
            Handler eventHandler,
            EventListener eventListener,
            int maxDroppedFrameCountToNotify)
    {
        super(context, source, mediaCodecSelector, videoScalingMode, allowedJoiningTimeUs, eventHandler, eventListener, maxDroppedFrameCountToNotify);
    }


    @Override
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip)
    {
        boolean bFrameRendered = super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, buffer, bufferInfo, bufferIndex, shouldSkip);

        updateFPS(bFrameRendered);

        return bFrameRendered;
    }

    /**
     * Runs once per processOutputBuffer call, so a window only closes while buffers are flowing,
     * and if output stops, the last published value is kept.
     */
    private void updateFPS(boolean frameRendered)
    {
        long currentTime = System.nanoTime();
        long elapsedTime = currentTime - mPreviousFPSUpdateTimeNs;

        if (frameRendered) // This frame was rendered, update info
            mFPSCount++;

        // Example: with 29 frames already counted, a counted call arriving 1.01 s into the window
        // makes mCurrentFPS 30. Windows last at least a second, not exactly one.
        if (elapsedTime >= ONE_SECOND_NS) // At least a second has passed, recalc avg FPS
        {
            mCurrentFPS = mFPSCount;
            mFPSCount = 0;
            mPreviousFPSUpdateTimeNs = currentTime;
        }
    }

    /**
     * Returns 0 until the first window has closed, since mCurrentFPS starts at its default value.
     */
    public long getCurrentFPS()
    {
        return mCurrentFPS;
    }
}
