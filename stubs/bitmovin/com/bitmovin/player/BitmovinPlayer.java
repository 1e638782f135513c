// Stand-in for the Bitmovin player (com.bitmovin.player): not served.
package com.bitmovin.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bitmovin.player.api.event.data.AdBreakFinishedEvent;
import com.bitmovin.player.api.event.data.AdBreakStartedEvent;
import com.bitmovin.player.api.event.data.AdFinishedEvent;
import com.bitmovin.player.api.event.data.AdStartedEvent;
import com.bitmovin.player.api.event.data.BitmovinPlayerEvent;
import com.bitmovin.player.api.event.data.ErrorEvent;
import com.bitmovin.player.api.event.data.PausedEvent;
import com.bitmovin.player.api.event.data.PlayEvent;
import com.bitmovin.player.api.event.data.PlaybackFinishedEvent;
import com.bitmovin.player.api.event.data.ReadyEvent;
import com.bitmovin.player.api.event.data.SeekEvent;
import com.bitmovin.player.api.event.data.SeekedEvent;
import com.bitmovin.player.api.event.data.SourceLoadedEvent;
import com.bitmovin.player.api.event.data.VideoPlaybackQualityChangedEvent;
import com.bitmovin.player.api.event.listener.EventListener;
import com.bitmovin.player.config.PlayerConfiguration;
import com.bitmovin.player.config.advertising.AdItem;
import com.bitmovin.player.config.media.SourceConfiguration;
import com.bitmovin.player.config.quality.VideoQuality;
import com.bitmovin.player.config.track.AudioTrack;
import com.bitmovin.player.config.track.SubtitleTrack;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsMediaPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.Variant;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player without decoding or drawing: it holds its state and fires the events a player would, on the main thread.
 * Loading reads an HLS source (a URL whose path ends in .m3u8) for real, off the main thread: a master playlist gives
 * the video qualities and the AUDIO and SUBTITLES renditions, and its first variant's media playlist (or the source
 * itself) the duration and whether it is live; then source loaded and ready fire, or an error. The subtitle list
 * starts with an "off" track, which has no language. The playhead moves with the clock while playing, and playback
 * finishes at the end of a VOD source. A pre-roll in the advertising configuration plays before the content at the
 * first play of each source, as an ad of no length (the ad service is not rebuilt). Stalls and dropped frames come
 * from decoding and the network, which are not here: {@link #fire} raises them.
 */
public class BitmovinPlayer {
    private static final SubtitleTrack SUBTITLES_OFF = new SubtitleTrack("off", "off", null);

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final PlayerConfiguration config;
    private final Runnable finish = this::finish;
    private int loads;
    private boolean ready, playing, ad, preRollDue, live, muted;
    private double duration, position;
    private long playingSince;
    private int maxBitrate;
    private List<VideoQuality> qualities = new ArrayList<>();
    private VideoQuality quality;
    private AudioTrack[] audios = {};
    private AudioTrack audio;
    private SubtitleTrack[] subtitles = {SUBTITLES_OFF};
    private SubtitleTrack subtitle = SUBTITLES_OFF;

    BitmovinPlayer(PlayerConfiguration config) {
        this.config = config;
        if (config.getSourceConfiguration() != null) {
            load(config.getSourceConfiguration());
        }
    }

    public PlayerConfiguration getConfig() {
        return config;
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void load(SourceConfiguration source) {
        unload();
        config.setSourceConfiguration(source);
        final int load = loads;
        final String url = source.getFirstSourceItem().getUrl();
        if (config.getAdvertisingConfiguration() != null) {
            for (AdItem item : config.getAdvertisingConfiguration().getSchedule()) {
                preRollDue |= "pre".equals(item.getPosition());
            }
        }
        new Thread(() -> {
            HlsPlaylist master = null, media = null;
            Exception error = null;
            try {
                if (isHls(url)) {
                    media = read(url);
                    if (media instanceof HlsMasterPlaylist) {
                        master = media;
                        List<Variant> variants = ((HlsMasterPlaylist) master).variants;
                        media = variants.isEmpty() ? null : read(variants.get(0).url);
                    }
                }
            } catch (IOException | RuntimeException e) {
                error = e;
            }
            final HlsPlaylist m = master, p = media;
            final Exception e = error;
            main.post(() -> {
                if (load == loads) {
                    loaded(m instanceof HlsMasterPlaylist ? (HlsMasterPlaylist) m : null,
                            p instanceof HlsMediaPlaylist ? (HlsMediaPlaylist) p : null, e);
                }
            });
        }, "BitmovinPlayer load").start();
    }

    private static boolean isHls(String url) {
        String path = URI.create(url).getPath();
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".m3u8");
    }

    private static HlsPlaylist read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new HlsPlaylistParser().parse(url, in);
        }
    }

    private void loaded(HlsMasterPlaylist master, HlsMediaPlaylist media, Exception error) {
        if (error != null) {
            fire(new ErrorEvent("Source could not be loaded: " + error.getMessage()));
            return;
        }
        if (master != null) {
            for (Variant v : master.variants) {
                qualities.add(new VideoQuality(v.format.bitrate, 0));
            }
            audios = new AudioTrack[master.audios.size()];
            for (int i = 0; i < audios.length; i++) {
                Variant v = master.audios.get(i);
                audios[i] = new AudioTrack(v.format.id, v.format.id, v.format.language);
            }
            audio = audios.length > 0 ? audios[0] : null;
            subtitles = new SubtitleTrack[master.subtitles.size() + 1];
            subtitles[0] = SUBTITLES_OFF;
            for (int i = 1; i < subtitles.length; i++) {
                Variant v = master.subtitles.get(i - 1);
                subtitles[i] = new SubtitleTrack(v.format.id, v.format.id, v.format.language);
            }
        }
        if (media != null) {
            duration = media.durationUs / 1e6;
            live = media.live;
        }
        ready = true;
        fire(new SourceLoadedEvent());
        fire(new ReadyEvent());
    }

    private void unload() {
        loads++;
        main.removeCallbacks(finish);
        ready = playing = ad = preRollDue = live = false;
        duration = position = 0;
        qualities = new ArrayList<>();
        quality = null;
        audios = new AudioTrack[0];
        audio = null;
        subtitles = new SubtitleTrack[] {SUBTITLES_OFF};
        subtitle = SUBTITLES_OFF;
    }

    public void destroy() {
        unload();
        listeners.clear();
    }

    public void play() {
        if (!ready || playing || ad) {
            return;
        }
        if (preRollDue) {
            preRollDue = false;
            ad = true;
            fire(new AdBreakStartedEvent());
            fire(new AdStartedEvent(0, 0));
            fire(new AdFinishedEvent());
            ad = false;
            fire(new AdBreakFinishedEvent());
        }
        playing = true;
        playingSince = SystemClock.uptimeMillis();
        fire(new PlayEvent());
        selectQuality();
        scheduleFinish();
    }

    public void pause() {
        if (playing) {
            position = getCurrentTime();
            playing = false;
            main.removeCallbacks(finish);
            fire(new PausedEvent());
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isAd() {
        return ad;
    }

    /** Seconds; past the end of a VOD source lands on its end. */
    public void seek(double time) {
        if (!ready || ad) {
            return;
        }
        fire(new SeekEvent());
        moveTo(!live && duration > 0 ? Math.min(Math.max(time, 0), duration) : Math.max(time, 0));
        fire(new SeekedEvent());
    }

    /** Seconds from the live edge (the end of the live window read at load); 0 is the edge. Live sources only. */
    public void timeShift(double offset) {
        if (ready && live && !ad) {
            moveTo(Math.min(duration, duration + offset));
        }
    }

    private void moveTo(double time) {
        position = time;
        playingSince = SystemClock.uptimeMillis();
        scheduleFinish();
    }

    private void scheduleFinish() {
        main.removeCallbacks(finish);
        if (playing && !live && duration > 0) {
            main.postDelayed(finish, (long) ((duration - getCurrentTime()) * 1000));
        }
    }

    private void finish() {
        position = duration;
        playing = false;
        fire(new PlaybackFinishedEvent());
    }

    public double getCurrentTime() {
        if (!playing) {
            return position;
        }
        double time = position + (SystemClock.uptimeMillis() - playingSince) / 1000.0;
        return !live && duration > 0 ? Math.min(time, duration) : time;
    }

    public double getDuration() {
        return duration;
    }

    public boolean isLive() {
        return live;
    }

    public void mute() {
        muted = true;
    }

    public void unmute() {
        muted = false;
    }

    public boolean isMuted() {
        return muted;
    }

    public AudioTrack[] getAvailableAudio() {
        return audios;
    }

    public AudioTrack getAudio() {
        return audio;
    }

    public void setAudio(String id) {
        for (AudioTrack track : audios) {
            if (track.getId().equals(id)) {
                audio = track;
            }
        }
    }

    public SubtitleTrack[] getAvailableSubtitles() {
        return subtitles;
    }

    public SubtitleTrack getSubtitle() {
        return subtitle;
    }

    /** null (or the off track's id) turns subtitles off. */
    public void setSubtitle(String id) {
        for (SubtitleTrack track : subtitles) {
            if (track.getId().equals(id == null ? SUBTITLES_OFF.getId() : id)) {
                subtitle = track;
            }
        }
    }

    /** Bits per second; 0 or less: no limit. While playing, the quality is chosen again at once. */
    public void setMaxSelectableVideoBitrate(int bitrate) {
        maxBitrate = bitrate;
        if (playing) {
            selectQuality();
        }
    }

    /** The highest quality within the limit, or the lowest one when none is. */
    private void selectQuality() {
        VideoQuality best = null, lowest = null;
        for (VideoQuality q : qualities) {
            if ((maxBitrate <= 0 || q.getBitrate() <= maxBitrate) && (best == null || q.getBitrate() > best.getBitrate())) {
                best = q;
            }
            if (lowest == null || q.getBitrate() < lowest.getBitrate()) {
                lowest = q;
            }
        }
        VideoQuality chosen = best != null ? best : lowest;
        if (chosen != null && chosen != quality) {
            quality = chosen;
            fire(new VideoPlaybackQualityChangedEvent(chosen));
        }
    }

    /**
     * Hands an event to each listener whose method takes its class, on the main thread. The player fires its own;
     * a caller may raise those that decoding and the network would (stalls, dropped frames, errors).
     */
    public void fire(final BitmovinPlayerEvent event) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> fire(event));
            return;
        }
        for (EventListener listener : listeners) {
            for (Class<?> type : listener.getClass().getInterfaces()) {
                for (Method method : type.getMethods()) {
                    if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == event.getClass()) {
                        try {
                            method.invoke(listener, event);
                        } catch (InvocationTargetException e) {
                            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                                    : new RuntimeException(e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
    }
}
