/*
 * Hosts an Android view inside the engine and can mirror its drawing into a texture that the
 * native side owns. The constructor wraps the native texture handle in a SurfaceTexture and a
 * Surface, then on the UI thread adds a SnapshotContainer and registers itself with the activity.
 * When render-to-texture is on, the container's dispatchDraw paints its children into that Surface
 * and queues nativeTextureUpdated on the engine thread. The engine calls update to latch the frame
 * and to ask for a redraw only when a child is dirty. The underscore methods move their view work
 * onto the UI thread.
 */
package tv.milevex.youiengine.platform;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import tv.milevex.youiengine.CYIActivity;

public class CYIAndroidProxyView extends AbsoluteLayout
{
	private static final String LOG_TAG = "CYIAndroidProxyView";
	private CYIActivity activity;
	private long mNativePointer;
	private SnapshotContainer mContainer;

	/**
	 * The Platform-View to be proxied.
	 */
	private View mPlatformView;

	/**
	 * The surface-texture the proxy-container snapshot will be rendered to.
	 */
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurface;
	/**
	 * Guards mSurface and mSurfaceTexture, which _updateSurfaceTextureHandle replaces off the UI
	 * thread while dispatchDraw may be drawing into them.
	 */
	private final Object mSurfaceLock = new Object();
	private int mWidth = 0;
	private int mHeight = 0;

	private int mNativeTextureHandle;

