/*
 * Runs a step-by-step first-use setup wizard whose steps are read from an XML resource into a list
 * of component entries, each carrying a parameter map (feature bit, next, previous, skip, action).
 * initView fills one shared layout for the current step, or chains through onSkipButtonClick past
 * steps that should not be shown. The main button launches the step's action for a result, and
 * onActivityResult or the ReceiverObserver broadcasts then OR the step's feature bit into the
 * "setupcomplete" preference and advance mCurrentPosition. Once the position runs past the list,
 * initUiOnSetupComplete swaps to an acknowledgement layout that lists completed and outstanding
 * features and leads on to sync or MainActivity. The receiver is registered in onResume and
 * removed in onPause, so broadcasts only reach a resumed activity.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.activity_ex.ActivityParserConfig;
import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.phonebackup.tools.ErrorDisplayTool;
import com.dalvato.service.impl.AdminManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.location.BLocateManager;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;

import java.util.List;

import uk.co.ee.clonephone.R;

/**
 * The setup, previous and skip buttons all share this listener and are told apart by view id in
 * onClick.
 */
public class CloneSetupActivity extends Activity implements View.OnClickListener {
	private static final String TAG = CloneSetupActivity.class.getSimpleName() + " - "; //$NON-NLS-1$

	/**
	 * onSetupButtonClick starts each step's action with the step's _id as request code, so these
	 * three codes are the results of the steps whose ids are 0, 1 and 2.
	 */
	public static final int REQUEST_CODE_FIRST = 0;
	public static final int REQUEST_CODE_SECOND = 1;
	public static final int REQUEST_CODE_THIRD = 2;
	/**
	 * The first two values are used as request codes for the device admin screen and the password
	 * screen; RESULT_NOT_SETUP is a result code that the third step accepts as well as RESULT_OK.
	 */
	public static final int RESULT_ACTIVE_ADMINISTRATION = 102;
	public static final int RESULT_PASSWORD_SET = 103;
	public static final int RESULT_NOT_SETUP = 104;
	public static final int REQUEST_CODE_SETUP_COMPLETE = 101;
	/**
	 * Request codes for PopupActivity; the first opens wireless settings on OK, the second
	 * finishes this activity whatever the result, and the third clears the account and returns to
	 * login.
	 */
	static final int REQUEST_CODE_NO_NETWORK_WITH_SETTINGS = 22111;
	static final int REQUEST_CODE_NO_NETWORK = 22112;
	static final int REQUEST_CODE_BAD_AUTHENTICATION = 22113;

	/**
	 * Preference key under "Settings" for the passcode returned by SetpasswordActivity; the second
	 * step's result reads it back and passes it to AdminManager.setLockAndWipe.
	 */
	public static final String PREFS_USER_PINCODE = "user_pincode";

	/**
	 * Keys into each step's _parameters map: PREV_ID and SKIP_ID name step indexes, NEXT_ID the
	 * step after a success, FEATURE_ID a feature bit and NEXT_ACTION an intent action. For skip
	 * and next, an absent key or "-1" means position + 1.
	 */
	public static final String PREV_ID = "prevId";
	public static final String NEXT_ID = "nextId";
	public static final String FEATURE_ID = "featureId";
	public static final String NEXT_ACTION = "nextAction";
	public static final String SKIP_ID = "skipId";

	/**
	 * Feature names are joined with SEPERATOR_COMMA, then the last comma is swapped for
	 * SEPERATOR_AND, turning "a, b, c" into "a, b and c".
	 */
	public static final String SEPERATOR_COMMA = ", ";
	public static final String SEPERATOR_AND = " and ";

	/**
	 * Doubles as the lower bound in every position range check and as the value written into the
	 * next step's PREV_ID after a success, which hides the previous link.
	 */
	public static final String DEFAULT_PREV_ID = "-1";

	/**
	 * Index into mActivityClasses; it may run past the end of the list, which is read as "setup
	 * finished".
	 */
	private int mCurrentPosition = 0;
	// Keeps Tracks of all setups Completed
	private int mSetUpComplete = 0;
	/**
	 * Taken from the FEATURE_ID intent extra; -1 runs the whole wizard, while any other value
	 * shows only that feature's step without previous or skip links.
	 */
	private int mFeatureId = -1;
	/**
	 * True while a step's action is running; it is saved across recreation so onCreate does not
	 * redraw the step before the pending result arrives.
	 */
	private boolean mWaitingForResult = false;
	/**
	 * The step entry whose parameters the result handlers and the receiver read to pick the next
	 * step and the feature bit; callers set it before calling initView.
	 */
	private ActivityParserConfig.TActivityComponentClass mCurrentActivity;
	/**
	 * Parsed steps in file order. Position and _id are both used as indexes into it and into the
	 * resource arrays below, so the ids in the XML must match list order.
	 */
	private List<ActivityParserConfig.TActivityComponentClass> mActivityClasses;
	/**
	 * Set only when the first step returns a non-empty database id array; it is read on
	 * acknowledgement and on REQUEST_CODE_SETUP_COMPLETE to start the sync.
	 */
	private SyncInf mSyncInf;
	private View mWaitAnimation;
	
	/**
	 * Parallel resource tables indexed by step id; entry n of each array belongs to step n of the
	 * config.
	 */
	public static final int[] TitleIds = { R.string.setup_clonephone,
			R.string.setup_lock_wipe, R.string.setup_phone_locator };
	public static final int[] IconIds = { R.drawable.placeholder_clone_phone,
			R.drawable.placeholder_lock_and_wipe,
			R.drawable.placeholder_find_my_phone };
	public static final int[] DescriptionIds = {
			R.string.setup_clonephone_description,
			R.string.setup_lock_wipe_description,
			R.string.setup_phone_locator_description };

	public static final int[] ButtonIds = { R.string.setup_clonephone_button,
			R.string.setup_lock_wipe_button, R.string.setup_phone_locator_button };

	/**
	 * Guards registerReceiver and unregisterReceiver so repeated onResume or onPause calls
	 * register or remove the receiver only once.
	 */
	private boolean mRegistered;
	private ReceiverObserver mReceiverObserver;

	public static final String STATE_WAITING_FOR_RESULT = "STATE_WAITING_FOR_RESULT";
	public static final String STATE_CURRENT_POSITION = "STATE_CURRENT_POSITION";
	

	/**
	 * When a step's NEXT_ACTION equals this value it is handled inline (SIM, network and admin
	 * checks) instead of being started as an intent.
	 */
	protected static final String ACTION_SET_ADMIN = "uk.co.ee.clonephone.service.impl.AdminManager.setAdmin";
	/**
	 * This action is the only one that gets a network check before it is launched.
	 */
	protected static final String ACTION_SET_LOCATE = "uk.co.ee.clonephone.AppUiConstants.LOCATE";

