/*
 * Forwards dream (screen saver) start and stop broadcasts to the activity's onDreamStarted and
 * onDreamStopped. The static helper creates the receiver only on JELLY_BEAN_MR1 or later and hooks
 * it into the activity lifecycle. The receiver is registered on resume and unregistered on pause,
 * so broadcasts arrive only while the activity is resumed.
 */
package tv.milevex.youiengine;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

/** This class will handle the special case that a broadcast is sent when there is a Daydream service started
 *  or stopped (for the device on which we are), from API 17 on.
 */
public class CYIDreamBroadcastReceiver extends BroadcastReceiver implements CYIActivity.LifecycleListener
{
    private static final String LOG_TAG = "CYIDreamBroadcastReceiver";
    private static final int VALID_API = Build.VERSION_CODES.JELLY_BEAN_MR1;

    /**
     * On older API levels nothing is created and only a log line is written.
     */
    public static void registerDreamBroadcastReceiver(CYIActivity activity) {
        if(Build.VERSION.SDK_INT >= VALID_API) {
            CYIActivity.LifecycleListener dreamReceiver = new CYIDreamBroadcastReceiver(activity);
            activity.addLifecycleListener(dreamReceiver);
        } else {
            Log.i(LOG_TAG, "Only available on API > 17. Current API:" + Build.VERSION.SDK_INT);
        }
    }

    private CYIActivity mActivity;
    private IntentFilter mDreamIntentFilter;

    /**
     * The filter is built once and reused on every resume. The constructor itself does not
     * register the receiver.
     */
    @TargetApi(VALID_API)
    public CYIDreamBroadcastReceiver(CYIActivity activity) {
        mActivity = activity;

        // register to listen for "daydream" state changes
        mDreamIntentFilter = new IntentFilter(Intent.ACTION_DREAMING_STARTED);
        mDreamIntentFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
    }

    @Override
    public void onActivityPaused() {
        mActivity.unregisterReceiver(this);
    }

    @Override
    public void onActivityResumed() {
        mActivity.registerReceiver(this, mDreamIntentFilter);
    }

    @Override
    @TargetApi(VALID_API)
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is only logged.
        if (action.equals(Intent.ACTION_DREAMING_STARTED)) {
            mActivity.onDreamStarted();
        } else if (action.equals(Intent.ACTION_DREAMING_STOPPED)) {
            mActivity.onDreamStopped();
        } else {
            Log.w(LOG_TAG, "Received unexpected intent: " + action);
        }
    }
}