	public CYIAndroidProxyView(CYIActivity activity, long viewNativePointer)
	{
		super(activity);
		this.activity = activity;
		mNativePointer = viewNativePointer;

		// The SurfaceTexture is bound to the native texture name, so frames posted to mSurface
		// land in the texture that the native side uses.
		mNativeTextureHandle = nativeGetTextureHandle(mNativePointer);
		mSurfaceTexture = new SurfaceTexture(mNativeTextureHandle);
		mSurface = new Surface(mSurfaceTexture);

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				CYIAndroidProxyView.this.setLayoutAnimation(null);

				CYIAndroidProxyView.this.mContainer = new SnapshotContainer(activity);
				CYIAndroidProxyView.this.mContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				CYIAndroidProxyView.this.addView(CYIAndroidProxyView.this.mContainer);
				activity.addPlatformView(CYIAndroidProxyView.this);
			}
		});
	}

	public void update()
	{
		try
		{
			// Latches the newest frame into the texture; any failure here is swallowed so that the
			// snapshot request below still runs.
			mSurfaceTexture.updateTexImage();
		}
		catch(Exception exception)
		{
		}
		mContainer.requestSnapshot();
	}

	private void releasePlatformView()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (CYIAndroidProxyView.this.mPlatformView != null)
				{
					CYIAndroidProxyView.this.mContainer.removeView(CYIAndroidProxyView.this.mPlatformView);
				}
				CYIAndroidProxyView.this.mPlatformView = null;
			}
		});
	}

	public class SnapshotContainer extends FrameLayout implements ViewTreeObserver.OnPreDrawListener
	{
		private boolean mbRenderToTexture = false;
		/**
		 * Set after each draw pass and consumed by the next onPreDraw, which uses it to tell a
		 * pre-draw that follows a draw from one that does not.
		 */
		private boolean mbDispatchedDraw = false;
		/**
		 * onPreDraw clears this when a draw was dispatched since the previous pre-draw and sets it
		 * otherwise; requestSnapshot only invalidates while it is set.
		 */
		private boolean mbChildViewDirty = false;

		SnapshotContainer(CYIActivity activity)
		{
			super(activity);
		}

		void setRenderToTexture(boolean shouldRenderToTexture)
		{
			mbRenderToTexture = shouldRenderToTexture;
		}

		void requestSnapshot()
		{
			if (mbRenderToTexture && mbChildViewDirty)
			{
				// postInvalidate can be called from any thread, which lets update run on the
				// engine thread.
				postInvalidate();
			}
		}

		@Override
		public void addView(View child)
		{
			// Listening on the child's tree observer lets onPreDraw follow the child's draw
			// passes.
			child.getViewTreeObserver().addOnPreDrawListener(this);
			super.addView(child);
		}

		@Override
		public void removeView(View child)
		{
			child.getViewTreeObserver().removeOnPreDrawListener(this);
			super.removeView(child);
		}

		@Override
		public boolean onPreDraw()
		{
			if (mbDispatchedDraw)
			{
				mbDispatchedDraw = false;
				mbChildViewDirty = false;
			}
			else
			{
				mbChildViewDirty = true;
			}
			return true;
		}

		protected void dispatchDraw(Canvas canvas)
		{
			if (mbRenderToTexture)
			{
				synchronized(mSurfaceLock)
				{
					Canvas surfaceCanvas;
					// On M and later with hardware acceleration, lockHardwareCanvas is used and
					// the canvas is filled white before the children are drawn over it.
					if (isHardwareAccelerated() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						surfaceCanvas = mSurface.lockHardwareCanvas();
						surfaceCanvas.drawColor(Color.WHITE);
					}
					else
					{
						surfaceCanvas = mSurface.lockCanvas(null);
					}
					// Each pass draws the children twice: into the texture surface here and onto
					// the window canvas below.
					super.dispatchDraw(surfaceCanvas);
					mSurface.unlockCanvasAndPost(surfaceCanvas);
				}
				// nativeTextureUpdated is queued on the engine thread only after the frame has
				// been posted to the surface.
				activity.getTextureView().postToEngineQueue(new Runnable()
				{
					public void run()
					{
						nativeTextureUpdated(mNativePointer);
					}
				});
			}
			super.dispatchDraw(canvas);
			mbDispatchedDraw = true;
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Every touch passing through this view is reported to native code first; the interception
		// decision is left to the base class.
		nativeOnTouchOccurred();
		return super.onInterceptTouchEvent(event);
	}

	native void nativeTextureUpdated(long nativePointer);

	native void nativeOnTouchOccurred();

	native int nativeGetTextureHandle(long nativePointer);

	/**
	 * Rebinds to a freshly fetched native texture handle, keeping the current size, then latches
	 * the frame and requests a snapshot through update.
	 */
	private void _updateSurfaceTextureHandle()
	{
		synchronized(mSurfaceLock)
		{
			mNativeTextureHandle = nativeGetTextureHandle(mNativePointer);
			mSurfaceTexture = new SurfaceTexture(mNativeTextureHandle);
			mSurface = new Surface(mSurfaceTexture);
			mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
		}
		update();
	}

	private void _setPlatformView(final View contents)
	{
		// releasePlatformView posts its removal first, and UI-thread tasks run in posting order,
		// so the old view is removed before the new one is added.
		releasePlatformView();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				CYIAndroidProxyView.this.mPlatformView = contents;
								CYIAndroidProxyView.this.mPlatformView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
								CYIAndroidProxyView.this.mContainer.addView(CYIAndroidProxyView.this.mPlatformView);
			}
		});
	}

	public void _setViewRectangle(int x, int y, final int w, final int h)
	{
		mWidth = w;
		mHeight = h;
		// The buffer size changes right away on the calling thread; the container's size and
		// position follow later on the UI thread.
		mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (w != CYIAndroidProxyView.this.mContainer.getWidth() || h != CYIAndroidProxyView.this.mContainer.getHeight())
				{
					// Layout params are replaced only when the size changed, so a position-only
					// move avoids a relayout; the translation then places the container at x, y.
					CYIAndroidProxyView.this.mContainer.setLayoutParams(new LayoutParams(w, h, 0, 0));
				}

				CYIAndroidProxyView.this.mContainer.setTranslationX(x);
				CYIAndroidProxyView.this.mContainer.setTranslationY(y);
			}
		});
	}

	public void _setVisibility(final boolean bVisible)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (CYIAndroidProxyView.this.mContainer != null)
				{
					CYIAndroidProxyView.this.mContainer.setVisibility(bVisible ? VISIBLE : GONE);
				}
			}
		});
	}

	public void _setBackgroundColor(final int color)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				CYIAndroidProxyView.this.mContainer.setBackgroundColor(color);
			}
		});
	}

	public void _cleanup()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				CYIAndroidProxyView.this.activity.removePlatformView(CYIAndroidProxyView.this);
			}
		});
	}

	public void _toggleTexturePresentation(final boolean shouldRenderToTexture)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (CYIAndroidProxyView.this.mContainer != null)
				{
					CYIAndroidProxyView.this.mContainer.setRenderToTexture(shouldRenderToTexture);
					// invalidate forces a draw pass so that texture output starts or stops
					// immediately rather than at the next child change.
					CYIAndroidProxyView.this.mContainer.invalidate();
				}
			}
		});
	}
}
