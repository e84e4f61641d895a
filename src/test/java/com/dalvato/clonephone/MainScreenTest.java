package com.dalvato.clonephone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.ListView;

import com.dalvato.app.widget.PopupActivity;
import com.dalvato.sync.client.connector.pim.PimFixture;
import com.dalvato.tools.PreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import stubs.syncml.SyncMLServer;
import uk.co.ee.clonephone.R;

/** The main screen: backup now, what to back up, occupied space and history. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainScreenTest {

	@After
	public void tearDown() throws Exception {
		Host.done();
	}

	/** Job 4: the manage link opens the choice; a row unticked and OK store and return the rest. */
	@Test
	public void chooseWhatToBackUp() throws Exception {
		Host.user(101);
		MainActivity lMain = Host.main();
		Host.click(lMain, R.id.manageLink);
		Intent lSelect = Host.next(DbSelectionActivity.class);
		DbSelectionActivity lChoice = Host.follow(DbSelectionActivity.class, lSelect);
		ListView lList = (ListView) lChoice.findViewById(R.id.DbList);
		// every database is ticked by default; the photos (third row) are left out
		lList.performItemClick(lList.getChildAt(2), 2, 2);
		Host.click(lChoice, R.id.one_button_main);
		assertEquals(Activity.RESULT_OK, Host.result(lChoice));
		assertEquals(2 | 2048 | 8192 | 8388608, PreferencesManager.getInt(lChoice, "Settings", "dbsselection", -1));
		assertArrayEquals(new int[] { 2, 2048, 8192, 8388608 }, Host.resultData(lChoice).getIntArrayExtra("databasesIds"));
		Host.answer(lMain, lSelect, Activity.RESULT_OK, Host.resultData(lChoice));
		assertEquals(MainFlowController.ACTION_NONE, lMain.mMainFlowController.getCurrentAction());
	}

	/** Job 3: backup now from the main screen: the progress panel, then the result, the contacts on the server. */
	@Test
	public void backUpNow() throws Exception {
		MainActivity lMain = startBackup();
		assertTrue(Host.until(Host.shown(lMain, R.id.panel_done_layout), 20000));
		assertEquals(1, SyncMLServer.items("user@example.com", "./Address").size());
	}

	/** Job 3: the running backup is stopped once the user confirms. */
	@Test
	public void stopBackup() throws Exception {
		MainActivity lMain = startBackup();
		Host.click(lMain, R.id.stop_sync);
		Intent lPopup = Host.next(PopupActivity.class);
		assertEquals(lMain.getString(R.string.stop_sync), lPopup.getStringExtra(PopupActivity.INTENT_TEXT_STR));
		Host.answer(lMain, lPopup, Activity.RESULT_OK, null);
		assertEquals(1, PreferencesManager.getInt(lMain, "Settings", "syncinterruptedby", 0));
		boolean lStopped = false;
		for (Intent lBroadcast : shadowOf(Host.app()).getBroadcastIntents()) {
			lStopped |= "uk.co.ee.clonephone.service.sync.SyncManager.stopsync".equals(lBroadcast.getAction());
		}
		assertTrue(lStopped);
	}

	/** A user with a contact on the phone, on Wi-Fi, starts a backup of the contacts from the main screen. */
	private static MainActivity startBackup() throws Exception {
		Host.user(101);
		Host.wifi();
		PimFixture.registerProviders();
		PimFixture.addContact(new Object[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Ann Smith",
				StructuredName.GIVEN_NAME, "Ann", StructuredName.FAMILY_NAME, "Smith" });
		PreferencesManager.setInt(Host.app(), "Settings", "dbsselection", 2);
		MainActivity lMain = Host.main();
		lMain.findViewById(R.id.one_button_main).performClick();
		assertTrue(Host.until(Host.shown(lMain, R.id.panel_progress_layout), 5000));
		return lMain;
	}
}
