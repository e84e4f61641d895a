package com.dalvato.clonephone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.widget.PopupActivity;
import com.dalvato.sync.client.connector.pim.PimFixture;
import com.dalvato.sync.client.media.MediaTestSupport;
import com.dalvato.tools.PreferencesManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import stubs.account.AccountServer;
import stubs.syncml.SyncMLServer;
import uk.co.ee.clonephone.R;

/** The main screen: backup now, what to back up, occupied space and history. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainScreenTest {

	/** The host the app probes for the reachability of the network (127.0.0.1:80) */
	private static ServerSocket sProbe;

	@After
	public void tearDown() throws Exception {
		Host.done();
		// Closing the socket makes accept throw, which ends the thread started in startBackup; the
		// field is null in tests that never open it.
		if (sProbe != null) {
			sProbe.close();
		}
	}

	/** The manage link opens the choice; a row unticked and OK store and return the rest. */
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
		// The four remaining ids are stored bitwise OR'd in dbsselection and returned as an array
		// in databasesIds.
		assertEquals(2 | 2048 | 8192 | 8388608, PreferencesManager.getInt(lChoice, "Settings", "dbsselection", -1));
		assertArrayEquals(new int[] { 2, 2048, 8192, 8388608 }, Host.resultData(lChoice).getIntArrayExtra("databasesIds"));
		// The choice reaches the main screen only through this result, after which its flow is
		// idle.
		Host.answer(lMain, lSelect, Activity.RESULT_OK, Host.resultData(lChoice));
		assertEquals(MainFlowController.ACTION_NONE, lMain.mMainFlowController.getCurrentAction());
	}

	/**
	 * Backup now from the main screen: the progress panel, then the result once the media
	 * and the other databases (two syncs) are all on the server. The backup is in the
	 * history, and its details show it went well.
	 */
	@Test
	public void backUpNow() throws Exception {
		// The first mask is the stored selection and the second picks the test data to create:
		// 2048 adds a calendar with events and 4096 adds photos.
		MainActivity lMain = startBackup(2 | 2048 | 4096, 2 | 2048 | 4096);
		assertTrue(Host.until(Host.shown(lMain, R.id.panel_done_layout), 20000));
		// Each string is a source on the server followed by two names its items must contain; for
		// example, "./Event Standup0 Standup1" stands for the two events.
		for (String lItem : new String[] { "./Address Ann0 Ann1", "./Event Standup0 Standup1", "./Photo p0.jpg p1.jpg" }) {
			String[] lNames = lItem.split(" ");
			StringBuilder lValues = new StringBuilder();
			for (byte[] lValue : SyncMLServer.items("user@example.com", lNames[0]).values()) {
				// ISO-8859-1 maps every byte to one char, so any item body, photo bytes included,
				// turns into text the names can be searched in.
				lValues.append(new String(lValue, "ISO-8859-1"));
			}
			assertTrue(lItem, lValues.indexOf(lNames[1]) >= 0 && lValues.indexOf(lNames[2]) >= 0);
		}
		HistoryListActivity lHistory = Host.open(HistoryListActivity.class, new Intent());
		ListView lList = (ListView) lHistory.findViewById(R.id.sync_history_list);
		lList.measure(0, 0);
		lList.layout(0, 0, 480, 800);
		// One history entry per sync: the media, and the other databases.
		assertEquals(2, lList.getCount());
		// Opens the details of the first row, passing the id the adapter gives for it.
		lList.performItemClick(lList.getChildAt(0), 0, lList.getItemIdAtPosition(0));
		SyncHistoryActivity lDetails = Host.follow(SyncHistoryActivity.class, Host.next(SyncHistoryActivity.class));
		assertEquals(lDetails.getString(R.string.history_status_ok),
				((android.widget.TextView) lDetails.findViewById(R.id.history_status)).getText().toString());
	}

	/** A backup of the calendar on a phone without any ends with its popup; the button is back. */
	@Test
	public void backUpWithoutCalendar() throws Exception {
		// The selection includes 2048 but the data mask is only 2, so no calendar exists and the
		// backup ends with the calendar popup.
		MainActivity lMain = startBackup(2 | 2048, 2);
		Intent lPopup = Host.next(PopupActivity.class, 20000);
		assertEquals(lMain.getString(R.string.popup_calendar_not_available), lPopup.getStringExtra(PopupActivity.INTENT_TEXT_STR));
		View lButton = lMain.findViewById(R.id.one_button_main);
		// Waits up to 2000 ms for the main button to be shown and enabled again after the popup.
		assertTrue(Host.until(() -> lButton.isShown() && lButton.isEnabled(), 2000));
	}

	/** The main screen shows the space the backup takes on the server and its number of items. */
	@Test
	public void occupiedSpace() throws Exception {
		Host.user(101);
		AccountServer.Account lAccount = AccountServer.account("user@example.com");
		// 2L << 30 is 2 GiB, expected below as "2 GB"; 3L << 20 is 3 MiB of images.
		lAccount.summary.put("availableSpace", 2L << 30);
		lAccount.summary.put("contactNb", 12L);
		lAccount.summary.put("imageNb", 3L);
		lAccount.summary.put("imageUsedSpace", 3L << 20);
		final MainActivity lMain = Host.main();
		final ListView lList = (ListView) lMain.findViewById(R.id.database_selection_list);
		assertTrue(Host.until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// A fresh row view is built on each check, so its text follows the adapter's
				// current data; row 0 carries the contact count and row 2 the image count.
				View lRow = lList.getAdapter().getView(0, null, lList);
				return "(12)".equals(((TextView) lRow.findViewById(R.id.sizetext)).getText().toString());
			}
		}, 10000));
		assertEquals("(3)", ((TextView) lList.getAdapter().getView(2, null, lList).findViewById(R.id.sizetext)).getText().toString());
		assertEquals("2 GB", ((TextView) lMain.findViewById(R.id.storageMaxText)).getText().toString());
	}

	/** The running backup is stopped once the user confirms. */
	@Test
	public void stopBackup() throws Exception {
		MainActivity lMain = startBackup(2, 2);
		// Stopping asks first through a popup; confirming with RESULT_OK is expected to set
		// syncinterruptedby to 1 and broadcast the stopsync action.
		Host.click(lMain, R.id.stop_sync);
		Intent lPopup = Host.next(PopupActivity.class);
		assertEquals(lMain.getString(R.string.stop_sync), lPopup.getStringExtra(PopupActivity.INTENT_TEXT_STR));
		Host.answer(lMain, lPopup, Activity.RESULT_OK, null);
		assertEquals(1, PreferencesManager.getInt(lMain, "Settings", "syncinterruptedby", 0));
		boolean lStopped = false;
		// Every broadcast sent so far is scanned; any one with the stop action passes.
		for (Intent lBroadcast : shadowOf(Host.app()).getBroadcastIntents().toArray(new Intent[0])) {
			lStopped |= "uk.co.ee.clonephone.service.sync.SyncManager.stopsync".equals(lBroadcast.getAction());
		}
		assertTrue(lStopped);
	}

	/**
	 * A user on Wi-Fi with two contacts, and a calendar with two events and two photos if their
	 * databases are among a_Items, starts a backup of a_Dbs from the main screen.
	 */
	private static MainActivity startBackup(int a_Dbs, int a_Items) throws Exception {
		Host.user(101);
		Host.wifi();
		// a Wi-Fi network that reaches the internet, where the service starts the queued syncs
		sProbe = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		// Accepts and drops every connection until tearDown closes the socket, which makes accept
		// throw and ends the loop.
		new Thread(() -> {
			try {
				while (true) {
					sProbe.accept().close();
				}
			} catch (IOException e) {
				// closed
			}
		}).start();
		PimFixture.registerProviders();
		MediaTestSupport.installMediaStore();
		// 0 stands for no calendar, which also skips the events below.
		long lCalendar = (a_Items & 2048) != 0 ? PimFixture.addCalendar("Home") : 0;
		for (int i = 0; i < 2; i++) {
			PimFixture.addContact(new Object[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ann" + i });
			if (lCalendar != 0) {
				ContentValues lEvent = new ContentValues();
				lEvent.put(Events.CALENDAR_ID, lCalendar);
				lEvent.put(Events.TITLE, "Standup" + i);
				// Both events start at the same instant and last 900 seconds in UTC; only their
				// titles differ.
				lEvent.put(Events.DTSTART, 1400000400000L);
				lEvent.put(Events.DURATION, "PT900S");
				lEvent.put(Events.EVENT_TIMEZONE, "UTC");
				Host.app().getContentResolver().insert(Events.CONTENT_URI, lEvent);
			}
			if ((a_Items & 4096) != 0) {
				// Each photo gets a different colour, Color.RED + i, so the two files differ.
				MediaTestSupport.addPhoto("DCIM/Camera/p" + i + ".jpg", Color.RED + i);
			}
		}
		// Stored before the main screen opens, so the backup button uses this selection.
		PreferencesManager.setInt(Host.app(), "Settings", "dbsselection", a_Dbs);
		MainActivity lMain = Host.main();
		lMain.findViewById(R.id.one_button_main).performClick();
		// The progress panel within 5000 ms shows the backup has started.
		assertTrue(Host.until(Host.shown(lMain, R.id.panel_progress_layout), 5000));
		return lMain;
	}
}