	/**
	 * Holds the selection returned by the first step until it is passed to CloneSetupDoneActivity
	 * or startSync; it is also written to the saved instance state.
	 */
	private class SyncInf {
		String[] mPhotoIds;
		String[] mVideoIds;
		String mSyncMainType;
		boolean mExcludePhotos;
		boolean mExcludeVideos;
		int[] mdbids;
		int[] msyncModes;
		boolean isOverQuotaReached;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onCreate"); //$NON-NLS-1$
		// -1 selects the default factory XML.
		mActivityClasses = loadConfig(-1);
		// A window feature must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clone_setup);
        ((TextView) findViewById(R.id.sectionTitleText))
        .setText(R.string.setup_clonephone);
		mWaitAnimation = (View) findViewById(R.id.wait_animation);
		// Font loading failures are only logged, so setup still opens with default fonts.
		try {
			initFonts();
		} catch (Exception e) {
			Log.e("CLONEPHONE", TAG + " onCreate ", e);
		}
		// The step layout is shown and the acknowledgement layout hidden; initUiOnSetupComplete
		// reverses this.
		View clone_setup_layout_1 = (View) findViewById(R.id.clone_setup_layout_1);
		clone_setup_layout_1.setVisibility(View.VISIBLE);
		View clone_setup_layout_2 = (View) findViewById(R.id.clone_setup_layout_2);
		clone_setup_layout_2.setVisibility(View.GONE);
		mFeatureId = getIntent().getIntExtra(FEATURE_ID, -1);
		// Starts from the stored bitmask so features completed in earlier runs stay set when new
		// bits are ORed in and saved.
		mSetUpComplete = PreferencesManager.getInt(this,
				"Settings", "setupcomplete", 0);
		// Read here as well as in onRestoreInstanceState, because that callback runs after
		// onCreate and the position is needed now to pick the view.
		if (savedInstanceState != null) {
			mWaitingForResult = savedInstanceState
					.getBoolean(STATE_WAITING_FOR_RESULT);
			mCurrentPosition = savedInstanceState.getInt(STATE_CURRENT_POSITION);
		}
		// A saved position past the end means every step was already passed, so the
		// acknowledgement screen is shown directly.
		if (mCurrentPosition >= mActivityClasses.size()) {
			onSetupComplete();
		} else {
			if (mActivityClasses != null) {
				mCurrentActivity = mActivityClasses.get(mCurrentPosition);
				// While waiting, the step is not drawn here; the arriving result either redraws it
				// or moves on.
				if (!mWaitingForResult)
					initView(Integer.valueOf(mCurrentActivity._id));
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onResume"); //$NON-NLS-1$
		registerReceiver();
	}

	@Override
	protected void onPause() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onPause"); //$NON-NLS-1$
		super.onPause();
		unregisterReceiver();
	}

	@Override
	protected void onDestroy() {
		freezeUI(false);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Listens for AdminManager broadcasts; from Android 13 the receiver is marked not exported,
	 * and on older versions senders must hold the internal broadcast permission.
	 */
	private void registerReceiver() {
		if (!mRegistered) {
			mReceiverObserver = new ReceiverObserver();
			IntentFilter lFilter = new IntentFilter(
					"uk.co.ee.clonephone.service.impl.AdminManager.setAdminStatus");
			lFilter.addAction("uk.co.ee.clonephone.service.impl.AdminManager.activateLockAndWipeFeatures");
			lFilter.addAction("uk.co.ee.clonephone.service.impl.AdminManager.ACTION_CHECK_UPDATE_LOCK_WIPE_DONE");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mReceiverObserver, lFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mReceiverObserver, lFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
			}
			mRegistered = true;
		}
	}

	/**
	 * Called from onPause, so broadcasts sent while the activity is paused are not delivered here.
	 */
	private void unregisterReceiver() {
		if (mRegistered) {
			if (mReceiverObserver != null) {
				unregisterReceiver(mReceiverObserver);
				mReceiverObserver = null;
			}
			mRegistered = false;
		}
	}

	/**
	 * Parses the given XML resource, or the default factory file when passed -1, and returns its
	 * component list.
	 */
	private List<ActivityParserConfig.TActivityComponentClass> loadConfig(int a_RessourceId) {
	    if (AppConfig.DEBUG)
	        Log.d("CLONEPHONE", TAG + "loadconfig"); //$NON-NLS-1$
		ActivityParserConfig parserConfig = new ActivityParserConfig();
		if (a_RessourceId != -1) {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "loadconfig: use a specific file"); //$NON-NLS-1$
			parserConfig.loadAndParse(getResources(), a_RessourceId);
		} else {
			parserConfig.loadAndParse(getResources(), R.xml.clonesetup_factory);
		}
		return parserConfig.getServiceComponents();
	}

