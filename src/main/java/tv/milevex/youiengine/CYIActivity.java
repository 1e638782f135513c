/*
 * Hosts a native rendering engine inside an Android activity. onCreate reads a library name from
 * this activity's manifest meta-data, loads that library, builds the layout, and queues native
 * initialisation on CYITextureView's engine queue. Lifecycle, surface-texture, memory,
 * configuration and back-button events are forwarded to native methods, mostly as runnables on
 * that queue. A Choreographer frame callback queues one native update per display frame while
 * resumed. Keyboard, selection-menu and system-bar requests that may arrive off the UI thread are
 * posted with runOnUiThread. The engine view and its render thread are created in the first
 * onResume, and onDestroy and the surface callbacks rely on that having happened.
 */
package tv.milevex.youiengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Choreographer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import tv.milevex.youiengine.platform.CYIAndroidProxyView;
import tv.milevex.youiengine.platform.CYIClosedCaptionsStatusBridge;

/**
 * Activity that is also the texture view's SurfaceTextureListener and a Choreographer frame
 * callback, so surface lifetime events and display-frame ticks both arrive here and are turned
 * into native calls.
 */
@SuppressWarnings("JniMissingFunction")
public class CYIActivity extends Activity implements TextureView.SurfaceTextureListener, Choreographer.FrameCallback {

    /**
     * Manifest meta-data key whose string value names the native library that onCreate passes to
     * System.loadLibrary.
     */
    public static final String META_DATA_LIB_NAME = "tv.milevex.lib_name";
    /**
     * Delay, in milliseconds, before NavigationHideTimerTask hides the navigation bar again on
     * devices below KitKat.
     */
    private static final long NAV_BAR_LEGACY_AUTO_HIDE_MS = 3000;
    private static final String LOG_TAG = "CYIActivity";

    /** String id for storing native data */
    private final String KEY_NATIVE_SAVED_STATE = "tv.milevex:native_state";
    /**
     * Selection menu started by _showSelectionMenu; null when no menu is shown, and
     * clearActionMode relies on it being non-null.
     */
    private ActionMode mActionMode = null;
    /**
     * Written on the UI thread and from KeyboardResultReceiver, whose null handler makes its
     * callbacks run on the thread that delivers the result; volatile makes each write visible
     * across threads.
     */
    private volatile boolean mKeyboardShown = false;
    private String mCurrentKeyboardText = "";
    /**
     * Last requested status bar state; reapplied on every onResume.
     */
    private boolean mStatusBarVisible;
    /**
     * Last requested navigation bar state; reapplied on resume and after the keyboard hides, and
     * read by navBarListener and onUserInteraction to decide whether to schedule a re-hide.
     */
    private boolean mNavigationBarVisible;
    /** You.i Engine content frame layout */
    private FrameLayout mMainLayout;
    /**
     * Holds CYIAndroidProxyView children. It is inserted at index 0 of mMainLayout, so it draws
     * beneath the edit text and engine view added later.
     */
    private FrameLayout mPlatformViewsLayout;
    /** Instance of the surface packaged into a view */
    private CYITextureView mYouiEngineView;
    /**
     * Render thread of the texture view; created and started in onResume while null, stopped and
     * cleared in onDestroy.
     */
    private CYITextureView.CYISurfaceThread mYouiEngineViewThread;

    private InputMethodManager mImManager;

    /**
     * A 1x1 edit text placed one pixel off screen that takes focus and soft keyboard input for the
     * engine; _setPlatformTextViewVisibility can enlarge it.
     */
    private CYIEditText mEditText;
    /**
     * Receives show and hide results from the input method manager so mKeyboardShown can follow
     * the real keyboard state.
     */
    private KeyboardResultReceiver mKBResultReceiver;

    /**
     * Keeps the last known orientation, so onConfigurationChanged notifies native code only on an
     * actual portrait/landscape flip.
     */
    private final CYIConfiguration mConfiguration = new CYIConfiguration();
    /**
     * Measured and cached on the first getScreenDPI call; later calls swap its values when the
     * display is rotated 90 or 270 degrees.
     */
    ScreenDPI mNaturalOrientationScreenDPI = null;

    /**
     * Notified in onResume and onPause. Being a set, adding the same listener twice registers it
     * once, and the notification order is unspecified.
     */
    private Set<LifecycleListener> mLifecycleListeners = new HashSet<>();
    /**
     * Set in onStop and onSurfaceTextureDestroyed, cleared in onStart.
     */
    boolean mPauseUpdates = false;

    /**
     * One timer thread serves every legacy navigation-bar auto-hide. It is cancelled in onDestroy,
     * and a cancelled Timer throws IllegalStateException on any further schedule.
     */
    Timer mNavigationAutoHideTimer = new Timer();
    /**
     * Pending auto-hide task, or null. Each reschedule cancels it and creates a new one, because a
     * TimerTask can be scheduled only once.
     */
    NavigationHideTimerTask mNavHideTask;

