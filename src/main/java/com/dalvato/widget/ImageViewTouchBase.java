/*
 * Zoomable image view: setImageRotateBitmapReset builds the base matrix that fits the rotated
 * bitmap, or defers that to onLayout while the view has no width. Zoom and pan calls change only
 * the supplementary matrix, then apply base followed by supplementary through setImageMatrix and
 * call center to keep the image in bounds. The animated variants post Runnables on the view's
 * Handler that step the instant versions every FRAME_MS until the duration has passed.
 */
package com.dalvato.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fits its bitmap to the view and can then zoom it (up to getMaxZoom) about a
 * point and move it, at once or animated, keeping the image against the edges of the view.
 * The displayed matrix is the base matrix (bitmap fitted to the view) followed by the
 * supplementary matrix (the user's zoom and moves); getScale is the scale of the latter.
 */
public class ImageViewTouchBase extends ImageView {

	/** How far the bitmap can be zoomed beyond its own size */
	private static final float MAX_ZOOM_FACTOR = 4f;

	/** Time between two steps of an animated zoom or move */
	private static final long FRAME_MS = 16;

	protected Matrix mBaseMatrix = new Matrix();
	protected Matrix mSuppMatrix = new Matrix();
	/**
	 * Reused by every getImageViewMatrix call, which returns this same object, so its content
	 * changes with the next call.
	 */
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];
	protected RotateBitmap mBitmapDisplayed;
	protected float mMaxZoom = 1f;
	protected Handler mHandler = new Handler();
	/** The bitmap set before the view had a size: fitted on the next layout */
	private boolean mPendingReset;

	public ImageViewTouchBase(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
		init();
	}

	protected void init() {
		// The MATRIX scale type makes the view draw with the matrix given to setImageMatrix.
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * Shows a bitmap fitted to the view; with a_Reset the previous zoom and moves are dropped.
	 */
	public void setImageRotateBitmapReset(RotateBitmap a_Bitmap, boolean a_Reset) {
		mBitmapDisplayed = a_Bitmap;
		setImageBitmap(a_Bitmap != null ? a_Bitmap.getBitmap() : null);
		// Without a width the fit cannot be computed, so onLayout redoes this call later.
		if (getWidth() <= 0) {
			mPendingReset = true;
			return;
		}
		fitBitmap();
		if (a_Reset) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
		mMaxZoom = computeMaxZoom();
	}

	@Override
	protected void onLayout(boolean a_Changed, int a_Left, int a_Top, int a_Right, int a_Bottom) {
		super.onLayout(a_Changed, a_Left, a_Top, a_Right, a_Bottom);
		if (mPendingReset && getWidth() > 0) {
			mPendingReset = false;
			// The deferred call always drops the zoom and moves, whatever a_Reset was.
			setImageRotateBitmapReset(mBitmapDisplayed, true);
		}
	}

	public float getMaxZoom() {
		return mMaxZoom;
	}

	/**
	 * @return the zoom of the image, 1 when it fits the view
	 */
	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		// Read from the supplementary matrix only, so the base fit is left out.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/**
	 * Zooms about the centre of the view over a_DurationMs milliseconds.
	 */
	public void zoomTo(float a_Scale, float a_DurationMs) {
		zoomTo(a_Scale, getWidth() / 2f, getHeight() / 2f, a_DurationMs);
	}

	/**
	 * Zooms at once about the given point.
	 */
	public void zoomTo(float a_Scale, float a_CenterX, float a_CenterY) {
		float lScale = Math.min(a_Scale, mMaxZoom);
		// Relative factor: going from scale 2 to 3 posts a scale of 1.5 about the point.
		float lDelta = lScale / getScale();
		mSuppMatrix.postScale(lDelta, lDelta, a_CenterX, a_CenterY);
		setImageMatrix(getImageViewMatrix());
		center();
		onZoom(getScale());
	}

	/**
	 * Zooms about the given point, step by step over a_DurationMs milliseconds.
	 */
	public void zoomTo(final float a_Scale, final float a_CenterX, final float a_CenterY, final float a_DurationMs) {
		final float lStartScale = getScale();
		// Linear rate per millisecond: going from 1 to 3 over 200 ms gives 0.01.
		final float lIncrement = (a_Scale - lStartScale) / a_DurationMs;
		final long lStartTime = SystemClock.uptimeMillis();
		mHandler.post(new Runnable() {
			public void run() {
				float lElapsed = Math.min(a_DurationMs, SystemClock.uptimeMillis() - lStartTime);
				// Each step goes through the instant zoomTo, so the max-zoom cap and center apply
				// on every frame.
				zoomTo(lStartScale + lIncrement * lElapsed, a_CenterX, a_CenterY);
				if (lElapsed < a_DurationMs) {
					mHandler.postDelayed(this, FRAME_MS);
				}
			}
		});
	}

	/**
	 * Called after each zoom step with the new zoom.
	 */
	protected void onZoom(float a_Scale) {
		invalidate();
	}

	/**
	 * Moves the image at once, within the edges of the view.
	 */
	public void scrollBy(float a_Dx, float a_Dy) {
		mSuppMatrix.postTranslate(a_Dx, a_Dy);
		setImageMatrix(getImageViewMatrix());
		// center may take back part of a move that would leave a gap at an edge.
		center();
	}

	/**
	 * Moves the image step by step over a_DurationMs milliseconds.
	 */
	public void scrollBy(final float a_Dx, final float a_Dy, final float a_DurationMs) {
		final long lStartTime = SystemClock.uptimeMillis();
		mHandler.post(new Runnable() {
			// Distance already applied; each step adds only the difference, so the steps sum to
			// the full move: 100 pixels over 200 ms gives 25 at 50 ms, then 25 more at 100 ms.
			float mDoneX;
			float mDoneY;

			public void run() {
				float lElapsed = Math.min(a_DurationMs, SystemClock.uptimeMillis() - lStartTime);
				float lX = a_Dx * lElapsed / a_DurationMs;
				float lY = a_Dy * lElapsed / a_DurationMs;
				scrollBy(lX - mDoneX, lY - mDoneY);
				mDoneX = lX;
				mDoneY = lY;
				if (lElapsed < a_DurationMs) {
					mHandler.postDelayed(this, FRAME_MS);
				}
			}
		});
	}

	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/**
	 * Base matrix: the rotated bitmap scaled to fit the view, at most at its own size, centred.
	 */
	private void fitBitmap() {
		mBaseMatrix.reset();
		if (mBitmapDisplayed == null || mBitmapDisplayed.getBitmap() == null) {
			return;
		}
		float lViewWidth = getWidth();
		float lViewHeight = getHeight();
		float lWidth = mBitmapDisplayed.getWidth();
		float lHeight = mBitmapDisplayed.getHeight();
		// Capped at 1 so small bitmaps are not enlarged: a 2000x1000 bitmap in a 1000x1000 view
		// gives 0.5.
		float lScale = Math.min(Math.min(lViewWidth / lWidth, lViewHeight / lHeight), 1f);
		mBaseMatrix.postConcat(mBitmapDisplayed.getRotateMatrix());
		mBaseMatrix.postScale(lScale, lScale);
		// Centres the scaled bitmap: that example leaves 1000x500 and shifts it down by (1000 -
		// 500) / 2 = 250.
		mBaseMatrix.postTranslate((lViewWidth - lWidth * lScale) / 2f, (lViewHeight - lHeight * lScale) / 2f);
	}

	/**
	 * @return the zoom that shows the bitmap at MAX_ZOOM_FACTOR times its own size, at least 1
	 */
	private float computeMaxZoom() {
		if (mBitmapDisplayed == null || mBitmapDisplayed.getBitmap() == null || getWidth() <= 0) {
			return 1f;
		}
		// A 2000x1000 bitmap in a 1000x1000 view gives 2 times 4 = 8; a bitmap smaller than the
		// view gives 4.
		float lFactor = Math.max(1f, Math.max(mBitmapDisplayed.getWidth() / (float) getWidth(),
				mBitmapDisplayed.getHeight() / (float) getHeight())) * MAX_ZOOM_FACTOR;
		return Math.max(1f, lFactor);
	}

	/**
	 * Centres an image smaller than the view and keeps a larger one against its edges.
	 */
	protected void center() {
		if (mBitmapDisplayed == null || mBitmapDisplayed.getBitmap() == null) {
			return;
		}
		RectF lRect = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight());
		getImageViewMatrix().mapRect(lRect);
		float lDx = shift(lRect.left, lRect.right, getWidth());
		float lDy = shift(lRect.top, lRect.bottom, getHeight());
		if (lDx != 0 || lDy != 0) {
			mSuppMatrix.postTranslate(lDx, lDy);
			setImageMatrix(getImageViewMatrix());
		}
	}

	private static float shift(float a_Start, float a_End, float a_ViewSize) {
		float lSize = a_End - a_Start;
		if (lSize < a_ViewSize) {
			// Smaller than the view: centre it; a size of 500 in a 1000 view starting at 100
			// shifts by 150, to start at 250.
			return (a_ViewSize - lSize) / 2f - a_Start;
		}
		// Larger, with a gap at the start: pull the start edge to 0.
		if (a_Start > 0) {
			return -a_Start;
		}
		// Larger, with a gap at the end: push the end edge to the view's edge.
		if (a_End < a_ViewSize) {
			return a_ViewSize - a_End;
		}
		return 0;
	}
}
