// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player.config.quality;

/** A video variant of the source: its bitrate (bits per second) and frame rate (0 when not known). */
public class VideoQuality {
    private final int bitrate;
    private final double frameRate;

    public VideoQuality(int bitrate, double frameRate) {
        this.bitrate = bitrate;
        this.frameRate = frameRate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public double getFrameRate() {
        return frameRate;
    }
}
