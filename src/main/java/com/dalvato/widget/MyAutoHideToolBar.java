/*
 * Floating tool bar that inflates a layout of MyTabItem buttons into itself, gives each button an
 * equal share of the screen width, adds itself centred horizontally to the given parent and starts
 * hidden. Button selections go to one OnAutoHideToolBarClickListener. show() makes the bar visible
 * and posts a runnable on mHandler that calls hide() after mHideAfterDelay ms. Each new show()
 * restarts that countdown. hide() and show() change visibility at once, with an alpha animation
 * only when _bUseFading is true.
 */
package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvato.app.AppConfig;

/**
 * 
 * Floating panel : root layout
 * 
 */
public class MyAutoHideToolBar extends LinearLayout implements MyTabItem.OnMyTabItemListener
{
    private static final String TAG = "MyAutoHideToolBar - "; 
    
    public interface OnAutoHideToolBarClickListener
    {
        public void onAutoHideToolBarClick(int a_id);
    };

    /**
     * Delay in milliseconds before the bar hides itself after show(); setHideAfterDelay only
     * accepts values above 500.
     */
    public int mHideAfterDelay = 5000;
    /**
     * Length in milliseconds of the alpha animation, used only when fading is on.
     */
    public int mDurationAnimation = 1000;

    protected MyTabItem _tabitems[];
    protected OnAutoHideToolBarClickListener _listener;
    /**
     * While false, fade() only switches visibility and plays no animation.
     */
    protected boolean _bUseFading = false;

    /**
     * Created on the first show() and reused afterwards, so removeCallbacks can find the same
     * instance that was posted.
     */
    Runnable mDismissOnScreenFloatingButtonBarRunnable;
    /**
     * Used only to post and cancel the dismiss runnable; a Handler built with no arguments runs it
     * on the looper of the thread that builds the bar.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // no message
        }
    };

    public MyAutoHideToolBar(Context a_context, ViewGroup Parent, int a_layoutId, int[] a_buttonsIds)
    {
        this(a_context, null, Parent, a_layoutId, a_buttonsIds);
    }

    public MyAutoHideToolBar(Context context, AttributeSet attrs, ViewGroup Parent, int a_layoutId, int[] a_buttonsIds)
    {
        super(context, attrs);

        setFocusable(false);

        if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "MyAutoHideToolBar()");
        
        // inflate the layout
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this makes the inflated views children of the bar, which the findViewById
        // calls below rely on.
        li.inflate(a_layoutId, this, true);

        WindowManager winManager = (WindowManager)(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = winManager.getDefaultDisplay().getWidth();

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        p.addRule(RelativeLayout.CENTER_HORIZONTAL);

        _tabitems = new MyTabItem[a_buttonsIds.length];
        for(int i = 0; i < a_buttonsIds.length; i++)
        {
            // Each id must name a MyTabItem inside the inflated layout; otherwise the cast fails
            // or the next line dereferences null.
            _tabitems[i] = (MyTabItem) findViewById(a_buttonsIds[i]);
            _tabitems[i].setMyTabItemListener(this);
            // Integer division drops the remainder: a 1080 px screen with 7 buttons gives 154 px
            // each, leaving 2 px unused.
            _tabitems[i].setWidth(screenWidth / a_buttonsIds.length);
        }
        
        if(Parent != null)
        {
            Parent.addView(this, p);
        }
        else
        {
            Log.e("CLONEPHONE", TAG + "MyAutoHideToolBar() root not defined in layout.");
        }

        // The bar starts GONE with no dismiss pending, since hide() never schedules anything.
        hide();
    }

    public void setFloatingButtonListener(OnAutoHideToolBarClickListener a_listener)
    {
        _listener = a_listener;
    }
    
    /*
     * Consumes every touch event so that it does not reach the views below the toolbar
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return true;
    }

    /**
     * 
     * @see com.dalvato.widget.MyTabItem.OnMyTabItemListener#onMyTabItemSelected(int,boolean)
     */
    @Override
    public void onMyTabItemSelected(int a_id, boolean a_Selected)
    {
        if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onMyTabItemSelected()");
        
        // Deselection events (a_Selected false) are not forwarded.
        if(null != _listener && a_Selected)
            _listener.onAutoHideToolBarClick(a_id);
    }

    public void toggleDisplay()
    {
        // INVISIBLE as well as GONE counts as hidden here, so either one leads to show().
        if(this.getVisibility() == View.VISIBLE)
        {
            hide();
        }
        else
        {
            show();
        }
    }

    public void show()
    {
        if(mDismissOnScreenFloatingButtonBarRunnable == null)
        {
            mDismissOnScreenFloatingButtonBarRunnable = new Runnable() {
                public void run()
                {
                    hide();
                }
            };
        }

        fade(View.VISIBLE, 0.0f, 1.0f);
        // Runs after the runnable is created above, because scheduling needs a non-null runnable.
        scheduleDismissOnScreenControls();
    }

    public void hide()
    {
        fade(View.GONE, 1.0f, 0.0f);
    }

    public void setHideAfterDelay(int a_iHideAfterDelay)
    {
        // Values of 500 or less are ignored and the previous delay is kept.
        if(a_iHideAfterDelay > 500)
        {
            mHideAfterDelay = a_iHideAfterDelay;
        }
    }

    public void setDurationAnimation(int a_iDurationAnimation)
    {
        if(a_iDurationAnimation > 0)
        {
            mDurationAnimation = a_iDurationAnimation;
        }
    }

    private void fade(int visibility, float startAlpha, float endAlpha)
    {
        if(_bUseFading)
        {
            Animation anim = new AlphaAnimation(startAlpha, endAlpha);
            anim.setDuration(mDurationAnimation);
            startAnimation(anim);
        }
        setVisibility(visibility);
    }

    private void scheduleDismissOnScreenControls()
    {
        // Removing the pending runnable first restarts the countdown: with a 5000 ms delay, show()
        // at 0 ms and again at 3000 ms hides the bar at 8000 ms, not at 5000 ms.
        mHandler.removeCallbacks(mDismissOnScreenFloatingButtonBarRunnable);
        mHandler.postDelayed(mDismissOnScreenFloatingButtonBarRunnable, mHideAfterDelay);
    }

}
