/*
 * Shows an image that the user can zoom by double tap or pinch and pan by drag or fling, while it
 * sits in a gallery. The gallery reports double taps and second-finger presses through the
 * MyGallery.IDoubleTapListener callbacks, and those open zoom mode by creating a fresh
 * GestureDetector and ScaleGestureDetector. While those detectors exist, onTouchEvent feeds them
 * every event. The shared scale state (mCurrentScaleFactor, mDoubleTapDirection) is updated by
 * pinches, double taps and onZoom. Zoom mode ends by nulling the detectors, either on a second
 * double tap inside zoom mode or when a gesture lifts below scale 1.
 */
package com.dalvato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.dalvato.app.AppConfig;

public class ImageViewTouch extends ImageViewTouchBase implements MyGallery.IDoubleTapListener
{
	private static final boolean DEBUG = (AppConfig.DEBUG & false);
	private static final String TAG = "ImageViewTouch - ";
	
	protected ITouchListener mTouchListener;
    protected ScaleListener mScaleListener;
	protected int mTouchSlop;
	/**
	 * Step added per double tap, set to a third of the max zoom whenever a bitmap is set.
	 */
	protected float mScaleFactor;
	/**
	 * 1 while double taps still step the zoom up, -1 once the next double tap should return to
	 * scale 1.
	 */
	protected int mDoubleTapDirection;
	protected GestureDetector mGestureDetector;
    protected ScaleGestureDetector mScaleDetector;
    protected DoubleTapGestureListener mDoubleTapGestureListener;
    /**
     * Base scale that pinch factors multiply; kept in step with the view's real scale outside a
     * pinch.
     */
    protected float mCurrentScaleFactor;
    protected View.OnTouchListener mSingleTapListener;

    /**
     * Lower clamp for pinch and double-tap targets; going slightly below 1 is allowed because
     * ACTION_UP snaps the image back to 1.
     */
    static final float MIN_ZOOM = 0.9f;

    public ImageViewTouch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void init()
    {
        super.init();
    	
		if(DEBUG) Log.d("CLONEPHONE", TAG + "init");

		mCurrentScaleFactor = 1f;
		mDoubleTapDirection = 1;        
    }
    
	@Override
	public void setImageRotateBitmapReset(RotateBitmap rotateBitmap, boolean reset)
	{
		super.setImageRotateBitmapReset(rotateBitmap, reset);
		if(DEBUG) Log.d("CLONEPHONE", TAG + "setImageRotateBitmapReset");
		mScaleFactor = getMaxZoom() / 3;
	}    
    
    @Override
	public boolean onTouchEvent(MotionEvent event)
    {
		boolean ret = false;
		if(mTouchListener != null)
		{
			// Registers this view with the touch listener again on every event, so double-tap
			// callbacks always reach it.
			mTouchListener.setDoubleTapListener(this);
		}
		if(mScaleDetector != null)
		{
    	    mScaleDetector.onTouchEvent(event);
    	    ret = true;
		}
		// The gesture detector only gets events when no pinch is in progress, so a two-finger
		// gesture is not also read as a scroll or fling. Both detectors are null outside zoom
		// mode, so then nothing is fed.
		if(mScaleDetector != null && !mScaleDetector.isInProgress())
		{
			if(mGestureDetector != null)
			{
				mGestureDetector.onTouchEvent(event);
			}
			ret = true;
		}
    	int action = event.getAction();
    	int eventaction = action & MotionEvent.ACTION_MASK;
    	switch(eventaction)
    	{
    		case MotionEvent.ACTION_UP:
	    		// A pinch that ended under 1 (down to MIN_ZOOM) is animated back to 1 and zoom
	    		// mode is left.
	    		if(getScale() < 1f)
				{
	    			zoomTo(1f, 50);
	    			closeZoomMode(event);
				}
	    		ret = true;
		    	break;
    	}
    	return ret;
    }
    
	@Override
	protected void onZoom(float scale)
	{
		super.onZoom(scale);
		// Mid-pinch, onScale owns mCurrentScaleFactor; this only syncs it after zooms from other
		// sources.
		if(mScaleDetector != null && !mScaleDetector.isInProgress())
		{
			mCurrentScaleFactor = scale;
		}
	}
	
	// Zoom level for a double tap: steps up while there is room below maxZoom, then goes back to 1
	protected float onDoubleTapPost(float scale, float maxZoom)
	{
		if(DEBUG) Log.d("CLONEPHONE", TAG + "onDoubleTapPost scale " + scale + " maxZoom " + maxZoom);
		// With maxZoom 3 the step is 1, so from scale 1 the target is 2 (1+2 ≤ 3). From 2, 2+2 >
		// 3, so the direction flips and the full max 3 is returned. The next call returns 1 and
		// resets the direction.
		if(mDoubleTapDirection == 1)
		{
			if((scale + (mScaleFactor * 2)) <= maxZoom)
			{
				maxZoom = scale + mScaleFactor;
			}
			else
			{
				mDoubleTapDirection = -1;
			}
		}
		else
		{
			mDoubleTapDirection = 1;
			maxZoom = 1f;
		}
		return maxZoom;
	}

