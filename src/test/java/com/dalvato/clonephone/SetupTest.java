/*
 * Robolectric tests, with the looper paused, drive CloneSetupActivity, the tour and web-wizard
 * screens, and the Wi-Fi identification screen through the Host helper. Host.user picks the user
 * before a screen opens; the tests show 101 getting the backup setup and 103 the lock-and-wipe and
 * locator steps. Screens hand results back through Host.answer with Host.result and
 * Host.resultData, and Host.run advances the paused looper so queued work can run. tearDown calls
 * Host.done after every test.
 */
package com.dalvato.clonephone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvato.activity_ex.FactorySequencerActivity;
import com.dalvato.activity_ex.WebViewWizardActivity;
import com.dalvato.clonephone.firstuse.ui.LoginWizard;
import com.dalvato.clonephone.firstuse.ui.WifiActivity;
import com.dalvato.tools.PreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import uk.co.ee.clonephone.R;

/** The setup after sign-up, the tours and web wizards, and the Wi-Fi identification screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SetupTest {

	@After
	public void tearDown() throws Exception {
		Host.done();
	}

	/**
	 * On the basic plan the setup is the backup's: the databases are chosen, the setup says
	 * it is done, and the first backup starts with the choice, once.
	 */
	@Test
	public void setUpBackup() throws Exception {
		Host.user(101);
		CloneSetupActivity lSetup = Host.open(CloneSetupActivity.class, new Intent());
		Host.click(lSetup, R.id.setup_Button);
		Intent lSelect = Host.next(DbSelectionActivity.class);
		DbSelectionActivity lChoice = Host.follow(DbSelectionActivity.class, lSelect);
		Host.click(lChoice, R.id.one_button_main);
		// The choice's result code and data go back to the setup screen against the intent that
		// started the choice screen.
		Host.answer(lSetup, lSelect, Host.result(lChoice), Host.resultData(lChoice));
		assertEquals(View.VISIBLE, lSetup.findViewById(R.id.clone_setup_layout_2).getVisibility());
		// setupcomplete is 2 after the backup setup and 8 after the locator step in
		// setUpLockAndLocator.
		assertEquals(2, PreferencesManager.getInt(lSetup, "Settings", "setupcomplete", 0));
		Host.click(lSetup, R.id.one_button_main);
		Intent lDoneStarted = Host.next(CloneSetupDoneActivity.class);
		CloneSetupDoneActivity lDone = Host.follow(CloneSetupDoneActivity.class, lDoneStarted);
		Host.click(lDone, R.id.btn_clone_now);
		Host.answer(lSetup, lDoneStarted, Host.result(lDone), null);
		Intent lMain = Host.next(MainActivity.class);
		assertTrue(lMain.getBooleanExtra(MainActivity.PARAM_START_SYNC, false));
		// The database ids chosen on the selection screen reach MainActivity unchanged.
		assertArrayEquals(Host.resultData(lChoice).getIntArrayExtra("databasesIds"), lMain.getIntArrayExtra("databasesIds"));
		// the main screen starts it once: turning the phone does not start it again
		ActivityController<MainActivity> lMainScreen = Robolectric.buildActivity(MainActivity.class, lMain).setup();
		Host.run(3000);
		int lSyncs = syncs();
		assertTrue(lSyncs > 0);
		lMainScreen.recreate();
		Host.run(3000);
		// An unchanged count after the recreate and a further 3000 ms shows that the first backup
		// starts only once.
		assertEquals(lSyncs, syncs());
	}

	/**
	 * The top plan also sets up lock and wipe (the device administration is asked for) and
	 * the locator, step after step.
	 */
	@Test
	public void setUpLockAndLocator() throws Exception {
		Host.user(103);
		CloneSetupActivity lSetup = Host.open(CloneSetupActivity.class, new Intent());
		// The skip link moves on to the next step without setting up the backup.
		Host.click(lSetup, R.id.skip_Button_Link);
		assertEquals(lSetup.getString(R.string.setup_lock_wipe), title(lSetup));
		Host.click(lSetup, R.id.setup_Button);
		// Device administration is only checked as requested; no answer is given before the skip
		// moves on.
		Host.next(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		Host.click(lSetup, R.id.skip_Button_Link);
		assertEquals(lSetup.getString(R.string.setup_phone_locator), title(lSetup));
		Host.click(lSetup, R.id.setup_Button);
		Intent lLocate = Host.next(SettingsLocateActivity.class);
		Host.answer(lSetup, lLocate, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, lSetup.findViewById(R.id.clone_setup_layout_2).getVisibility());
		// setupcomplete reaches 8 only after the locator screen answers RESULT_OK.
		assertEquals(8, PreferencesManager.getInt(lSetup, "Settings", "setupcomplete", 0));
	}

	/** The tour shows the plan's features page by page, then leads to the setup. */
	@Test
	public void tour() throws Exception {
		Host.user(103);
		EduWalkThruWizardActivity lTour = Host.open(EduWalkThruWizardActivity.class, new Intent());
		// Each page is checked by the last URL its WebView loaded, from the English asset folder.
		assertEquals("file:///android_asset/en/tour_clone_phone.html", loaded(lTour));
		Host.swipeLeft(lTour);
		assertEquals("file:///android_asset/en/tour_lock_and_wipe.html", loaded(lTour));
		Host.click(lTour, R.id.one_button_main);
		Host.next(CloneSetupActivity.class);
		// The tour finishes with RESULT_OK once it has started CloneSetupActivity.
		assertEquals(Activity.RESULT_OK, Host.result(lTour));
	}

	/** The tour factory runs as web wizard pages, each with its page and title. */
	@Test
	public void webWizard() throws Exception {
		Host.user(101);
		// The XML resource extra picks which factory the sequencer runs.
		Host.open(FactorySequencerActivity.class, new Intent().putExtra(FactorySequencerActivity.XML_RESSOURCE_ID,
				R.xml.touractivityfactory));
		WebViewWizardActivity lPage = Host.follow(WebViewWizardActivity.class, Host.next(WebViewWizardActivity.class));
		assertEquals("file:///android_asset/en/tour_clone_phone.html", loaded(lPage));
		assertEquals(lPage.getString(R.string.setup_clonephone), ((TextView) lPage.findViewById(R.id.title)).getText().toString());
	}

	/** Over Wi-Fi the phone's number is unknown: the Wi-Fi screen leads to the log-in. */
	@Test
	public void wifiIdentification() throws Exception {
		// The servers, the service and Wi-Fi are all set up before the sequencer opens the
		// identification flow.
		Host.servers();
		Host.service();
		Host.wifi();
		FactorySequencerActivity lSequencer = Host.open(FactorySequencerActivity.class, new Intent().putExtra(
				FactorySequencerActivity.XML_RESSOURCE_ID, R.xml.identification_failed_factory));
		Intent lWifiStarted = Host.next(WifiActivity.class);
		WifiActivity lWifi = Host.follow(WifiActivity.class, lWifiStarted);
		Host.click(lWifi, R.id.btn_login);
		Host.run(3000);
		// The Wi-Fi screen uses FactorySequencerActivity.REQUEST_NEXT2 as its result code, and the
		// sequencer gets that code back, which leads to LoginWizard.
		assertEquals(FactorySequencerActivity.REQUEST_NEXT2, Host.result(lWifi));
		Host.answer(lSequencer, lWifiStarted, Host.result(lWifi), Host.resultData(lWifi));
		Host.next(LoginWizard.class);
	}

	/** The number of syncs the app asked the sync service to start. */
	private static int syncs() {
		// Returns 0 when nothing was started, unlike RestoreTest's list version, so the caller
		// asserts the count itself.
		int lSyncs = 0;
		for (Intent lBroadcast : shadowOf(Host.app()).getBroadcastIntents().toArray(new Intent[0])) {
			if ("uk.co.ee.clonephone.service.sync.SyncManager.startsync".equals(lBroadcast.getAction())) {
				lSyncs++;
			}
		}
		return lSyncs;
	}

	private static String title(Activity a_Activity) {
		// Reads the step title shown in the section header of the setup screen.
		return ((TextView) a_Activity.findViewById(R.id.sectionTitleText)).getText().toString();
	}

	private static String loaded(Activity a_Activity) {
		// Returns the last URL loaded into the WebView with id webview.
		return shadowOf((WebView) a_Activity.findViewById(R.id.webview)).getLastLoadedUrl();
	}
}
