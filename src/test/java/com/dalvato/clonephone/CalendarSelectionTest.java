/*
 * Checks that the calendar ticked on CalendarSelection is the one stored for syncing. Two
 * calendars are added through PimFixture, and the screen is built with selection allowed. The
 * second row is ticked and the positive button confirms it, after which the screen answers
 * RESULT_OK and CalendarTools reads back the id of the second calendar.
 */
package com.dalvato.clonephone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalvato.sync.client.connector.pim.PimFixture;
import com.dalvato.sync.client.pim.event.CalendarTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.ee.clonephone.R;

/** The calendar the events are backed up from and restored to is chosen on CalendarSelection. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSelectionTest {

    @Test
    public void theCheckedCalendarBecomesTheSyncedOne() throws Exception {
        PimFixture.registerProviders();
        PimFixture.addCalendar("Home");
        long lWork = PimFixture.addCalendar("Work");
        Intent lIntent = new Intent(PimFixture.context(), CalendarSelection.class).putExtra(CalendarSelection.ALLOW_SELECTION, true);
        CalendarSelection lScreen = Robolectric.buildActivity(CalendarSelection.class, lIntent).setup().get();
        ListView lList = (ListView) lScreen.findViewById(R.id.calendar_list);
        // The list only becomes visible once the calendars have loaded, so the test waits for it
        // before touching any row.
        PimFixture.await(() -> lList.getVisibility() == View.VISIBLE);
        // Robolectric lays out no views by itself; measuring and laying out the list gives it
        // child rows, without which getChildAt would return null.
        lList.measure(0, 0);
        lList.layout(0, 0, 480, 800);
        // Row 1 is expected to be "Work", the second calendar added, whose id is checked below.
        lList.getChildAt(1).findViewById(R.id.calendar_name).performClick();
        lScreen.findViewById(R.id.button_positive).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(lScreen).getResultCode());
        // The stored id is a string, hence the comparison with Long.toString.
        assertEquals(Long.toString(lWork), CalendarTools.TCalendar.loadFromPrefs(PimFixture.context())._id);
        PimFixture.openConnector(2048);
    }
}
