/*
 * Lets native code read, set and mute the music stream volume as a fraction from 0 to 1, and get
 * notified when it changes. The volume calls are static and need only a Context.
 * startObservingVolumeChanges registers one shared receiver for the volume broadcast, and
 * onReceive forwards the new music-stream index, not a fraction, to nativeVolumeChangedEvent.
 */
package tv.milevex.youiengine.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

public class CYIAudioVolumeBridge extends BroadcastReceiver
{
	public static void adjustVolume(float volume, Context context)
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scales to the device's index range and truncates: 0.5 with a maximum of 15 gives 7.5,
		// which is set as 7, with the system volume UI shown.
		float newVolume = volume * max;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) newVolume, AudioManager.FLAG_SHOW_UI);
	}

	public static float getVolume(Context context)
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Uses float division, so index 7 of 15 returns about 0.467.
		return current / max;
	}

	public static void setMute(boolean mute, Context context)
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// ADJUST_MUTE and ADJUST_UNMUTE exist from M on; older releases use setStreamMute instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (mute)
			{
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
			}
			else
			{
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
			}
		}
		else
		{
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
		}
	}

	/**
	 * At most one receiver is registered at a time; the start and stop calls do nothing when
	 * already in that state.
	 */
	private static CYIAudioVolumeBridge instance = null;

	public static void startObservingVolumeChanges(Context context)
	{
		if (instance == null)
		{
			instance = new CYIAudioVolumeBridge();
			IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
			context.registerReceiver(instance, filter);
		}
	}

	public static void stopObservingVolumeChanges(Context context)
	{
		if (instance != null)
		{
			context.unregisterReceiver(instance);
			instance = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		//The broadcast covers every stream; only music changes are passed on
		int stream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
		int current = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
		int prev = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1);
		// A missing extra reads as -1, so a broadcast without a value is dropped, as is one whose
		// index did not change.
		if (stream == AudioManager.STREAM_MUSIC && current >= 0 && current != prev)
		{
			nativeVolumeChangedEvent(current);
		}
	}

	private native void nativeVolumeChangedEvent(int volume);
}
