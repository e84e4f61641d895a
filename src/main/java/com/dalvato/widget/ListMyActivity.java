/*
 * Hosts a set of MyActivity children inside one real Activity. Each child's root view sits side by
 * side in a HorizontalViewSwitcher, and the host forwards lifecycle, key, menu, dialog and
 * saved-state callbacks to the children. A subclass calls setup, whose addItems hook registers
 * children through addItem. IntentContentStrategy builds each child by reflection and appends it
 * to mListActivity, while addToContent appends the matching TabSpec and view. setCurrentTab keeps
 * mCurrentTab, mCurrentView and mCurrentActivity in step, and endScroll selects whichever page the
 * user scrolled to.
 */
package com.dalvato.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity hosts several sub-activities (see {@link MyActivity}). Their views are chained
 * in a {@link HorizontalViewSwitcher}, and the user switches between them with a horizontal scroll.
 * @see MyActivity
 * @see HorizontalViewSwitcher
 *
 */
public class ListMyActivity extends Activity implements
		HorizontalViewSwitcher.ScrollNotifier {

  private static final String TAG = "ListMyActivity - ";


	/**
	 * Created by setup and replaced by reloadChildrensView; null before setup and after onDestroy.
	 */
	protected HorizontalViewSwitcher mTabContent = null;
	
	/**
	 * Index i here and in mListActivity refers to the same child, because a TabSpec is added only
	 * when its child was created, and creating the child is what appends it to mListActivity.
	 */
	protected List<TabSpec> mTabSpecs = new ArrayList<TabSpec>( 5 );
	/**
	 * -1 means no tab is selected; setCurrentTab compares against it to skip reselecting the
	 * current tab.
	 */
	protected int mCurrentTab = -1;
	protected View mCurrentView = null;
	protected List<MyActivity> mListActivity = new ArrayList<MyActivity>( 5 );
	protected MyActivity mCurrentActivity = null;
	/**
	 * Null on a fresh start; setup uses it to restore the switcher, and newInstance passes it to
	 * each child's init.
	 */
	protected Bundle mSavedInstanceState;

	/**
	 * Used to notify child MyActivity about some global event.
	 *
	 */
	public interface IGlobalEvent{

	  /**
	   * Asks the child to focus on its search item.
	   */
		boolean focusOnSearch();
		/**
		 * Notify child when the view screen starts to scroll.
		 */
		void startScroll();
		/**
		 * Notify child when the view screen stops scrolling.
		 */
		void endScroll();
	}


	/**
	 * Used to represent a MyActivity.
	 *
	 */
  public class Item {

    /**
     * The associated label of this MyActivity.
     */
    public String mTag;
    /**
     * The class name of the MyActivity.
     */
    public String mActivity;
    /**
     * The MyActivity is selected or not.
     */
    public boolean mSelected;

    /**
     * The MyActivity parameter.
     */
    public String mParam;

    /**
     * Constructor for this class.
     * @param a_Tag
     *          The associated label of this MyActivity.
     * @param a_Activity
     *          The class name of the MyActivity.
     * @param a_Param
     *          Additional activity parameter.
     */
    public Item( String a_Tag, String a_Activity, String a_Param ){
      mTag = a_Tag;
      mActivity = a_Activity;
      mParam = a_Param;
    }
  }


	/**
	 * Creates one child from an Item and lazily hands out its root view; mActivity stays null when
	 * the class could not be instantiated.
	 */
	private class IntentContentStrategy {

    private final Item mItem;
    private MyActivity mActivity;
		private View mLaunchedView;

		private IntentContentStrategy( Item a_Item ) {

			mItem = a_Item;
			mActivity = newInstance();
		}

		public void clear(){
		  mLaunchedView = null;
		}

		/**
		 * The child's mRootView is cached on the first call, and later calls return that view
		 * until clear resets it. With a_CallResume true the child is marked active and resumed on
		 * every call, even when the view was already cached.
		 */
		public View getContentView( boolean a_CallResume ) {

			if (AppConfig.DEBUG) Log.v("CLONEPHONE", TAG + "getContentView");

			if ( mLaunchedView == null && mActivity != null ) {

			  if (AppConfig.DEBUG) Log.v("CLONEPHONE", TAG + "getContentView, init");

				//Take the root view of the sub-activity
			    mLaunchedView = mActivity.mRootView;
			    // A child that never set a root view yields null; otherwise the cast below
			    // requires the root to be a ViewGroup, and FOCUS_AFTER_DESCENDANTS lets its
			    // children take focus before it does.
			    if ( mLaunchedView != null ) {
            mLaunchedView.setFocusableInTouchMode( true );
            ((ViewGroup)mLaunchedView).setDescendantFocusability( ViewGroup.FOCUS_AFTER_DESCENDANTS );
			    }
			}
			if ( a_CallResume && mActivity != null ) {
        mActivity.mActive = true;
        mActivity.onResume();
			}
			return mLaunchedView;
		}

		/**
		 * Pauses the child only if its view was ever fetched, so a tab that was never shown is not
		 * paused.
		 */
		public void tabClosed() {
			if ( mLaunchedView != null ) {
        mActivity.mActive = false;
				mActivity.onPause();
			}
		}

		/**
		 * The named class needs a public no-argument constructor. A null or empty mParam selects
		 * the init without an Intent; otherwise the parameter travels as the "param" extra. The
		 * tag's hashCode becomes the child id, which later serves as its menu group id. On any of
		 * the three caught failures the error is logged only in debug builds and null is returned.
		 */
		private MyActivity newInstance() {
	    MyActivity l_Activity = null;
			try {
        l_Activity = (MyActivity)Class.forName( mItem.mActivity ).newInstance();
  			//Initialize the MyActivity.
        if ( mItem.mParam == null || mItem.mParam.length() == 0){
          l_Activity.init( mItem.mTag, mItem.mTag.hashCode(), ListMyActivity.this, mSavedInstanceState );
        }else{
          l_Activity.init( mItem.mTag, mItem.mTag.hashCode(), ListMyActivity.this, new Intent().putExtra( "param", mItem.mParam ), mSavedInstanceState );
        }
        // Appended only after init returns, which keeps mListActivity aligned with mTabSpecs.
        mListActivity.add( l_Activity );
      } catch ( IllegalAccessException e ) {
	      if (AppConfig.DEBUG)
	        Log.v("CLONEPHONE", "IllegalAccessException : ", e );
      } catch ( InstantiationException e ) {
	      if (AppConfig.DEBUG)
	        Log.v("CLONEPHONE", "InstantiationException : ", e );
      } catch ( ClassNotFoundException e ) {
	      if (AppConfig.DEBUG)
	        Log.v("CLONEPHONE", "ClassNotFoundException : ", e );
      }
			return l_Activity;
		}
	}

  /**
   * Pairs an Item with the strategy that built its child; constructing a TabSpec instantiates the
   * child immediately.
   */
  public class TabSpec{
    private Item mItem;
    private IntentContentStrategy mContentStrategy;

    private TabSpec( Context a_Context, Item a_Item ) throws ClassNotFoundException {
      mItem = a_Item;
      mContentStrategy = new IntentContentStrategy( mItem );
    }

    String getTag(){
      return mItem.mTag;
    }
  }

  @Override
  protected void onCreate( Bundle a_SavedInstanceState ) {
    if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onCreate");

    super.onCreate( a_SavedInstanceState );

    // Read later by setup and newInstance, so setup must run after this assignment for restored
    // state to reach the children.
    mSavedInstanceState = a_SavedInstanceState;
  }

  @Override
  protected void onPostCreate(Bundle icicle) {
    super.onPostCreate(icicle);

    //Notify children.
    for ( MyActivity l_Activity : mListActivity ) {
      l_Activity.onPostCreate( icicle );
    }
  }

  @Override
  protected void onResume() {
    if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onResume");


    super.onResume();

    // A finishing host is treated like having no current child, so tab 0 is selected and resumed
    // instead; if tab 0 is already current, setCurrentTab does nothing.
    if ( mCurrentActivity != null && !mCurrentActivity.isFinishing() ) {
      mCurrentActivity.mActive = true;
      mCurrentActivity.onResume();
    } else {
      setCurrentTab( 0, true );
    }
  }

  @Override
  protected void onPause() {
    if (AppConfig.DEBUG) Log.v("CLONEPHONE", TAG + "onPause");

    if ( mCurrentActivity != null ) {
      mCurrentActivity.mActive = false;
      mCurrentActivity.onPause();
    }

    super.onPause();
  }

  @Override
  protected void onStart() {
    if (AppConfig.DEBUG) Log.v("CLONEPHONE", TAG + "onStart");

    // The current child is started but left inactive; onResume sets mActive back to true.
    if ( mCurrentActivity != null ) {
      mCurrentActivity.mActive = false;
      mCurrentActivity.onStart();
    }

    super.onStart();
  }

  @Override
  protected void onStop() {
    if (AppConfig.DEBUG) Log.v("CLONEPHONE", TAG + "onStop");

    if ( mCurrentActivity != null ) {
      mCurrentActivity.mActive = false;
      mCurrentActivity.onStop();
    }

    super.onStop();
  }

  @Override
  protected void onDestroy() {
    if (AppConfig.DEBUG) Log.v("CLONEPHONE", TAG + "onDestroy");

    // Every child is destroyed, not only the current one, before the host drops its references.
    for ( MyActivity l_Activity : mListActivity ) {
      l_Activity.mActive = false;
      l_Activity.onDestroy();
    }

    mTabContent = null;
    mCurrentTab = -1;
    mCurrentView = null;
    mCurrentActivity = null;

    mTabSpecs.clear();
    mListActivity.clear();

    super.onDestroy();
  }

  @Override
  public void onContentChanged() {
    if (AppConfig.DEBUG) Log.v("CLONEPHONE", TAG + "onContentChanged");

    super.onContentChanged();
  }


  @Override
  public void onWindowFocusChanged( boolean a_HasFocus ) {
   super.onWindowFocusChanged( a_HasFocus );

   if ( mCurrentActivity != null ) {
     mCurrentActivity.onWindowFocusChanged( a_HasFocus );
   }
  }

  @Override
  public void onConfigurationChanged( Configuration newConfig ) {
    if (AppConfig.DEBUG) Log.v("CLONEPHONE", TAG + "onConfigurationChanged, orientation = " + getWindowManager().getDefaultDisplay().getOrientation());

    super.onConfigurationChanged( newConfig );
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    if (AppConfig.DEBUG) Log.v("CLONEPHONE", TAG + "onRestoreInstanceState");

    // A failure in the framework restore is logged and ignored, so the children and the switcher
    // still get their saved state.
    try{
      super.onRestoreInstanceState(state);
    }catch( Exception l_Ex ){
      Log.e( TAG, l_Ex.getMessage() );
    }

    for ( MyActivity l_Activity : mListActivity ) {
      l_Activity.onRestoreInstanceState(state);
    }

    // Reads back the switcher state that onSaveInstanceState stored under the same key.
    mTabContent.onRestoreInstanceState( state.getParcelable("tabContentL") );
  }

  @Override
  protected void onSaveInstanceState( Bundle a_OutState ) {
    if (AppConfig.DEBUG) Log.v("CLONEPHONE", TAG + "onSaveInstanceState");

    super.onSaveInstanceState( a_OutState );

    a_OutState.putParcelable( "tabContentL", mTabContent.onSaveInstanceState() );

    for ( MyActivity l_Activity : mListActivity ) {
      l_Activity.onSaveInstanceState( a_OutState );
    }
  }


  @Override
  protected void onActivityResult( int a_RequestCode, int a_ResultCode, Intent a_Data ) {
    // With no current child the result would have nowhere to go, so tab 0 is selected without
    // resuming; with no tabs at all the result is dropped.
    if ( mCurrentActivity == null ) {
      setCurrentTab( 0, false );
    }
    if ( mCurrentActivity != null ) {
      mCurrentActivity.onActivityResult( a_RequestCode, a_ResultCode, a_Data );
    }
  }

  @Override
  public boolean onKeyDown( int a_KeyCode, KeyEvent a_Event ) {
    // The current child sees the key first, and the host handles it only when the child returns
    // false.
    if ( ( mCurrentActivity != null ) && mCurrentActivity.onKeyDown( a_KeyCode, a_Event ) ) {
      return true;
    } else {
      return super.onKeyDown( a_KeyCode, a_Event );
    }
  }

  @Override
  public boolean dispatchKeyEvent ( KeyEvent a_Event ){
    if ( ( mCurrentActivity != null ) && mCurrentActivity.dispatchKeyEvent ( a_Event ) ) {
      return true;
    } else {
      return super.dispatchKeyEvent( a_Event );
    }
  }

  @Override
  protected Dialog onCreateDialog( int a_Id ) {
    return mCurrentActivity.onCreateDialog( a_Id );
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem a_Item) {
    return mCurrentActivity.onOptionsItemSelected( a_Item );
  }

  @Override
  public boolean onContextItemSelected( MenuItem a_Item ) {
    return mCurrentActivity.onContextItemSelected( a_Item );
  }

  @Override
  public boolean onCreateOptionsMenu( Menu a_Menu ) {
    if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onCreateOptionsMenu");

    // Before each child adds its items, the wrapper's group id is set to that child's id;
    // onPrepareOptionsMenu later uses that id to show or hide the group.
    MyMenu l_MyMenu = new MyMenu( a_Menu );
    for ( MyActivity l_Activity : mListActivity ) {
      l_MyMenu.setGroupId( l_Activity.mActivityId );
      l_Activity.onCreateOptionsMenu(  l_MyMenu  );
    }

    return super.onCreateOptionsMenu( a_Menu );
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu a_Menu) {
    if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onPrepareOptionsMenu");

    for ( MyActivity l_Activity : mListActivity ) {
      // Only active children have their group shown and prepared; an inactive ToolbarMyActivity is
      // still prepared while its group stays hidden.
      if(l_Activity.mActive){
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "onPrepareOptionsMenu, activity = " + l_Activity.mActivityTag);
        a_Menu.setGroupVisible( l_Activity.mActivityId , true );
        l_Activity.onPrepareOptionsMenu( a_Menu );
      }else{
        a_Menu.setGroupVisible( l_Activity.mActivityId , false );
        //Still in toolbar.
        if (l_Activity instanceof ToolbarMyActivity){
          l_Activity.onPrepareOptionsMenu( a_Menu );
        }
      }
    }

    return super.onPrepareOptionsMenu( a_Menu );
  }

  /**
   * Hook for subclasses to register children with addItem; setup calls it after the switcher
   * exists and before any tab is selected.
   */
  protected void addItems(){
  }

  /**
   * Must be called after onCreate. With saved state, the switcher restores its own position and no
   * tab is selected here. Otherwise tab a_Pos is selected without resuming its child, and an
   * out-of-range a_Pos leaves nothing selected until onResume picks tab 0.
   */
  public void setup( int a_Pos ) {
    mTabContent = new HorizontalViewSwitcher( this );
    mCurrentTab = -1;
    mCurrentView = null;
    setContentView( mTabContent, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
    mTabContent.setScrollNotifier( this );

    addItems();

    if ( mSavedInstanceState != null ) {
      if (AppConfig.DEBUG) Log.v("CLONEPHONE", TAG + "setup with RestoreInstanceState");

      mTabContent.onRestoreInstanceState( mSavedInstanceState.getParcelable("tabContentL") );
    } else {
      setCurrentTab( a_Pos, false );
    }
  }

  /**
   * Returns the created child, or null when its class could not be instantiated, in which case
   * neither a tab nor a view is added.
   */
  public MyActivity addItem( Item a_ItemContent  ){
    MyActivity l_Activity = null;
    TabSpec l_TabContent;

    try {
      l_TabContent = new TabSpec( this, a_ItemContent );
      if ( l_TabContent.mItem == null ) {
        throw new IllegalArgumentException( "you must specify a way to create the tab indicator." );
      }

      if ( l_TabContent.mContentStrategy == null ) {
        throw new IllegalArgumentException( "you must specify a way to create the tab content" );
      }

      if ( l_TabContent.mContentStrategy.mActivity != null ) {
        l_Activity = addToContent( l_TabContent );
      }

    } catch (ClassNotFoundException e) {
      if (AppConfig.DEBUG) Log.v("CLONEPHONE", "ClassNotFoundException : ", e);
    }

    return l_Activity;
  }


  @Override
  public void startScroll( int a_Pos ){
    if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "startScroll = " + a_Pos );

    // Only the child that is current when scrolling starts is told, and only if it implements
    // IGlobalEvent.
    if ( mCurrentActivity instanceof IGlobalEvent ) {
      ((IGlobalEvent)mCurrentActivity).startScroll();
    }
  }


  @Override
  public void endScroll( int a_Pos ){
    if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "endScroll");

    // The page the scroll settled on becomes the current tab and its child is resumed; this
    // happens first so that the new child is the one that receives endScroll.
    setCurrentTab( a_Pos, true );

    if ( mCurrentActivity instanceof IGlobalEvent ) {
      ((IGlobalEvent)mCurrentActivity).endScroll();
    }

  }


  /**
   * Adds the tab and its view without resuming the child; views join the switcher in the order
   * items are added, which matches the tab indices.
   */
  public MyActivity addToContent( TabSpec a_TabSpec ) {
    mTabSpecs.add( a_TabSpec );

    mTabContent.addView( a_TabSpec.mContentStrategy.getContentView( false ),
        new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );

    return a_TabSpec.mContentStrategy.mActivity;
  }


  /**
   * Replaces the switcher with a new one and re-adds every tab's view. Clearing each strategy
   * first forces getContentView to re-read the child's current mRootView, so a child that inflated
   * a new layout shows it. The selected tab, if any, is restored without resuming its child.
   */
  public void reloadChildrensView(){

    mTabContent.clear();
    mTabContent =  new HorizontalViewSwitcher( this );
    mTabContent.setScrollNotifier( this );

    setContentView( mTabContent, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );

    for ( TabSpec l_TabSpec : mTabSpecs ) {
      l_TabSpec.mContentStrategy.clear();
      View l_View = l_TabSpec.mContentStrategy.getContentView( false );
      mTabContent.addView( l_View, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
    }

    if ( mCurrentTab != -1 ) {
      mCurrentView = mTabSpecs.get( mCurrentTab ).mContentStrategy.getContentView( false );
      mTabContent.setCurrentView( mCurrentView );
    }

  }

  /**
   * Selects the tab without resuming it, then asks the switcher to show that screen; an
   * out-of-range index still reaches showCurrentScreen.
   */
  public void setCurrentScreen( int a_Index ){
    setCurrentTab( a_Index, false );
    mTabContent.showCurrentScreen( a_Index );
  }

  /**
   * Ignored when a_Index is outside 0..size-1 or is already current. Example: with three tabs and
   * tab 0 current, a_Index 2 pauses child 0, fetches view 2 (resuming child 2 when a_OnResume is
   * true) and makes it current. An a_Index of 3 or 0 changes nothing.
   */
  protected void setCurrentTab( int a_Index, boolean a_OnResume ) {
    if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "setCurrentTab - a_Index = " + a_Index +", mCurrentTab = " + mCurrentTab  );

    if ( ( a_Index >= 0 ) && ( a_Index < mTabSpecs.size() ) && ( a_Index != mCurrentTab ) ) {

      if ( mCurrentTab != -1 ) {
        mTabSpecs.get( mCurrentTab ).mContentStrategy.tabClosed();
      }

      mCurrentTab = a_Index;
      final TabSpec l_TabSpec = mTabSpecs.get( a_Index );

      mCurrentView = l_TabSpec.mContentStrategy.getContentView( a_OnResume );

      mCurrentActivity = mListActivity.get( a_Index );

      // A view with no parent, such as one not yet in the switcher, is added before it is made
      // current.
      if ( mCurrentView.getParent() == null ) {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "setCurrentTab - add to parent");

        mTabContent.addView( mCurrentView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
      }

      mTabContent.setCurrentView( mCurrentView );
    }
  }

}
