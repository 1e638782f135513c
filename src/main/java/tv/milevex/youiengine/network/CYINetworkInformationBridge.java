/*
 * Reports the device's network connection kind to native code. Once started, the receiver listens
 * for connectivity broadcasts; on each one it reads the active network from ConnectivityManager,
 * maps it to a NetworkType ordinal and passes that to nativeNetworkStateEvent. It also follows the
 * activity lifecycle, dropping the registration on pause and restoring it on resume while the
 * started flag is set. _cleanup detaches it from the activity and must be the last call, since
 * later calls that reach mActivity would dereference null.
 */
package tv.milevex.youiengine.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import tv.milevex.youiengine.CYIActivity;

public class CYINetworkInformationBridge extends BroadcastReceiver implements CYIActivity.LifecycleListener
{
	/**
	 * The declaration order is the int sent out (NONE=0, WIFI=1, MOBILE=2, WIRED=3, OTHER=4), so
	 * reordering the constants changes every reported value.
	 */
	enum NetworkType {NONE, WIFI, MOBILE, WIRED, OTHER};

	/**
	 * Cleared after the first Error from the native call, such as when it is not linked, so later
	 * broadcasts skip the call instead of throwing again.
	 */
	private boolean nativeMethodExists = true;
	private CYIActivity mActivity;
	private boolean bNetworkStateListenerStarted = false;
	private IntentFilter mNetworkStatusIntentFilter = null;

	public CYINetworkInformationBridge(CYIActivity activity)
	{
		mNetworkStatusIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mActivity = activity;
		activity.addLifecycleListener(this);
	}

	@Override
	public void onActivityResumed()
	{
		// Only re-registers if updates were started; the flag stays true across a pause so that
		// resume knows to restore the registration.
		if(bNetworkStateListenerStarted)
		{
			_startNetworkStateListener();
		}
	}

	@Override
	public void onActivityPaused()
	{
		if(bNetworkStateListenerStarted)
		{
			mActivity.unregisterReceiver(this);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(nativeMethodExists)
		{
			try
			{
				nativeNetworkStateEvent(_getNetworkType());
			}
			catch(Error unused)	{ nativeMethodExists = false; }
		}
	}
	
	boolean _hasCellularNetworkSupport()
	{
		PackageManager packageManager = mActivity.getPackageManager();
		// A device with the telephony feature counts as cellular; without it, the device still
		// counts if the connectivity service knows a TYPE_MOBILE network.
		if(packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
		{
			return true;
		}
		else
		{
			ConnectivityManager connMgr = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			return connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null;
		}
	}

	void _startNetworkStateListener()
	{
		mActivity.registerReceiver(this, mNetworkStatusIntentFilter);
		bNetworkStateListenerStarted = true;
	}

	void _stopNetworkStateListener()
	{
		try
		{
			mActivity.unregisterReceiver(this);
		}
		catch(IllegalArgumentException exception) { }
		bNetworkStateListenerStarted = false;
	}

	void _cleanup()
	{
		_stopNetworkStateListener();
		mActivity.removeLifecycleListener(this);
		mActivity = null;
	}

	int _getNetworkType()
	{
		NetworkType networkType = NetworkType.NONE;

		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null)
		{
			NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
			// A missing or disconnected active network leaves NONE, which is ordinal 0.
			if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting())
			{
				int type = activeNetInfo.getType();
				// WIMAX is reported as WIFI; unknown types fall back to OTHER.
				switch (type)
				{
					case ConnectivityManager.TYPE_WIFI:
					case ConnectivityManager.TYPE_WIMAX:
						networkType = NetworkType.WIFI;
						break;
					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_MOBILE_DUN:
					case ConnectivityManager.TYPE_MOBILE_HIPRI:
					case ConnectivityManager.TYPE_MOBILE_MMS:
					case ConnectivityManager.TYPE_MOBILE_SUPL:
						networkType = NetworkType.MOBILE;
						break;
					case ConnectivityManager.TYPE_ETHERNET:
						networkType = NetworkType.WIRED;
						break;
					default:
						networkType = NetworkType.OTHER;
						break;
				}
			}
		}

		return networkType.ordinal();
	}

	private native void nativeNetworkStateEvent(int networkType);
};
