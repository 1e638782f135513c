package tv.milevex.youiengine.platform;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

public class CYIDeviceUtility
{
	/******************
	 * LOGGING
	 ******************/

	private static final String LOG_TAG = "CYIDeviceUtility";

	/******************
	 * OPERATING SYSTEM
	 ******************/

	static String _getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}

	static int _getSDKVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	/******************
	 * DEVICE MODEL
	 ******************/
	static String _getDeviceModel()
	{
		return Build.MODEL;
	}

	/***************************
	 * DEVICE UNIQUE IDENTIFIER
	 ***************************/
	static String _getDeviceUuid(Context context)
	{
		// Get IMEI and MEID for CDMA devices
		// Requires READ_PHONE_STATE permission
		String imeiId = "";
		String simId = "";
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) 
			== PackageManager.PERMISSION_GRANTED)
		{
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imeiId = "" + tm.getDeviceId();
			simId = "" + tm.getSimSerialNumber();
		}
		else
		{
			Log.e(CYIDeviceUtility.LOG_TAG, "'READ_PHONE_STATE' permission is required to get the device UID.");
		}

		// Get the Android Id.  This value may reset
		// if user performs Factory Reset on his/her device.
		String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		long uuidMostSig = androidId.hashCode();

		// Combine IMEI and SIM Serial Id into one long.
		long uuidLeastSig = (((long) imeiId.hashCode() << 32) | (simId.hashCode() & 0xFFFFFFFFL));

		// Build the UUID from the two longs.  This string is not random.
		UUID uuid = new UUID(uuidMostSig, uuidLeastSig);

		return uuid.toString();
	}
}