    /**
     * Choreographer fires a callback only once per post, so this method re-registers itself at the
     * end and runs every display frame until onPause or onDestroy removes it. It queues
     * platform-view updates plus a native update only while fewer than 3 tasks are waiting, so a
     * slow engine thread drops frames instead of building a backlog.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        // Null until the first onResume creates the view.
        if (mYouiEngineView != null) {
            if (mYouiEngineView.getQueueSize() < 3) {
                CYITextureView.postToEngineQueue(new Runnable() {
                    public void run() {
                        updatePlatformViews();
                        nativeUpdate(true);
                    }
                });
            }
        }

        // Re-posts for the next frame; removeFrameCallback in onPause and onDestroy is what ends
        // the loop.
        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * Called on the UI thread, each before the matching native pause or resume is queued.
     */
    public interface LifecycleListener {
        void onActivityResumed();
        void onActivityPaused();
    }

    /**
     * The set is not synchronized and is iterated by onResume and onPause on the UI thread, so add
     * and remove should happen there too.
     */
    public void addLifecycleListener(LifecycleListener listener) {
        mLifecycleListeners.add(listener);
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        mLifecycleListeners.remove(listener);
    }

    /**
     * Calls native code directly on the calling thread rather than through the engine queue,
     * unlike the lifecycle callbacks.
     */
    public void onDreamStarted() {
        Log.i(LOG_TAG, "Device started dreaming.");
        nativeOnDreamStarted();
    }

    public void onDreamStopped() {
        Log.i(LOG_TAG, "Device stopped dreaming.");
        nativeOnDreamStopped();
    }

    /**
     * Finalize initializing the bridges to the platform we are running on.
     */
    protected void initPlatformBridges() {
        // Throws when the call is not on the main looper's thread; onCreate calls this on the UI
        // thread.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("CYIActivity.initPlatformBridges must be called from the Android UIThread.");
        }

        CYIClosedCaptionsStatusBridge.init(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "You.i Engine's activity created");

        String libraryName = "";

        // Looks up this activity's manifest entry. Missing configChanges flags only log warnings:
        // without them the system recreates the activity on rotation, resize or keyboard change
        // instead of calling onConfigurationChanged.
        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
            Bundle metaData = activityInfo.metaData;
            if (metaData != null) {
                String value = metaData.getString(META_DATA_LIB_NAME);
                if (value != null) {
                    libraryName = value;
                }
            }
            int configChanges = activityInfo.configChanges;
            // Masks out the single flag and compares it with the flag, so the check holds only
            // when that bit is declared.
            if ((configChanges & ActivityInfo.CONFIG_ORIENTATION) != ActivityInfo.CONFIG_ORIENTATION) {
                Log.w(LOG_TAG, "Activity not configured to handle orientation changes, add 'orientation' to 'android:configChanges' in the activity tag corresponding to CYIActivity in AndroidManifest.xml.");
            }

            if ((configChanges & ActivityInfo.CONFIG_SCREEN_SIZE) != ActivityInfo.CONFIG_SCREEN_SIZE) {
                Log.w(LOG_TAG, "Activity not configured to handle screen size changes, add 'screenSize' to 'android:configChanges' in the activity tag corresponding to CYIActivity in AndroidManifest.xml.");
            }

            if ((configChanges & ActivityInfo.CONFIG_SCREEN_LAYOUT) != ActivityInfo.CONFIG_SCREEN_LAYOUT) {
                Log.w(LOG_TAG, "Activity not configured to handle screen layout changes, add 'screenLayout' to 'android:configChanges' in the activity tag corresponding to CYIActivity in AndroidManifest.xml.");
            }

            if ((configChanges & ActivityInfo.CONFIG_KEYBOARD) != ActivityInfo.CONFIG_KEYBOARD) {
                Log.w(LOG_TAG, "Activity not configured to handle keyboard type changes, add 'keyboard' to 'android:configChanges' in the activity tag corresponding to CYIActivity in AndroidManifest.xml.");
            }

            if ((configChanges & ActivityInfo.CONFIG_KEYBOARD_HIDDEN) != ActivityInfo.CONFIG_KEYBOARD_HIDDEN) {
                Log.w(LOG_TAG, "Activity not configured to handle keyboard availability changes, add 'keyboardHidden' to 'android:configChanges' in the activity tag corresponding to CYIActivity in AndroidManifest.xml.");
            }

