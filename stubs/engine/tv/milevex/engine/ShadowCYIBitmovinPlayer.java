// Stand-in for the native engine library "tnt" (not here, not rebuilt): implements the native methods of
// tv.milevex.youiengineone.player.CYIBitmovinPlayer; each call is recorded in Engine. Named by string, so
// this file compiles without the player library.
package tv.milevex.engine;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric shadow found by class name; each native player callback only records its name,
 * receiver and arguments in Engine, so tests read events through Engine.calls or Engine.last.
 */
@Implements(className = "tv.milevex.youiengineone.player.CYIBitmovinPlayer")
public class ShadowCYIBitmovinPlayer {
    @RealObject private Object self;

    /**
     * CYIExoPlayer's shadow records a call under this same name, so tests tell the two apart by
     * the recorded self.
     */
    @Implementation protected void nativeOnVideoSizeChanged(long nativePointer, int width, int height) { Engine.tell("nativeOnVideoSizeChanged", self, nativePointer, width, height); }
    @Implementation protected void nativeOnPlaybackReady(long nativePointer) { Engine.tell("nativeOnPlaybackReady", self, nativePointer); }
    @Implementation protected void nativeOnPlaybackPaused(long nativePointer) { Engine.tell("nativeOnPlaybackPaused", self, nativePointer); }
    @Implementation protected void nativeOnPlaybackComplete(long nativePointer) { Engine.tell("nativeOnPlaybackComplete", self, nativePointer); }
    @Implementation protected void nativeOnPlaybackBegan(long nativePointer) { Engine.tell("nativeOnPlaybackBegan", self, nativePointer); }
    @Implementation protected void nativeOnBufferingStarted(long nativePointer) { Engine.tell("nativeOnBufferingStarted", self, nativePointer); }
    @Implementation protected void nativeOnBufferingEnded(long nativePointer) { Engine.tell("nativeOnBufferingEnded", self, nativePointer); }
    @Implementation protected void nativeOnPlayerError(long nativePointer, String errorMessage) { Engine.tell("nativeOnPlayerError", self, nativePointer, errorMessage); }
    @Implementation protected void nativeOnSeekStarted(long nativePointer, long newTime, long oldTime) { Engine.tell("nativeOnSeekStarted", self, nativePointer, newTime, oldTime); }
    @Implementation protected void nativeOnSeekComplete(long nativePointer, long newTime, long oldTime) { Engine.tell("nativeOnSeekComplete", self, nativePointer, newTime, oldTime); }
    @Implementation protected void nativeOnAudioTracksUpdated(long nativePointer, @ClassName("[Ltv.milevex.youiengineone.player.CYIBitmovinPlayer$AudioTrackInfo;") Object audioTrackInfos, int activeTrackIndex) { Engine.tell("nativeOnAudioTracksUpdated", self, nativePointer, audioTrackInfos, activeTrackIndex); }
    @Implementation protected void nativeOnClosedCaptionUpdated(long nativePointer, int[] closedCaptionList, String[] closedCaptionTitle, String[] closedCaptionLanguage, boolean[] isValid, int activeTrackIndex) { Engine.tell("nativeOnClosedCaptionUpdated", self, nativePointer, closedCaptionList, closedCaptionTitle, closedCaptionLanguage, isValid, activeTrackIndex); }
    @Implementation protected void nativeAdBreakStarted(long nativePointer, int breakNumber, int numberAds, int totalDurationMS) { Engine.tell("nativeAdBreakStarted", self, nativePointer, breakNumber, numberAds, totalDurationMS); }
    @Implementation protected void nativeAdBreakCompleted(long nativePointer) { Engine.tell("nativeAdBreakCompleted", self, nativePointer); }
    @Implementation protected void nativeAdBreakProgress(long nativePointer, int currentAdId) { Engine.tell("nativeAdBreakProgress", self, nativePointer, currentAdId); }
    @Implementation protected void nativeAdBreakUpdated(long nativePointer, int[] breakIds, int[] breakDurations, int breakCount) { Engine.tell("nativeAdBreakUpdated", self, nativePointer, breakIds, breakDurations, breakCount); }
    @Implementation protected void nativeAdStarted(long nativePointer, int breakId, long durationMs) { Engine.tell("nativeAdStarted", self, nativePointer, breakId, durationMs); }
    @Implementation protected void nativeAdCompleted(long nativePointer, int breakId) { Engine.tell("nativeAdCompleted", self, nativePointer, breakId); }
}