	public void openZoomMode(MotionEvent event, boolean zoom)
    {
		if(DEBUG) Log.d("CLONEPHONE", TAG + "openZoomMode");
		if(zoom)
		{
			float scale = getScale();			

			if(DEBUG) Log.d("CLONEPHONE", TAG + "openZoomMode zoom scale " + scale);
			float retvalue = onDoubleTapPost(scale, getMaxZoom());
			if(DEBUG) Log.d("CLONEPHONE", TAG + "openZoomMode zoom retvalue targetScale " + retvalue);

			retvalue = Math.min(getMaxZoom(), Math.max(retvalue, MIN_ZOOM));
			
			mCurrentScaleFactor = retvalue;

			zoomTo(retvalue, event.getX(), event.getY(), 200);
			invalidate();
			
			if(DEBUG) Log.d("CLONEPHONE", TAG + "openZoomMode zoom targetScale " + retvalue);
		}
    	// The detectors are rebuilt on every call, even when zoom is false, and their presence is
    	// what marks zoom mode as open.
    	mDoubleTapGestureListener = new DoubleTapGestureListener();
    	mGestureDetector = new GestureDetector(getContext(), mDoubleTapGestureListener, null, true);	    	
        mScaleListener = new ScaleListener();
        mScaleDetector = new ScaleGestureDetector(getContext(), mScaleListener);
    }
	
	public void closeZoomMode(MotionEvent event)
    {
		if(DEBUG) Log.d("CLONEPHONE", TAG + "closeZoomMode");
		invalidate();
		mCurrentScaleFactor = 1f;
		mDoubleTapDirection = 1;
		mScaleListener = null;
		mScaleDetector = null;
		mDoubleTapGestureListener = null;
    	mGestureDetector = null;
    }
    
	public void setTouchListener(ITouchListener touchListener)
    {
    	mTouchListener = touchListener;
    }

	public void setSingleTapListener(View.OnTouchListener singleTapListener)
	{
		mSingleTapListener = singleTapListener;
	}

	@Override
	public void onDoubleTap(MotionEvent event)
	{
		if(mDoubleTapGestureListener != null)
		{
			mDoubleTapGestureListener.onDoubleTap(event);
		}
		else
		{
			openZoomMode(event, true);
		}
	}

	@Override
	public void onSecondaryDown(MotionEvent event)
	{
		// The detectors are created first and the same event is then replayed, so the new scale
		// detector sees the second finger go down.
		openZoomMode(event, false);
		onTouchEvent(event);
	}
	
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
		@Override
	    public boolean onScale(ScaleGestureDetector detector)
		{
			if(DEBUG) Log.d("CLONEPHONE", TAG + "onScale");
	        
			float diff = detector.getCurrentSpan() - detector.getPreviousSpan();
			// getScaleFactor is relative to the previous event, so the factors multiply up into
			// mCurrentScaleFactor across the gesture.
			float targetScale = mCurrentScaleFactor * detector.getScaleFactor();

			targetScale = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
			
			zoomTo(targetScale, detector.getFocusX(), detector.getFocusY());

			targetScale = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));

	        mCurrentScaleFactor = targetScale;
	        // After a pinch, the next double tap steps up again instead of resetting.
	        mDoubleTapDirection = 1;
	        invalidate();
	        return true;
	    }
    }
    
	class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		public boolean m_bDoubletapEvent = false;
		
		@Override
		public boolean onDoubleTap(MotionEvent event)
		{
			zoomTo(1f, event.getX(), event.getY(), 200);
			closeZoomMode(event);
	        return true;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			boolean ret = false;
			// Panning only happens for one finger, outside a pinch and when zoomed. The distances
			// are negated so the image follows the finger.
			if(e1 != null && e2 != null && e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1 && !mScaleDetector.isInProgress() && getScale() != 1f)
			{
				scrollBy(-distanceX, -distanceY);
				invalidate();
				ret = super.onScroll(e1, e2, distanceX, distanceY);
			}
			return ret;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			boolean ret = false;
			// Direction -1 means the last double tap reached max zoom. Only then does a fast fling
			// (over 800 on either axis) pan by half the drag distance, animated with 300.
			if(mDoubleTapDirection != 1)
			{
				if(e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1 && !mScaleDetector.isInProgress())
				{
					float diffX = e2.getX() - e1.getX();
					float diffY = e2.getY() - e1.getY();;
					if(Math.abs(velocityX) > 800 || Math.abs(velocityY) > 800)
					{
						scrollBy(diffX / 2, diffY / 2, 300);
						invalidate();
					}
					ret = super.onFling(e1, e2, velocityX, velocityY);
				}
			}
			else
			{
				ret = super.onFling(e1, e2, velocityX, velocityY);
			}
			return ret;
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			if(DEBUG) Log.d("CLONEPHONE", TAG + "onSingleTapUp");
			if(mSingleTapListener != null)
			{
				// Passes the tap on with this view as the source.
				mSingleTapListener.onTouch(ImageViewTouch.this, e);
			}
			return true;
		}
	}
}