            // A denied storage permission only logs; startup continues.
            int perm = checkCallingOrSelfPermission(
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            if (perm == PackageManager.PERMISSION_DENIED) {
                Log.w(LOG_TAG, "WRITE_EXTERNAL_STORAGE permission is not present but is required to read or write to CYIApp::GetExternalPath(). Please update the manifest file if this is required.");
            }

        } catch (PackageManager.NameNotFoundException e) {
            // The activity's own component could not be resolved, so startup aborts with an
            // unchecked exception.
            throw new RuntimeException("Error getting activity information for the You.i Engine application", e);
        }

        // An absent or empty meta-data value leaves libraryName empty, so no library is loaded
        // here and only an error is logged.
        if (libraryName.length() != 0) {
            System.loadLibrary(libraryName);
        } else {
            Log.e(LOG_TAG, "Library " + libraryName + " not found; check the manifest file");
        }

        // Must run on the UI thread, which onCreate already is.
        initPlatformBridges();

        // Window features must be requested before content is added, which is why this comes
        // before setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Root layout with a black background. Its children in drawing order are the platform-view
        // layer, the edit text and the engine view, and the last two are added in onResume.
        mMainLayout = new FrameLayout(this);
        setContentView(mMainLayout);

        mMainLayout.setBackgroundColor(Color.BLACK);
        mPlatformViewsLayout = new FrameLayout(this);

        mMainLayout.addView(mPlatformViewsLayout, 0);

        if (savedInstanceState != null) {
            savedInstanceState.getByteArray(KEY_NATIVE_SAVED_STATE);
        }

