/*
 * Shows one step of a wizard as an activity whose result code tells the caller how the user left
 * it. The lifecycle onCreate builds a swipe detector and hands itself to a second onCreate that
 * reads the slide's timeout, background, text and position extras; subclasses then assign the
 * button views and call activeButtons. Buttons, Back and Enter keys, swipes and the optional
 * timeout all lead into the goTo methods. Those first notify the IWizardActionClick listener and
 * then, while mEndActivity is true, clear the pending timeout and finish mParent with code 2, 3, 4
 * or 5.
 */
package com.dalvato.activity_ex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.widget.SimpleGestureFilter;

// Base activity for a full screen wizard slide built from intent extras (background, text, timeout)
// with navigation buttons; the result code tells which navigation ended the slide.
public class WizardActivity extends Activity implements View.OnKeyListener, SimpleGestureFilter.SimpleGestureListener, IWizardActionClick {
	
	private static final String TAG 							= "WizardActivity - ";
	
	/**
	 * Result data passed to setResult with every result code; it stays null unless a subclass
	 * assigns it.
	 */
	protected Intent mIntentResult = null;
	/**
	 * When true, each goTo method finishes the slide after notifying the listener; when false it
	 * only notifies and the slide stays open.
	 */
	protected boolean mEndActivity = true;
	/**
	 * Activity whose resources resolve the extras and whose result is set and finished; on the
	 * default onCreate path it is this activity.
	 */
	private Activity mParent;	
	
	protected IWizardActionClick mIWizardActionClick;
	
	/**
	 * Both are created only when the intent carries a "timeout" extra, so every use checks
	 * mHandler for null first; clean() sets both back to null.
	 */
	protected Handler mHandler;
	protected TimeOutManager mProcessTimeOutManager;
	
	private SimpleGestureFilter mDetector;
	
	protected Drawable mBackground;
	
	protected String mText;
	protected String mIndexDisplay;
	protected String mNbSlide;
	
	protected View mButtonNext;
	protected View mButtonNext2;
	protected View mButtonNext3;
	protected View mButtonPrev;
	
	/**
	 * Delay in milliseconds, as given to postDelayed; zero or less means onResume never arms the
	 * timeout.
	 */
	private long mTimeOut;
	
	protected TVoxSyncAccount _voxSyncAccount = null;
	
