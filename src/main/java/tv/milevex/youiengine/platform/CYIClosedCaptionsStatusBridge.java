/*
 * Reports whether the system closed-caption setting is on. init caches the CaptioningManager once,
 * on KitKat and later. Before init, or on older releases, _getClosedCaptionsStatus logs an error
 * and returns false.
 */
package tv.milevex.youiengine.platform;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.CaptioningManager;

public class CYIClosedCaptionsStatusBridge
{
	/**
	 * CaptioningManager exists from KitKat on; on earlier releases init leaves the manager null.
	 */
	static final boolean mbCaptionsServiceAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	static CaptioningManager mCaptioningManager = null;

	public static void init(Context context)
	{
		if (mCaptioningManager == null && mbCaptionsServiceAvailable)
		{
			mCaptioningManager = ((CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE));
		}
	}

	static boolean _getClosedCaptionsStatus(Context context)
	{
		boolean status = false;

		if (mCaptioningManager != null)
		{
			status = mCaptioningManager.isEnabled();
		}
		else
		{
			Log.e("CYIClosedCaptionsStatusBridge", "Closed captions status requested before the captions bridge has " +
					"been initialized. The bridge is initialized by CYIActivity.initPlatformBridges in " +
					"CYIActivity.onCreate, was onCreate overridden without calling CYIActivity.initPlatformBridges?");
		}

		return status;
	}
}
