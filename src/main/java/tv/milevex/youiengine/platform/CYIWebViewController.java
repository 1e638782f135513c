/*
 * Hosts an Android WebView for a native engine object identified by nativePointer. The constructor
 * builds the view on the UI thread and then reports it to native code from the engine queue. The
 * underscore methods move load, navigation, cache and authentication requests onto the UI thread.
 * The inner client turns WebView callbacks into native notifications, again posted to the engine
 * queue. Every notification first checks that nativePointer is not zero, so once
 * _releaseNativePointer zeroes it, notifications still queued are dropped.
 */
package tv.milevex.youiengine.platform;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.milevex.youiengine.CYIActivity;
import tv.milevex.youiengine.CYITextureView;

public class CYIWebViewController implements CYIActivity.LifecycleListener
{
    private static final String LOG_TAG = "CYIWebView";

    /**
     * Volatile because it is zeroed by _releaseNativePointer and read by runnables on the engine
     * queue; zero means the native side has released this controller.
     */
    private volatile long nativePointer;
    private CYIActivity mActivity;
    private WebView mWebView;

    /**
     * URL most recently reported as finished; cleared on every page start so that only a repeated
     * finish for the same page is suppressed.
     */
    private String mLastResponseUrl = "";
    private final CYIWebViewClient mWebViewClient = new CYIWebViewClient();