	private ContactAccess mContactAccess;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "onCreate");
		
		mDetector = new SimpleGestureFilter(this, this);
		
		// Passing this as both parent and listener makes the slide drive itself and routes
		// navigation to this class's own onNextClick-style hooks.
		onCreate(this,this,getIntent(),savedInstanceState);
	}
	
	protected void onCreate(Activity a_Parent, IWizardActionClick a_IWizardActionClick, Intent a_Intent, Bundle savedInstanceState) {		
		
		if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "onCreate");
		
		mParent = a_Parent;
		mIWizardActionClick = a_IWizardActionClick;
		
		if (a_Intent != null) {
			Bundle l_bundle = a_Intent.getExtras();
			if (l_bundle != null) {
				if (l_bundle.containsKey("timeout")) {
					mHandler = new Handler();
					mProcessTimeOutManager = new TimeOutManager();
					mTimeOut = l_bundle.getLong("timeout");
				}
				
				if (l_bundle.containsKey("background")) {
					// The "background" and "text" extras are resource ids read as ints and
					// resolved through mParent, whereas "indexdisplay" and "nbslide" arrive as
					// ready-made strings.
					mBackground = mParent.getResources().getDrawable(l_bundle.getInt("background"));					
				}
				
				if (l_bundle.containsKey("text")) {
					mText = mParent.getResources().getString(l_bundle.getInt("text"));					
				}
				if (l_bundle.containsKey("indexdisplay")) {
					mIndexDisplay = l_bundle.getString("indexdisplay");					
				}
				if (l_bundle.containsKey("nbslide")) {
					mNbSlide = l_bundle.getString("nbslide");					
				}
			}
		}
	}	

	@Override
	protected void onPause() {
		if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "onPause");
		
		super.onPause();
        
        // Dropping the pending timeout while paused keeps it from finishing a slide the user can't
        // see; onResume posts it again.
        if (mHandler != null) {
			mHandler.removeCallbacks(mProcessTimeOutManager);
        }
	}

	@Override
	protected void onResume() {
		if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "onResume");
		
		super.onResume();
        
        if (mHandler != null && mProcessTimeOutManager != null && mTimeOut > 0) {
			// Removing first leaves a single pending callback, and the full delay restarts on each
			// resume: a 5000 ms timeout paused at 4000 ms still waits another 5000 ms after
			// returning.
			mHandler.removeCallbacks(mProcessTimeOutManager);
        	mHandler.postDelayed(mProcessTimeOutManager, mTimeOut);
        }
	}

	@Override
	protected void onDestroy() {
		if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "onDestroy");
		
		super.onDestroy();
		
		clean();
	}
	
	/**
	 * Must run after a subclass has assigned the button views; a button left null gets no
	 * listener, and each listener goes through its goTo method, so listener notification and
	 * mEndActivity both apply.
	 */
	public void activeButtons() {
		
		if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "activeButtons");

		if (mButtonNext!= null) {
			mButtonNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "NEXT1 Clicked");
					goToNext();
				}
			});
		}

		if (mButtonNext2!= null) {
			mButtonNext2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "NEXT2 Clicked");
					goToNext2();
				}
			});
		}
		if (mButtonNext3!= null) {
			mButtonNext3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "NEXT3 Clicked");
					goToNext3();
				}
			});
		}
		if (mButtonPrev!= null) {
			mButtonPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "PREV Clicked");
					goToPrev();
				}
			});
		}
	}	

	/**
	 * Once these are null, the checks in onPause and onResume keep the timeout from being armed
	 * again, which is why each finishing path calls this before setResult.
	 */
	protected void clean() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mProcessTimeOutManager);
			mHandler = null;
		}
		if (mProcessTimeOutManager != null) {
			mProcessTimeOutManager = null;
		}
	}
	
	protected void finishFactory() {
		// Activity.RESULT_FIRST_USER is 1, which stays apart from the codes 2 to 5 used by the
		// navigation methods.
		finishFactory(Activity.RESULT_FIRST_USER);
	}
	protected void finishFactory(int a_nResult) {
		
		if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "finishFactory " + a_nResult);
		
		clean();
		
		mParent.setResult(a_nResult, mIntentResult);
		
		mParent.finish();
	}
	
	private void next() {
		if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "do next");		
		clean();
		// Forward navigation reports 2, back reports 3, and the second and third forward choices
		// report 4 and 5.
		mParent.setResult(2, mIntentResult);
		mParent.finish();
	} 
	
	private void next2() {
		if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "do next2");		
		clean();
		mParent.setResult(4, mIntentResult);
		mParent.finish();
	} 
	private void next3() {
		if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "do next3");		
		clean();
		mParent.setResult(5, mIntentResult);
		mParent.finish();
	} 

	private void prev() {
		if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "do prev");		
		clean();
		
		mParent.setResult(3, mIntentResult);
		
		mParent.finish();
	}
	
	/**
	  * Set mEndActivity.
	  * @param a_EndActivity
	  */
	public void setEndActivity(boolean a_EndActivity) {
		mEndActivity = a_EndActivity;
	}	
	
	@Override
	public boolean onKeyDown(int a_KeyCode, KeyEvent a_KeyEvent) {
		boolean l_bRet = true;
		
		// Back counts only on its first press, not on auto-repeat, while Enter fires on every
		// repeat; both force mEndActivity on so the slide always finishes, and any other key
		// returns false without reaching the superclass handler.
		if ((a_KeyCode == KeyEvent.KEYCODE_BACK) && (a_KeyEvent.getRepeatCount() == 0)) {				
			setEndActivity(true);
			goToPrev();			
		} else if (a_KeyCode == KeyEvent.KEYCODE_ENTER) {
			setEndActivity(true);
			goToNext();
		} else l_bRet = false;

		return l_bRet;
	} 	
	
	protected ContactAccess getContactAccess() {
		// Created on first use with mParent and then reused for the life of the activity.
		if (mContactAccess == null) {
			mContactAccess = ContactAccessFactory.create(mParent);
		}
		return mContactAccess;
	}

	private class TimeOutManager implements Runnable {
		@Override
		public void run() {
			// The click goes through the listener set by activeButtons, so the IWizardActionClick
			// hook also runs; without a next button, next() finishes with code 2 directly,
			// skipping the hook and the mEndActivity check.
			if (mButtonNext != null) { 
				if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "TimeOutManager, do next");
				mButtonNext.performClick();		
			} else	next();
		}
	} 

	/**
	 * Empty hooks: on the default path this activity is its own listener, so subclasses override
	 * these to react before the slide finishes.
	 */
	@Override
	public void onNextClick() {
	}

	@Override
	public void onPrevClick() {
	}

	@Override
	public void onNext2Click() {
	}
	@Override
	public void onNext3Click() {
	}
	@Override
	public boolean onKey(View a_arg0, int a_KeyCode, KeyEvent a_KeyEvent) {
		return false;
	} 

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
        // Call onTouchEvent of SimpleGestureFilter class
		mDetector.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}

	@Override
	public void onSwipe(int direction) {

		// Direction codes come from SimpleGestureFilter: 3 goes forward, 4 goes back
		switch (direction) {
			case 3 : 
				if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "Swipe to Next");
				goToNext();
				break;

			case 4 : 
				if (AppConfig.DEBUG)Log.d(AppConfig.TAG_APP, TAG + "Swipe to Prev");
				goToPrev();
				break;

			// Any other direction is ignored.
			default :
				break;
		} 
 	}	

	@Override
	public void onDoubleTap() {
	}	

	protected void goToPrev() {
		// The listener runs before prev(), so it can still set mIntentResult before the result is
		// delivered.
		if (mIWizardActionClick != null) mIWizardActionClick.onPrevClick();
		if (mEndActivity) prev();
	}
	
	protected void goToNext() {
		if (mIWizardActionClick != null) mIWizardActionClick.onNextClick();
		if (mEndActivity) next();
	}
	protected void goToNext2() {
		if (mIWizardActionClick != null) mIWizardActionClick.onNext2Click();
		if (mEndActivity) next2();
	}	
	protected void goToNext3() {
		if (mIWizardActionClick != null) mIWizardActionClick.onNext3Click();
		if (mEndActivity) next3();
	}	
	
	
	/**
	 * Create and return TVoxSyncAccount, if not exist a creation will be done
	 * @return TVoxSyncAccount
	 */
	protected TVoxSyncAccount getAccount() {
		if (_voxSyncAccount == null) {
			// A new account is built only when no default is found, from SyncCoreServices' server
			// URLs and roaming and Wi-Fi settings, and registered with create; the field caches it
			// so later calls skip both steps.
			_voxSyncAccount = TVoxSyncAccount.getDefault(this,0);
			
			if (_voxSyncAccount == null) {
				_voxSyncAccount = new TVoxSyncAccount("", "", SyncCoreServices.getServerUrl(this),  SyncCoreServices.getServerUrlWifi(this), "",SyncCoreServices.syncWhileRoaming(this), SyncCoreServices.syncOverWifi(this),false);			
				_voxSyncAccount.create(this);
			}
			
		}
		return _voxSyncAccount;
	}	
	
}
