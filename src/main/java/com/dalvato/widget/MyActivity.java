package com.dalvato.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

/**
 * A MyActivity is a container that can host UI components.
 *
 */
public abstract class MyActivity implements View.OnCreateContextMenuListener {

  /**
   * A plain object, not a platform Activity. It is hosted by an Activity held in mContext, and
   * almost every call is forwarded to that host, so init must come first.
   */
  protected Intent mIntent;
  public Activity mContext;
  protected View mRootView;
  protected int mActivityId;
  public String mActivityTag;
  /**
   * Same values as Activity.RESULT_FIRST_USER and Activity.RESULT_OK.
   */
  public static final int RESULT_FIRST_USER = 1;
  public static final int RESULT_OK = -1;
  /**
   * Set by the host: true while this child is the shown, resumed page. The host uses it to decide
   * whose menu group is visible.
   */
  protected boolean mActive;
  
  /**
   * Initialize this MyActivity.
   * @param a_Tag
   *        The identity of the MyActivity.
   * @param a_Id
   *        The unique id of this activity.
   * @param a_Context
   *        The context.
   * @param a_Icicle
   *        A {@link Bundle} object.
   */
  public void init( String a_Tag, int a_Id, Activity a_Context, Bundle a_Icicle ){
    // With no intent, getIntent() returns null.
    init( a_Tag, a_Id, a_Context, null,  a_Icicle);
  }
  
  /**
   * Initialize this MyActivity.
   * @param a_Tag
   *          The identity of the MyActivity.
   * @param a_Id
   *          The unique id of this activity.
   * @param a_Context
   *          The context.
   * @param a_Intent
   *          The {@link Intent} to associate with this activity.
   * @param a_Icicle
   *          A {@link Bundle} object.
   */
  public void init( String a_Tag, int a_Id, Activity a_Context, Intent a_Intent, Bundle a_Icicle ){
    // Fields are set before onCreate so a subclass's onCreate can already use the host, the id and
    // getIntent().
    mContext = a_Context;
    mActivityId = a_Id;
    mIntent = a_Intent;
    mActivityTag = a_Tag;

    // The subclass's onCreate should call setContentView; the host takes mRootView right after
    // init.
    onCreate( a_Icicle );
  }
  
  /**
   * Tells whether the host activity is finishing.
   * @return true if the host activity is finishing or there is no host, false otherwise.
   */
  public boolean isFinishing(){
    // With no host the child counts as finishing, so ListMyActivity.onResume selects tab 0 instead
    // of resuming it.
    return ( mContext != null ? mContext.isFinishing() : true ) ;
  }
  
  /**
   * Return the state of this MyActivity.
   * @return true if active, false otherwise. 
   */
  public boolean isActive(){
    return mActive;
  }

  /**
   * Window features are not supported by a MyActivity.
   * @return always false.
   */
  public final boolean requestWindowFeature(int featureId) {
    return false;
  }
  
  /**
   * This callback method is called when the MyActivity is created.
   * @param icicle
   */
  protected void onCreate( Bundle icicle ) {
    
  }

  /**
   * This method is called from the host activity's onPostCreate.
   * @param icicle
   */
  protected void onPostCreate(Bundle icicle) {
  }

  /**
   * This callback method is called when the MyActivity become visible.
   */
  protected void onResume() {
    
  }

  /**
   * This method notify the MyActivity that it will be no longer visible.
   */
  protected void onPause() {

  }

  /**
   * This method notify the MyActivity that it will soon be visible.
   */
  protected void onStart() {

  }

  /**
   * This method notify the MyActivity that it will be no longer visible.
   */
  protected void onStop() {
    
  }

  /**
   * This method notify the MyActivity that it will be destroyed
   */
  protected void onDestroy() {
    // After this, getIntent() returns null and findViewById fails, since mRootView is gone.
    mIntent = null;
    mRootView = null;
    mActivityTag = null;
  }

