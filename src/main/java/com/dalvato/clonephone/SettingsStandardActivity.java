/*
 * Base screen for settings activities that ends with either an OK or a cancelled result. The user
 * can end it through two layout buttons or two option menu items, and every path calls onClickSave
 * or onClickCancel, which set the result and close the activity. Subclasses supply the layout and
 * then call setSaveCancelButtons to wire the buttons.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.dalvato.app.AppConfig;

import uk.co.ee.clonephone.R;

public class SettingsStandardActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "SettingsStandardActivity - ";

    /**
     * Menu item ids given to Menu.add; onOptionsItemSelected matches on them, so the two must stay
     * distinct.
     */
    private static final int SAVE_OPTION = 0;

    private static final int CANCEL_OPTION = 1;

    /**
     * See {@link Activity#onCreate(Bundle)}
     */
    @Override
    protected void onCreate(Bundle icicle) {
        // No content view is set here, so a subclass must set a layout containing button_positive
        // and button_negative before calling setSaveCancelButtons; otherwise findViewById returns
        // null and setOnClickListener throws.
        super.onCreate(icicle);
    }

    /**
     * Bind Save and Cancel buttons to save and cancel methods
     */
    protected void setSaveCancelButtons() {
        final Button savebutton = (Button) findViewById(R.id.button_positive);
        savebutton.setOnClickListener(new View.OnClickListener() {
            /**
             * See {@link View.OnClickListener#onClick(View)}
             */
            public void onClick(View a_View) {
                onClickSave();
            }
        });
        final Button cancelbutton = (Button) findViewById(R.id.button_negative);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            /**
             * See {@link View.OnClickListener#onClick(View)}
             */
            public void onClick(View a_View) {
                onClickCancel();
            }
        });
    }

    /**
     * See {@link View.OnClickListener#onClick(View)}
     */
    public void onClick(View a_View) {
        // Only logs in debug builds and leaves the activity open; saving and cancelling go through
        // the listeners bound in setSaveCancelButtons or through the menu.
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "SettingsStandardActivity - onClick");
        }
    }

    /**
     * Finish the activity with a positive result.
     */
    protected void onClickSave() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "SettingsStandardActivity - onClickSave");
        }
        // The result is set before finish so that a caller using startActivityForResult receives
        // RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Finish the activity with a cancelled result.
     */
    protected void onClickCancel() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "SettingsStandardActivity - onClickCancel");
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * See {@link Activity#onCreateOptionsMenu(Menu)}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu a_Menu) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "SettingsStandardActivity - onCreateOptionsMenu");
        }
        // The first value orders Save and the second orders Cancel; for example {2, 1} places
        // Cancel before Save, and any further values are ignored.
        final int[] optionMenuOrderArray = getResources().getIntArray(
                R.array.settingsOptionMenuOrder);
        // With fewer than two entries, indexing would throw, so the method returns false and no
        // menu is shown.
        if (optionMenuOrderArray.length < 2) {
            if (AppConfig.DEBUG) {
                Log
                        .e(
                                "CLONEPHONE",
                                "SettingsStandardActivity - onCreateOptionsMenu : settings_option_menu_order contains only "
                                        + optionMenuOrderArray.length
                                        + " elements (it should be at least 2).");
            }
            return false;
        }
        a_Menu.add(Menu.NONE, SAVE_OPTION, optionMenuOrderArray[0], R.string.button_save)
                .setIcon(android.R.drawable.ic_menu_save);
        a_Menu.add(Menu.NONE, CANCEL_OPTION, optionMenuOrderArray[1], R.string.button_cancel)
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }

    /**
     * See {@link Activity#onOptionsItemSelected(MenuItem)}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem a_MenuItem) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", "SettingsStandardActivity - onOptionsItemSelected");
        }
        switch (a_MenuItem.getItemId()) {
            case SAVE_OPTION:
                onClickSave();
                return true;
            case CANCEL_OPTION:
                onClickCancel();
                return true;
        }
        // Ids other than the two above return false, leaving the selection to other handlers.
        return false;
    }

}
