package com.dalvato.activity_ex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.activity_ex.ActivityParserConfig.TActivityComponentClass;
import com.dalvato.app.AppConfig;
import com.dalvato.tools.UITools;

import java.util.List;

import uk.co.ee.clonephone.R;

/**
 * Runs the configured activities one by one, each started for result; the child's result code
 * chooses the next step.
 */
public class FactorySequencerActivity extends Activity {

	/**
	 * A single request code is used; onActivityResult dispatches on resultCode alone.
	 */
	private static final int REQUEST_CODE = 0;

	/** contains the description of the activity use to build the sequence */
	private List<TActivityComponentClass> mActivityClasses;

	/** the current launched activity, to get the next activity to launch */
	private TActivityComponentClass mCurrentActivity;

	/**
	 * Value to get from the intent from the launched activity<br>
	 * if not available then use the default next to go to
	 */

	public static final int REQUEST_FACTORY_DONE = 1;
	/**
	 * RESULT_OK is -1 and RESULT_CANCELED is 0 in Android and share the same switch, so these
	 * codes must stay distinct from them and from each other.
	 */
	public static final int REQUEST_FACTORY_CANCEL = 6;
	public static final int REQUEST_NEXT = 2;
	public static final int REQUEST_NEXT2 = 4;
	public static final int REQUEST_NEXT3 = 5;
	public static final int REQUEST_PREV = 3;
	private static final String TAG = "FactorySequencerActivity - ";
	/** contains the parameter xml ressource id */
	public static final String XML_RESSOURCE_ID = "xmlressourceid";
	public static final String PARAM_VALUE = "value";
	/** contains the index of the activity to launch first */
	public static final String PARAM_POSITION = "position";
	/**
	 * Index into mActivityClasses. startNextActivity also uses _id + 1 as an index, so each _id is
	 * expected to equal its list position.
	 */
	protected int mCurrentPosition = 0;
	/**
	 * long timeout passed to the launched activity
	 */
	public static final String TIMEOUT = "timeout";
	/**
	 * int (resId of the background drawable)
	 */
	public static final String BACKGROUND = "background";
	/**
	 * String with the url to load
	 */
	public static final String URL = "url";
	/**
	 * String with the name of the file to load
	 */
	public static final String FILE = "file";

	public static final String TITLE = "title";
	public static final String TEXT = "text";
	public static final String ID = "id";
	public static final String CHECK_DATA_COUNT = "checkdatacount";
	public static final String INDEX_DISPLAY = "indexdisplay";
	public static final String NB_SLIDE = "nbslide";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onCreate");
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mActivityClasses = loadConfig(intent);

		if (intent != null && intent.hasExtra(PARAM_POSITION)) {
			mCurrentPosition = intent.getIntExtra(PARAM_POSITION, mCurrentPosition);
		}