  /**
   * This method notify the MyActivity the configuration has changed.
   * @param newConfig
   */
  public void onConfigurationChanged( Configuration newConfig ) {
  }

  /**
   * This method notify the MyActivity the focus window has changed.
   * @param a_HasFocus The new focus state.
   */
  public void onWindowFocusChanged( boolean a_HasFocus ) {
    
  }

  public void setContentView( int a_ResId ) {
    // Inflated with no parent; the host later attaches the view with FILL_PARENT in both
    // directions.
    mRootView = getLayoutInflater().inflate( a_ResId, null );
  }

  public View findViewById( int a_ResId ) {
    // Requires setContentView to have been called.
    return mRootView.findViewById( a_ResId );
  }

  protected void onActivityResult( int a_RequestCode, int a_ResultCode, Intent a_Data ){
    
  }
  
  public void startActivity( Intent a_Intent ){
    mContext.startActivity( a_Intent );
  }
  
  public void startActivityForResult( Intent a_Intent, int a_RequestCode ) {
    // The result returns through the host's onActivityResult, which forwards it only to the
    // current child.
    mContext.startActivityForResult( a_Intent, a_RequestCode );
  }

  public boolean onKeyDown( int a_KeyCode, KeyEvent a_Event ) {
    return false;
  }

  protected void onSaveInstanceState(Bundle icicle) {

  }

  protected void onRestoreInstanceState(Bundle icicle) {
    
  }
  
  protected Dialog onCreateDialog( int a_Id ) {
    return null;
  }
  
  public boolean dispatchKeyEvent( KeyEvent event ) {
    return false;
  }

  /**
   * The menu comes with its group id already set to mActivityId by the host.
   */
  public boolean onCreateOptionsMenu( MyMenu menu ) {
    return false;
  }

  /**
   * Called for the active child, and also for an inactive ToolbarMyActivity.
   */
  public boolean onPrepareOptionsMenu( Menu a_Menu ) {    
    return false;
  }

  public boolean onOptionsItemSelected( MenuItem a_Item ) {
    return false;
  }

  public boolean onContextItemSelected(MenuItem item) {
    return false;
  }

  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    
  }

  public Resources getResources() {
    return mContext.getResources();
  }

  public Object getSystemService( String name ) {
    return mContext.getSystemService( name );
  }

  public ContentResolver getContentResolver() {
    return mContext.getContentResolver();
  }

  public final String getString(int resId) {
    return mContext.getString( resId );
  }

  public final CharSequence getText(int resId) {
    return mContext.getText( resId );
  }

  public WindowManager getWindowManager() {
    return mContext.getWindowManager();
  }

  public LayoutInflater getLayoutInflater() {
    return mContext.getLayoutInflater();
  }

  public void unregisterReceiver(BroadcastReceiver a_Receiver) {
    mContext.unregisterReceiver( a_Receiver );
  }

  public Intent registerReceiver(BroadcastReceiver a_Receiver, IntentFilter a_Filter) {
    return mContext.registerReceiver( a_Receiver, a_Filter );
  }

  protected void onPrepareDialog(int a_Id, Dialog a_Dialog) {
    
  }

  public final void showDialog(int a_Id) {
    // The host asks only its current child's onCreateDialog for this id.
    mContext.showDialog( a_Id );
  }

  public final void dismissDialog(int a_Id) {
    mContext.dismissDialog( a_Id );
  }

  public final void removeDialog(int a_Id) {
    mContext.removeDialog( a_Id );
  }

  public Intent getIntent() {
    return mIntent;
  }
  
  public void lockScreen(boolean a_Lock)
  {
    // Only a ListMyActivity host with a created switcher is affected; with any other host this
    // does nothing.
    if ( mContext instanceof ListMyActivity ) {
      ((ListMyActivity)mContext).mTabContent.lockScreen( a_Lock );
    }
  }

  public void startManagingCursor(Cursor locals) {
    mContext.startManagingCursor( locals );
  }

}