    /**
     * Shows step a_Id, or skips it through onSkipButtonClick, which advances from mCurrentActivity
     * and calls initView again, so unwanted steps are chained past until one is shown or setup
     * completes.
     */
    private void initView(int a_Id) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "initView  ID : " + a_Id);

        boolean isFirstUse = PreferencesManager.getBoolean(this,
                "Settings", "firstLaunch", true);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "initView  isFirstUse : " + isFirstUse);

        // Restore and upgrade launches, like a first launch, show every enabled incomplete feature
        // step.
        boolean isrestore = getIntent().getBooleanExtra(
                "restoreComplete", false);
        boolean upgrade = getIntent().getBooleanExtra(
                "upgrade", false);
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE", TAG + "initView  upgrade : " + upgrade);

        // Out-of-range ids only log and leave the current view as it is.
        if ((a_Id != -1) && (a_Id < mActivityClasses.size())) {
            ActivityParserConfig.TActivityComponentClass a_CurrentActivity = mActivityClasses
                    .get(a_Id);
            int a_featureId = Integer.valueOf(a_CurrentActivity._parameters
                    .get(FEATURE_ID));
            // An enabled, incomplete feature is shown on first use, upgrade or restore, or when it
            // is the requested mFeatureId. Otherwise (feature -1, disabled or already done) the
            // step is shown only if its feature equals mFeatureId. For example, a step with
            // feature -1 in a full run (mFeatureId -1) is shown, while a later run with mFeatureId
            // -1 skips an incomplete feature 4.
            if (((a_featureId != -1) && AppUiConstants.isFeatureEnable(this,
                    a_featureId)) && (!isFeatureSetupComplete(a_featureId))) {
                if (!(isFirstUse || upgrade || isrestore) && mFeatureId != a_featureId) {
                    onSkipButtonClick();
                    return;
                }
            } else if (mFeatureId != a_featureId) {
                onSkipButtonClick();
                return;
            }
            // first use and feature id is not -1 and feature is enable then
            // show
            // present setup

            TextView textView = (TextView) (findViewById(R.id.sectionTitleText));
            textView.setText(TitleIds[a_Id]);
            TextView textView1 = (TextView) (findViewById(R.id.setup_description));
            textView1.setText(DescriptionIds[a_Id]);

            ImageView imageView = (ImageView) (findViewById(R.id.setup_image));
            imageView.setImageDrawable(getResources().getDrawable(IconIds[a_Id]));
            Button button = (Button) (findViewById(R.id.setup_Button));
            button.setText(ButtonIds[a_Id]);
            button.setOnClickListener(this);
            // The previous and skip links are configured only for steps that declare PREV_ID;
            // other steps leave those buttons as the last step set them.
            if (a_CurrentActivity._parameters.containsKey(PREV_ID)) {
                Button Prevbutton = (Button) findViewById(R.id.previous_Button_Link);
                Button skipbutton = (Button) findViewById(R.id.skip_Button_Link);
                skipbutton.setText(R.string.button_skip);
                skipbutton.setOnClickListener(this);
                int a_prevId = Integer.valueOf(a_CurrentActivity._parameters
                        .get(PREV_ID));
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // With no previous step, the skip link is centred; otherwise it is aligned right
                // to make room for the previous link.
                if (a_prevId == -1) {
                    Prevbutton.setVisibility(View.GONE);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    skipbutton.setLayoutParams(layoutParams);
                } else {
                    ActivityParserConfig.TActivityComponentClass prev_CurrentActivity = mActivityClasses
                            .get(a_prevId);
                    int prev_featureId = Integer
                            .valueOf(prev_CurrentActivity._parameters
                                    .get(FEATURE_ID));
                    // The previous link is offered only when the earlier step would itself be
                    // shown as incomplete; it is labelled with that step's title, underlined.
                    if ((prev_featureId != -1)
                            && AppUiConstants
                                    .isFeatureEnable(this, prev_featureId)
                            && !isFeatureSetupComplete(prev_featureId)) {
                        Prevbutton.setVisibility(View.VISIBLE);
                        SpannableString content = new SpannableString(
                                getResources().getString(TitleIds[a_prevId]));
                        content.setSpan(new UnderlineSpan(), 0, content.length(),
                                0);
                        Prevbutton.setText(content);
                        Prevbutton.setOnClickListener(this);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        skipbutton.setLayoutParams(layoutParams);
                    } else {
                        Prevbutton.setVisibility(View.GONE);
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        skipbutton.setLayoutParams(layoutParams);
                    }
                }
                // In single-feature mode both links are hidden; if that feature is not enabled,
                // the main button becomes an upgrade button, which onClick turns into opening the
                // upgrade URL.
                if (mFeatureId != -1) {
                    Prevbutton.setVisibility(View.GONE);
                    skipbutton.setVisibility(View.GONE);
                    if (!AppUiConstants.isFeatureEnable(this, mFeatureId))
                        button.setText(R.string.button_upgrade);
                }
            }
        } else {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE", TAG + "initView not valid ID"); //$NON-NLS-1$

        }

    }

	/**
	 * Moves to the step named by PREV_ID. The position is assigned before the range check, so an
	 * out-of-range value changes the position without redrawing.
	 */
	private void onPreviousButtonClick() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onPreviousButtonClick"); //$NON-NLS-1$

		int prevId = -1;
		if (mCurrentActivity != null) {
			if (mCurrentActivity._parameters.containsKey(PREV_ID))
				prevId = Integer.valueOf(mCurrentActivity._parameters.get(PREV_ID));
			if (prevId != -1) {
				mCurrentPosition = prevId;
				if ((mCurrentPosition < mActivityClasses.size())
						&& (mCurrentPosition > Integer.valueOf(DEFAULT_PREV_ID))) {
					mCurrentActivity = mActivityClasses.get(mCurrentPosition);
					initView(Integer.valueOf(mCurrentActivity._id));
				}
			}
		}
	}

	/**
	 * Moves to SKIP_ID, or to the next index when it is absent or -1. For example, at position 1
	 * with no SKIP_ID in a two-step list, the position becomes 2 and setup completes.
	 */
	private void onSkipButtonClick() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onSkipButtonClick "); //$NON-NLS-1$

		int skipId = -1;
		if (mCurrentActivity != null) {
			if (mCurrentActivity._parameters.containsKey(SKIP_ID))
				skipId = Integer.valueOf(mCurrentActivity._parameters.get(SKIP_ID));
			if (skipId == -1)
				mCurrentPosition += 1;
			else
				mCurrentPosition = skipId;
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE",
						TAG + "onSkipButtonClick CurrentPosition  "
								+ mCurrentPosition); //$NON-NLS-1$
			if ((mCurrentPosition < mActivityClasses.size())
					&& (mCurrentPosition > Integer.valueOf(DEFAULT_PREV_ID))) {
				mCurrentActivity = mActivityClasses.get(mCurrentPosition);
				initView(Integer.valueOf(mCurrentActivity._id));
			} else {
				onSetupComplete();
			}
		}
	}
	
	/**
	 * Runs the current step's NEXT_ACTION. For the admin action, results come back through
	 * RESULT_PASSWORD_SET or through the setAdminStatus broadcast; for other actions they come
	 * back under the step's id as request code.
	 */
	private void onSetupButtonClick() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onSetupButtonClick "); //$NON-NLS-1$
		if (mCurrentActivity != null
				&& mCurrentActivity._parameters.containsKey(NEXT_ACTION)) {
			String action = mCurrentActivity._parameters.get(NEXT_ACTION);
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "onSetupButtonClick action : "
						+ action);
			Intent intent = new Intent(action);
			intent.putExtra("firstUse", true);
			// The intent built above is not started on this path; a missing SIM, for which
			// showSimMissingError has already shown a toast, stops here.
			if (action.equalsIgnoreCase(ACTION_SET_ADMIN)) {
				if (!showSimMissingError()) {
					// If No network present.
					if (!PhoneStateManager.isNetworkConnected(this)) {
						launchNoNetworkPopupWithSettings();
						return;
					} else {
						// If Network present
						if (AdminManager.isAdminActive(this)) {
							if (AppConfig.DEBUG)
								Log.d("CLONEPHONE", TAG
										+ "onSetupButtonClick : Admin Active");
							Intent passcodeIntent = new Intent(this, SetpasswordActivity.class);
							passcodeIntent.putExtra("mode", 0);
							startActivityForResult(passcodeIntent, RESULT_PASSWORD_SET);
						} else {
							if (AppConfig.DEBUG)
								Log.d("CLONEPHONE",
										TAG
												+ "onSetupButtonClick : Admin NOt Active");
							AdminManager.setAdmin(this, true);
						}
					}
				} else {
					return;
				}
			} else {
				// if network is not present for locate only
				if (!PhoneStateManager.isNetworkConnected(this)
						&& action.equalsIgnoreCase(ACTION_SET_LOCATE)) {
					launchNoNetworkPopupWithSettingsLocate();
					return;
				} else {
					// The step _id as request code is what routes the result to
					// REQUEST_CODE_FIRST, SECOND or THIRD.
					startActivityForResult(intent,
							Integer.valueOf(mCurrentActivity._id));
					mWaitingForResult = true;
				}
			}
		}
	}

	/**
	 * Saves the feature bitmask, clears the first-use flag and switches to the acknowledgement
	 * screen.
	 */
	private void onSetupComplete() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onSetupComplete "); //$NON-NLS-1$
		PreferencesManager.setInt(this,
				"Settings", "setupcomplete",
				mSetUpComplete);
		SyncCoreServices.setFirstUse(this, false);
		initUiOnSetupComplete();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onClick "); //$NON-NLS-1$
		switch (view.getId()) {
		case R.id.setup_Button: {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "setup_Button "); //$NON-NLS-1$
			// A single-feature launch for a feature that is not enabled never runs the step
			// action; every branch opens the upgrade URL and returns.
			if ((mFeatureId != -1)
					&& !AppUiConstants.isFeatureEnable(this, mFeatureId)) {
				switch (mFeatureId) {
				case 4: {
					// Open Upgrade shop
					AppUiConstants.opnenUrl(this,
							R.string.learn_how_to_upgrade_url);
					return;
				}
				case 8: {
					// Open Upgrade shop
					AppUiConstants.opnenUrl(this,
							R.string.learn_how_to_upgrade_url);
					return;
				}
				default:
					AppUiConstants.opnenUrl(this,
							R.string.learn_how_to_upgrade_url);
					return;
				}
			}
			onSetupButtonClick();
			break;
		}
		case R.id.previous_Button_Link: {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "previous_Button_Link "); //$NON-NLS-1$
			onPreviousButtonClick();
			break;
		}
		case R.id.skip_Button_Link: {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "skip_Button_Link "); //$NON-NLS-1$
			onSkipButtonClick();
			break;
		}
		}
	}

	/**
	 * Records sync action 1 in preferences and starts MainActivity with the first step's
	 * selection, so MainActivity starts the sync.
	 */
	private void startSync(int[] a_DbIds, int[] a_SyncModes,
			String a_SyncMainType, String[] a_PhotoIds, String[] a_VideoIds,
			boolean a_ExclPhotos, boolean a_ExclVideos,
			boolean a_isOverQuotaReached) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "startSync ");
		int mSyncAction = 1;
		PreferencesManager.setInt(this,
				"Settings", "synclastaction",
				mSyncAction);
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("startsync", true);
		i.putExtra("synaction", mSyncAction);
		i.putExtra("resumesync", false);
		i.putExtra("databasesIds", a_DbIds);
		i.putExtra("syncModes", a_SyncModes);
		i.putExtra("syncMainType", a_SyncMainType);
		i.putExtra("photoids", a_PhotoIds);
		i.putExtra("videoids", a_VideoIds);
		i.putExtra("excludephotos", a_ExclPhotos);
		i.putExtra("excludevideos", a_ExclVideos);
		i.putExtra("firstUse", true);
		startActivity(i);
	}

	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode,
			Intent a_Data) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onActivityResult req : " //$NON-NLS-1$
					+ a_RequestCode + ", res : " + a_ResultCode
					); //$NON-NLS-1$
		// NEXT_ID and FEATURE_ID are read from the step that launched the request before any case
		// moves mCurrentPosition; a NEXT_ID of "-1" becomes -1, meaning position + 1.
		int nextId = -1;
		int featureId = -1;
		if (mCurrentActivity != null
				&& mCurrentActivity._parameters.containsKey(NEXT_ID))
			nextId = DEFAULT_PREV_ID.equals(mCurrentActivity._parameters
					.get(NEXT_ID)) ? -1 : Integer
					.valueOf(mCurrentActivity._parameters.get(NEXT_ID));
		if (mCurrentActivity != null
				&& mCurrentActivity._parameters.containsKey(FEATURE_ID))
			featureId = Integer.valueOf(mCurrentActivity._parameters
					.get(FEATURE_ID));
		mWaitingForResult = false;
		switch (a_RequestCode) {
		case REQUEST_CODE_FIRST: {
			// On success the position advances even if no databases came back, but the feature bit
			// is set only when a non-empty database id array is returned.
			if (a_ResultCode == RESULT_OK) {
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "onActivityResult req : " //$NON-NLS-1$
							+ a_RequestCode + "Database selected"
							); //$NON-NLS-1$
				if (nextId == -1)
					mCurrentPosition += 1;
				else
					mCurrentPosition = nextId;
				if (a_Data != null) {
					int[] a_dbIds = a_Data
							.getIntArrayExtra("databasesIds");
					if (a_dbIds != null && a_dbIds.length > 0) {
						if (AppConfig.DEBUG)
							Log.d("CLONEPHONE", TAG
									+ "onActivityResult dbids length"
									+ a_dbIds.length); //$NON-NLS-1$
						mSyncInf = new SyncInf();
						mSyncInf.mdbids = a_dbIds;
						mSyncInf.mSyncMainType = a_Data
								.getStringExtra("syncMainType");
						mSyncInf.msyncModes = a_Data
								.getIntArrayExtra("syncModes");
						mSyncInf.mPhotoIds = a_Data
								.getStringArrayExtra("photoids");
						mSyncInf.mVideoIds = a_Data
								.getStringArrayExtra("videoids");
						mSyncInf.mExcludePhotos = a_Data.getBooleanExtra(
								"excludephotos", false);
						mSyncInf.mExcludeVideos = a_Data.getBooleanExtra(
								"excludevideos", false);
						mSyncInf.isOverQuotaReached = a_Data.getBooleanExtra(
								"overquota", false);
						if (featureId != -1) {
							mSetUpComplete |= featureId;
							PreferencesManager
									.setInt(this,
											"Settings",
											"setupcomplete", mSetUpComplete);
						}
					}
				}
				// The next step's PREV_ID is overwritten with "-1" in the shared parameter map, so
				// the previous link disappears and a finished step cannot be revisited.
				if ((mCurrentPosition < mActivityClasses.size())
						&& (mCurrentPosition > Integer.valueOf(DEFAULT_PREV_ID))) {
					mCurrentActivity = mActivityClasses.get(mCurrentPosition);
					if (mCurrentActivity._parameters.containsKey(PREV_ID))
						mCurrentActivity._parameters.put(PREV_ID,
								DEFAULT_PREV_ID);
					initView(Integer.valueOf(mCurrentActivity._id));
				} else {
					onSetupComplete();
				}
			} else {
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "onActivityResult req : " //$NON-NLS-1$
							+ a_RequestCode + "Database not selected"
							); //$NON-NLS-1$
				// On cancel the same step is drawn again.
				initView(Integer.valueOf(mCurrentActivity._id));
			}
			break;
		}

		case REQUEST_CODE_SECOND: {
			if (a_ResultCode == RESULT_OK) {
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "onActivityResult featureId : " //$NON-NLS-1$
							+ featureId); //$NON-NLS-1$

				// Without a network, admin is turned off and the popup's result finishes the
				// activity. Otherwise lock and wipe is requested with the stored passcode and the
				// UI stays frozen until the activateLockAndWipeFeatures broadcast advances the
				// wizard.
				if (!PhoneStateManager.isNetworkConnected(this)) {
					launchNoNetworkPopup();
					AdminManager.setAdmin(this, false);
				} else {
					String m_sUser_pincode = PreferencesManager.getString(this,
							"Settings",
							PREFS_USER_PINCODE, "");
					AdminManager.setLockAndWipe(CloneSetupActivity.this, true,
							true, m_sUser_pincode);
					mWaitAnimation.setVisibility(View.VISIBLE);
					freezeUI(true);
				}
			}
			if (a_ResultCode == RESULT_CANCELED) {
				Toast.makeText(CloneSetupActivity.this,
						R.string.lock_wipe_not_set, Toast.LENGTH_SHORT).show();
				AdminManager.setAdmin(CloneSetupActivity.this, false);
			}
			break;
		}

		case REQUEST_CODE_THIRD: {

			// RESULT_NOT_SETUP also advances but never sets the feature bit; a locaterequeststatus
			// of 401 in the result ends the activity instead.
			if ((a_ResultCode == RESULT_OK) || (a_ResultCode == RESULT_NOT_SETUP)) {
				// If There is no network present
				if (!PhoneStateManager.isNetworkConnected(this)) {
					launchNoNetworkPopup();
					return;
				}
				// If a Network present.
				if (a_Data != null) {
					int locaterequeststatus = a_Data.getIntExtra(
							"locaterequeststatus",
							0);
					if (locaterequeststatus == 401) {
						finish();
						return;
					}
				}
				if (featureId != -1 && a_ResultCode == RESULT_OK) {
					mSetUpComplete |= featureId;
					PreferencesManager.setInt(this,
							"Settings",
							"setupcomplete", mSetUpComplete);
				}
				if (nextId == -1) {
					mCurrentPosition += 1;
				} else {
					mCurrentPosition = nextId;
				}
				if ((mCurrentPosition < mActivityClasses.size())
						&& (mCurrentPosition > Integer.valueOf(DEFAULT_PREV_ID))) {
					mCurrentActivity = mActivityClasses.get(mCurrentPosition);
					if (mCurrentActivity._parameters.containsKey(PREV_ID))
						mCurrentActivity._parameters.put(PREV_ID,
								DEFAULT_PREV_ID);
					initView(Integer.valueOf(mCurrentActivity._id));
				} else {
					onSetupComplete();
				}
			} else {
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "onActivityResult req : " //$NON-NLS-1$
							+ a_RequestCode + "Database not selected"
							); //$NON-NLS-1$
				initView(Integer.valueOf(mCurrentActivity._id));
			}
			break;
		}
		case REQUEST_CODE_SETUP_COMPLETE: {
			if (a_ResultCode == RESULT_OK) {

				// A successful done screen starts the sync with the stored selection and closes
				// the wizard; with no selection nothing happens.
				if (mSyncInf != null && mSyncInf.mdbids.length > 0) {
					startSync(mSyncInf.mdbids, mSyncInf.msyncModes,
							mSyncInf.mSyncMainType, mSyncInf.mPhotoIds,
							mSyncInf.mVideoIds, mSyncInf.mExcludePhotos,
							mSyncInf.mExcludeVideos, mSyncInf.isOverQuotaReached);
					finish();
				} else {

					if (AppConfig.DEBUG)
						Log.d("CLONEPHONE", TAG + "onActivityResult req : " //$NON-NLS-1$
								+ a_RequestCode + "Database not selected"
								); //$NON-NLS-1$
				}

			}
			break;
		}

		// Result of the system device admin screen started by ReceiverObserver; on success the
		// passcode is set next.
		case RESULT_ACTIVE_ADMINISTRATION: {
			// If admin is activated, then create a password
			if (a_ResultCode == RESULT_OK) {
				Intent intent = new Intent(this, SetpasswordActivity.class);
				intent.putExtra("mode", 0);
				startActivityForResult(intent, RESULT_PASSWORD_SET);
			}
			if (a_ResultCode == RESULT_CANCELED) {
				Toast.makeText(CloneSetupActivity.this,
						R.string.lock_wipe_admin_not_set, Toast.LENGTH_LONG).show();
			}
			break;
		}
		case RESULT_PASSWORD_SET: {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG
						+ "onActivityResult - case RESULT_PINCODE_NO_ACTION resultCode ="
						+ a_ResultCode); //$NON-NLS-1$
			// The passcode is stored and PhoneResponseActivity is started under the step id, whose
			// REQUEST_CODE_SECOND result then applies lock and wipe; when the UI is driven by the
			// monkey test tool, the chain stops here.
			if (a_ResultCode == RESULT_OK) {
				String m_sUser_pincode = a_Data
						.getStringExtra(SettingsLockNWipeActivity.LOCK_WIPE_PASSCODE_EXTRA);
				if ((m_sUser_pincode != null)
						&& (!ActivityManager.isUserAMonkey())) {
					PreferencesManager.setString(this,
							"Settings",
							PREFS_USER_PINCODE, m_sUser_pincode);
					Intent intent = new Intent(CloneSetupActivity.this,
							PhoneResponseActivity.class);
					startActivityForResult(intent,
							Integer.valueOf(mCurrentActivity._id));
				}
			} else if (a_ResultCode == RESULT_CANCELED) {
				Toast.makeText(CloneSetupActivity.this, R.string.alert_message,
						Toast.LENGTH_SHORT).show();
				AdminManager.setAdmin(CloneSetupActivity.this, false);
			}
			break;
		}
		case REQUEST_CODE_NO_NETWORK_WITH_SETTINGS: {
			if (a_ResultCode == RESULT_OK) {
				goToSettings();
			}
			break;
		}
		case REQUEST_CODE_NO_NETWORK: {
			finish();
			break;
		}
		// Account clearing runs on a background thread; the task then finishes this activity and
		// opens the login screen.
		case REQUEST_CODE_BAD_AUTHENTICATION: {
			ClearVoxAccountAsyncTask clearVoxAccountTask = new ClearVoxAccountAsyncTask();
			clearVoxAccountTask.execute();
			break;
		}
		}
	}
	
	/**
	 * Returns true, after showing a toast, only when lock and wipe is not yet activated and no SIM
	 * is present; a device that is already activated passes without a SIM.
	 */
	public boolean showSimMissingError(){
		boolean showError = true;
		if(AppConfig.DEBUG)Log.d("CLONEPHONE", TAG+ "onClick: lock & wipe toggled on");
		boolean bAlreadyActivated = AdminManager.isLockWipeActivated(this);
		boolean bSimIsPresent = PhoneStateManager.isSimCardPresent(this);
		if(AppConfig.DEBUG)Log.d("CLONEPHONE", TAG+"onClick: already activated = " + bAlreadyActivated + ", SIM present = " + bSimIsPresent);
		if((!bAlreadyActivated) && (!bSimIsPresent))
		{
			Log.e("CLONEPHONE", TAG+"onClick: no SIM card detected, so don't allow profile update.");
			Toast t = Toast.makeText(this, R.string.error_no_sim_to_lock_wipe, Toast.LENGTH_LONG);
			t.show();
		}else{
			showError = false;
		}
		return showError;
	}

	/**
	 * Both popups share REQUEST_CODE_NO_NETWORK_WITH_SETTINGS, whose OK opens wireless settings;
	 * only the message differs.
	 */
	private void launchNoNetworkPopupWithSettings() {
		PopupActivity.launchPopupNoTitle(this,
				R.string.initial_setup_no_network_failed,
				R.string.button_ok, 0,
				REQUEST_CODE_NO_NETWORK_WITH_SETTINGS);
	}

	private void launchNoNetworkPopupWithSettingsLocate() {
		PopupActivity.launchPopupNoTitle(this,
				R.string.initial_locate_setup_no_network_failed,
				R.string.button_ok, 0,
				REQUEST_CODE_NO_NETWORK_WITH_SETTINGS);
	}

	private void launchNoNetworkPopup() {
		PopupActivity.launchPopupNoTitle(this,
				R.string.initial_setup_no_network_failed,
				R.string.button_ok, 0,
				REQUEST_CODE_NO_NETWORK);
	}

	/**
	 * Reads the stored bitmask rather than mSetUpComplete and recognises only bits 2, 4, 8 and 16.
	 * For example, stored 6 (2|4): 6 & 4 = 4 gives true for feature 4, and 6 & 8 = 0 gives false
	 * for 8. A stored -1 counts as nothing completed.
	 */
	private boolean isFeatureSetupComplete(int a_featureId) {
		boolean isComplete = false;
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG
					+ "isFeatureSetupComplete a_featureId =  " + a_featureId); //$NON-NLS-1$
		int a_setupDone = PreferencesManager.getInt(this,
				"Settings", "setupcomplete", 0);
		switch (a_featureId) {
		case 2:
		case 4:
		case 8:
		case 16: {
				if(a_setupDone != -1 && (a_setupDone & a_featureId) == a_featureId) {
					if (AppConfig.DEBUG)
						Log.d("CLONEPHONE", TAG
								+ "isFeatureSetupComplete a_featureId =  "
								+ a_featureId + "  true");
					isComplete = true;
				}
			break;
		}
		}
		return isComplete;
	}

	/**
	 * Checks live state instead of the bitmask: feature 2 by a saved database selection, 4 by lock
	 * and wipe activation, 8 by locator activation; any other id gives false.
	 */
	private boolean isFeatureSetupCompleteForAcknoledgement(int a_featureId) {
		boolean isComplete = false;
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG
					+ "isFeatureSetupCompleteForAcknoledgement a_featureId =  "
					+ a_featureId); //$NON-NLS-1$
		switch (a_featureId) {
		case 2: {
			int dbSelected = PreferencesManager.getInt(this,
					"Settings", "dbsselection", -1);
			if (dbSelected != -1) {
				isComplete = true;
			}
			break;
		}
		case 4:
			isComplete = AdminManager.isLockWipeActivated(this);
			break;
		case 8:
			isComplete = BLocateManager.isActivated(this);
			break;
		}
		return isComplete;
	}

	/**
	 * With a specific feature it yields at most one name; with -1 it walks all steps. Then the
	 * trailing ", " is removed and the last remaining ", " becomes " and ", so "clone, lock, "
	 * turns into "clone and lock", while a single name is left unchanged.
	 */
	private String getFeatureCompleteString(int a_featureId) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "getFeatureCompleteString a_featureId =  " //$NON-NLS-1$
					+ a_featureId); //$NON-NLS-1$
		StringBuffer SelectedSetup = new StringBuffer();
		if (a_featureId != -1) {
			if (AppUiConstants.isFeatureEnable(this, a_featureId)
					&& isFeatureSetupComplete(a_featureId)) {
				SelectedSetup.append(getFeatureString(a_featureId));
				SelectedSetup.append(SEPERATOR_COMMA);
			}
		} else {
			if (mActivityClasses != null) {
				for (int i = 0; i < mActivityClasses.size(); i++) {
					ActivityParserConfig.TActivityComponentClass a_CurrentActivity = mActivityClasses
							.get(i);
					if (a_CurrentActivity._parameters.containsKey(FEATURE_ID)) {
						int featureId = Integer
								.valueOf(a_CurrentActivity._parameters
										.get(FEATURE_ID));
						if ((featureId != -1)
								&& AppUiConstants.isFeatureEnable(this,
										featureId)
								&& isFeatureSetupComplete(featureId)) {
							SelectedSetup.append(getFeatureString(featureId));
							SelectedSetup.append(SEPERATOR_COMMA);
						}
					}
				}
			}
		}
		if (SelectedSetup.length() > 0) {
			SelectedSetup.delete(SelectedSetup.length()
					- SEPERATOR_COMMA.length(), SelectedSetup.length());
			int index = SelectedSetup.lastIndexOf(SEPERATOR_COMMA);
			if (index != -1) {
				SelectedSetup.replace(index, index + SEPERATOR_COMMA.length(),
						SEPERATOR_AND);
			}
		}
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG
					+ "getFeatureCompleteString SelectedSetup =  "
					+ SelectedSetup.toString()); //$NON-NLS-1$
		return SelectedSetup.toString();
	}

	/**
	 * Walks every step in the list and names each enabled feature whose bit is not yet stored,
	 * joined the same way as in getFeatureCompleteString.
	 */
	private String getFeatureInCompleteString(int a_featureId) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "getFeatureInCompleteString a_featureId = " //$NON-NLS-1$
					+ a_featureId); //$NON-NLS-1$
		StringBuffer UnSelectedSetup = new StringBuffer();
		if (mActivityClasses != null) {
			for (int i = 0; i < mActivityClasses.size(); i++) {
				ActivityParserConfig.TActivityComponentClass a_CurrentActivity = mActivityClasses
						.get(i);
				if (a_CurrentActivity._parameters.containsKey(FEATURE_ID)) {
					int featureId = Integer.valueOf(a_CurrentActivity._parameters
							.get(FEATURE_ID));
					if ((featureId != -1)
							&& AppUiConstants.isFeatureEnable(this, featureId)
							&& !isFeatureSetupComplete(featureId)) {
						UnSelectedSetup.append(getFeatureString(featureId));
						UnSelectedSetup.append(SEPERATOR_COMMA);
					}
				}
			}
		}
		if (UnSelectedSetup.length() > 0) {
			UnSelectedSetup.delete(UnSelectedSetup.length()
					- SEPERATOR_COMMA.length(), UnSelectedSetup.length());
			int index = UnSelectedSetup.lastIndexOf(SEPERATOR_COMMA);
			if (index != -1) {
				UnSelectedSetup.replace(index,
						index + SEPERATOR_COMMA.length(), SEPERATOR_AND);
			}
		}
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG
					+ "getFeatureInCompleteString UnSelectedSetup =  "
					+ UnSelectedSetup.toString()); //$NON-NLS-1$
		return UnSelectedSetup.toString();
	}

	/**
	 * Maps a feature bit to its lowercase display name; unknown ids give null.
	 */
	private String getFeatureString(int a_featureId) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "getFeatureString  a_featureId = " + a_featureId
					); //$NON-NLS-1$

		String string = null;
		switch (a_featureId) {
		case 2: {
			string = getResources().getString(R.string.clonephone_lower);
			break;
		}
		case 4: {
			string = getResources().getString(R.string.lock_wipe_lower);
			break;
		}
		case 8: {
			string = getResources().getString(R.string.find_phone_lower);
			break;
		}
		case 16: {
			string = getResources().getString(R.string.insurance_lower);
			break;
		}
		}

		return string;
	}

	/**
	 * Replaces the step layout with the acknowledgement layout. The completed and incomplete lines
	 * are hidden when their lists are empty, and the web link text is parsed as HTML with
	 * LinkMovementMethod so the link can be tapped.
	 */
	private void initUiOnSetupComplete() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "initUiOnSetupComplete "); //$NON-NLS-1$
		
		if(mFeatureId == -1){
		     ((TextView) findViewById(R.id.sectionTitleText))
		     .setText(R.string.setup_clonephone);
		}
		
		View clone_setup_layout_1 = (View) findViewById(R.id.clone_setup_layout_1);
		clone_setup_layout_1.setVisibility(View.GONE);
		View clone_setup_layout_2 = (View) findViewById(R.id.clone_setup_layout_2);
		clone_setup_layout_2.setVisibility(View.VISIBLE);
		String setupDetail = null;
		TextView txt = ((TextView) findViewById(R.id.ackg_text_1));
		setupDetail = getFeatureCompleteString(mFeatureId);
		if (setupDetail != null && setupDetail.length() > 0) {
			txt.setVisibility(View.VISIBLE);
			txt.setText(getResources().getString(R.string.setup_complete,
					setupDetail));
		} else {
			txt.setVisibility(View.GONE);
		}
		txt = ((TextView) findViewById(R.id.ackg_text_2));
		setupDetail = getFeatureInCompleteString(mFeatureId);
		if (setupDetail != null && setupDetail.length() > 0) {
			txt.setVisibility(View.VISIBLE);
			txt.setText(getResources().getString(R.string.setup_Incomplete,
					setupDetail));
		} else {
			txt.setVisibility(View.GONE);
		}

		txt = ((TextView) findViewById(R.id.ackg_text_3));
		String text = getResources().getString(R.string.ackg_text_3,
				getResources().getString(R.string.web_link),
				getResources().getString(R.string.web_link_display_name));
		txt.setText(Html.fromHtml(text));
		txt.setMovementMethod(LinkMovementMethod.getInstance());
		Button button = (Button) (findViewById(R.id.one_button_main));
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onAcknowledgementComplete();

			}
		});

	}

	/**
	 * With a database selection and outside a restore flow, the done screen is opened under
	 * REQUEST_CODE_SETUP_COMPLETE, and its result starts the sync; otherwise MainActivity is
	 * opened and the wizard closes.
	 */
	private void onAcknowledgementComplete() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onAcknowledgementComplete "); //$NON-NLS-1$

		boolean isRestoreComplete = getIntent().getBooleanExtra(
                "restoreComplete", false);
		if (mSyncInf != null && mSyncInf.mdbids.length > 0 && !isRestoreComplete) {
			Intent intent = new Intent(this, CloneSetupDoneActivity.class);
			intent.putExtra("databasesIds", mSyncInf.mdbids);
			intent.putExtra("syncModes", mSyncInf.msyncModes);
			intent.putExtra("firstUse",true);
			startActivityForResult(intent, REQUEST_CODE_SETUP_COMPLETE);
		} else {
		    Intent intent = new Intent(CloneSetupActivity.this,
                    MainActivity.class).setAction("com.dalvato.clonephoneRETRIEVE_OCCUPIED_SPACE");
			startActivity(intent);
			finish();
		}
	}

	public void goToSettings() {
		startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

	/**
	 * Handles two AdminManager broadcasts: the admin request outcome, which continues the passcode
	 * or admin flow, and the lock and wipe activation outcome, which advances the wizard or shows
	 * an error.
	 */
	public class ReceiverObserver extends BroadcastReceiver {
		public void onReceive(final Context a_Context, final Intent a_Intent) {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE_SRV", TAG
						+ "ReceiverObserver - a_Intent.getAction() ="
						+ a_Intent.getAction()); //$NON-NLS-1$
			if (a_Intent.getAction().equalsIgnoreCase(
					"uk.co.ee.clonephone.service.impl.AdminManager.setAdminStatus")) {
				final Intent oIntent = a_Intent;
				final boolean bActivated = oIntent.getBooleanExtra(
						"enabled_admin", false);

				// This work runs on a new thread. If admin was granted with no action extra, the
				// passcode screen opens; if the action is ACTION_ADD_DEVICE_ADMIN, the broadcast's
				// extras are forwarded to the system admin screen. If admin was not granted,
				// nothing happens.
				Thread oThread = new Thread(new Runnable() {
					public void run() {
						if (bActivated) {
							String action = oIntent
									.getStringExtra("action_extra");
							if (TextUtils.isEmpty(action)) {
								Intent intent = new Intent(
										CloneSetupActivity.this,
										SetpasswordActivity.class);
								intent.putExtra("mode", 0);
								startActivityForResult(intent,
										RESULT_PASSWORD_SET);
							} else if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN
									.equals(action)) {
								Intent adminIntent = new Intent(action);
								Bundle extras = oIntent.getExtras();
								if (extras != null) {
									adminIntent.putExtras(extras);
								}
								startActivityForResult(adminIntent,
										RESULT_ACTIVE_ADMINISTRATION);
							}
						}
					}
				});
				oThread.start();

			} else if (a_Intent.getAction().equalsIgnoreCase(
					"uk.co.ee.clonephone.service.impl.AdminManager.activateLockAndWipeFeatures")) {
				// Undoes the wait state set in the REQUEST_CODE_SECOND case before the outcome is
				// handled.
				mWaitAnimation.setVisibility(View.GONE);
				freezeUI(false);
				int nextId = -1;
				int featureId = -1;
				if (mCurrentActivity != null
						&& mCurrentActivity._parameters.containsKey(NEXT_ID))
					nextId = DEFAULT_PREV_ID.equals(mCurrentActivity._parameters
							.get(NEXT_ID)) ? -1 : Integer
							.valueOf(mCurrentActivity._parameters.get(NEXT_ID));
				if (mCurrentActivity != null
						&& mCurrentActivity._parameters.containsKey(FEATURE_ID))
					featureId = Integer.valueOf(mCurrentActivity._parameters
							.get(FEATURE_ID));
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG
							+ "onReceive - ACTION_ACTIVATE_LOCK_WIPE_FEATURES"); //$NON-NLS-1$
				int a_StatusCode = a_Intent.getIntExtra(
						"status_code", -1);
				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG
							+ "onReceive - ACTION_ACTIVATE_LOCK_WIPE_FEATURES Status  "
							+ a_StatusCode); //$NON-NLS-1$
				// Success uses the same advance logic as onActivityResult: set the feature bit,
				// move to NEXT_ID or position + 1, and clear the next step's PREV_ID.
				boolean bActivated = a_Intent.getBooleanExtra("activate_features", false);
				if(bActivated){
					if (featureId != -1) {
						mSetUpComplete |= featureId;
						PreferencesManager
								.setInt(CloneSetupActivity.this,
										"Settings",
										"setupcomplete", mSetUpComplete);
					}
					if (nextId == -1) {
						mCurrentPosition += 1;
					} else {
						mCurrentPosition = nextId;
					}
					if ((mCurrentPosition < mActivityClasses.size())
							&& (mCurrentPosition > Integer.valueOf(DEFAULT_PREV_ID))) {
						mCurrentActivity = mActivityClasses.get(mCurrentPosition);
						if (mCurrentActivity._parameters.containsKey(PREV_ID))
							mCurrentActivity._parameters.put(PREV_ID,
									DEFAULT_PREV_ID);
						initView(Integer.valueOf(mCurrentActivity._id));
					} else {
						onSetupComplete();
					}
				}else{
					// manage errors
					int statusCode = a_Intent
							.getIntExtra(
									"status_code",
									30);
					int requestType = a_Intent.getIntExtra(
							"request_type",
							6);
					if(statusCode == 401) {
						PopupActivity.launchPopupNoTitle(CloneSetupActivity.this,
								R.string.error_authentication_text,
								R.string.button_ok, 0,
								REQUEST_CODE_BAD_AUTHENTICATION);
					}else {
						ErrorDisplayTool.showError(CloneSetupActivity.this,
								statusCode, requestType, null);
					}
				}

			}
		}
	}

	/**
	 * Applies three typefaces (bold display, regular and bold body) to views in both the step and
	 * acknowledgement layouts, so it must run after setContentView.
	 */
	private void initFonts() {
		Typeface font = AppResProxy.getFont(this,
				getString(R.string.font_ee_nobblee_bold));
		TextView txt = (TextView) findViewById(R.id.sectionTitleText);
		txt.setTypeface(font);
		Button button = ((Button) (findViewById(R.id.setup_Button)));
		button.setTypeface(font);
		button = (Button) (findViewById(R.id.one_button_main));
		button.setTypeface(font);
		txt = ((TextView) findViewById(R.id.ackg_title));
		txt.setTypeface(font);

		font = AppResProxy.getFont(this, getString(R.string.font_arial));
		Button Prevbutton = (Button) findViewById(R.id.previous_Button_Link);
		Prevbutton.setTypeface(font);
		button = (Button) findViewById(R.id.skip_Button_Link);
		button.setTypeface(font);

		txt = (TextView) (findViewById(R.id.setup_description));
		txt.setTypeface(font);

		txt = ((TextView) findViewById(R.id.ackg_text_3));
		txt.setTypeface(font);

		font = AppResProxy
				.getFont(this, getString(R.string.font_arial_bold));
		txt = ((TextView) findViewById(R.id.ackg_text_1));
		txt.setTypeface(font);

		txt = ((TextView) findViewById(R.id.ackg_text_2));
		txt.setTypeface(font);
	}

	/**
	 * doInBackground runs off the main thread for the account and preference clearing;
	 * onPostExecute runs on the main thread to finish and open the login screen.
	 */
	private class ClearVoxAccountAsyncTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			cleanUserRegistration();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			finish();

			startActivity(new Intent(CloneSetupActivity.this,
					SplashScreen.class)
					.setAction("uk.co.ee.clonephone.service.sync.SyncManager.EDIT_LOGIN"));
		}
	}

	/**
	 * Saves the selection under the same keys the first step's result intent uses; photo and video
	 * ids are written only when non-null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_WAITING_FOR_RESULT, mWaitingForResult);
		outState.putInt(STATE_CURRENT_POSITION, mCurrentPosition);
		if (mSyncInf != null && mSyncInf.mdbids.length > 0) {
			outState.putIntArray("databasesIds",
					mSyncInf.mdbids);
			outState.putString("syncMainType",
					mSyncInf.mSyncMainType);
			outState.putIntArray("syncModes",
					mSyncInf.msyncModes);
			if (mSyncInf.mPhotoIds != null)
				outState.putStringArray("photoids",
						mSyncInf.mPhotoIds);
			if (mSyncInf.mVideoIds != null)
				outState.putStringArray("videoids",
						mSyncInf.mVideoIds);
			outState.putBoolean("excludephotos",
					mSyncInf.mExcludePhotos);
			outState.putBoolean("excludevideos",
					mSyncInf.mExcludeVideos);
			outState.putBoolean("overquota",
					mSyncInf.isOverQuotaReached);
		}
	}

	/**
	 * Runs after onCreate. It re-derives mCurrentActivity from the restored position, and a
	 * position past the end falls back to the last entry, so its parameters can still be read. The
	 * selection is rebuilt from the saved arrays.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			mWaitingForResult = savedInstanceState
					.getBoolean(STATE_WAITING_FOR_RESULT);
			mCurrentPosition = savedInstanceState.getInt(STATE_CURRENT_POSITION);
			if ((mCurrentPosition < mActivityClasses.size())
					&& (mCurrentPosition > Integer.valueOf(DEFAULT_PREV_ID))) {
				mCurrentActivity = mActivityClasses.get(mCurrentPosition);
			} else if (mCurrentPosition >= mActivityClasses.size()) {
				mCurrentActivity = mActivityClasses.get(mActivityClasses.size() -1);
			}
			int[] a_dbIds = savedInstanceState
					.getIntArray("databasesIds");
			if (a_dbIds != null && a_dbIds.length > 0) {
				mSyncInf = new SyncInf();
				mSyncInf.mdbids = a_dbIds;
				mSyncInf.mSyncMainType = savedInstanceState
						.getString("syncMainType");
				mSyncInf.msyncModes = savedInstanceState
						.getIntArray("syncModes");
				mSyncInf.mPhotoIds = savedInstanceState
						.getStringArray("photoids");
				mSyncInf.mVideoIds = savedInstanceState
						.getStringArray("videoids");
				mSyncInf.mExcludePhotos = savedInstanceState.getBoolean(
						"excludephotos", false);
				mSyncInf.mExcludeVideos = savedInstanceState.getBoolean(
						"excludevideos", false);
				mSyncInf.isOverQuotaReached = savedInstanceState.getBoolean(
						"overquota", false);
			}
		}
	}
	
	/**
	 * Each lookup is null-checked because findViewById returns null for ids that are not in the
	 * current layout.
	 */
	public void freezeUI(boolean freeze) {
		if (findViewById(R.id.one_button_main) != null)
			findViewById(R.id.one_button_main).setEnabled(!freeze);

		if (findViewById(R.id.learn_lock_wipe) != null)
			findViewById(R.id.learn_lock_wipe).setEnabled(!freeze);

		if (findViewById(R.id.previous_Button_Link) != null)
			findViewById(R.id.previous_Button_Link).setEnabled(!freeze);

		if (findViewById(R.id.skip_Button_Link) != null)
			findViewById(R.id.skip_Button_Link).setEnabled(!freeze);
		
		if (findViewById(R.id.setup_Button) != null)
			findViewById(R.id.setup_Button).setEnabled(!freeze);
	}
	
	/**
	 * Called from ClearVoxAccountAsyncTask off the main thread. It clears the account and default
	 * sync account, resets SIM swap state and sync preferences (including the setup bitmask to 0,
	 * so every feature counts as incomplete again) and then turns off device admin.
	 */
	protected void cleanUserRegistration() {
		if (AppConfig.DEBUG)
		    Log.d("CLONEPHONE", TAG + "cleanUserRegistration"); //$NON-NLS-1$
		VoxAccount.getVoxAccount(this).clear(true);
		TVoxSyncAccount.clearDefault(this, 0);
		PhoneStateManager.resetSimSwap(this);
		PreferencesManager.setLong(this, "Settings",
				"AvailableSpaceAll", AppConfig.AVAILABLE_SPACE_T1);
		PreferencesManager.setInt(this, "Settings",
				"UserClassEarlier", 101);
		PreferencesManager.setInt(this, "Settings",
				"setupcomplete", 0);
		PreferencesManager.setInt(this, "Settings",
				"restorecompleted", 0);
		PreferencesManager.setInt(this, "Settings",
				"lastsynctype", 0);
		PreferencesManager.setInt(this, "Settings",
				"deletedDbinLastSync", 0);
		PreferencesManager.setInt(this, "Settings",
				"syncinterruptedby", 0);

		// unset lock&wipe administrator
		AdminManager.setAdmin(this, false);

	}

}
