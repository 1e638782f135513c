package tv.milevex.youiengine;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The surface thread, the job queues and the pause flag are static, so every instance shares one
 * engine thread and one set of queues.
 */
public class CYITextureView extends TextureView implements ViewTreeObserver.OnGlobalFocusChangeListener {

    private static final String LOG_TAG = "CYITextureView";

    /**
     * Surface thread
     */
    private static CYISurfaceThread mSurfaceThread;

    /**
     * Notified when the engine queues have been emptied
     */
    static final Object mNotifyEmpty = new Object();
    /**
     * Writes to mPaused happen under this lock so that resume's notifyAll pairs with the surface
     * thread's wait. Because the flag is volatile, isPaused can read it without locking.
     */
    static final Object mNotifyPaused = new Object();
    private static volatile boolean mPaused = false;
    /**
     * Engine update (job) queue
     */
    private static Deque<Runnable> mUpdateQueue = new ArrayDeque<>();
    /**
     * Drained before mUpdateQueue; processEngineQueue posts here.
     */
    private static Deque<Runnable> mPriorityUpdateQueue = new ArrayDeque<>();

    /**
     * Lock guarding the engine update queues
     */
    private static Object mUpdateQueueLock = new Object();

    public Surface mSurface = null;
    private View mCurrentlyFocusedView = null;

