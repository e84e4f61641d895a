package com.dalvato.clonephone.firstuse.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvato.activity_ex.WizardActivity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.clonephone.AppUiConstants;
import com.dalvato.clonephone.CloneSetupActivity;
import com.dalvato.clonephone.HelpActivity;
import com.dalvato.clonephone.MainActivity;
import com.dalvato.clonephone.PreferenceManagerUi;
import com.dalvato.clonephone.WelcomeWizardFlowController;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;

import uk.co.ee.clonephone.R;

/**
 * Component to welcome first use user
 *
 */
public class WelcomeWizard extends WizardActivity implements
 					WelcomeWizardFlowController.IWelcomeFlowUI,
					View.OnClickListener {
	// //////////////////////////////////////////////////////////////////////////////
	// Data members
	/** Tag for traces */
	private static final String TAG = WelcomeWizard.class.getSimpleName()+" - " ;

	private int[] IconIds;
    public static final int FIRST_USE_EDU = 1;
    public static final int UPGRADE_EDU = 0;
    private int mCurrentMode ;
    private int mPlan;
	private WelcomeWizardFlowController mWelcomeWizardFlowController;
	private int mCurrentPosition = 0;
	private LinearLayout pageIndicator ;

    private static final int IF_USER_UPGRADED_FROM_LITE = (1 << 5);
    private static final int IF_ADD_PLAN_DETAILS = (1 << 6);
    /**
     * The order of this array is the slide order. The two flag ids (32 and 64) lie outside the 2,
     * 4, 8 and 16 bits read from the "setupcomplete" mask, so they never match a setup bit.
     * Example: plan 103 reached by upgrade from 101 shows all six slides, while plan 101 on first
     * use shows two.
     */
    private int[] ALLFEATUREIDS = {
    		IF_ADD_PLAN_DETAILS, 2,
    		IF_USER_UPGRADED_FROM_LITE, 4,
    		8, 16};
	// //////////////////////////////////////////////////////////////////////////////
	// Activity life cycle
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( AppConfig.DEBUG )
        	Log.d("CLONEPHONE", TAG + "onCreate") ;

        // Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Create the flow controller
		this.mWelcomeWizardFlowController = new WelcomeWizardFlowController(
				                this, savedInstanceState, this, this);
        // Reset the restoredone preference
        PreferenceManagerUi.setRestoreDonePreference(this, 3);

        // Must follow creation of the flow controller, which this call uses.
        storageRequest();

        // Set the current view and register textview and button event
        setContentView(R.layout.edu_walk_thru_wizard);
        boolean upgrade = getIntent().getBooleanExtra("upgrade", false);
        if( AppConfig.DEBUG )
        	Log.d("CLONEPHONE", TAG + "onCreate  is upgrade - " + upgrade) ;
        mCurrentMode = upgrade ? UPGRADE_EDU :FIRST_USE_EDU;
        ((TextView)findViewById(R.id.sectionTitleText)).setText(R.string.setup_clonephone);
        Button setUpButton=(Button)findViewById(R.id.one_button_main);
        setUpButton.setOnClickListener(this);
        ImageView tourImage = (ImageView) findViewById(R.id.welcome_tour);
    	tourImage.setOnClickListener(this);

		// Must be read before getIconIds, because slide selection in isFeatureEnable depends on
		// it. 101 is used when the preference is absent.
		this.mPlan = PreferencesManager.getInt(this, "Settings",
				"userClassCurrent", 101);
    	// A font failure is logged and the wizard still finishes building.
    	try {
			initFonts();
		} catch (Exception e) {
			Log.e("CLONEPHONE", TAG + " onCreate ", e);
		}

        // IconIds must be filled before loadImageview and loadIndicator, which index into it and
        // size from it.
        IconIds = getIconIds();
        loadImageview(mCurrentPosition);
        loadIndicator(mCurrentPosition);
        activeButtons();
        updateUI(mCurrentMode);
    }

    @Override
    protected void onDestroy() {
        // Notify the flow controller about activity destruction
    	this.mWelcomeWizardFlowController.onDestroy();
    	super.onDestroy();
    }

    /**
     * This function will send a storage request to TM.
     */
	private void storageRequest() {
           if( AppConfig.DEBUG )
               Log.d ("CLONEPHONE", TAG + "storageRequest") ;
           // Launch storage request
           this.mWelcomeWizardFlowController.storageRequestInit();
    }

    @Override
	public void onStorageRequestCompleted(boolean isAfterSync) {
        // Nothing waits for this. The wizard is fully built in onCreate regardless.
        if( AppConfig.DEBUG )
            Log.d ("CLONEPHONE", TAG + "onStorageRequestCompleted") ;
    }

	public void gotoCloneSetup() {
		if( AppConfig.DEBUG )
			Log.d ("CLONEPHONE", TAG + "gotoCloneSetup") ;
		finishFactory(6);
		Intent intent = new Intent(this, CloneSetupActivity.class);
		// The upgrade extra is passed on so the setup screen sees the same mode.
		boolean upgrade = getIntent().getBooleanExtra("upgrade", false);
		intent.putExtra("upgrade", upgrade);
		startActivity(intent);
	}

	private void gotoMain() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "gotoMain");
		Intent intent = new Intent(this, MainActivity.class).setAction("com.dalvato.clonephoneRETRIEVE_OCCUPIED_SPACE");
		startActivity(intent);
		finishFactory(6);
	}

	/**
	 * Builds drawables for the enabled slides in array order. Feature 2 is always enabled, so the
	 * result is never empty, which loadImageview(0) in onCreate depends on.
	 */
	private int[] getIconIds() {
		if( AppConfig.DEBUG )
			Log.d ("CLONEPHONE", TAG + "getIconIds") ;
		ArrayList<Integer> featureIds = new ArrayList<Integer>();

		for( int i = 0; i < ALLFEATUREIDS.length; i++){
			int featureId = ALLFEATUREIDS[i] ;
			if (featureId != -1 && isFeatureEnable(this, featureId)) {
				switch (featureId) {
				// A plan other than 101, 102 or 103 adds no slide here, even though this feature
				// is always enabled.
				case IF_ADD_PLAN_DETAILS:
					switch (this.mPlan) {
					case 101:
						featureIds.add(R.drawable.imageplaceholder_lite);
						break;
					case 102:
						featureIds.add(R.drawable.imageplaceholder_loaded);
						break;
					case 103:
						featureIds.add(R.drawable.imageplaceholder_fully_loaded);
						break;
					}
					break;
				case 2:
					featureIds.add(R.drawable.edu_clone_phone);
					break;

				case IF_USER_UPGRADED_FROM_LITE:
					featureIds.add(R.drawable.edu_more_storage);
					break;

				case 4:
					featureIds.add(R.drawable.edu_lock_and_wipe);
					break;

				case 8:
					featureIds.add(R.drawable.edu_find_your_phone);
					break;

				case 16:
					featureIds.add(R.drawable.edu_replacement);
					break;
				}
			}
		}
		if( AppConfig.DEBUG )
			Log.d ("CLONEPHONE", TAG + "getIconIds size - " + featureIds.size()) ;
		return MainActivity.convertIntegers(featureIds);
	}

	/**
	 * This used to Load the ImageView
	 *
	 * @param int position, the position of in coming Icon
	 */
	public void loadImageview(int position) {
		if (AppConfig.DEBUG)
			Log.d ("CLONEPHONE", TAG + "loadImageview");
		ImageView tourImage = (ImageView) findViewById(R.id.welcome_tour);
		tourImage.setImageDrawable(this.getResources().getDrawable(IconIds[position]));
	}

	/**
	 * This used to Load the indicator of images
	 *
	 * @param int position, the position of in coming Icon
	 */
	public void loadIndicator(int position) {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "loadIndicator") ;
		}
		int value = -1;
		if (IconIds != null)
			value = IconIds.length;
		pageIndicator = (LinearLayout)((RelativeLayout)this
		.findViewById(R.id.web_wizard)).findViewById(R.id.page_state_indicator);
		// Appends one dot per slide without removing existing children, so this is meant to run
		// once. A second call would double the dots.
		for (int i = 0; i < value; i++) {
			ImageView textView = (ImageView) this.getLayoutInflater().inflate(R.layout.textview, null);
			textView.setBackgroundResource(R.drawable.indicator_circle_off);
			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			mLayoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.signup_tc_padding_right), 0);
			pageIndicator.addView(textView, i, mLayoutParams);
		}
		pageIndicator(position);
	}

	/**
	 * This used to change the states of indicator
	 *
	 * @param int position, the position of in coming Icon
	 */
	public void pageIndicator(int position)	{
		// Exactly one dot is lit. A position past the last dot leaves all of them off.
		for (int i = 0; i < pageIndicator.getChildCount(); i++) {
			ImageView view = (ImageView) pageIndicator.getChildAt(i);
			if ( i == position) {
				view.setBackgroundResource(R.drawable.indicator_circle_on);
			} else {
			    view.setBackgroundResource(R.drawable.indicator_circle_off);
		    }
		}
	}

	/**
	 * This function helps to switch the visibility of a view
	 * with the platform fade in / fade out animations:
	 * View.GONE and View.INVISIBLE fade out, any other value fades in.
	 *
	 * @param v The view which visibility will be change using
	 * fade in / fade out anim.
	 * @param visibility the new visibility.
	 */
	public static void setVisibility(View v, int visibility) {
		// Returning early keeps an unchanged view from replaying a fade.
		if (v.getVisibility() == visibility)
			return; /* nothing to do */

		Animation anim = null;
		switch (visibility) {
		default:
			if (anim == null)
				anim = AnimationUtils
						.loadAnimation(v.getContext(), android.R.anim.fade_in);
			break;
		case View.INVISIBLE:
		case View.GONE:
			if (anim == null)
				anim = AnimationUtils.loadAnimation(v.getContext(),
						android.R.anim.fade_out);
			break;
		}

		v.startAnimation(anim);
		v.setVisibility(visibility);
	}

	@Override
	public void onPrevClick() {
		if( AppConfig.DEBUG )
			Log.d ("CLONEPHONE", TAG + "onPrevClick") ;
		startPreviousActivity();
	}

	/**
	 * Start the previous activity
	 */
	public void startPreviousActivity(){
		if( AppConfig.DEBUG )
			Log.d ("CLONEPHONE", TAG + "startPreviousActivity - mCurrentPosition  " + mCurrentPosition) ;
		// At the first slide the position is kept and only the end flag is cleared. There is no
		// wrap to the last slide.
		if (mCurrentPosition > 0) {
			mCurrentPosition--;
			setEndActivity(false);
			loadImageview(mCurrentPosition);
			pageIndicator(mCurrentPosition);
		}
		else if (mCurrentPosition == 0) {
			setEndActivity(false);
		}
	}

	@Override
	public void onNextClick() {
		if( AppConfig.DEBUG )
			Log.d ("CLONEPHONE", TAG + "onNextClick") ;
		startNextActivity();
	}

	/**
	 * Start the next activity
	 */
	public void startNextActivity() {
		// Stops on the last slide. Advancing past it does nothing.
		if (mCurrentPosition < IconIds.length-1) {
			mCurrentPosition++;
			setEndActivity(false);
			loadImageview(mCurrentPosition);
			pageIndicator(mCurrentPosition);
		}
	}

	/**
	 * Initialize Fonts
	 */
	private void initFonts() {

		Typeface typeface = AppResProxy.getFont(this, getString(R.string.font_ee_nobblee_bold));
		TextView sectionTitleText =(TextView)findViewById(R.id.sectionTitleText);
		sectionTitleText.setTypeface(typeface);

        TextView congratulationText = (TextView)findViewById(R.id.congratulation_label);
        congratulationText.setTypeface(typeface);

        Button setupButton=(Button)findViewById(R.id.one_button_main);
        setupButton.setTypeface(typeface);


        typeface = AppResProxy.getFont(this, getString(R.string.font_arial));

        TextView upgrade_text = (TextView)findViewById(R.id.upgrade_text);
        upgrade_text.setTypeface(typeface);
	}

    /**
     * Display the help activity.
     */
    @SuppressWarnings("unused")
	private void displayHelp() {
        // Activity UI Parameters
        startActivity(new Intent(this, HelpActivity.class));
    }

    /**
     * Launches browser activity for the estore
     */
    @SuppressWarnings("unused")
    private void displayGetMoreStorage() {
        final String url = getResources().getString(R.string.get_more_storage_url);
        if ((url != null) && (url.startsWith("http://") || url.startsWith("https://"))) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

	/**
	 * Update UI corresponding to passing mode
	 *
	 * @param int currentMode, the current mode of the UI
	 */
	private void updateUI(int currentMode) {
		View congratulationLayout = findViewById(R.id.congratulation_layout);
		Button setUpButton = (Button) findViewById(R.id.one_button_main);

		switch (currentMode) {
			case UPGRADE_EDU:
				congratulationLayout.setVisibility(View.VISIBLE);
				// The Done label appears only when allSetUpDone holds. onClick uses the same test
				// to choose the main screen over clone setup, so the label and the target agree.
				if (!allSetUpDone()) {
					setUpButton.setText(R.string.button_start);
				} else {
					setUpButton.setText(R.string.button_done);
				}
				break;

			case FIRST_USE_EDU:
				congratulationLayout.setVisibility(View.GONE);
				setUpButton.setText(R.string.start_clonephone);
				break;

			default:break;
		}
	}

	/**
	 * Used to check if the passed feature a_featureId is enabled
	 * for the current plan
	 *
	 * @param Context context, context.
	 * @param int a_featureId, id of feature whose state should be checked
	 *
	 * @return boolean True if the passed feature is enable, false otherwise
	 */
    public boolean isFeatureEnable(final Context context, final int a_featureId) {

    	if (AppConfig.DEBUG)
    		Log.d("CLONEPHONE", TAG + "isFeatureEnable a_featureId =  " + a_featureId);

    	boolean upgrade = getIntent().getBooleanExtra(
        		"upgrade", false);
    	if (upgrade){
        	// The upgrade flag is narrowed here. It stays true only when the intent asked for an
        	// upgrade and the stored earlier class is 101, which is also the default when the
        	// preference is unset. Example: upgrade extra true, UserClassEarlier 102 and plan 103
        	// hide the more-storage slide.
        	int UserClassEailier = PreferencesManager.getInt(this,
        			"Settings",
					"UserClassEarlier", 101);
        	upgrade = UserClassEailier == 101
        					? true : false;
        }
    	int plan = this.mPlan;
		boolean isEnable = false;
		switch (a_featureId) {
			case IF_ADD_PLAN_DETAILS: /*For Lite => ClonePhone for Paid => Clone + More storage*/
				isEnable = true;
				break;
			case 2:
				isEnable = true;
				break;
			case 4:
				isEnable = (102 == plan
						|| 103 == plan) ? true : false;
				break;
			case 8:
				isEnable = (102 == plan
						|| 103 == plan) ? true : false;
				break;
			case IF_USER_UPGRADED_FROM_LITE:
				isEnable = ((102 == plan || 103 == plan) && upgrade) ? true : false;
				break;
			case 16:
				isEnable = (103 == plan) ? true : false;
				break;
			default:
				break;
		}
        return isEnable;
    }
    /**
	 * To check if all setup has been done
	 *
	 * @return boolean True if all setup is done, false otherwise
	 */
	public boolean allSetUpDone(){
		if( AppConfig.DEBUG )
			Log.d ("CLONEPHONE", TAG + "allSetUpDone") ;
		// Only 2, 4 and 8 count toward "all set up". 16 is never required.
		int[] featureIds = { 2,
				4,
				8};
		boolean setupDone = true;
		for (int i = 0; i < featureIds.length; i++) {
			// This uses the AppUiConstants check, not this class's isFeatureEnable. Features that
			// check reports as disabled are skipped, so when none of the three is enabled the
			// result is true.
			if ( AppUiConstants.isFeatureEnable(this, featureIds[i]) ) {
				if( isFeatureSetupComplete(featureIds[i]) ) {
					setupDone = true;
				}
				else {
					setupDone = false;
					break;
				}
			}
		}
		return setupDone;
	}

	/**
	 * To check if setup of a passed feature  "a_featureId" has been done
	 *
	 * @param int a_featureId, id of feature whose setup status has to be check
	 *
	 * @return boolean True if setup of the passed feature  "a_featureId"
	 * 				   is done, false otherwise
	 */
	private boolean isFeatureSetupComplete(final int a_featureId){
		if( AppConfig.DEBUG )
			Log.d ("CLONEPHONE", TAG + "isFeatureSetupComplete a_featureId =  " + a_featureId) ;
		boolean setupcomplete = false;
		int setupcompleteby = PreferencesManager.getInt(this, "Settings",
				"setupcomplete" , 0);

		// Ids other than 2, 4, 8 and 16, including the two flag ids, always report incomplete.
		switch (a_featureId){
		case 2:
		case 4:
		case 8:
		case 16:
			// A stored -1 is rejected because, with every bit set, it would report every feature
			// complete. Example: a stored 6 means 2 and 4 are complete and 8 is not. The default 0
			// means none.
			if (setupcompleteby != -1 && (setupcompleteby & a_featureId) == a_featureId){
				if( AppConfig.DEBUG )
					Log.d ("CLONEPHONE", TAG + "isFeatureSetupComplete a_featureId =  " +
							a_featureId + "  true") ;
				setupcomplete = true;
			}
			break;

		default:
			break;
		}
		return setupcomplete;
	}

    @Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = true;
        // Only the first back event counts, and held-key repeats return false. On a later slide,
        // back steps back one slide.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) ) {
        	if (mCurrentPosition != 0){
	        	//cancel key
	        	setEndActivity(true);
	        	goToPrev();
	        	return handled;
	    	} else {
	    		// On the first slide the activity finishes and control falls through. Since the
	    		// key is not ENTER, false is returned.
	    		finish();//back out of this app
	    	}
		}
        // ENTER is always consumed and advances one slide.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
        	//received in handset
    		setEndActivity(true);
        	goToNext();
        } else {
            handled = false;
	    }
        return handled;
    }

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.one_button_main:
				if (allSetUpDone()) {
					gotoMain();
				} else
					gotoCloneSetup();
				break;

			default:
				break;
		}
	}

	@Override
	public void onStorageDataFetchedRemotely() {
	}

	@Override
	public void onExit(){
        if( AppConfig.DEBUG )
            Log.d ("CLONEPHONE", TAG + "onEXIT") ;

		finish();
		finishFactory(6);
		return;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode){
		// Any result for this request code resets the stored password when an account exists, then
		// exits.
		case 117:
				VoxAccount mAccount = VoxAccount.getVoxAccount(this);
				if (mAccount != null)
					mAccount.resetPassword();
				onExit();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

}
