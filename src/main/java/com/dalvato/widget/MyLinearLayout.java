/*
 * LinearLayout that passes each size change to one registered ISizeChanged listener, before the
 * base class handles it.
 */
package com.dalvato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.dalvato.app.AppConfig;

/**
 * This class provides a LinearLayout view with a SizeChanged implementation
 *
 */
public class MyLinearLayout extends LinearLayout
{
    /***********************************************************
     * ISizeChanged interface
     ***********************************************************/
    public static interface ISizeChanged
    {
        public void onMyLinearLayoutSizeChanged (int w, int h, int oldw, int oldh);
    }
    
    /***********************************************************
     * Members
     ***********************************************************/
    private ISizeChanged mListener;
    
    /***********************************************************
     * CTORs
     ***********************************************************/
    /**
     * CTOR for Java
     */
    public MyLinearLayout(Context a_Context)
    {
        super(a_Context);
    }
    
    /**
     * CTOR for android to init from XML
     */
    public MyLinearLayout(Context a_Context, AttributeSet a_Attrs)
    {
        super(a_Context, a_Attrs);
    }
    
    /**
     * Only one listener is kept, so a second call replaces the first, and null stops the
     * callbacks.
     */
    public void setListener (ISizeChanged a_Listener)
    {
        mListener = a_Listener;        
    }
    
    /***********************************************************
     * Methods overwritten
     ***********************************************************/
    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        if(AppConfig.DEBUG) Log.v("CLONEPHONE", "MyLinearLayout - onSizeChanged, w = " + w + ", h = " + h + ", oldw = "
            + oldw + ", oldh =  " + oldh);
        
        if (mListener != null)
        {
            // Called before the base implementation, with the new width and height first and then
            // the old ones, in pixels.
            mListener.onMyLinearLayoutSizeChanged (w, h, oldw, oldh);
        }
        
        // Runs whether or not a listener is set, so the base LinearLayout size handling is kept.
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