    public CYITextureView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public CYITextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public CYITextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        mCurrentlyFocusedView = newFocus;
    }

    public static boolean isPaused() {
        return mPaused;
    }

    public static void pause() {
        synchronized (mNotifyPaused) {
            mPaused = true;
        }
    }

    public static void resume() {
        synchronized (mNotifyPaused) {
            mPaused = false;
            mNotifyPaused.notifyAll();
        }
    }

    /**
     * Get the size of the engine queue, the number of operations that are currently queued up.
     * @return The size of the queue
     */
    public int getQueueSize() {
        // Read without the lock, so the count may be stale. It counts only the normal queue.
        return mUpdateQueue.size();
    }

    /**
     * Post a runnable to the engine queue, to be called on the render thread.
     * @param r The runnable to execute in the engine's rendering thread
     */
    public static void postToEngineQueue(Runnable r) {
        synchronized (mUpdateQueueLock) {
            // Always goes to the normal-priority queue.
            mUpdateQueue.add(r);
        }
    }

    /**
     * Post a runnable to the engine queue, to be called on the render thread.
     * @param r The runnable to execute in the engine's rendering thread
     * @param priority High or Normal
     */
    public static void postToEngineQueue(Runnable r, EnginePriority priority) {
        synchronized (mUpdateQueueLock) {
            if (priority == EnginePriority.High)
                mPriorityUpdateQueue.add(r);
            else
                mUpdateQueue.add(r);
        }
    }

    /**
     * Helper that can be used throughout the code to handle most events that occur on the
     * current Activity's UI thread.  This function will first hand the runnable's work
     * to the engine and then wait for the job to complete.
     * @param r The runnable with work to be completed in the engine's thread
     */
    public static void processEngineQueue(Runnable r)
    {
        // Captured before any resume so the prior paused state can be restored afterwards.
        final boolean wasPaused = mPaused;
        // When the thread is not ready, the job is only queued and the caller returns without
        // waiting. The job runs once the surface becomes ready.
        boolean threadReady = (mSurfaceThread != null && mSurfaceThread.isSurfaceReady());

        // If the engine is paused, resume it so that this job can be processed
        if (threadReady && mPaused) {
            resume();
        }

        // Add the job we're being asked to do to the priority queue and
        // then we wait for the work to be finished.  This will block the
        // thread that generated the request until the job is done.
        final AtomicBoolean ran = new AtomicBoolean();
        postToEngineQueue(new Runnable() {
            @Override
            public void run() {
                r.run();
                ran.set(true);
            }
        }, EnginePriority.High);

        // If the surface thread is not ready, then don't go into wait mode
        if (threadReady) {
            try {
                synchronized (mNotifyEmpty) {
                    // Woken when the surface thread finds both queues empty after running a job.
                    // The job may have run before this wait began, so it is checked first.
                    while (!ran.get()) {
                        mNotifyEmpty.wait();
                    }
                }
            } catch (InterruptedException exception) {
                Log.e(LOG_TAG, "Interrupted during engine queue processing");
            }

            // We are going to return control to the calling Activity or Fragment so
            // return the CYI thread to its prior state
            if (wasPaused) {
                // Only re-pauses if the engine was paused on entry and the call actually waited.
                pause();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        handleFocusForEvent();
        // setThread must have been called before any key or touch event reaches this view.
        return mSurfaceThread.doKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        handleFocusForEvent();
        return mSurfaceThread.doKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean handled = false;

        // For down events, determine if this is an Engine UI item or a Platform view, so
        // we can set focus appropriately.
        //
        boolean isPlatformElement = false;

        if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int index = e.getActionIndex();
            float x = e.getX(index);
            float y = e.getY(index);
            isPlatformElement = nativeEventTargetIsPlatformView(x, y);
        }

        // Touches on platform views are returned unhandled so they can reach those views, and
        // focus is left alone.
        if (!isPlatformElement) {
            handleFocusForEvent();
            handled = mSurfaceThread.doTouchEvent(e);
        }
        return handled;
    }

    /**
     * Returns the surface thread
     */
    public CYISurfaceThread getThread() {
        return mSurfaceThread;
    }

    /**
     * Set the surface thread
     * @param surfaceThread The surface thread
     */
    public void setThread(CYISurfaceThread surfaceThread) {
        // The field is static, so setting it on one instance replaces the thread for all
        // instances.
        mSurfaceThread = surfaceThread;
    }

    // SurfaceThread class that contains the CYI program
    public class CYISurfaceThread extends Thread {
        private volatile boolean mSurfaceThreadRunning = false;
        private volatile boolean mSurfaceReady = false;
        private Object mSurfaceReadyLock = new Object();

        @Override
        public void run() {
            // setRunning(false) ends the loop, but it is checked only once per iteration, after
            // any pause wait and job.
            while (mSurfaceThreadRunning) {

                // While paused, block until the thread gets the go ahead to continue running.
                synchronized (mNotifyPaused) {
                    // The loop re-checks the flag after each wake. An interrupt is logged and the
                    // thread keeps waiting rather than exiting.
                    while (mPaused) {
                        try {
                            mNotifyPaused.wait();
                        } catch (InterruptedException e) {
                            Log.e(LOG_TAG, "Surface thread has been interrupted");
                        }
                    }
                }

                if (mSurfaceReady) {
                    runQueue();
                } else {
                    try {
                        // Polls every 200 ms until the surface is marked ready; jobs stay queued
                        // meanwhile.
                        sleep(200);
                    } catch (InterruptedException e) {
                        // We got interrupted - this is not an error case
                    }
                }
            }
        }

        public boolean isSurfaceReady() {
            return mSurfaceReady;
        }

        public boolean isRunning() {
            return mSurfaceThreadRunning;
        }

        public void setRunning(boolean run) {
            mSurfaceThreadRunning = run;
        }

        public void setSurfaceReady(boolean ready) {
            mSurfaceReady = ready;
        }

        boolean doKeyDown(int keyCode, KeyEvent event) {
            // Allow OS handle back key to back out of the app
            boolean shouldConsume = true;
            // Back is never sent to the engine and is returned unconsumed, so the system can
            // handle it.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                shouldConsume = false;
            } else {
                shouldConsume = onKeyEvent(keyCode, event, YI_KEY_DOWN);
            }
            return shouldConsume;
        }

        boolean doKeyUp(int keyCode, KeyEvent event) {
            // Allow OS handle back key to back out of the app
            boolean shouldConsume = true;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                shouldConsume = false;
            } else {
                shouldConsume = onKeyEvent(keyCode, event, YI_KEY_UP);
            }
            return shouldConsume;
        }

        private boolean onKeyEvent(int keyCode, KeyEvent event, int action) {
            // Passing the meta state makes shifted keys give their shifted character. Non-printing
            // keys give 0.
            int unicodeChar = event.getUnicodeChar(event.getMetaState());
            boolean shiftPressed = event.isShiftPressed();
            boolean ctrlPressed = event.isCtrlPressed();
            boolean altPressed = event.isAltPressed();
            boolean metaPressed = event.isMetaPressed();

            CYITextureView.this.nativeOnKeyEvent(keyCode, unicodeChar, action, shiftPressed, altPressed, ctrlPressed, metaPressed);

            // Navigation keys are consumed, other keys continue to be processed
            boolean shouldConsume = false;

            if ( (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) ||
                 (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) ||
                 (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) ||
                 (KeyEvent.KEYCODE_DPAD_UP == keyCode) ||
                 (KeyEvent.KEYCODE_TAB == keyCode))
            {
                shouldConsume = true;
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The diagonal D-pad codes exist from API 24 (N). They are contiguous, so this
                // range covers the four diagonals.
                if ((keyCode >= KeyEvent.KEYCODE_DPAD_UP_LEFT) && (keyCode <= KeyEvent.KEYCODE_DPAD_DOWN_RIGHT)) {
                    shouldConsume = true;
                }
            }

            return shouldConsume;
        }

        public boolean doTouchEvent(MotionEvent event) {
            float posX;
            float posY;
            int pointerId;

            int action = event.getActionMasked();
            // Perform the operation based on what is happening to the pointer
            switch (action) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                {
                    // The action index names the pointer that went down. Its id, not its index,
                    // stays stable across later events.
                    int index = event.getActionIndex();
                    posX = event.getX(index);
                    posY = event.getY(index);
                    pointerId = event.getPointerId(index);
                    CYITextureView.this.nativeOnTouchEvent(posX, posY, pointerId, YI_ACTION_DOWN);
                }
                break;

                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                // Outside is reported as up so that the engine releases the pointer.
                case MotionEvent.ACTION_OUTSIDE:
                {
                    int index = event.getActionIndex();
                    posX = event.getX(index);
                    posY = event.getY(index);
                    pointerId = event.getPointerId(index);
                    CYITextureView.this.nativeOnTouchEvent(posX, posY, pointerId, YI_ACTION_UP);
                }
                break;

                // A cancel ends the whole gesture, so every pointer still down is released.
                case MotionEvent.ACTION_CANCEL:
                {
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        CYITextureView.this.nativeOnTouchEvent(event.getX(i), event.getY(i), event.getPointerId(i), YI_ACTION_UP);
                    }
                }
                break;

                case MotionEvent.ACTION_MOVE:
                {
                    // A move event carries every active pointer, so each one is reported.
                    int pointerCount = event.getPointerCount();
                    for (int i = 0; i < pointerCount; i++)
                    {
                        posX = event.getX(i);
                        posY = event.getY(i);
                        pointerId = event.getPointerId(i);
                        CYITextureView.this.nativeOnTouchEvent(posX, posY, pointerId, YI_ACTION_MOVE);
                    }
                }
                break;
                default:
                    break;
            }
            // Always true, so the view keeps receiving the rest of the gesture.
            return true;
        }

        /**
         * This function runs the queue.
         */
        private void runQueue() {
            // Look for items in the queue
            if ((mUpdateQueue.size() > 0) || (mPriorityUpdateQueue.size() > 0)) {
                Runnable r = null;
                synchronized (mUpdateQueueLock) {
                    r = mPriorityUpdateQueue.poll();
                    if (r == null)
                        r = mUpdateQueue.poll();
                }
                // The job runs outside the lock so that other threads can keep posting while it
                // runs. One job is taken per call.
                if (r != null)
                    r.run();

                // Check if the queue is empty, and if so, send a notify to break the lock
                if (mPriorityUpdateQueue.size() == 0 && mUpdateQueue.size() == 0) {
                    synchronized (mNotifyEmpty) {
                        mNotifyEmpty.notifyAll();
                    }
                }
            }
        }

    }

    // Initialize view
    private void initView(Context context, AttributeSet attrs, int defStyle) {
        // The listener keeps mCurrentlyFocusedView up to date for handleFocusForEvent.
        getViewTreeObserver().addOnGlobalFocusChangeListener(this);

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private void handleFocusForEvent() {
        // Focus is taken only when it is elsewhere and not held by an IYIFocusHandler view, so
        // such views keep focus during engine input.
        if (!(mCurrentlyFocusedView == this) &&
             !(mCurrentlyFocusedView instanceof IYIFocusHandler)) {
            requestFocus();
        }
    }
    public enum EnginePriority {
        High,
        Normal
    }
    // Constants

    // Engine UI Touch/Mouse Event handling
    private static final int YI_KEY_DOWN = 0;
    /**
     * Passed to nativeOnKeyEvent as its action argument.
     */
    private static final int YI_KEY_UP = 1;
    private static final int YI_KEY_INPUT = 2;

    /**
     * Passed to nativeOnTouchEvent as its action argument.
     */
    private static final int YI_ACTION_DOWN = 0;
    private static final int YI_ACTION_UP = 1;
    private static final int YI_ACTION_MOVE = 2;

    // Native functions
    native void nativeOnTouchEvent(float x, float y, int pointerId, int action);
    native void nativeOnKeyEvent(int key, int unicodeChar, int action, boolean shift, boolean alt, boolean control, boolean meta);
    native boolean nativeEventTargetIsPlatformView(float x, float y);
}
