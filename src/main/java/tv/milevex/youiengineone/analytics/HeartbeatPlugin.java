/*
 * Feeds Adobe MediaHeartbeat from a CYIBitmovinPlayer. It registers as an observer of the player
 * and maps each PlayerEvent received in update to a heartbeat tracking call. As the heartbeat
 * delegate it also supplies QoS values, stored by the setters, and the playhead, read from the
 * player. SetupMetadata, which creates the heartbeat, and SetVideoMetadata, which builds the media
 * object and context data, must both run before VIDEO_LOAD arrives. Stop ends the session and
 * unregisters from the player.
 */
package tv.milevex.youiengineone.analytics;

import android.util.Log;

import com.adobe.primetime.va.simple.MediaHeartbeat;
import com.adobe.primetime.va.simple.MediaHeartbeatConfig;
import com.adobe.primetime.va.simple.MediaObject;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import tv.milevex.youiengineone.player.CYIBitmovinPlayer;

public class HeartbeatPlugin implements Observer, MediaHeartbeat.MediaHeartbeatDelegate {

	private static final String TAG = "HeartbeatPlugin";

	private CYIBitmovinPlayer m_MediaPlayer;
	private MediaHeartbeat m_Heartbeat;

	private long m_BitRate;
	private long m_DroppedFrames;
	/**
	 * Reported as startup time in every QoS object; no method here changes it.
	 */
	private Double m_StartupTime = 2.0;
	private Double m_FrameRate;

	/**
	 * Context data sent with trackSessionStart: the caller's metadata minus the title and ID
	 * entries.
	 */
	private HashMap<String,String> m_heartbeatVideoVariablesMap = new HashMap<String,String>();

	private MediaObject m_mediaInfo;

	public HeartbeatPlugin(CYIBitmovinPlayer player) {

		// Rejected here because the constructor registers with the player right away.
		if (player == null) {
			throw new IllegalArgumentException("Player reference cannot be null.");
		}

		//Start listening for video player events.
		m_MediaPlayer = player;
		m_MediaPlayer.addObserver(this);
	}

	public void SetupMetadata(MediaHeartbeatConfig mediaHeartbeatConfig) {

		m_Heartbeat = new MediaHeartbeat(this, mediaHeartbeatConfig);
	}

	public void Stop() {

		// Requires SetupMetadata to have run, since it uses the heartbeat directly.
		m_Heartbeat.trackSessionEnd();
		m_MediaPlayer.deleteObserver(this);
		// A fresh map means the next session sends no context data unless SetVideoMetadata runs
		// again.
		m_heartbeatVideoVariablesMap = new HashMap<String,String>();
	}

	public void SetVideoMetadata(HashMap<String,String> metadata) {

		// The caller's map is kept by reference, so the removals below also change the caller's
		// map.
		m_heartbeatVideoVariablesMap = metadata;

		String mediaTitle = "";
		String mediaId = "";

		for (String key : m_heartbeatVideoVariablesMap.keySet()) {

			String value = m_heartbeatVideoVariablesMap.get(key);
			if(key.equals("videoTitle")){

				// A trailing colon is dropped, e.g. "Pilot:" becomes "Pilot"; a missing title or
				// ID stays an empty string.
				if (value.endsWith(":")) {
					value = value.substring(0, value.length() - 1);
				}
				mediaTitle = value;
			}
			else if(key.equals("videoID")){

				mediaId = value;
			}
		}

		m_heartbeatVideoVariablesMap.remove("videoTitle");
		m_heartbeatVideoVariablesMap.remove("videoID");

		// Duration and live/vod type are read from the player at this call and are not refreshed
		// later.
		m_mediaInfo = MediaHeartbeat.createMediaObject(mediaTitle, mediaId, Double.valueOf(m_MediaPlayer._getVideoDuration()),
				m_MediaPlayer._isLive() ? "live" : "vod", MediaHeartbeat.MediaType.Video);
	}

	@Override
	public MediaObject getQoSObject() {

		// Built from the latest setter values; the frame rate is null until setFrameRate is
		// called.
		return MediaHeartbeat.createQoSObject(m_BitRate, m_StartupTime, m_FrameRate, m_DroppedFrames);
	}

	@Override
	public Double getCurrentPlaybackTime() {

		return (double) m_MediaPlayer._getCurrentTime();
	}

	@Override
	public void update(Observable observable, Object object) {

		// Assumes every notification argument from the player is a PlayerEvent.
		CYIBitmovinPlayer.PlayerEvent event = (CYIBitmovinPlayer.PlayerEvent) object;
		switch (event) {
			case VIDEO_LOAD: {
				Log.d(TAG, "Video loaded.");
				// The session starts and play is tracked on load, so playback is counted from that
				// point.
				m_Heartbeat.trackSessionStart(m_mediaInfo, m_heartbeatVideoVariablesMap);
				m_Heartbeat.trackPlay();
				break;
			}

			case VIDEO_UNLOAD: {
				Log.d(TAG, "Video unloaded.");
				m_Heartbeat.trackSessionEnd();
				break;
			}

			case PLAY: {
				Log.d(TAG, "Playback started.");
				m_Heartbeat.trackPlay();
				break;
			}

			case PAUSE: {
				Log.d(TAG, "Playback paused.");
				m_Heartbeat.trackPause();
				break;
			}

			case SEEK_START: {
				Log.d(TAG, "Seek started.");
				m_Heartbeat.trackEvent(MediaHeartbeat.Event.SeekStart, null, null);
				break;
			}

			case SEEK_COMPLETE: {
				Log.d(TAG, "Seek completed.");
				m_Heartbeat.trackEvent(MediaHeartbeat.Event.SeekComplete, null, null);
				break;
			}

			case BUFFER_START: {
				Log.d(TAG, "Buffer started.");
				m_Heartbeat.trackEvent(MediaHeartbeat.Event.BufferStart, null, null);
				break;
			}

			case BUFFER_COMPLETE: {
				Log.d(TAG, "Buffer completed.");
				m_Heartbeat.trackEvent(MediaHeartbeat.Event.BufferComplete, null, null);
				break;
			}

			case BITRATE_CHANGE: {
				Log.d(TAG, "Bitrate Change.");
				m_Heartbeat.trackEvent(MediaHeartbeat.Event.BitrateChange, null, null);
				break;
			}

			// Ad start and completion are received but not reported.
			case AD_START: {
				break;
			}

			case COMPLETE: {
				Log.d(TAG, "Playback completed.");
				m_Heartbeat.trackComplete();
				break;
			}

			case AD_COMPLETE: {
				break;
			}

			default: {
				//If a new player event is introduced, add a corresponding case.
				Log.d(TAG, "Unhandled player event: " + event.toString());
				break;
			}
		}
	}

	/**
	 * The bitrate, dropped frames and frame rate setters only store values, which are read when
	 * the heartbeat asks for the QoS object.
	 */
	public void setBitRate(long bitRate) {
		this.m_BitRate = bitRate;
	}

	public void setDroppedFrames(long droppedFrames) {
		this.m_DroppedFrames = droppedFrames;
	}

	public void setFrameRate(Double frameRate) {
		this.m_FrameRate = frameRate;
	}
}