		// Only on a fresh start; after recreation the position comes from onRestoreInstanceState.
		if (savedInstanceState == null)
			startActivity(mCurrentPosition, null);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/** implements start of the activity */
	protected void startActivity(int id, Intent extraIntent) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "startActivity:" + id);
		if (mActivityClasses != null && mActivityClasses.size() > 0) {
			mCurrentActivity = mActivityClasses.get(id);

			Intent intent = new Intent(this, mCurrentActivity._class);
			if (mCurrentActivity._parameters.containsKey(TIMEOUT)) {
				// The timeout parameter must parse as a long.
				intent.putExtra(TIMEOUT, Long.parseLong(mCurrentActivity._parameters.get(TIMEOUT)));
			}

			if (mCurrentActivity._background != null) {
				// getIdentifier returns 0 when no drawable has that name, and 0 is then passed on.
				int resID = getResources().getIdentifier(mCurrentActivity._background, "drawable", getPackageName());
				intent.putExtra(BACKGROUND, resID);
			}

			if (mCurrentActivity._parameters.containsKey(URL)) {
				intent.putExtra(URL, mCurrentActivity._parameters.get(URL));
			}

			if (mCurrentActivity._parameters.containsKey(FILE)) {
				intent.putExtra(FILE, mCurrentActivity._parameters.get(FILE));
			}

			if (mCurrentActivity._parameters.containsKey(TITLE)) {
				// A title name that does not match a string resource gives 0;
				// WebViewWizardActivity shows a title only when the id is > 0.
				int resID = getResources().getIdentifier(mCurrentActivity._parameters.get(TITLE), "string",
						getPackageName());
				intent.putExtra(TITLE, resID);
			}

			if (mCurrentActivity._text != null) {
				int resID = getResources().getIdentifier(mCurrentActivity._text, "string", getPackageName());
				intent.putExtra(TEXT, resID);
			}

			if (mCurrentActivity._indexdisplay != null) {
				intent.putExtra(INDEX_DISPLAY, mCurrentActivity._indexdisplay);
			}

			if (mCurrentActivity._nbslide != null) {
				intent.putExtra(NB_SLIDE, mCurrentActivity._nbslide);
			}

			if (extraIntent != null) {

				if (extraIntent.hasExtra(PARAM_VALUE)) {
					intent.putExtra(PARAM_VALUE, extraIntent.getStringExtra(PARAM_VALUE));
				}

				// Copied after the config-derived extras, so same-named extras returned by the
				// previous activity replace them.
				intent.putExtras(extraIntent);

			}

			// Put last, so ID always reflects the configured _id, which must parse as an int.
			intent.putExtra(ID, Integer.valueOf(mCurrentActivity._id));

			startActivityForResult(intent, REQUEST_CODE);
		}
	}

	/** Callback called when the activity launched return */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "onActivityResult:" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		// Any other result code is ignored and no further activity is started.
		switch (resultCode) {
			// REQUEST_FACTORY_DONE marks the end of the sequence
			case REQUEST_FACTORY_DONE:
				manageEndSequence();

				break;

			// RESULT_OK is handled the same as REQUEST_NEXT.
			case RESULT_OK:
			case REQUEST_NEXT:
				// Use the data return by the last activity
				startNextActivity(mCurrentActivity._next, data);
				// override the transition
				UITools.overrideTransition(this, R.anim.slide_next_in, R.anim.slide_next_out);
				break;

			case REQUEST_PREV:
			// Back (RESULT_CANCELED) is handled as REQUEST_PREV. An empty prev steps back one
			// index and cancels the sequence before index 0; "-1" cancels at once; any other value
			// is the index to jump to.
			case RESULT_CANCELED:
				if (mCurrentActivity._prev == null || mCurrentActivity._prev.equals("")) {
					mCurrentPosition--;

					if (mCurrentPosition < 0) {
						setResult(RESULT_CANCELED);
						finish();
					} else {

						startActivity(mCurrentPosition, data);
						UITools.overrideTransition(this, R.anim.slide_prev_in, R.anim.slide_prev_out);
					}
				} else if (mCurrentActivity._prev.equals("-1")) {
					setResult(RESULT_CANCELED);
					finish();
				} else {
					// Example: prev="2" moves to position 2 and restarts that activity.
					int temp = Integer.parseInt(mCurrentActivity._prev);
					mCurrentPosition = temp;

					startActivity(temp, data);
					UITools.overrideTransition(this, R.anim.slide_prev_in, R.anim.slide_prev_out);

				}
				break;

			case REQUEST_NEXT2:

				startNextActivity(mCurrentActivity._next2, data);
				// override the transition
				UITools.overrideTransition(this, R.anim.slide_next_in, R.anim.slide_next_out);
				break;

			case REQUEST_NEXT3:

				startNextActivity(mCurrentActivity._next3, data);
				// override the transition
				UITools.overrideTransition(this, R.anim.slide_next_in, R.anim.slide_next_out);
				break;

			case REQUEST_FACTORY_CANCEL:
				manageFactoryCancelled();
				break;
		}

	}

	/**
	 * Save the current position in the sequence in order to restore it if necessary
	 */

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Key must match the one read in onRestoreInstanceState.
		outState.putInt("mCurrentPosition", mCurrentPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {

		// This runs after onCreate has loaded mActivityClasses, so the current step is known again
		// when the child returns its result.
		mCurrentPosition = inState.getInt("mCurrentPosition");
		if (mCurrentPosition < mActivityClasses.size())
			mCurrentActivity = mActivityClasses.get(mCurrentPosition);

		super.onRestoreInstanceState(inState);
	}

	/**
	 * Load the config file defining the activities to load. <br>
	 * The extra parameter from the Intent is expected to conatins {@link #XML_RESSOURCE_ID} with the valid id to be use
	 * <br>
	 * if not present then the default R.xml.activityfactory will be used.
	 */
	protected List<TActivityComponentClass> loadConfig(Intent a_intent) {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "loadconfig");
		ActivityParserConfig parserConfig = new ActivityParserConfig();

		// -1 means no explicit resource was given, so the default file is used.
		int ressourceId = -1;

		if (a_intent.hasExtra(XML_RESSOURCE_ID)) {
			ressourceId = a_intent.getIntExtra(XML_RESSOURCE_ID, -1);
		}

		if (ressourceId != -1) {
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "loadconfig: use a specific file");
			parserConfig.loadAndParse(getResources(), ressourceId);
		} else {
			parserConfig.loadAndParse(getResources());
		}

		return parserConfig.getServiceComponents();
	}

	/**
	 * Manage the end of the sequence of factory activity
	 */
	protected void manageEndSequence() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "End of sequence");
		// finish this activity in order to get the control
		setResult(REQUEST_FACTORY_DONE);
		finish();

	}

	protected void manageFactoryCancelled() {
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "Factory cancelled");
		// finish this activity to get the control again
		setResult(REQUEST_FACTORY_CANCEL);
		finish();

	}

	/** call the next activity for the current one */
	protected void startNextActivity(String next, Intent data) {

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "startNextActivity:" + next);
		// An explicit next index takes priority. Otherwise the step after _id is used: for _id
		// "3", the search starts at index 4. Reaching the list size ends the sequence with
		// REQUEST_FACTORY_DONE.
		if (next != null && !next.equals("")) {
			int temp = getNextLaunchedActivity(Integer.parseInt(next));

			if (temp >= mActivityClasses.size())
				manageEndSequence();
			else {
				mCurrentPosition = temp;
				startActivity(temp, data);
			}
		} else {
			mCurrentPosition = getNextLaunchedActivity(Integer.parseInt(mCurrentActivity._id) + 1);

			if (mCurrentPosition >= mActivityClasses.size())
				manageEndSequence();
			else {
				startActivity(mCurrentPosition, data);
			}
		}
	}

	/** Return the possible running activity */
	private int getNextLaunchedActivity(int a_Temp) {
		// Returns the first index at or after a_Temp whose activity can be launched, or a value >=
		// size if none is left. Example: size 5, start 3, entry 3 needs a higher SDK level: the
		// result is 4; if entry 4 also does, the result is 5 and the sequence ends. A null entry
		// stops the search at its index.
		int temp = a_Temp;

		if (temp < mActivityClasses.size()) {
			boolean bContinue = true;
			TActivityComponentClass oTActivityComponentClass = null;

			while (bContinue && temp < mActivityClasses.size()) {
				oTActivityComponentClass = mActivityClasses.get(temp);

				if (oTActivityComponentClass != null) {
					// verify if the current activity can be launch
					// => in some case, it's not. SO we skip this activity
					if (!oTActivityComponentClass.canLaunchActivity()) {
						if (AppConfig.DEBUG)
							Log.d("CLONEPHONE", TAG + "startNextActivity: SKIPPED activity"
									+ oTActivityComponentClass.toString());
						temp++;
					} else {
						bContinue = false;
					}

				} else {
					bContinue = false;
				}
			}

		}
		return temp;
	}

}
