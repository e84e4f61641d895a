package com.dalvato.clonephone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.dalvato.tools.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import uk.co.ee.clonephone.R;

/** The main screen: backup now, what to back up, occupied space and history. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainScreenTest {

	/** Job 4: the manage link opens the choice; a row unticked and OK store and return the rest. */
	@Test
	public void chooseWhatToBackUp() throws Exception {
		Host.registered(101);
		MainActivity lMain = Host.open(MainActivity.class, new Intent());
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
}
