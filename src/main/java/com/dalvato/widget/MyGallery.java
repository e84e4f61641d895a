/*
 * Gallery that reports double taps to an IDoubleTapListener through a GestureDetector. Once a
 * second finger touches down, it hands the whole multi-touch sequence to that listener instead of
 * scrolling.
 */
package com.dalvato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MyGallery extends Gallery implements ITouchListener
{
    public interface IDoubleTapListener
    {
         public void onDoubleTap(MotionEvent e);
         
         public boolean onTouchEvent(MotionEvent event);
         
         public void onSecondaryDown(MotionEvent event);
    }
    
    protected IDoubleTapListener mDoubleTapListener;
    protected DoubleTapGestureListener mDoubleTapGestureListener = new DoubleTapGestureListener();
    /**
     * Field initialisers run after the superclass constructor, so getContext() is already set. The
     * null handler and the true flag make the detector ignore multi-touch events.
     */
    protected GestureDetector mGestureDetector = new GestureDetector(getContext(), mDoubleTapGestureListener, null, true);
    protected boolean mAssignEventToChild;
    
    public MyGallery(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public MyGallery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MyGallery(Context context)
    {
        super(context);
    }
    

    /**
     * The override marks this as ITouchListener's setter; a null argument turns off both
     * double-tap reports and multi-touch redirection.
     */
    @Override
    public void setDoubleTapListener(IDoubleTapListener a_DoubleTapListener)
    {
        mDoubleTapListener = a_DoubleTapListener;
    }

   
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Stays true while events are redirected, so the gallery is still offered the rest of the
        // gesture.
        boolean bRet = true;
        
        // A second finger down hands every following event to mDoubleTapListener until a pointer
        // goes up. This only happens when mDoubleTapListener has been set; otherwise the gallery
        // keeps the events.
        if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN
                && mDoubleTapListener != null)
        {
            mDoubleTapListener.onSecondaryDown(event);
            mAssignEventToChild = true;
        }
            
        if(mAssignEventToChild)
        {
            mDoubleTapListener.onTouchEvent(event);
            // The first finger lifted from a multi-touch gesture ends the redirection; the next
            // event goes back to the detector and the Gallery.
            if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
            {
                mAssignEventToChild = false;
            }
        }
        else
        {           
            mGestureDetector.onTouchEvent(event);
            // The detector sees each event before the Gallery does, so double taps are found while
            // normal scrolling still works.
            bRet = super.onTouchEvent(event);
        }
        
        return bRet;
    }

    
    private class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /*
         * (non-Javadoc)
         * 
         * @see android.view.GestureDetector.SimpleOnGestureListener#onDoubleTap(android.view.MotionEvent)
         */
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            if(mDoubleTapListener != null)
            {
                mDoubleTapListener.onDoubleTap(e);
            }
            // The listener's result is ignored; the base SimpleOnGestureListener result is
            // returned.
            return super.onDoubleTap(e);
        }
    }
}
