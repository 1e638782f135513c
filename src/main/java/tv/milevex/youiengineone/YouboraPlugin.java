/*
 * Reports playback analytics for a Bitmovin player through a Youbora Plugin bound to a
 * CYIActivity. SetOptions builds the Options object that Start reads when its posted task runs, so
 * options must be set before that task executes. Every method except SetOptions hands its work to
 * the activity's UI thread. Stop, Pause, Resume and OnError do nothing while no plugin exists,
 * that is before Start has run or after Stop.
 */
package tv.milevex.youiengineone;

import com.bitmovin.player.BitmovinPlayer;
import com.npaw.youbora.lib6.bitmovin.BitmovinAdapter;
import com.npaw.youbora.lib6.plugin.Options;
import com.npaw.youbora.lib6.plugin.Plugin;

import java.util.Map;

import tv.milevex.youiengine.CYIActivity;

public class YouboraPlugin {

	/**
	 * Account code written into each Options object built by SetOptions.
	 */
	private static final String m_sAccountCode = "YOUR_ACCOUNT_CODE";

	private Plugin plugin = null;
	private Options youboraOptions = null;
	private BitmovinAdapter adapter = null;
	private CYIActivity activity = null;
	/**
	 * Key read from the OnError parameters to get the error code passed to fireError.
	 */
	private static final String PSDK_ERROR_CODE_KEY = "PSDK_ERROR_CODE";
	/**
	 * Key read from the OnError parameters to get the message passed to fireError.
	 */
	private static final String DESCRIPTION_KEY = "DESCRIPTION";

	public YouboraPlugin(CYIActivity activity) {
		this.activity = activity;
	}

	/**
	 * Each call builds a new Plugin from the current youboraOptions and attaches a new
	 * BitmovinAdapter for the given player, replacing any plugin built earlier.
	 */
	public void Start(final BitmovinPlayer mediaPlayer) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//Start plugin
				plugin = new Plugin(youboraOptions, activity);

				//Start adapter
				adapter = new BitmovinAdapter(mediaPlayer);
				plugin.setAdapter(adapter);
			}
		});
	}

	public void Stop() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing the plugin after stopping turns later Pause, Resume and OnError calls
				// into no-ops until Start runs again.
				if(plugin != null) {
					plugin.fireStop();
					plugin.removeAdapter();
					plugin = null;
				}
			}
		});
	}

	public void Pause() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(plugin != null) {
					plugin.disable();
				}
			}
		});

	}

	public void Resume() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(plugin != null) {
					plugin.enable();
				}
			}
		});
	}

	public void OnError(final Map<String, String> params) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (plugin != null) {
					// Every parameter is flattened as "key: value " in map order, e.g.
					// {DESCRIPTION=x, PSDK_ERROR_CODE=7} gives "DESCRIPTION: x PSDK_ERROR_CODE: 7
					// ", and the whole map also supplies the message and code; a null map fires no
					// error.
					String extraInfo = "";
					if(params != null) {
						for (String key : params.keySet())
							extraInfo += key + ": " + params.get(key) + " ";

						plugin.fireError(params.get(DESCRIPTION_KEY), params.get(PSDK_ERROR_CODE_KEY), extraInfo);
					}
				}
			}
		});
	}

	public void SetOptions(final String contentTitle, final String episodeNumber, final String season, final String userId,
						   final String customDimension3, final String appName, final boolean debug) {
		youboraOptions = new Options();
		youboraOptions.setAccountCode(m_sAccountCode);
		// Debug mode turns off secure HTTP for Youbora requests.
		youboraOptions.setHttpSecure(!debug);
		youboraOptions.setContentTitle(contentTitle);
		youboraOptions.setContentSeason(season);
		// The app name goes to custom dimension 1 and the episode number to custom dimension 2.
		youboraOptions.setContentCustomDimension1(appName);
		youboraOptions.setContentCustomDimension2(episodeNumber);
		youboraOptions.setContentCustomDimension3(customDimension3);
		youboraOptions.setUsername(userId);
	}
}
