/*
 * Hosts the main engine activity and supplies the device services it asks for: Chromecast
 * availability, TV UI mode, manufacturer, store links, device orientation, audio focus and a
 * one-shot location fix. Lifecycle callbacks drive shared state: onResume shows the layout, takes
 * audio focus, enables the orientation listener and shows the splash overlay until the soft boot
 * completes, and onPause reverses these and marks the app backgrounded. Location runs as a chain:
 * a permission check or request, a Play services settings check, possibly a system dialog answered
 * through onActivityResult, then a best-accuracy scan of LocationManager providers whose outcome
 * goes to native code. onCreate also installs a process-wide cookie manager and reads the Play
 * install referrer once, remembered in shared preferences.
 */
package tv.milevex.youiengineone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.multidex.MultiDex;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.turner.tve.tntgo.smartphone.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import tv.milevex.chromecast.ChromecastSessionHandler;
import tv.milevex.youiengine.CYIActivity;

public class AppActivity extends CYIActivity {

    private static String LOG_TAG = "AppActivity";

    //region - General Data Members

    public static final int MEMORY_LEVEL_MODERATE = 0;
    /**
     * Engine-side memory pressure levels passed to super.onTrimMemory; onTrimMemory folds the
     * platform's finer trim levels into these three.
     */
    public static final int MEMORY_LEVEL_LOW = 1;
    public static final int MEMORY_LEVEL_CRITICAL = 2;
    /**
     * Longest wait, in milliseconds, per provider in getLocation; with three enabled providers and
     * no cached fix, the calling thread can be held for about 2.25 seconds.
     */
    private static final long JOIN_TIME = 750;
    /**
     * Becomes the process-wide default CookieHandler; ACCEPT_ORIGINAL_SERVER accepts only cookies
     * whose domain matches the server that set them.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;
    static
    {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    //endregion

    //region - Orientation Data Members

    public static final int ORIENTATION_CHANGE_ANGLE = 90;
    /**
     * Value 3 is what calculateOrientation yields for readings near 180 degrees.
     */
    public static final int ORIENTATION_PORTRAIT_REVERSE = 3;
    /**
     * Tolerance in degrees around each multiple of 90; the test is strict, so a reading 19 degrees
     * off counts and one 20 degrees off does not.
     */
    public static final int ORIENTATION_CHANGE_FUZZINESS = 20;
    public static final int ORIENTATION_ANGLE_CYCLE = 360;
    /**
     * Last accepted orientation ordinal, 1 to 4; stays -1 until the listener first sees a reading
     * near a right angle, and keeps its last value while the listener is disabled.
     */
    private int mOrientation = -1;
    /**
     * Created lazily by registerOrientationListener and dropped on every pause, so each resume
     * builds a fresh listener.
     */
    private OrientationEventListener mOrientationListener = null;

    //endregion

     //region - Boot Animation Data Members

    private boolean mbIsSoftBootComplete = false;
    /**
     * Splash overlay laid over the main layout; non-null only while it is shown, which
     * StartBootAnimation relies on to avoid adding it twice.
     */
    private RelativeLayout mBootProgressIndicatorLayout;

    //endregion

    //region - Audio Precondition Data Members

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    /**
     * True from onPause until the end of the next onResume; stops the focus listener from taking
     * audio focus back while the app is in the background.
     */
    private boolean bAppIsBackgrounded = false;

    //endregion

    //region - Location Precondition Data Members

    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Request code shared by startResolutionForResult and onActivityResult so the settings
     * dialog's answer can be recognised.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Request code matched in onRequestPermissionsResult to pick out the coarse-location request.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    /**
     * Built once in onCreate; used only to ask Play services whether device settings allow
     * location, never to fetch fixes, which come from LocationManager.
     */
    private LocationSettingsRequest mLocationSettingsRequest;
    private SettingsClient mSettingsClient;
    /**
     * Most recent fix handed to native code, together with mLastUpdateTime; both are set only when
     * getLocation finds a fix.
     */
    private Location mCurrentLocation = null;
    private String mLastUpdateTime = "";