    /**
     * The listener is registered at once, but the WebView is created later on the UI thread, so
     * mWebView can be null until then and every method checks it.
     */
    public CYIWebViewController(CYIActivity activity, final long pointer)
    {
        nativePointer = pointer;
        mActivity = activity;
        mActivity.addLifecycleListener(this);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mWebView = new WebView(mActivity);
                mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // This already runs on the UI thread, so runOnUiThread runs the nested runnable
                // immediately, with mWebView already assigned.
                _setOverpullEnabled(false);

                // Hardware layers on API 23 and up, software layers below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                mWebView.setWebViewClient(mWebViewClient);

                WebSettings settings = mWebView.getSettings();

                // Enable JavaScript
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                // No cache is used, so every load is fetched from the network.
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                settings.setDomStorageEnabled(true); // Needed for localStorage
                settings.setUseWideViewPort(true);

                CYITextureView textureView = mActivity.getTextureView();
                // Native code is called from the engine thread, never from the UI thread; the
                // pointer check skips the call if the controller was released before this runnable
                // ran.
                textureView.postToEngineQueue(new Runnable() {
                    @Override
                    public void run() {
                        if (nativePointer != 0) {
                            nativeNotifyViewAvailable(pointer, mWebView);
                        }
                    }
                });
            }
        });
    }

    /**
     * pauseTimers pauses JavaScript timers for all WebViews in the process, not just this one;
     * onActivityResumed undoes both calls.
     */
    @Override
    public void onActivityPaused()
    {
        if (mWebView != null) {
            mWebView.onPause();
            mWebView.pauseTimers();
        }
    }

    @Override
    public void onActivityResumed()
    {
        if (mWebView != null) {
            mWebView.onResume();
            mWebView.resumeTimers();
        }
    }

    /**
     * Requests made before the view exists or after it is destroyed are dropped silently.
     */
    private void _loadUrl(final String url)
    {
        mActivity.runOnUiThread(new Runnable () {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadUrl(url);
                }
            }
        });
    }

    private void _loadFile(final String filePath)
    {
        mActivity.runOnUiThread(new Runnable () {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadUrl("file:///" + filePath);
                }
            }
        });
    }

    private void _loadHTML(final String html)
    {
        mActivity.runOnUiThread(new Runnable () {
            @Override
            public void run() {
                if (mWebView != null) {
                    // Both the base URL and the history URL are null, and the content is decoded
                    // as UTF-8.
                    mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                }
            }
        });
    }

    private void _navigateBack()
    {
        mActivity.runOnUiThread(new Runnable () {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.goBack();
                }
            }
        });
    }

    private void _navigateForward()
    {
        mActivity.runOnUiThread(new Runnable () {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.goForward();
                }
            }
        });
    }

    /**
     * Returns the flag cached by the client after the last finished or failed load, so any thread
     * can call it without touching the WebView.
     */
    private boolean _canNavigateBack()
    {
        return mWebViewClient.canNavigateBack();
    }

    private boolean _canNavigateForward()
    {
        return mWebViewClient.canNavigateForward();
    }

    private void _clearCache()
    {
        mActivity.runOnUiThread(new Runnable () {
            @Override
            public void run() {
                // The sync manager instance is created before cookies are cleared. Cookies are
                // cleared even if the view is already gone.
                CookieSyncManager.createInstance(mActivity);
                CookieManager.getInstance().removeAllCookie();

                if (mWebView != null) {
                    mWebView.clearCache(true);
                }
            }
        });
    }

    /**
     * Answers the pending HTTP auth request on the UI thread; it does nothing if no request is
     * pending.
     */
    private void _authenticate(final String username, final String password)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewClient.authenticate(username, password);
            }
        });
    }

    private void _cancelAuthentication()
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewClient.cancelAuthentication();
            }
        });
    }

    public void _setOverpullEnabled(final boolean isEnabled)
    {
        mActivity.runOnUiThread(new Runnable () {
            @Override
            public void run() {
                if (mWebView != null) {
                    int overScrollMode = isEnabled ? View.OVER_SCROLL_IF_CONTENT_SCROLLS : View.OVER_SCROLL_NEVER;
                    mWebView.setOverScrollMode(overScrollMode);
                }
            }
        });
    }

    /**
     * Unregisters and zeroes the pointer on the calling thread right away, so queued notifications
     * stop at once; the view itself is torn down later on the UI thread.
     */
    private void _releaseNativePointer()
    {
        mActivity.removeLifecycleListener(this);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    if (mWebView.getParent() instanceof ViewGroup) {
                        ((ViewGroup)mWebView.getParent()).removeView(mWebView);
                    }

                    // The view is detached from its parent and navigated to a blank page before
                    // destroy, and the field is nulled so later UI-thread calls skip it.
                    mWebView.loadUrl("about:blank");
                    mWebView.destroy();
                    mWebView = null;
                }
            }
        });
        nativePointer = 0;
    }

    /**
     * Holds the pending auth handler and cached navigation flags; its WebView callbacks run on the
     * UI thread.
     */
    private class CYIWebViewClient extends WebViewClient
    {

        /**
         * Set by onReceivedHttpAuthRequest and consumed exactly once by authenticate or
         * cancelAuthentication; null means no request is pending.
         */
        private HttpAuthHandler authHandler = null;
        /**
         * Makes onPageFinished report cancelled instead of finished for a load whose auth was
         * cancelled; reset on each page start.
         */
        private boolean bAuthenticationCancelled = false;
        /**
         * Atomic because the flags are written on the UI thread and read from whatever thread
         * calls the controller's query methods.
         */
        private AtomicBoolean mCanNavigateBack = new AtomicBoolean(false);
        private AtomicBoolean mCanNavigateForward = new AtomicBoolean(false);

        public void authenticate(String username, String password)
        {
            if (authHandler != null) {
                authHandler.proceed(username, password);
                authHandler = null;
            }
        }

        public void cancelAuthentication()
        {
            if (authHandler != null) {
                bAuthenticationCancelled = true;
                authHandler.cancel();
                authHandler = null;
            }
        }

        public boolean canNavigateBack() {
            return mCanNavigateBack.get();
        }

        public boolean canNavigateForward() {
            return mCanNavigateForward.get();
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon)
        {
            mLastResponseUrl = "";
            bAuthenticationCancelled = false;

            CYITextureView textureView = mActivity.getTextureView();
            textureView.postToEngineQueue(new Runnable() {
                @Override
                public void run() {
                    if (nativePointer != 0) {
                        nativeNotifyLoadingStarted(nativePointer, url);
                    }
                }
            });

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, final String url)
        {
            updateNavigationStatus(view);

            // A finish for the URL already reported is skipped; for example, after "a.html" is
            // reported, a second finish for "a.html" with no page start between them sends
            // nothing.
            if (!mLastResponseUrl.equals(url)) {
                if (bAuthenticationCancelled) {
                    CYITextureView textureView = mActivity.getTextureView();
                    textureView.postToEngineQueue(new Runnable() {
                        @Override
                        public void run() {
                        if (nativePointer != 0) {
                            nativeNotifyLoadingCancelled(nativePointer);
                        }
                        }
                    });
                } else {

                    CYITextureView textureView = mActivity.getTextureView();
                    textureView.postToEngineQueue(new Runnable() {
                        @Override
                        public void run() {
                        if (nativePointer != 0) {
                            nativeNotifyLoadingFinished(nativePointer);
                            // The URL is recorded on the engine thread, and only after the
                            // notification is delivered.
                            mLastResponseUrl = url;
                        }
                        }
                    });
                }
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, final String description, String failingUrl)
        {
            // Navigation flags are refreshed here too, so a failed load still updates back and
            // forward state before the description is sent to native code.
            updateNavigationStatus(view);

            CYITextureView textureView = mActivity.getTextureView();
            textureView.postToEngineQueue(new Runnable() {
                @Override
                public void run() {
                    if (nativePointer != 0) {
                        nativeNotifyLoadingErrorOccurred(nativePointer,description);
                    }
                }
            });

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Mail links are handed to another activity, and returning true stops the WebView from
            // loading them. If parsing fails or no activity matches, control falls through to
            // false, and the WebView handles the URL itself, as it does for every other URL.
            if (MailTo.isMailTo(url)) {
                try {
                    Intent send = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    view.getContext().startActivity(send);
                    return true;
                } catch (URISyntaxException e) {
                    Log.e(LOG_TAG, "Failed parse  MailTo URI: " + url + " is a malformed URI.");
                }  catch (ActivityNotFoundException e) {
                    Log.e(LOG_TAG, "Failed to find an activity to open MailTo URI:" + url + ".");
                }
            }
            return false;
        }

        /**
         * super is not called, so the request stays pending until authenticate or
         * cancelAuthentication; a newer request replaces the stored handler.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, final String host, final String realm)
        {
            authHandler = handler;

            CYITextureView textureView = mActivity.getTextureView();
            textureView.postToEngineQueue(new Runnable() {
                @Override
                public void run() {
                    if (nativePointer != 0) {
                        nativeNotifyAuthRequired(nativePointer, host, realm);
                    }
                }
            });
        }

        /**
         * Snapshots the view's history state into the atomic flags.
         */
        private void updateNavigationStatus(final WebView view)
        {
            mCanNavigateBack.set(view.canGoBack());
            mCanNavigateForward.set(view.canGoForward());
        }
    }

    /**
     * Each callback takes the native pointer captured when the notification was posted.
     */
    native void nativeNotifyLoadingStarted(long nativePointer, String url);
    native void nativeNotifyLoadingFinished(long nativePointer);
    native void nativeNotifyLoadingCancelled(long nativePointer);
    native void nativeNotifyLoadingErrorOccurred(long nativePointer, String description);
    native void nativeNotifyAuthRequired(long nativePointer, String hostname, String realm);
    native void nativeNotifyViewAvailable(long nativePointer, View view);
}
