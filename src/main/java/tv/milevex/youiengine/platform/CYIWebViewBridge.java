/*
 * Lets native engine code drive an Android WebView placed over the app's layout. Native code calls
 * the package-private methods, and each of them posts its work to the UI thread. A load call
 * creates and configures the view if it is missing, _startWebView attaches it to the parent
 * layout, and _stopWebView detaches and destroys it. The shared client reports page start, finish
 * and error to native code as the URL plus an event ordinal. It also holds an HTTP auth request
 * until native code answers it. Back presses go back through the page history, or close the view
 * and post DISMISSED once there is nothing left to go back to.
 */
package tv.milevex.youiengine.platform;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

import tv.milevex.youiengine.CYIActivity;

public class CYIWebViewBridge
{
	private static final String LOG_TAG = "CYIWebViewBridge";

	private WebView mWebView;
	private ViewGroup mParentLayout;
	private CYIActivity mContext;
	/**
	 * URL that LOAD_FINISHED was last posted for. The empty string means nothing has finished
	 * since the latest page start.
	 */
	private String mLastResponseUrl = "";
	/**
	 * The same client is set on every WebView that initWebView creates, so a pending auth handler
	 * lives in this bridge rather than in any one view.
	 */
	private final CYIWebViewClient mWebViewClient = new CYIWebViewClient();

	private native void nativeSetLastRequestUrl(String url);
	private native void nativeSetup();
	private native boolean nativeIsWebViewVisible();
	private native void nativeAuthenticationRequired(String host, String realm);
	private native void nativePostWebViewMessageEvent(int webViewEvent);

	/**
	 * Only ordinals cross to native code (LOAD_STARTED 0, LOAD_FINISHED 1, LOAD_ERROR 2, DISMISSED
	 * 3), so reordering the constants changes the numbers native code receives.
	 */
	enum WebViewEvent
	{
		LOAD_STARTED,
		LOAD_FINISHED,
		LOAD_ERROR,
		DISMISSED
	}

	private class CYIWebViewClient extends WebViewClient
	{
		/**
		 * Handler for the pending HTTP auth request, or null when there is none. Each answer
		 * clears it, so a second authenticate or cancel does nothing.
		 */
		private HttpAuthHandler mAuthHandler = null;

		public void authenticate(String userName, String password)
		{
			if (mAuthHandler != null)
			{
				mAuthHandler.proceed(userName, password);
				mAuthHandler = null;
			}
		}

		public void cancelAuthentication()
		{
			if (mAuthHandler != null)
			{
				mAuthHandler.cancel();
				mAuthHandler = null;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Clearing this lets onPageFinished report the same URL again after a reload.
			mLastResponseUrl = "";
			// The URL is handed over before the event is posted, so native code can read it when
			// it handles the event.
			nativeSetLastRequestUrl(url);
			nativePostWebViewMessageEvent(WebViewEvent.LOAD_STARTED.ordinal());
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// LOAD_FINISHED is posted once per URL. A repeat finish for the same URL is ignored
			// until onPageStarted clears mLastResponseUrl.
			if(!mLastResponseUrl.equals(url))
			{
				mLastResponseUrl = url;
				nativeSetLastRequestUrl(url);
				nativePostWebViewMessageEvent(WebViewEvent.LOAD_FINISHED.ordinal());
			}
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// The failing URL replaces the last request URL, so native code can tell which load
			// the error belongs to.
			nativeSetLastRequestUrl(failingUrl);
			nativePostWebViewMessageEvent(WebViewEvent.LOAD_ERROR.ordinal());
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Only mailto links are sent to another app. Returning false for any other URL lets
			// the WebView load it itself.
			if (MailTo.isMailTo(url))
			{
				try
				{
					// Extract pertinent email information from the URL
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		            Context context = view.getContext();
		            context.startActivity(intent);
					return true;
				}
				catch (URISyntaxException e)
				{
					// After either failure, control falls through to return false and the WebView
					// tries to load the mailto URL itself.
					Log.e(LOG_TAG, "Failed parse  MailTo URI: " + url + " is a malformed URI.");
				}
				catch (ActivityNotFoundException e)
				{
					Log.e(LOG_TAG, "Failed to find an activity to open MailTo URI:" + url + ".");
				}
			}

		    return false;
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler authHandler, String host, String realm)
		{
			// The handler waits here until native code calls _authenticate or
			// _cancelAuthentication. A newer request overwrites an older one that was never
			// answered.
			mAuthHandler = authHandler;

			nativeAuthenticationRequired(host, realm);
		}
	};

	// Constructor
	public CYIWebViewBridge(CYIActivity context, ViewGroup root)
	{
		Log.d(LOG_TAG, "Constructing CYIWebViewBridge...");
		mParentLayout = root;
		mContext = context;
		// Only native setup happens here. The WebView is created lazily by the first _loadUrl or
		// _loadHtml.
		nativeSetup();
	}

