/*
 * Bridges the Cast framework to native code by creating the shared CastContext once and forwarding
 * session starts, start or resume failures and cast-state changes to native methods. Setup is
 * skipped on television devices (isTV or isFireTV) and when Google Play services is unavailable.
 * In those cases every Cast field stays null, so each later use checks for null first. The
 * activity lifecycle drives the session listener: it is attached on resume and detached on pause,
 * and each resume retries setup if no context exists yet. UpdateReceiverAppId pulls the receiver
 * application ID from native code on demand.
 */
package tv.milevex.chromecast;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import tv.milevex.youiengine.CYIActivity;

public class ChromecastSessionHandler
{
    /**
     * Non-static so its callbacks can reach this handler's native methods. Only a successful start
     * and the two failure kinds are forwarded; every other transition is ignored.
     */
    public class SessionListener implements SessionManagerListener<CastSession> {
        @Override public void onSessionEnding(CastSession session) {}
        @Override public void onSessionResumed(CastSession session, boolean wasSuspended) {}
        @Override public void onSessionResuming(CastSession session, String sessionId) {}
        /**
         * A failed resume goes through the same native start-failure call as a failed start. The
         * device ID stays an empty string when the session or its device is null.
         */
        @Override public void onSessionResumeFailed(CastSession session, int errorCode) {
            String strId = "";
            if (session != null){
                CastDevice castDevice = session.getCastDevice();
                if (castDevice != null){
                    strId = castDevice.getDeviceId();
                }
            }
            nativeSessionStartFailed(strId, errorCode);
        }
        @Override public void onSessionStarted(CastSession session, String sessionId) {
            nativeSessionStarted(sessionId);
        }
        @Override public void onSessionStarting(CastSession session) { }
        @Override public void onSessionStartFailed(CastSession session, int error) {
            String strId = "";
            if (session != null){
                CastDevice castDevice = session.getCastDevice();
                if (castDevice != null){
                    strId = castDevice.getDeviceId();
                }
            }
            nativeSessionStartFailed(strId, error);
        }
        @Override public void onSessionEnded(CastSession session, int error) {}
        @Override public void onSessionSuspended(CastSession session, int reason) {}
    }

    /**
     * Forwards each cast-state change as the raw integer state supplied by the framework.
     */
    public class ChromecastStateListener implements CastStateListener {
        @Override
        public void onCastStateChanged(int castState) {
            nativeCastStateChanged(castState);
        }
    }

    private CastContext mCastContext;
    private SessionListener mSessionListener;
    private SessionManager mSessionManager;
    private ChromecastStateListener mCastStateListener;
    private CYIActivity mActivity;
    /**
     * Written only by checkGooglePlayServiceAvailability. Because initializeSession's condition is
     * evaluated left to right, that check runs only when no context exists and the device is not a
     * TV, so on TV devices the flag stays false.
     */
    private boolean mbIsPlayServicesAvailable;

    /**
     * Returns the last recorded result. Once a context exists the check is never run again, so
     * later changes in Play services are not reflected.
     */
    public boolean getPlayServicesAvailability(){
        return mbIsPlayServicesAvailable;
    }

    /** Constructor */
    public ChromecastSessionHandler(final CYIActivity activity){
        // The activity must be stored before initializeSession, which passes it to the TV checks
        // and to the Play services check.
        this.mActivity = activity;
        initializeSession();

        // The session listener is attached only on resume, not here, so session callbacks begin
        // after the first onActivityResumed.
        this.mActivity.addLifecycleListener(new CYIActivity.LifecycleListener() {
            @Override public void onActivityPaused()
            {
                // Null when setup was skipped.
                if (mSessionManager != null) {
                    mSessionManager.removeSessionManagerListener(mSessionListener, CastSession.class);
                }
            }
            @Override public void onActivityResumed()
            {
                // Setup runs again so a handler that skipped it earlier can still obtain a
                // CastContext; once one exists the call does nothing.
                initializeSession();
                if (mSessionManager != null) {
                    mSessionManager.addSessionManagerListener(mSessionListener, CastSession.class);
                }
            }
        });
    }

    public static boolean isFireTV(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    /** Check if the app is running on Android TV. */
    public static boolean isTV(Context ctx) {
        final UiModeManager uiModeManager = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    public void UpdateReceiverAppId()
    {
        // Does nothing until setup has produced a CastContext. The ID is fetched from native code
        // on every call.
        if (mCastContext != null) {
            mCastContext.setReceiverApplicationId(nativeGetReceiverAppId());
        }
    }


    /** This method will be called each time the user QUITS and RETURNS to your application. */
    private void initializeSession() {
        // Chromecast is not initialized on Android TV or Fire TV.
        if (mCastContext == null && !isTV(this.mActivity) && !isFireTV(this.mActivity) && checkGooglePlayServiceAvailability()){
            // Created once. The listener objects are made here so that pause and resume add and
            // remove the same instance.
            mCastContext = CastContext.getSharedInstance(this.mActivity);
            mSessionManager = mCastContext.getSessionManager();
            mSessionListener = new SessionListener();
            mCastStateListener = new ChromecastStateListener();
            // Registered once for the handler's lifetime, unlike the session listener, which
            // follows pause and resume.
            mCastContext.addCastStateListener(mCastStateListener);
        }
    }

    private boolean checkGooglePlayServiceAvailability() {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS counts as unavailable.
        mbIsPlayServicesAvailable = googleApi.isGooglePlayServicesAvailable(mActivity) ==
                ConnectionResult.SUCCESS;
        return mbIsPlayServicesAvailable;
    }

    private native void nativeSessionStarted(String sessionId);
    private native void nativeSessionStartFailed(String strId, int error);
    private native void nativeCastStateChanged(int castState);
    private native String nativeGetReceiverAppId();
    private native void nativeIsPlayServicesAvailable(boolean bAvailable);
}
