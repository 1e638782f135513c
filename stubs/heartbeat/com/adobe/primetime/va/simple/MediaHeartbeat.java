// Stand-in for the Adobe media heartbeat's com.adobe.primetime.va.simple.MediaHeartbeat: not served.
package com.adobe.primetime.va.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An analytics service that sends nothing: it keeps what it is told where a run can read it, the last heartbeat made
 * through {@link #last()}. Each track call also reads the QoS object and the playhead from the delegate, as a
 * heartbeat reports them with each call.
 */
public class MediaHeartbeat {
    public enum MediaType { Video }

    public enum Event { SeekStart, SeekComplete, BufferStart, BufferComplete, BitrateChange }

    public interface MediaHeartbeatDelegate {
        MediaObject getQoSObject();

        Double getCurrentPlaybackTime();
    }

    private static volatile MediaHeartbeat last;

    private final MediaHeartbeatDelegate delegate;
    private final MediaHeartbeatConfig config;
    private final List<String> calls = new ArrayList<>();
    private MediaObject media;
    private Map<String, String> variables;
    private MediaObject qos;
    private Double playhead;

    public MediaHeartbeat(MediaHeartbeatDelegate delegate, MediaHeartbeatConfig config) {
        this.delegate = delegate;
        this.config = config;
        last = this;
    }

    public static MediaHeartbeat last() {
        return last;
    }

    public static MediaObject createMediaObject(String name, String mediaId, Double length, String streamType,
                                                MediaType mediaType) {
        return new MediaObject().put("name", name).put("id", mediaId).put("length", length)
                .put("streamType", streamType).put("mediaType", mediaType);
    }

    public static MediaObject createQoSObject(long bitrate, Double startupTime, Double fps, long droppedFrames) {
        return new MediaObject().put("bitrate", bitrate).put("startupTime", startupTime).put("fps", fps)
                .put("droppedFrames", droppedFrames);
    }

    public MediaHeartbeatConfig getConfig() {
        return config;
    }

    /** The calls made, in order: trackSessionStart, trackPlay, trackPause, trackComplete, trackSessionEnd, or an event's name. */
    public List<String> getCalls() {
        return calls;
    }

    /** The media object and a copy of the variables of the last session start. */
    public MediaObject getMedia() {
        return media;
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    /** What the delegate answered at the last call. */
    public MediaObject getQoS() {
        return qos;
    }

    public Double getPlayhead() {
        return playhead;
    }

    public void trackSessionStart(MediaObject mediaInfo, Map<String, String> contextData) {
        media = mediaInfo;
        variables = contextData == null ? null : new HashMap<>(contextData);
        record("trackSessionStart");
    }

    public void trackPlay() {
        record("trackPlay");
    }

    public void trackPause() {
        record("trackPause");
    }

    public void trackComplete() {
        record("trackComplete");
    }

    public void trackSessionEnd() {
        record("trackSessionEnd");
    }

    public void trackEvent(Event event, MediaObject info, Map<String, String> contextData) {
        record(event.name());
    }

    private void record(String call) {
        calls.add(call);
        qos = delegate.getQoSObject();
        playhead = delegate.getCurrentPlaybackTime();
    }
}