	private void initWebView()
	{
		Log.d(LOG_TAG, "Initializing WebView...");

		// An existing view is reused, so repeated loads keep its history and settings.
		if (mWebView == null)
		{
			Log.d(LOG_TAG, "Creating WebView...");
			mWebView = new WebView(mContext)
			{
				public boolean onKeyUp(int keyCode, KeyEvent event)
				{
					// Picking up the back button press and returning back to the app
					// instead of going to the previous page
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						// Make sure the webview knows we're using the back key
						if (canGoBack())
						{
							// Back steps through page history first, and only closes the view when
							// there is no history left.
							goBack();
						}
						else
						{
							// Teardown runs before DISMISSED is posted, so native code sees the
							// view already gone.
							_stopWebView();
							nativePostWebViewMessageEvent(WebViewEvent.DISMISSED.ordinal());
						}

						// Returning true consumes the back key, so the activity does not also act
						// on it.
						return true;
					}
					return super.onKeyUp(keyCode, event);
				}
			};

			mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// pauseTimers in cleanupWebView pauses timers for all WebViews in the process, so a
			// new view must resume them or its JavaScript timers stay stopped.
			mWebView.onResume();
			mWebView.resumeTimers();

			WebSettings settings = mWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setDomStorageEnabled(true);
			settings.setUseWideViewPort(true);

			mWebView.setWebViewClient(mWebViewClient);

			// The view starts hidden. _startWebView sets its visibility from native state once it
			// is attached.
			mWebView.setVisibility(View.GONE);
		}
	}

	private void cleanupWebView()
	{
		Log.d(LOG_TAG, "Cleaning up WebView...");
		if (mWebView != null)
		{
			// The view is detached from the layout before destroy, because a WebView must not be
			// destroyed while it is still attached.
			mParentLayout.removeView(mWebView);
			mWebView.setVisibility(View.GONE);
			mWebView.setWebViewClient(null);
			mWebView.onPause();
			mWebView.pauseTimers();
			mWebView.destroy();
			// With the field null, the next load builds a fresh view, and show, hide and keyboard
			// hiding do nothing.
			mWebView = null;
		}
	}

	//------------------------------------------------------------------------
	//                              AUTHENTICATE
	//					   (only used for authentication dialog)
	//------------------------------------------------------------------------
	public void _authenticate(String userName, String password)
	{
		mWebViewClient.authenticate(userName, password);
	}

	//------------------------------------------------------------------------
	//                         CANCEL AUTHENTICATION
	//					   (only used for authentication dialog)
	//------------------------------------------------------------------------
	public void _cancelAuthentication()
	{
		mWebViewClient.cancelAuthentication();
	}

	//------------------------------------------------------------------------
	//                              START WEB VIEW
	//
	//------------------------------------------------------------------------
	void _startWebView()
	{
		Log.d(LOG_TAG, "Starting WebView...");
		mContext.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// This check keeps the same view from being added twice, which would throw because
				// a view can have only one parent.
				if (mParentLayout.indexOfChild(mWebView) < 0)
				{
					mParentLayout.addView(mWebView);
					mParentLayout.bringChildToFront(mWebView);

					// Visibility follows native state at attach time, so a show or hide requested
					// before attaching is kept.
					if (nativeIsWebViewVisible())
						mWebView.setVisibility(View.VISIBLE);
					else
						mWebView.setVisibility(View.GONE);
				}
			}
		});
	}

	//------------------------------------------------------------------------
	//                              STOP WEB VIEW
	//
	//------------------------------------------------------------------------
	void _stopWebView()
	{
		Log.d(LOG_TAG, "Stopping WebView...");
		mContext.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				cleanupWebView();
			}
		});
	}

	//------------------------------------------------------------------------
	//                              SHOW WEB VIEW
	//
	//------------------------------------------------------------------------
	void _showWebView()
	{
		mContext.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mWebView != null)
				{
					mWebView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	//------------------------------------------------------------------------
	//                              HIDE WEB VIEW
	//
	//------------------------------------------------------------------------
	void _hideWebView()
	{
		mContext.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mWebView != null)
				{
					mWebView.setVisibility(View.GONE);
				}
			}
		});
		_hideKeyboard();
	}

	//------------------------------------------------------------------------
	//                              LOAD URL
	//
	//------------------------------------------------------------------------
	void _loadUrl(final String url)
	{
		Log.d(LOG_TAG, "_loadUrl: " + url);
		mContext.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				initWebView();
				// initWebView runs first so a load also works after _stopWebView. The view stays
				// detached until _startWebView.
				mWebView.loadUrl(url);
			}
		});
	}

	//------------------------------------------------------------------------
	//                              LOAD HTML
	//
	//------------------------------------------------------------------------
	void _loadHtml(final String pageData)
	{
		mContext.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				initWebView();
				// With a null base URL and history URL, the page loads with no origin, and the
				// string is treated as UTF-8 HTML.
				mWebView.loadDataWithBaseURL(null, pageData, "text/html", "utf-8", null);
			}
		});
	}

	//------------------------------------------------------------------------
	//                              HIDE KEYBOARD
	//
	//------------------------------------------------------------------------
	private void _hideKeyboard()
	{
		if (mWebView != null)
		{
			InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Flag 0 hides the soft keyboard whichever way it was opened.
			imm.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);
		}
	}

	//------------------------------------------------------------------------
	//                              CLEAR DATA
	//
	//------------------------------------------------------------------------
	private void _clearData()
	{
		mContext.runOnUiThread(new Runnable()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void run()
			{
				// CookieSyncManager is created before cookies are touched, since older platform
				// versions need it before CookieManager is used.
				CookieSyncManager.createInstance(mContext);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				if(mWebView != null)
				{
					// Passing true clears the on-disk cache files as well as the in-memory cache.
					mWebView.clearCache(true);
				}
			}
		});
	}
}