        // Native creation runs on the engine queue, receiving the internal files path, the
        // external storage root, the SDK level and the app version name. A false result shows an
        // alert whose only button finishes the activity.
        CYITextureView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                boolean success = nativeOnCreate(getFilesDir().toString(), Environment.getExternalStorageDirectory().toString(), Build.VERSION.SDK_INT, CYIAppUtilities.getVersionName(CYIActivity.this));
                if (!success) {
                    displayErrorAlertDialog("Error loading", "You.i Engine failed to load. Check device logs for details.");
                }
            }
        });

        CYIDreamBroadcastReceiver.registerDreamBroadcastReceiver(this);

        // With a null handler, onReceiveResult runs directly on the thread that delivers the
        // result, not on the main thread.
        mKBResultReceiver = new KeyboardResultReceiver(null);
        mImManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Seeds the orientation baseline that onConfigurationChanged compares against.
        mConfiguration.mIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // The handler is bound to the UI thread's looper. Posting defers asset copying until after
        // onCreate returns, but it still runs on the UI thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                CYIAppUtilities.copyAssetsIfRequired(CYIActivity.this);
            }
        });

        // Hardware volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Pass along incoming data from the intent
        Intent launchIntent = getIntent();
        // Only intents carrying both an action and a data URI are forwarded. The first launch URL
        // is recorded separately and also sent as an incoming URL, the same call onNewIntent makes
        // for later intents.
        if (launchIntent != null && launchIntent.getAction() != null && launchIntent.getDataString() != null) {
            nativeSetFirstLaunchUrl(launchIntent.getDataString());
            nativeIncomingUrlReceived(launchIntent.getDataString());
        }

        // super.onCreate runs last, after the window features and content view are in place.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(LOG_TAG, "You.i Engine's activity has a new intent");
        // Pass along incoming data from the intent
        if (intent != null && intent.getAction() != null && intent.getDataString() != null) {
            nativeIncomingUrlReceived(intent.getDataString());
        }

        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        Log.i(LOG_TAG, "You.i Engine's activity started");
        // Clears the flag that onStop set.
        mPauseUpdates = false;
        nativeOnStart();
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.i(LOG_TAG, "You.i Engine's activity resumed");
        // Reapplies the last requested bar states each time the activity returns to the
        // foreground.
        setStatusBarVisibility(mStatusBarVisible);
        setNavigationBarVisibility(mNavigationBarVisible);

        // The view and edit text are built once, on the first resume, and reused afterwards. The
        // 1x1 edit text is shifted by -1,-1 so it sits just off screen yet can still hold focus
        // for the input method.
        if (mYouiEngineView == null) {
            mYouiEngineView = new CYITextureView(this);
            // A non-opaque texture view lets platform views in the lower layer show through
            // transparent engine pixels.
            mYouiEngineView.setOpaque(false);
            mYouiEngineView.setFocusableInTouchMode(true);
            mYouiEngineView.requestFocus();

            mEditText = new CYIEditText(this, mYouiEngineView);
            mEditText.setFocusableInTouchMode(true);
            mEditText.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
            mEditText.setTranslationX(-1);
            mEditText.setTranslationY(-1);
        }

        // The thread is created and started only once, but setThread is called on every resume so
        // the view always refers to the current thread.
        if (mYouiEngineViewThread == null) {
            mYouiEngineViewThread = mYouiEngineView.new CYISurfaceThread();
            mYouiEngineViewThread.setRunning(true);
            mYouiEngineViewThread.start();
        }
        mYouiEngineView.setThread(mYouiEngineViewThread);

        for (LifecycleListener listener: mLifecycleListeners) {
            listener.onActivityResumed();
        }

        // Prevents adding the children twice on repeated resumes. The edit text goes in first so
        // the engine view draws on top of it.
        if (mMainLayout.indexOfChild(mYouiEngineView) < 0) {
            mMainLayout.addView(mEditText);
            mMainLayout.addView(mYouiEngineView);
        }

        // Set on every resume; onDestroy clears it.
        mYouiEngineView.setSurfaceTextureListener(this);

        // In onPause, nativeOnPause is queued before CYITextureView.pause; here
        // CYITextureView.resume comes before nativeOnResume is queued.
        CYITextureView.resume();
        CYITextureView.processEngineQueue(new Runnable() {
            public void run() {
                nativeOnResume();
            }
        });

        super.onResume();
        // Starts the doFrame loop, which keeps re-posting itself until onPause removes it.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onPause() {
        Log.i(LOG_TAG, "You.i Engine's activity paused");
        // Listeners hear of the pause before nativeOnPause is queued.
        for (LifecycleListener listener: mLifecycleListeners) {
            listener.onActivityPaused();
        }
        CYITextureView.processEngineQueue(new Runnable() {
            public void run() {
                nativeOnPause();
            }
        });
        // Stops the frame loop so no further updates are queued while paused.
        Choreographer.getInstance().removeFrameCallback(this);

        CYITextureView.pause();

        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i(LOG_TAG, "You.i Engine's activity stopped");
        // Stays set until onStart clears it.
        mPauseUpdates = true;
        CYITextureView.processEngineQueue(new Runnable() {
            public void run() {
                nativeOnStop();
            }
        });
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(LOG_TAG, "You.i Engine's activity destroyed");
        // Native teardown is queued with the surface released before the engine is destroyed.
        CYITextureView.processEngineQueue(new Runnable() {
            public void run() {
                nativeSurfaceDestroyed();
                nativeOnDestroy();
            }
        });

        // Clean up thread and surface view
        mYouiEngineViewThread.setRunning(false);
        // Assumes onResume ran, since both objects are created there. The thread is stopped and
        // marked not ready, and the view is detached from it and from this listener, so no further
        // surface callbacks reach this activity.
        mYouiEngineView.setThread(null);
        mYouiEngineView.setSurfaceTextureListener(null);
        mYouiEngineViewThread.setSurfaceReady(false);
        mYouiEngineViewThread = null;

        Choreographer.getInstance().removeFrameCallback(this);
        // Ends the timer thread; no scheduled auto-hide task runs afterwards.
        mNavigationAutoHideTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.w(LOG_TAG, "You.i Engine's activity low memory warning");
        CYITextureView.processEngineQueue(new Runnable() {
            public void run() {
                nativeOnLowMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
            }
        });
    }

    @Override
    public void onTrimMemory(final int level) {
        Log.w(LOG_TAG, "You.i Engine's activity trim memory warning: " + level);
        CYITextureView.processEngineQueue(new Runnable() {
            public void run() {
                nativeOnLowMemory(level);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(LOG_TAG, "You.i Engine's activity requested to save state");
        super.onSaveInstanceState(outState);
        byte[] nativeStateData = nativeOnSaveInstanceState();
        if (nativeStateData != null) {
            outState.putByteArray(KEY_NATIVE_SAVED_STATE, nativeStateData);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(LOG_TAG, "You.i Engine's activity configuration changed");
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait != mConfiguration.mIsPortrait) {
            nativeOnOrientationChanged(isPortrait);
            mConfiguration.mIsPortrait = isPortrait;
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Measures DPI on the first call and caches it. When xdpi or ydpi is effectively zero it falls
     * back to densityDpi, and when that is below 1 it uses the TV or default density depending on
     * UI mode. If the cached values differ and the display is rotated 90 or 270, a swapped copy is
     * returned: cached x=400, y=420 at ROTATION_90 gives x=420, y=400, while ROTATION_0 returns
     * the cached object itself.
     */
    ScreenDPI getScreenDPI() {
        if (mNaturalOrientationScreenDPI == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // If the metrics report 0 for the dpi values, fall back to densityDpi
            float xDPI = metrics.xdpi;
            float yDPI = metrics.ydpi;

            // Near-zero float comparison, treating tiny values as missing.
            if (Math.abs(xDPI) < 0.000000001f ||
                Math.abs(yDPI) < 0.000000001f) {
                xDPI = metrics.densityDpi;
                yDPI = metrics.densityDpi;

                // If densityDpi is also invalid, use 213 dpi on TV devices and the mdpi baseline of 160 otherwise
                if(Math.abs(xDPI) < 1.0f ||
                   Math.abs(yDPI) < 1.0f) {
                    UiModeManager manager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
                    if(manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                        xDPI = DisplayMetrics.DENSITY_TV;
                        yDPI = DisplayMetrics.DENSITY_TV;
                    } else {
                        xDPI = DisplayMetrics.DENSITY_DEFAULT;
                        yDPI = DisplayMetrics.DENSITY_DEFAULT;
                    }
                }
            }

            mNaturalOrientationScreenDPI = new ScreenDPI(xDPI, yDPI);
        }

        // Equal values give the same result either way, so the rotation query is skipped.
        boolean valuesEqual = mNaturalOrientationScreenDPI.valuesEqual();
        boolean shouldSwapDPIValues = false;

        // If values are equal we don't have to swap anything.
        // If values are different we may or may not need to swap, look at the display rotation
        if (!valuesEqual) {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            shouldSwapDPIValues = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        }

        return shouldSwapDPIValues ? mNaturalOrientationScreenDPI.toUnnaturalOrientationDPI() : mNaturalOrientationScreenDPI;
    }

    /**
     * Empty hook for subclasses; called on the engine queue right after nativeSurfaceCreated,
     * whether or not that succeeded.
     */
    protected void trySetBootCompleted() {}

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(LOG_TAG, "onSurfaceTextureAvailable("+width+"x"+height+")");

        /*
         * On API 16 through 23, invoke the hidden animation-done handler of
         * ViewRootImpl through reflection.
         */
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // The reflected method name is different on API 23. Any reflection failure is
            // swallowed, so surface setup continues regardless.
            String handleMethodName = Build.VERSION.SDK_INT == Build.VERSION_CODES.M ? "handleDispatchWindowAnimationStopped" : "handleDispatchDoneAnimating";
            try {
                View rootView = getWindow().getDecorView();
                ViewParent parent = rootView.getParent();
                Class<?> viewRootImplClass = Class.forName("android.view.ViewRootImpl");
                Method method = viewRootImplClass.getMethod(handleMethodName);
                method.invoke(parent);
            } catch (Exception e) {
                // Won't do anything
            }
        }

        // The final local makes the queued task use exactly the Surface created here, even if
        // mSurface is replaced before the task runs.
        mYouiEngineView.mSurface = new Surface(surface);
        final Surface finalSurfaceRef = mYouiEngineView.mSurface;
        mYouiEngineViewThread.setSurfaceReady(true);
        CYITextureView.resume();
        CYITextureView.processEngineQueue(new Runnable() {
            public void run() {
                // Validity is checked when the task runs, since the texture may already be gone by
                // then.
                if (finalSurfaceRef.isValid()) {
                    ScreenDPI dpi = getScreenDPI();
                    boolean success = nativeSurfaceCreated(finalSurfaceRef, dpi.x, dpi.y);
                    trySetBootCompleted();

                    if (!success) {
                        displayErrorAlertDialog("Error loading", "You.i Engine surface could not be created. Check device logs for details.");
                    }

                    // Two updates with fromFrame false run straight after creation, before any
                    // doFrame-driven update, and then _onBootCompleted runs.
                    nativeUpdate(false);
                    nativeUpdate(false);

                    _onBootCompleted();
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, final int width, final int height) {
        Log.d(LOG_TAG, "onSurfaceTextureSizeChanged("+width+"x"+height+")");
        final Surface finalSurfaceRef = mYouiEngineView.mSurface;
        CYITextureView.processEngineQueue(new Runnable() {
            public void run() {
                if (finalSurfaceRef.isValid()) {
                    ScreenDPI dpi = getScreenDPI();
                    nativeSurfaceChanged(finalSurfaceRef, width, height, dpi.x, dpi.y);
                    _onBootCompleted();
                }
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(LOG_TAG, "onSurfaceTextureDestroyed");
        mPauseUpdates = true;
        CYITextureView.processEngineQueue(new Runnable() {
            public void run() {
                nativeSurfaceDestroyed();
            }
        });
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    /**
     * Empty hook; runs on the engine queue after surface creation and after each size change.
     */
    protected void _onBootCompleted() {}

    public ViewGroup getMainLayout() {
        return mMainLayout;
    }

    public CYITextureView getTextureView() {
        return mYouiEngineView;
    }

    /**
     * Requires onResume to have created mEditText.
     */
    public void pasteText(String text) {
        Log.i(LOG_TAG, "You.i Engine's activity requested to paste text");
        mEditText.pasteText(text);
    }

    /**
     * Precondition: mActionMode must be non-null. Its callers check this first.
     */
    public void clearActionMode()
    {
        // Finishing and then nulling lets the next _showSelectionMenu start a fresh menu.
        mActionMode.finish();
        mActionMode = null;
    }

    private void setSoftKeyboardShown(boolean keyBoardShown){
        this.mKeyboardShown = keyBoardShown;
    }

    public boolean isSoftKeyboardShown(){
        return mKeyboardShown;
    }

    /**
     * Safe to call from any thread, since the dialog is built on the UI thread. It cannot be
     * cancelled, and its only button finishes the activity.
     */
    void displayErrorAlertDialog(final String title, final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(CYIActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);

                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });

                builder.show();
            }
        });
    }

    /**
     * Reuses the edit text's current character limit.
     */
    void showKeyboard() {
        _showKeyboard(mEditText.getMaxCharacters());
    }

    /**
     * Uses SHOW_FORCED in TV UI mode and SHOW_IMPLICIT elsewhere. The flag is set before the 100
     * ms delayed showSoftInput, so repeated calls while a show is pending do nothing.
     */
    void _showKeyboard(final int maxCharacters) {
        UiModeManager manager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        final int showKeyboardFlag = (manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) ? InputMethodManager.SHOW_FORCED : InputMethodManager.SHOW_IMPLICIT;

        runOnUiThread(new Runnable() {
            public void run() {
                if (mImManager != null) {
                    if(!mKeyboardShown) {
                        mKeyboardShown = true;
                        mEditText.setMaxCharacters(maxCharacters);
                        mEditText.requestFocus();
                        mEditText.postDelayed(new Runnable() {
                            public void run() {
                                mImManager.showSoftInput(mEditText, showKeyboardFlag, mKBResultReceiver);
                            }
                        }, 100);
                    }
                }
            }
        });
    }

    void _hideKeyboard() {
        UiModeManager manager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // Uses flag 0 in TV UI mode and HIDE_IMPLICIT_ONLY elsewhere, the counterpart of the show
        // flags in _showKeyboard.
        final int hideKeyboardFlag = (manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) ? 0 : InputMethodManager.HIDE_IMPLICIT_ONLY;

        runOnUiThread(new Runnable() {
            public void run() {
                if (mImManager != null ) {
                    // Clearing the flag before hiding means the receiver's later hidden result
                    // finds it false and does not call _hideKeyboard again.
                    if(mKeyboardShown) {
                        mKeyboardShown = false;
                        mImManager.hideSoftInputFromWindow(mEditText.getWindowToken(), hideKeyboardFlag, mKBResultReceiver);
                        onKeyboardHidden();
                    }
                }
            }
        });
    }

    /**
     * Returns focus to the engine view and reapplies the requested navigation bar state once the
     * keyboard is gone.
     */
    void onKeyboardHidden() {
        mYouiEngineView.requestFocus();
        setNavigationBarVisibility(mNavigationBarVisible);
    }

    /**
     * Makes the input method restart its input connection with the edit text.
     */
    void _resetKeyboard() {
        runOnUiThread(new Runnable() {
            public void run() {
                mImManager.restartInput(mEditText);
            }
        });
    }

    /**
     * True only while a hardware keyboard is reported as available.
     */
    boolean _isHardwareKeyboardAvailable() {
        return getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    /**
     * Always returns true at once; the selection is applied later on the UI thread.
     */
    boolean _setSelection(final int start, final int end) {
        runOnUiThread(new Runnable() {
            public void run() {
                mEditText.setSelectionFromNative(start, end);
            }
        });
        return true;
    }

    void _setCurrentText(final String currentText, final int newCursorPosition) {
        runOnUiThread(new Runnable() {
            public void run() {
                mEditText.setCurrentText(currentText, newCursorPosition);
            }
        });
    }

    String getCurrentText() {
        return mCurrentKeyboardText;
    }

    /**
     * Starts a selection menu only when none is showing, with CYITextMenuCallback handling its
     * items.
     */
    void _showSelectionMenu(final boolean canShowCut) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mActionMode == null)
                    mActionMode = startActionMode(new CYITextMenuCallback(CYIActivity.this));
            }
        });
    }

    /**
     * Does nothing when no menu is showing, which satisfies clearActionMode's precondition.
     */
    void _hideSelectionMenu() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mActionMode != null)
                    clearActionMode();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Log.i(LOG_TAG, "You.i Engine received a back button pressed event");
        CYITextureView.processEngineQueue(new Runnable() {
            public void run() {
                if(!nativeOnBackPressed()) {
                     runOnUiThread(new Runnable() {
                         public void run() {
                             Log.i(LOG_TAG, "Application did not handle the back button pressed event");
                             CYIActivity.super.onBackPressed();
                         }
                     });
                 } else {
                     Log.i(LOG_TAG, "Application handled the back button pressed event");
                 }
            }
        });
    }

    /**
     * Visible clears FLAG_FULLSCREEN and adds FLAG_FORCE_NOT_FULLSCREEN, and hidden does the
     * reverse. The field is updated on the UI thread, where onResume reads it.
     */
    public void setStatusBarVisibility(final boolean statusBarVisible) {
        Log.i(LOG_TAG, "Application requested to change the status bar visibility: " + statusBarVisible);
        runOnUiThread(new Runnable() {
            public void run() {
                mStatusBarVisible = statusBarVisible;
                Window window = getWindow();
                if (window != null) {
                    if (mStatusBarVisible) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    } else {
                        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    }
                }
            }
        });
    }

    public void addPlatformView(CYIAndroidProxyView view) {
        mPlatformViewsLayout.addView(view);
    }

    public void removePlatformView(CYIAndroidProxyView view) {
        mPlatformViewsLayout.removeView(view);
    }

    /**
     * Runs from the task queued by doFrame, once per queued frame, calling update on each proxy
     * child.
     */
    public void updatePlatformViews() {
        for (int i = 0; i < mPlatformViewsLayout.getChildCount(); ++i) {
            View child = mPlatformViewsLayout.getChildAt(i);
            if (child instanceof CYIAndroidProxyView) {
                CYIAndroidProxyView pv = (CYIAndroidProxyView)child;
                pv.update();
            } else {
                Log.w(LOG_TAG, "Platform view layout contains a view that is not a platform view! This should not happen.");
            }
        }
    }

    /**
     * From KitKat on, immersive sticky mode keeps the bar hidden after a user swipe. Below KitKat
     * the system clears HIDE_NAVIGATION on interaction, so navBarListener is attached to schedule
     * a re-hide after NAV_BAR_LEGACY_AUTO_HIDE_MS.
     */
    public void setNavigationBarVisibility(final boolean navigationBarVisible) {
        Log.i(LOG_TAG, "Application requested to change the navigation bar visibility: " + navigationBarVisible);
        runOnUiThread(new Runnable() {
            public void run() {
                mNavigationBarVisible = navigationBarVisible;
                Window window = getWindow();
                if (window != null) {
                    final View decorView = window.getDecorView();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (mNavigationBarVisible) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        }
                        else {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    } else {
                        if (mNavigationBarVisible) {
                            // Remove the listener and cancel any pending hide before making the bar visible,
                            // so that the visibility change does not schedule a new hide.
                            decorView.setOnSystemUiVisibilityChangeListener(null);
                            // Cancels a pending hide so the bar is not hidden again after being
                            // made visible.
                            if (mNavHideTask != null) {
                                mNavHideTask.cancel();
                                mNavHideTask = null;
                            }
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        } else {
                            // Hides first, then attaches the listener that restores the hidden
                            // state whenever the bar comes back.
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                            decorView.setOnSystemUiVisibilityChangeListener(navBarListener);
                        }
                    }
                }
            }
        });
    }

    /**
     * Attached only below KitKat. When the hide bit clears and the bar should stay hidden, any
     * pending task is replaced by one due in 3000 ms. When the bar is hidden again, the pending
     * task is cancelled and purge removes cancelled tasks from the timer queue.
     */
    View.OnSystemUiVisibilityChangeListener navBarListener =
            new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the navigation bar reappears while it should be hidden,
                    // schedule it to be hidden again.
                    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        // Replace any pending hide task with a new one.
                        if (!mNavigationBarVisible) {
                            if (mNavHideTask != null) {
                                mNavHideTask.cancel();
                                mNavHideTask = null;
                            }
                            mNavHideTask = new NavigationHideTimerTask();
                            mNavigationAutoHideTimer.schedule(mNavHideTask, NAV_BAR_LEGACY_AUTO_HIDE_MS);
                        }
                    } else {
                        if (mNavHideTask != null) {
                            mNavHideTask.cancel();
                            mNavHideTask = null;
                        }
                        mNavigationAutoHideTimer.purge();
                    }
                }
            };

    /**
     * Runs on the Timer thread and switches to the UI thread to set the view flags. It leaves
     * mNavHideTask pointing at itself.
     */
    class NavigationHideTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Window window = getWindow();
                    if (window != null) {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                }
            });
        }
    }

    @Override
    public void onUserInteraction () {
        if (!mNavigationBarVisible) {
            if (mNavHideTask != null) {
                mNavHideTask.cancel();
                mNavHideTask = null;
                mNavHideTask = new NavigationHideTimerTask();
                mNavigationAutoHideTimer.schedule(mNavHideTask, NAV_BAR_LEGACY_AUTO_HIDE_MS);
            }
        }
    }

    /**
     * Visible brings the edit text to the front as a full-width, 150-pixel-tall strip at the
     * origin. Hidden moves it to index 0, behind the platform-view layer, and shrinks it back to
     * 1x1 off screen.
     */
    void _setPlatformTextViewVisibility(final boolean bVisible) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (bVisible) {
                    mMainLayout.bringChildToFront(mEditText);
                    mEditText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 150));
                    mEditText.setTranslationX(0);
                    mEditText.setTranslationY(0);
                } else {
                    mMainLayout.removeView(mEditText);
                    mMainLayout.addView(mEditText, 0);
                    mEditText.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
                    mEditText.setTranslationX(-1);
                    mEditText.setTranslationY(-1);
                }
            }
        });
    }

    /**
     * Mutable orientation holder shared by onCreate and onConfigurationChanged.
     */
    class CYIConfiguration {
        boolean mIsPortrait;
    }

    /**
     * Keeps mKeyboardShown in line with what the input method reports. A hidden result while the
     * flag says shown runs _hideKeyboard, which also restores focus and the navigation bar. A
     * shown result while the flag says hidden sets the flag first, so the task queued by
     * showKeyboard finds it true and does not call showSoftInput again.
     */
    private class KeyboardResultReceiver extends ResultReceiver {
        public KeyboardResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == InputMethodManager.RESULT_HIDDEN ||
                    resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
                // _hideKeyboard clears the flag itself, on the UI thread, before restoring focus.
                if (isSoftKeyboardShown()) {
                    _hideKeyboard();
                }
            } else if (resultCode == InputMethodManager.RESULT_SHOWN ||
                    resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                if (!isSoftKeyboardShown()) {
                    setSoftKeyboardShown(true);
                    showKeyboard();
                }
            }
        }
    }

    /**
     * Horizontal and vertical DPI pair. The swap builds a new instance, so the cached value in
     * getScreenDPI stays unchanged.
     */
    class ScreenDPI {
        ScreenDPI (float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float x;
        public float y;

        /**
         * A tolerance this small amounts to exact equality for normal DPI values, so any real
         * difference leads to the rotation check.
         */
        boolean valuesEqual() {
            return Math.abs(x - y) < 0.000000001f;
        }

        ScreenDPI toUnnaturalOrientationDPI() {
            return new ScreenDPI(y, x);
        }
    }

    /**
     * native method to init You.i Engine at launch
     */
    private native boolean nativeOnCreate(String internalStoragePath, String externalStoragePath, int versionAPI, String versionName);

    /**
     * native method to close You.i Engine on exit
     */
    private native void nativeOnDestroy();

    /**
     * native method to pause You.i Engine
     */
    private native void nativeOnPause();

    /**
     * native method to resume You.i Engine
     */
    private native void nativeOnResume();

    /**
     * native method to update You.i Engine frame
     */
    protected native void nativeUpdate(boolean fromFrame);

    /**
     * native method to allow You.i Engine to start
     */
    private native void nativeOnStart();

    /**
     * native method to allow You.i Engine to stop
     */
    private native void nativeOnStop();

    /**
     * native method to allow You.i Engine to handle low memory
     */
    private native void nativeOnLowMemory(int level);

    /**
     * native method to allow You.i Engine to save it's state
     */
    private native byte[] nativeOnSaveInstanceState();

    /**
     * native method to allow You.i Engine to change configuration
     */
    private native void nativeOnOrientationChanged(boolean isPortrait);

    /**
     * native method to pass surface texture data to You.i Engine
     */
    private native boolean nativeSurfaceCreated(Surface surface, float xdpi, float ydpi);

    /**
     * native method to pass surface texture data to You.i Engine
     */
    private native void nativeSurfaceChanged(Surface surface, int width, int height, float xdpi, float ydpi);

    /**
     * native method to notify You.i Engine that the surface needs to be redrawn
     */
    private native void nativeSurfaceRedrawNeeded(Surface surface);

    /**
     * native method to notify You.i Engine that the surface has been destroyed
     */
    private native void nativeSurfaceDestroyed();

    /**
     * native method to notify You.i Engine that the device is dreaming
     */
    private native void nativeOnDreamStarted();

    /**
     * native method to notify You.i Engine that the device is not dreaming
     */
    private native void nativeOnDreamStopped();

    /**
     * native method passing the intent to You.i Engine for uri scheme routing
     */
    private native void nativeIncomingUrlReceived(String uriData);

    /**
     * native method passing the a possible launch intent to You.i Engine
     */
    private native void nativeSetFirstLaunchUrl(String uriData);

    /**
     * native method to allow You.i Engine to handle back button events.
     * returns true if the application handled the event
     */
    private native boolean nativeOnBackPressed();

    /**
     * native method to notify You.i Engine when it gains or loses focus
     */
    private native void nativeOnWindowFocusChanged(boolean hasFocus);
}
