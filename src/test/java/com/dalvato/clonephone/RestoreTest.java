/*
 * Robolectric tests drive a new phone's restore screens against stub account and SyncML servers,
 * with the looper paused so queued work only advances as the Host helper runs it. Every test
 * starts from newPhone, which seeds a backup of one contact and one photo, registers contact and
 * calendar providers, logs in, and waits until the quick restore button is enabled. Each click is
 * followed by Host.next, which returns the started intent, and then by Host.follow to launch it or
 * Host.answer to hand a result back to the caller. Started syncs are read from the app's startsync
 * broadcasts through syncs and syncedDatabases.
 */
package com.dalvato.clonephone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.dalvato.app.widget.PopupActivity;
import com.dalvato.start.AppStart;
import com.dalvato.sync.client.connector.pim.PimFixture;
import com.dalvato.tools.PreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import stubs.account.AccountServer;
import stubs.syncml.SyncMLServer;
import uk.co.ee.clonephone.R;

/** Restore on a new phone: the new phone screen, quick, full and media restore, skip, resume. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RestoreTest {

	/**
	 * JUnit runs this after every test, whether it passed or failed, so Host.done is reached even
	 * when an assertion stops a test early.
	 */
	@After
	public void tearDown() throws Exception {
		Host.done();
	}

	/**
	 * The quick restore brings the contacts back; the photos then wait for Wi-Fi and are
	 * restored from the main screen.
	 */
	@Test
	public void quickThenMediaRestore() throws Exception {
		NewPhoneDetectedActivity lNewPhone = newPhone();
		// Wi-Fi is on before the click, so the quick restore goes straight to MainActivity with no
		// Wi-Fi popup.
		Host.wifi();
		Host.click(lNewPhone, R.id.btn_quick_restore);
		Intent lStarted = Host.next(MainActivity.class);
		assertEquals(MainActivity.ACTION_FROM_NEW_USER, lStarted.getAction());
		MainActivity lMain = Host.follow(MainActivity.class, lStarted);
		// Host.until polls for up to 20000 ms and returns false on timeout, which fails the
		// assertion instead of hanging.
		assertTrue(Host.until(Host.shown(lMain, R.id.quikRestoreLayout), 20000));
		Cursor lContacts = Host.app().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null);
		// Exactly one raw contact, the single vCard newPhone put on the server, proves the quick
		// restore wrote it.
		assertEquals(1, lContacts.getCount());
		lContacts.close();
		// The restore-done value is 1 after the quick restore; the end of this test waits for it
		// to reach 2 once the media restore has run.
		assertEquals(1, PreferenceManagerUi.getRestoreDonePreference(lMain));
		// away from the Wi-Fi, back on mobile data
		AppStart.setUpDevice(Host.app());
		// Because the device is set up again off Wi-Fi, the full-restore click now meets the Wi-Fi
		// popup, and confirming it with RESULT_OK leads to the Wi-Fi settings.
		Host.click(lMain, R.id.btn_full_restore);
		Intent lPopup = Host.next(PopupActivity.class);
		Host.answer(lMain, lPopup, Activity.RESULT_OK, null);
		Intent lWifiSettings = Host.next(Settings.ACTION_WIFI_SETTINGS);
		// Wi-Fi comes on before the settings screen answers; that answer is RESULT_CANCELED, as
		// after pressing back, and the media sync still starts.
		Host.wifi();
		Host.answer(lMain, lWifiSettings, Activity.RESULT_CANCELED, null);
		java.util.List<Intent> lSyncs = syncs();
		// Only the latest startsync is compared, because the quick restore's earlier sync is still
		// in the broadcast list.
		assertArrayEquals(Host.app().getResources().getIntArray(R.array.databasesToRestoreMedia),
				lSyncs.get(lSyncs.size() - 1).getIntArrayExtra("databases"));
		// the whole backup is on the phone
		assertTrue(Host.until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// Each poll reads the value through Host.app(), so the check does not depend on
				// lMain.
				return PreferenceManagerUi.getRestoreDonePreference(Host.app()) == 2;
			}
		}, 20000));
	}

	/** The full restore asks for Wi-Fi, then restores every database. */
	@Test
	public void fullRestore() throws Exception {
		NewPhoneDetectedActivity lNewPhone = newPhone();
		Host.click(lNewPhone, R.id.btn_full_restore);
		Intent lPopup = Host.next(PopupActivity.class);
		// No Host.wifi call precedes this click, which is why the popup carries the
		// Wi-Fi-unavailable text.
		assertEquals(lNewPhone.getString(R.string.popup_restore_wifi_unavailable), lPopup.getStringExtra(PopupActivity.INTENT_TEXT_STR));
		Host.answer(lNewPhone, lPopup, Activity.RESULT_OK, null);
		Intent lWifiSettings = Host.next(Settings.ACTION_WIFI_SETTINGS);
		Host.wifi();
		Host.answer(lNewPhone, lWifiSettings, Activity.RESULT_CANCELED, null);
		Host.follow(MainActivity.class, Host.next(MainActivity.class));
		java.util.List<Intent> lSyncs = syncs();
		assertEquals("restore", lSyncs.get(0).getStringExtra("syncmaintype"));
		// syncedDatabases merges and sorts the ids of every sync. The check therefore needs
		// databasesToRestore in ascending order and each id sent once: syncs of [3,1] and [2] give
		// [1,2,3], while a repeated id would make the array longer.
		assertArrayEquals(Host.app().getResources().getIntArray(R.array.databasesToRestore), syncedDatabases(lSyncs));
	}

	/** The restore is skipped after a confirmation; the skip screen goes on to the setup. */
	@Test
	public void skipRestore() throws Exception {
		NewPhoneDetectedActivity lNewPhone = newPhone();
		Host.click(lNewPhone, R.id.btn_skip_restore);
		// Answering the confirmation popup with RESULT_OK is what lets the skip go ahead.
		Host.answer(lNewPhone, Host.next(PopupActivity.class), Activity.RESULT_OK, null);
		RestoreSkipActivity lSkip = Host.follow(RestoreSkipActivity.class, Host.next(RestoreSkipActivity.class));
		// A skipped restore stores 3, against 1 after the quick restore and 2 after the full one.
		assertEquals(3, PreferenceManagerUi.getRestoreDonePreference(lSkip));
		Host.click(lSkip, R.id.one_button_main);
		// With false as the default, the assertion also fails when the restoreComplete extra is
		// missing.
		assertTrue(Host.next(CloneSetupActivity.class).getBooleanExtra("restoreComplete", false));
	}

	/** A restore that was interrupted is resumed from the new phone screen. */
	@Test
	public void resumeRestore() throws Exception {
		// Both settings are stored before newPhone opens the screen, so the new phone screen
		// already sees an interrupted sync when it starts.
		PreferencesManager.setInt(Host.app(), "Settings", "syncinterrupted", 1);
		PreferencesManager.setInt(Host.app(), "Settings", "synclastaction", 2);
		NewPhoneDetectedActivity lNewPhone = newPhone();
		Host.wifi();
		Host.click(lNewPhone, R.id.btn_quick_restore);
		Intent lStarted = Host.next(MainActivity.class);
		// The resume flag reaches MainActivity as an intent extra; the false default makes a
		// missing extra fail.
		assertTrue(lStarted.getBooleanExtra(MainActivity.PARAM_RESUME_RESTORE, false));
		Host.follow(MainActivity.class, lStarted);
		Intent lSync = syncs().get(0);
		// The first startsync carries the resume flag, so the service is told to continue, not to
		// start over.
		assertTrue(lSync.getBooleanExtra("resume", false));
		assertEquals("restore", lSync.getStringExtra("syncmaintype"));
	}

	/**
	 * A quick restore cut off by the network (the server stops once it has sent the
	 * contacts, then comes back) is offered again at the next start; resumed, it brings every
	 * contact and event.
	 */
	@Test
	public void quickRestoreCutOffIsResumed() throws Exception {
		NewPhoneDetectedActivity lNewPhone = newPhone();
		// Added after newPhone, this makes two contacts on the server, and the final check waits
		// for both.
		SyncMLServer.putItem("user@example.com", "./Address", null, "text/x-vcard",
				"BEGIN:VCARD\r\nVERSION:2.1\r\nN:Jones;Bob;;;\r\nFN:Bob Jones\r\nEND:VCARD\r\n".getBytes("UTF-8"));
		for (String lTitle : new String[] { "Standup", "Review" }) {
			SyncMLServer.putItem("user@example.com", "./Event", null, "text/x-vcalendar", ("BEGIN:VCALENDAR\r\nVERSION:1.0\r\n"
					+ "BEGIN:VEVENT\r\nDTSTART:20140513T170000Z\r\nDTEND:20140513T171500Z\r\nSUMMARY:" + lTitle
					+ "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes("UTF-8"));
		}
		Host.wifi();
		// The stop is armed before the click, so the cut happens during this restore;
		// SyncMLServer.start brings the server back later.
		SyncMLServer.stopAfter(2);
		Host.click(lNewPhone, R.id.btn_quick_restore);
		MainActivity lMain = Host.follow(MainActivity.class, Host.next(MainActivity.class));
		// The network-issue popup may take time to appear, so this waits up to 20000 ms for it.
		Intent lPopup = Host.next(PopupActivity.class, 20000);
		assertEquals(lMain.getString(R.string.popup_network_issue_wifi_auth), lPopup.getStringExtra(PopupActivity.INTENT_TEXT_STR));
		// No calendar events yet shows that the cut came before any event was written.
		assertEquals(0, count(CalendarContract.Events.CONTENT_URI));
		// The server is restarted before the popup is answered, so the resumed restore can reach
		// it.
		SyncMLServer.start();
		Host.answer(lMain, lPopup, Activity.RESULT_OK, null);
		// the next start from the launcher offers the resume
		Host.open(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
		lNewPhone = Host.follow(NewPhoneDetectedActivity.class, Host.next(NewPhoneDetectedActivity.class, 30000));
		assertTrue(Host.until(Host.enabled(lNewPhone, R.id.btn_quick_restore), 10000));
		Host.click(lNewPhone, R.id.btn_quick_restore);
		Intent lStarted = Host.next(MainActivity.class);
		assertTrue(lStarted.getBooleanExtra(MainActivity.PARAM_RESUME_RESTORE, false));
		Host.follow(MainActivity.class, lStarted);
		assertTrue(Host.until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// Both counts must be exactly 2: the newPhone contact plus the one added here, and
				// the two event titles.
				return count(ContactsContract.RawContacts.CONTENT_URI) == 2 && count(CalendarContract.Events.CONTENT_URI) == 2;
			}
		}, 20000));
	}

	/**
	 * Counts every row at the URI. The cursor is closed before returning because the Host.until
	 * loops call this repeatedly.
	 */
	private static int count(android.net.Uri a_Uri) {
		Cursor lCursor = Host.app().getContentResolver().query(a_Uri, null, null, null, null);
		int lCount = lCursor.getCount();
		lCursor.close();
		return lCount;
	}

	/**
	 * The user's backup on the servers holds a contact and a photo; the user logs in on this new
	 * phone and reaches the new phone screen, ready once the backup's content is known.
	 */
	private static NewPhoneDetectedActivity newPhone() throws Exception {
		// The stub servers are started before any account or item is added to them.
		Host.servers();
		AccountServer.Account lAccount = AccountServer.addAccount("user@example.com", "abcd1234", "user@example.com", AppStart.LINE);
		// The summary tells the app what the backup holds: one contact, matching the single vCard,
		// and one photo of 1000 bytes of image space.
		lAccount.summary.put("contactNb", 1L);
		lAccount.summary.put("imageNb", 1L);
		lAccount.summary.put("imageUsedSpace", 1000L);
		SyncMLServer.addUser("user@example.com", "abcd1234");
		SyncMLServer.putItem("user@example.com", "./Address", null, "text/x-vcard",
				"BEGIN:VCARD\r\nVERSION:2.1\r\nN:Smith;Ann;;;\r\nFN:Ann Smith\r\nTEL;CELL:07700900456\r\nEND:VCARD\r\n".getBytes("UTF-8"));
		// The providers are registered before the calendar insert, which goes through the same
		// content resolver.
		PimFixture.registerProviders();
		android.content.ContentValues lCalendar = new android.content.ContentValues();
		lCalendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Phone");
		Host.app().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, lCalendar);
		Host.logIn("abcd1234");
		NewPhoneDetectedActivity lNewPhone = Host.follow(NewPhoneDetectedActivity.class, Host.next(NewPhoneDetectedActivity.class, 10000));
		// The method returns only once quick restore is enabled, that is, once the app knows the
		// backup's content, within 10000 ms.
		assertTrue(Host.until(Host.enabled(lNewPhone, R.id.btn_quick_restore), 10000));
		return lNewPhone;
	}

	/** The syncs the app asked the sync service to start, the last one last. */
	private static java.util.List<Intent> syncs() {
		java.util.List<Intent> lSyncs = new java.util.ArrayList<Intent>();
		// Iterates over an array copy of the recorded broadcasts rather than the list itself.
		for (Intent lBroadcast : shadowOf(Host.app()).getBroadcastIntents().toArray(new Intent[0])) {
			// Only broadcasts with the startsync action count; any other broadcast is ignored.
			if ("uk.co.ee.clonephone.service.sync.SyncManager.startsync".equals(lBroadcast.getAction())) {
				lSyncs.add(lBroadcast);
			}
		}
		// Failing here with a message lets callers read index 0 or the last element without
		// checking for an empty list.
		assertTrue("no sync started", lSyncs.size() > 0);
		return lSyncs;
	}

	/** The databases of the syncs started, in order. */
	private static int[] syncedDatabases(java.util.List<Intent> a_Syncs) {
		// Concatenates the databases of every sync, so an id sent in two syncs appears twice.
		java.util.List<Integer> lIds = new java.util.ArrayList<Integer>();
		for (Intent lSync : a_Syncs) {
			for (int lId : lSync.getIntArrayExtra("databases")) {
				lIds.add(lId);
			}
		}
		java.util.Collections.sort(lIds);
		// MainActivity.convertIntegers turns the sorted list into the int[] that assertArrayEquals
		// compares.
		return MainActivity.convertIntegers(lIds);
	}
}