    //endregion

    //region - Chromecast

    private ChromecastSessionHandler mChromecastSessionHandler;

    //endregion

     //region Public Methods

    private void _InitializeChromecast()
    {
        // Runs on the UI thread; skips the update when called before onCreate has created the
        // session handler.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(mChromecastSessionHandler != null)
                {
                    mChromecastSessionHandler.UpdateReceiverAppId();
                }
            }
        });
    }

    private boolean _IsChromecastAvailable() {
        boolean bIsChromecastAvailable;

        // Reports false when the session handler does not exist yet; otherwise the handler's Play
        // services availability check decides.
        if(mChromecastSessionHandler != null)
        {
            bIsChromecastAvailable = mChromecastSessionHandler.getPlayServicesAvailability();
        }
        else
        {
            bIsChromecastAvailable = false;
        }

        return bIsChromecastAvailable;
    }

    private boolean _IsDeviceUIModeTV()
    {
        UiModeManager uiModeManager = (UiModeManager)getSystemService(UI_MODE_SERVICE);
        int currentModeType = uiModeManager.getCurrentModeType();
        // True only for television UI mode; normal, car, watch and the other mode types all return
        // false.
        return currentModeType == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private int _getDeviceOrientation()
    {
        // Returns -1 until a reading inside the fuzziness band has been seen, otherwise the
        // ordinal from calculateOrientation.
        return mOrientation;
    }

    private String _getDeviceManufacturer()
    {
        return Build.MANUFACTURER;
    }

    private void _openStorePage(String storeUrl)
    {
        // Launching the view activity is posted to the UI thread, so this may be called from any
        // thread.
        runOnUiThread(new OpenStoreRunnable(storeUrl));
    }

    private void _getLocation() {
        // Starts the settings check directly, or asks for coarse location first; the permission
        // answer re-enters through onRequestPermissionsResult.
        if(isLocationPermissionGranted()) {
            requestLocationUpdate();
        } else {
            requestPermissions();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs multidex support as soon as a base context exists and before onCreate, so
        // classes from secondary dex files can be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onTrimMemory(int level) {
        // Running-state pressure (moderate, low, critical) becomes LOW; background, moderate and
        // complete become CRITICAL; anything else, such as UI hidden, becomes MODERATE.
        switch(level){
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
                super.onTrimMemory(MEMORY_LEVEL_LOW);
                break;
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                super.onTrimMemory(MEMORY_LEVEL_CRITICAL);
                break;
            default:
                super.onTrimMemory(MEMORY_LEVEL_MODERATE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onResume first requests focus; only permanent loss is handled, and
        // transient losses fall through the switch without action.
        mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS:
                        Log.e(LOG_TAG, "AUDIOFOCUS_LOSS");
                        // Asks for focus again only while in the foreground, taking it back from
                        // whichever app took it.
                        if(!bAppIsBackgrounded ) {
                            _requestAudioFocus();
                        }
                        break;
                }
            }
        };

        // Enable web debugging for debuggable builds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // The flag test picks out builds marked debuggable in the manifest; other builds leave
            // WebView debugging off.
            if( 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
            {
                WebView.setWebContentsDebuggingEnabled( true );
            }
        }

        // The static flag is set by the boot activity after its asset copy; a fresh process starts
        // with it false and is sent through the boot activity again, while this activity still
        // finishes its own setup below.
        if(!AppBootActivity.bBootActivityRun) {
            Log.d(LOG_TAG, "onCreate: Boot activity hasn't been run. Going back to AppBootActivity");

            Intent i = new Intent(this, AppBootActivity.class);
            startActivity(i);
        }
        // Created here so the Chromecast helpers, which check for null, find a handler from now
        // on.
        mChromecastSessionHandler = new ChromecastSessionHandler(this);

        // Builds the settings request that requestLocationUpdate needs; it must exist before any
        // location request.
        initLocationPreconditions();
        handleGooglePlayReferrer();

        // Skips installing again when an earlier onCreate in this process already made the shared
        // manager the default.
        if (CookieHandler.getDefault() == DEFAULT_COOKIE_MANAGER)
        {
            return;
        }

        CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
    }
    
    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume");

        super.onResume();

        // Made visible on every resume and hidden on every pause.
        getMainLayout().setVisibility(View.VISIBLE);

        _requestAudioFocus();
        // Each resume builds and enables a fresh orientation listener, since onPause discards it.
        registerOrientationListener();

        // The splash overlay returns on every resume until _onSoftBootCompleted sets the flag.
        if(!mbIsSoftBootComplete) {
            StartBootAnimation();
        }

        // Adobe analytics
        Config.collectLifecycleData(this);

        // Cleared only at the end of resume; a focus loss before this point is still treated as a
        // background loss and not answered.
        bAppIsBackgrounded = false;
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause");

        super.onPause();

        getMainLayout().setVisibility(View.INVISIBLE);

        // Stops sensor callbacks while paused; mOrientation keeps its last value.
        deregisterOrientationListener();

        // Release the audio focus
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null) {
            // Gives focus to other apps while paused; onResume requests it again.
            audioManager.abandonAudioFocus(mAudioFocusListener);
        }

        Config.pauseCollectingLifecycleData();

        bAppIsBackgrounded =true;
    }

    //endregion

    //region Private Implementation

    //region - Initializers

    private void initLocationPreconditions() {
        // Setup location preconditions
        mSettingsClient = LocationServices.getSettingsClient(this);

        // Updates every 10000 ms, no faster than 5000 ms, at balanced power; only the settings
        // this request needs matter here.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Maps raw degrees to an ordinal, ignoring unknown readings and those between the right-angle
     * bands, so mOrientation changes only near 0, 90, 180 or 270 degrees.
     */
    private void initOrientationEventListener() {
        // Setup Orientation event listener
        mOrientationListener = new OrientationEventListener(this)
        {
            @Override
            public void onOrientationChanged(int orientation) {
                // Skips ORIENTATION_UNKNOWN (-1).
                if(orientation >= 0) {
                    // Example: 85 degrees leaves remainder 85, and 90 - 85 = 5 is under 20, so it
                    // is accepted; 45 degrees is 45 away both ways and is ignored.
                    boolean bWithinRange = isWithinCompassPositionRange(orientation, ORIENTATION_CHANGE_FUZZINESS);
                    if (bWithinRange) {
                        mOrientation = calculateOrientation(orientation);
                    }
                }
            }
        };
    }

    //endregion

    //region - EventListener and Callback Control

    private void registerOrientationListener() {
        if(mOrientationListener == null) {
            initOrientationEventListener();
        }

        mOrientationListener.enable();
    }

    private void deregisterOrientationListener() {
        // Deregister orientation event listener
        if(mOrientationListener != null) {
            mOrientationListener.disable();
            // Dropping the reference makes the next registration create a new listener.
            mOrientationListener = null;
        }
    }

    //endregion

    //region - Device Orientation

    private boolean isWithinCompassPositionRange(int orientation, int fuzziness) {
        // Distance past the last multiple of 90; the second test measures the distance up to the
        // next one, so a reading such as 355 (remainder 85) also passes.
        int nearestAngle = orientation % ORIENTATION_CHANGE_ANGLE;
        return nearestAngle < fuzziness || ORIENTATION_CHANGE_ANGLE - nearestAngle < fuzziness;
    }

    /**
     * Compensates the fuzziness allowance by shifting the 360 degree circle by the fuzziness
     * amount, then divides by the change angle so each quarter of the circle maps to an
     * ordinal from 1 to 4.
     */
    private int calculateOrientation(int orientation) {
        // Worked values: 355 becomes 375 % 360 = 15, 15 / 90 = 0, plus 1 gives 1; 85 gives 105 /
        // 90 = 1, so 2; 180 gives 200 / 90 = 2, so 3; 270 gives 290 / 90 = 3, so 4.
        return ((orientation + ORIENTATION_CHANGE_FUZZINESS) % ORIENTATION_ANGLE_CYCLE) / ORIENTATION_CHANGE_ANGLE + 1;
    }

    //endregion

    //region - Boot Animation

    private void _onSoftBootCompleted() {
        // Set before stopping, so later resumes no longer bring the splash back.
        mbIsSoftBootComplete = true;

        // May be called from any thread; the view removal inside is posted to the UI thread.
        StopBootAnimation();
    }

    //endregion

    //region - Audio Focus

    private void _requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if(audioManager != null) {
            // Asks for lasting focus on the music stream; the shared listener hears later losses,
            // and a refusal is only logged.
            int granted = audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            if (granted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.e(LOG_TAG, "Failed to request audio focus!");
            }
        }
    }

    //endregion

    //region - Boot Animation

    private void StartBootAnimation()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "Starting boot screen");

                final LayoutInflater inflater;

                // Inflating only when no overlay exists keeps repeated resumes from stacking
                // splash views.
                if(mBootProgressIndicatorLayout == null) {
                    inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    mBootProgressIndicatorLayout = (RelativeLayout)inflater.inflate(R.layout.splash, null);

                    final ViewGroup mainLayout = getMainLayout();

                    // Adds the overlay only when it is not yet a child of the main layout.
                    if(-1 == mainLayout.indexOfChild(mBootProgressIndicatorLayout)) {
                        mainLayout.addView(mBootProgressIndicatorLayout);
                    }

                    // Brought to the front so it covers the engine's content.
                    mainLayout.bringChildToFront(mBootProgressIndicatorLayout);
                    mBootProgressIndicatorLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void StopBootAnimation() {
        // Hands orientation back to the user's rotation preference once boot is complete; this
        // call runs on the calling thread, before the posted view work.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null overlay means none is shown, so a repeated stop does nothing.
                if (mBootProgressIndicatorLayout != null) {
                    final ViewGroup mainLayout = getMainLayout();

                    if(-1 != mainLayout.indexOfChild(mBootProgressIndicatorLayout)) {
                        mainLayout.removeView(mBootProgressIndicatorLayout);

                    }

                    // Clearing the field marks the overlay as gone for StartBootAnimation's null
                    // check.
                    mBootProgressIndicatorLayout = null;
                }
            }
        });
    }

    //endregion

    //region Keyboard Helpers

    /**
     * Helper to hide the keyboard
     */
    public void _hideKeyboard() {
        // Check if a view has focus:
        View view = this.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens; the log line runs either way.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        Log.d(LOG_TAG, "Hidding the keyboard");
    }

    //endregion

    //region - Location Helpers

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Check for the integer request code originally supplied to startResolutionForResult().
        if (requestCode != REQUEST_CHECK_SETTINGS)   {
            // Results for other request codes are ignored here.
            return;
        }

        switch (resultCode) {
            case Activity.RESULT_OK:
                Log.i(LOG_TAG, "User agreed to make required location settings changes.");
                // The user enabled location in the settings dialog; permission was already granted
                // before the settings check began, so the fix is read directly.
                getLocation();
                break;
            case Activity.RESULT_CANCELED:
                Log.i(LOG_TAG, "User chose not to make required location settings changes.");
                // Declining the settings change is reported as a permission denial, not as a
                // location failure.
                nativePermissionDenied();
                break;
        }
    }

    /**
     * Asks Play services whether device settings meet the request from initLocationPreconditions;
     * success reads a fix, a resolvable failure opens the system dialog, and an unresolvable one
     * reports failure. The listeners are tied to this activity and are dropped when it stops.
     */
    private void requestLocationUpdate()  {
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.i(LOG_TAG, "All location settings are satisfied.");
                        if(isLocationPermissionGranted()) {
                            getLocation();
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Status codes other than the two handled below produce no callback to
                        // native code.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.i(LOG_TAG, "Location settings are not satisfied. Attempting to upgrade location settings");

                                try {
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // Shows the system dialog; its answer returns to
                                    // onActivityResult under REQUEST_CHECK_SETTINGS.
                                    rae.startResolutionForResult(AppActivity.this, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    // If the dialog cannot be launched, only a log line is written
                                    // and native code hears nothing.
                                    Log.i(LOG_TAG,"PendingIntent unable to execute request.");
                                }
                                break;

                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                Log.e(LOG_TAG, "Location settings are inadequate, fix it in Settings.");
                                nativeLocationFailed("Location settings are inadequate");
                                break;
                        }
                    }
                });
    }

    /**
     * Picks the most accurate fix among the enabled providers and reports it once; it runs on the
     * calling thread, which is held while each provider without a cached fix is polled.
     */
    @SuppressLint("MissingPermission")
    private void getLocation() {
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if(locationManager != null) {
            LocationListener locationListener = createLocationListener();
            List<String> providers;
            Location bestLocation = null;

            try {
                // Only enabled providers are listed; an empty list skips the loop and ends in the
                // failure callback.
                providers = locationManager.getProviders(true);
                for (String provider : providers) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location == null) {
                        // No cached fix: asks this provider for one update on a dedicated looper
                        // thread, waits, stops the request and reads the result back through a
                        // second getLastKnownLocation call, since the listener itself ignores
                        // callbacks.
                        HandlerThread locationThread = new HandlerThread("LocationHandler");
                        locationThread.start();
                        locationManager.requestSingleUpdate(provider, locationListener, locationThread.getLooper());
                        // A HandlerThread keeps running until quit, so this join returns only
                        // after the full JOIN_TIME wait unless the caller is interrupted.
                        locationThread.join(JOIN_TIME);
                        locationManager.removeUpdates(locationListener);
                        // Quitting ends the looper so each provider's thread does not outlive this
                        // call.
                        locationThread.quit();
                        location = locationManager.getLastKnownLocation(provider);
                    }
                    if (location != null) {
                        // Example: a 30 m network fix followed by an 8 m GPS fix keeps the GPS
                        // fix; on equal accuracy the earlier fix stays.
                        if(bestLocation == null) {
                            bestLocation = location;
                        } else {
                            if(location.getAccuracy() < bestLocation.getAccuracy()) { // lower accuracy number means higher accuracy
                                bestLocation = location;
                            }
                        }
                    }
                }
                if(bestLocation != null) {
                    mCurrentLocation = bestLocation;
                    // Wall-clock time of this call in the default locale's time format, not the
                    // time stored in the fix.
                    mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                    nativeLocationUpdated(mCurrentLocation);
                } else {
                    Log.d(LOG_TAG, "Invalid location objects");
                    // Reached when no provider produced any fix, including when none were enabled.
                    nativeLocationFailed("Invalid location detected");
                }
            } catch(Exception e) {
                // Any exception, including an interrupted wait or a security error, abandons the
                // scan and discards fixes found so far.
                Log.e(LOG_TAG, "Exception getting location: \n\n\t" + e);
                nativeLocationFailed("Exception getting location: \n\n\t" + e);
            }
        }
        else {
            Log.e(LOG_TAG, "LocationManager is null couldn't get location spots");
            nativeLocationFailed("Location service unavailable");
        }
    }

    /**
     * All four callbacks do nothing; the listener exists because requestSingleUpdate requires one.
     */
    private LocationListener createLocationListener() {
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
    }

    private boolean isLocationPermissionGranted() {
        // Only coarse location is checked and requested anywhere in this class.
        int permissionState = ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        // Both branches make the same coarse-location request under
        // REQUEST_PERMISSIONS_REQUEST_CODE; the answer arrives in onRequestPermissionsResult.
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION);

        if (shouldProvideRationale) {
            ActivityCompat.requestPermissions(AppActivity.this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        } else {
            Log.i(LOG_TAG, "Requesting permission");
            ActivityCompat.requestPermissions(AppActivity.this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.i(LOG_TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty result array means the request was interrupted; nothing reaches native code
            // and the flow stops.
            if(grantResults.length <= 0) {
                // good practice handling cancellations and errors
                Log.i(LOG_TAG, "User interaction was cancelled.");
            }
            // permission has been granted
            else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(LOG_TAG, "Permission granted, updates requested, starting location updates");
                // Granted: continue with the settings check, which reads the fix on success.
                requestLocationUpdate();

            } else {
                // Denial ends the flow through the native permission callback.
                nativePermissionDenied();
            }
        }
    }

    /**
     * Carries the store URL to the UI thread; ACTION_VIEW leaves it to the system to pick the app
     * that opens the parsed URI.
     */
    class OpenStoreRunnable implements Runnable {
        private String url;
        OpenStoreRunnable(String url)
        {
            this.url = url;

        }

        @Override
        public void run() {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
            startActivity(intent);
        }
    }

    /**
     * Implemented in native code; receives the chosen Location as a plain Object, and with the two
     * declarations below it is how reported location outcomes reach the engine.
     */
    public native void nativeLocationUpdated(Object context);
    public native void nativeLocationFailed(String reason);
    public native void nativePermissionDenied();

    /**
     * Reads the Google Play install referrer once and passes it to Adobe Analytics.
     */
    void handleGooglePlayReferrer() {
        // The flag lives in private preferences named acquisition, so it survives restarts until
        // app data is cleared.
        final SharedPreferences referrerSharedPrefs = getSharedPreferences("acquisition", MODE_PRIVATE);
        if (referrerSharedPrefs != null && referrerSharedPrefs.getBoolean("referrerHasBeenProcessed",false)) {
            // if the referrer has been processed, don't process again
            return;
        }

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(getApplicationContext()).build();
        // The connection is asynchronous; results arrive on this listener, which reconnects itself
        // after an unexpected disconnect.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            /**
             * Set once the referrer has been handled, so a disconnect doesn't reconnect.
             */
            private boolean complete = false;

            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // good connection, continue to get referrer details
                        complete();
                        try {
                            ReferrerDetails referrerDetails = referrerClient.getInstallReferrer();
                            // Hands the raw referrer string to Adobe Analytics for acquisition
                            // tracking.
                            Analytics.processGooglePlayInstallReferrerUrl(referrerDetails.getInstallReferrer());
                        } catch (RemoteException e) {
                            Log.w(LOG_TAG, "Acquisition - RemoteException while retrieving referrer information " + (e.getLocalizedMessage() == null ? "unknown" : e.getLocalizedMessage()));
                        } finally {
                            // cleanly disconnect from Play Store connection
                            referrerClient.endConnection();
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                    // Unsupported, unavailable and unknown responses are also marked complete, so
                    // later launches do not try again.
                    default:
                        complete();
                        referrerClient.endConnection();  // dispose of connection because it's not needed
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                if (!complete) {
                    /**
                     * Reconnect unless the referrer has already been handled.
                     */
                    referrerClient.startConnection(this);
                }
            }

            /**
             * Mark the referrer as processed so it is only handled once.
             */
            void complete() {
                complete = true;
                // apply writes to disk in the background; the new value is visible to later reads
                // in this process at once.
                SharedPreferences.Editor referrerEditor = AppActivity.this.getSharedPreferences("acquisition", MODE_PRIVATE).edit();
                referrerEditor.putBoolean("referrerHasBeenProcessed",true);
                referrerEditor.apply();
            }
        });
    }
    //endRegion
}
