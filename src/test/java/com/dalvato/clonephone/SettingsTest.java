/*
 * Robolectric tests open SettingsActivity and the screens it starts through the Ui helpers: open
 * launches a screen, tap clicks a view, started and follow take the next started activity, and
 * giveBack returns a finished screen's result to its caller. Each test checks what was saved in
 * PreferencesManager's Settings keys, in the default sync account or in the alarm manager, and
 * what the hub's subtitles then show. All tests but the last sign in first; the last saves an
 * account with an empty password so that the checker turns the user away.
 */
package com.dalvato.clonephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.co.ee.clonephone.R;

/**
 * The settings hub, the account, roaming and contact source settings, and
 * the auto-backup schedule, each from the hub.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Each row the menu order shows opens its setting; on the basic plan the gated ones open their setup. */
    @Test
    public void theHubOpensEachSettingInItsOrder() {
        Ui.signIn();
        SettingsActivity lHub = Ui.open(SettingsActivity.class);
        // lOrder, lRows and lScreens are matched by index, so the three must stay the same length
        // and in the same order as the menu order array.
        int[] lOrder = lHub.getResources().getIntArray(R.array.settingMainMenuOrder);
        int[] lRows = {R.id.account, R.id.mode, R.id.roaming, R.id.lockNwipe, R.id.locate, R.id.select_calendar,
                R.id.contact_sources, R.id.change_password, R.id.change_email};
        Class<?>[] lScreens = {SettingsAccountActivity.class, SettingsModeActivity.class, SettingsRoamingActivity.class,
                CloneSetupActivity.class, CloneSetupActivity.class, CalendarSelection.class, SyncAccountStatusWizard.class,
                ChangePasswordActivity.class, ChangeEmailActivity.class};
        for (int i = 0; i < lRows.length; i++) {
            // A row is visible exactly when its order entry is non-zero. Every row is still
            // tapped, whether it is visible or not.
            assertEquals(lOrder[i] != 0, lHub.findViewById(lRows[i]).getVisibility() == View.VISIBLE);
            Ui.tap(lHub, lRows[i]);
            android.content.Intent lStarted = Ui.started(lHub, lScreens[i]);
            if (lRows[i] == R.id.lockNwipe || lRows[i] == R.id.locate) {
                // Both gated rows open CloneSetupActivity; featureId tells them apart as 4 and 8,
                // and the -1 default fails when the extra is missing.
                assertEquals(lRows[i] == R.id.lockNwipe ? 4 : 8, lStarted.getIntExtra("featureId", -1));
            }
        }
    }

    /**
     * The account and roaming screens save what they show, and the hub shows it; the
     * contact sources screen lists the accounts the app's service found on the phone.
     */
    @Test
    public void accountRoamingAndContactSourcesAreKept() {
        Ui.signIn();
        // The accounts and sync adapter types are set before Ui.startService, so the service's
        // scan of the phone can find them.
        shadowOf(android.accounts.AccountManager.get(Ui.app())).addAccount(new android.accounts.Account("me@gmail.com", "com.google"));
        shadowOf(android.accounts.AccountManager.get(Ui.app())).addAccount(new android.accounts.Account("me@work.example", "com.example.readonly"));
        // The adapter's last argument is supportsUploading: true for the first account type and
        // false for the read-only one, which is why that account is expected under not backed up.
        org.robolectric.shadows.ShadowContentResolver.setSyncAdapterTypes(new android.content.SyncAdapterType[] {
                new android.content.SyncAdapterType("com.android.contacts", "com.google", true, true),
                new android.content.SyncAdapterType("com.android.contacts", "com.example.readonly", true, false)});
        Ui.startService();
        SettingsActivity lHub = Ui.open(SettingsActivity.class);

        Ui.tap(lHub, R.id.account);
        SettingsAccountActivity lAccount = Ui.follow(lHub, SettingsAccountActivity.class);
        // The login field is filled with the signed-in account before any edit.
        assertEquals("user@example.com", ((EditText) lAccount.findViewById(R.id.account_login)).getText().toString());
        ((EditText) lAccount.findViewById(R.id.account_login)).setText("other@example.com");
        Ui.tap(lAccount, R.id.button_positive);
        Ui.giveBack(lHub, lAccount);
        // After the positive button and giveBack, both the stored default account and the hub's
        // first subtitle show the new login.
        assertEquals("other@example.com", TVoxSyncAccount.getDefault(lHub, 0).Username);
        assertEquals("other@example.com", ((TextView) lHub.findViewById(R.id.text1_sub)).getText().toString());

        Ui.tap(lHub, R.id.roaming);
        SettingsRoamingActivity lRoaming = Ui.follow(lHub, SettingsRoamingActivity.class);
        // Roaming reads false by default, so one tap on the toggle turns it on.
        Ui.tap(lRoaming, R.id.toggle_layout);
        Ui.tap(lRoaming, R.id.button_positive);
        Ui.giveBack(lHub, lRoaming);
        assertTrue(PreferencesManager.getBoolean(lHub, "Settings", "roaming", false));
        assertEquals(lHub.getString(R.string.settings_roaming_activated), ((TextView) lHub.findViewById(R.id.text3_sub)).getText().toString());

        Ui.tap(lHub, R.id.contact_sources);
        SyncAccountStatusWizard lSources = Ui.follow(lHub, SyncAccountStatusWizard.class);
        // Ui.await waits until the synced list's title is visible before the lists are read.
        Ui.await(() -> lSources.findViewById(R.id.status_synced_dbs_title).getVisibility() == View.VISIBLE);
        // The phone's own contacts and the Google account the service found are backed up.
        String lSynced = ((TextView) lSources.findViewById(R.id.status_synced_dbs)).getText().toString();
        // lSynced is passed as the failure message, so a failing run shows what was listed.
        assertTrue(lSynced, lSynced.contains(lHub.getString(R.string.phone_account_name)) && lSynced.contains("me@gmail.com"));
        // A read-only account is listed, under its title, as not backed up.
        TextView lNotSynced = (TextView) lSources.findViewById(R.id.status_not_synced_dbs);
        assertTrue(lNotSynced.isShown() && lNotSynced.getText().toString().contains("me@work.example") && !lSynced.contains("me@work.example"));
    }

    /**
     * Weekly on a chosen day, passed by the account checker, is stored and makes the
     * schedule manager of the app's service set a weekly alarm on that day.
     */
    @Test
    public void aWeeklyBackupIsScheduledOnTheChosenDay() {
        Ui.signIn();
        Ui.startService();
        SettingsActivity lHub = Ui.open(SettingsActivity.class);
        Ui.tap(lHub, R.id.mode);
        SettingsModeActivity lMode = Ui.follow(lHub, SettingsModeActivity.class);

        ((RadioButton) lMode.findViewById(R.id.buttonmodeweekly)).setChecked(true);
        // Checking the weekly radio starts the day-of-week screen by itself, with no button tap.
        SettingsAutoSyncDayOfWeekActivity lDay = Ui.follow(lMode, SettingsAutoSyncDayOfWeekActivity.class);
        ((RadioButton) lDay.findViewById(R.id.buttondayfriday)).setChecked(true);
        Ui.tap(lDay, R.id.button_positive);
        Ui.giveBack(lMode, lDay);
        // The mode screen's weekly line is the weekly format filled with the chosen day's name.
        assertEquals(String.format(lMode.getString(R.string.settings_weekly_format), lMode.getString(R.string.settings_friday)),
                ((TextView) lMode.findViewById(R.id.textmodeweekly)).getText().toString());

        Ui.tap(lMode, R.id.button_positive);
        SettingsCheckerActivity lChecker = Ui.follow(lMode, SettingsCheckerActivity.class);
        // The checker's result goes back to the mode screen first, then the mode screen's result
        // goes back to the hub.
        Ui.giveBack(lMode, lChecker);
        Ui.giveBack(lHub, lMode);
        // Weekly is stored as 3; the default of 1 would fail this.
        assertEquals(3, PreferencesManager.getInt(lHub, "Settings", "backupmode", 1));
        assertEquals(lHub.getString(R.string.settings_mode_weekly), ((TextView) lHub.findViewById(R.id.text2_sub)).getText().toString());

        ShadowAlarmManager.ScheduledAlarm lAlarm = shadowOf((AlarmManager) lHub.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The repeat interval must be seven days, 7 × 86,400,000 = 604,800,000 ms.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, lAlarm.interval);
        Calendar lWhen = Calendar.getInstance();
        lWhen.setTimeInMillis(lAlarm.triggerAtTime);
        // The trigger time is read in the default time zone through Calendar.getInstance and must
        // fall on a Friday.
        assertEquals(Calendar.FRIDAY, lWhen.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * The other schedule screens: monthly asks the day; the checker sends an account
     * without password to the account screen, and leaving it there keeps the mode unchanged;
     * manual asks the reminder, which is kept.
     */
    @Test
    public void theScheduleScreensGuardAndKeepTheChoice() {
        VoxAccount lAccount = VoxAccount.getVoxAccount(Ui.app());
        lAccount.setCredentials(Ui.LOGIN, "");
        // The empty password is saved synchronously, so it is already stored when the checker
        // reads the account.
        lAccount.save_synchronously();
        SettingsModeActivity lMode = Ui.open(SettingsModeActivity.class);
        ((RadioButton) lMode.findViewById(R.id.buttonmodemonthly)).setChecked(true);
        SettingsAutoSyncDayOfMonthActivity lDay = Ui.follow(lMode, SettingsAutoSyncDayOfMonthActivity.class);
        ((DatePicker) lDay.findViewById(R.id.date_picker)).updateDate(2010, 0, 15);
        Ui.tap(lDay, R.id.button_positive);
        Ui.giveBack(lMode, lDay);
        assertEquals(15, PreferencesManager.getInt(lMode, "Settings", "autonewsyncdayofmonth", 0));
        // The monthly line is built from the day as text, "15", and the ordinal suffix string.
        assertEquals(String.format(lMode.getString(R.string.settings_monthly_format), "15", lMode.getString(R.string.settings_mode_monthly_th)),
                ((TextView) lMode.findViewById(R.id.textmodemonthly)).getText().toString());

        Ui.tap(lMode, R.id.button_positive);
        SettingsCheckerActivity lChecker = Ui.follow(lMode, SettingsCheckerActivity.class);
        // The empty password stops the checker, which shows the password-missing popup.
        PopupActivity lPopup = Ui.follow(lChecker, PopupActivity.class);
        assertEquals(lPopup.getString(R.string.popup_password_missing), ((TextView) lPopup.findViewById(R.id.popup_text)).getText().toString());
        Ui.tap(lPopup, R.id.button_positive);
        Ui.giveBack(lChecker, lPopup);
        SettingsAccountActivity lAccountScreen = Ui.follow(lChecker, SettingsAccountActivity.class);
        // The account screen is told which field is empty, through the emptyField extra.
        assertEquals(SettingsCheckerActivity.PASSWORD_FIELD_EMPTY, lAccountScreen.getIntent().getIntExtra("emptyField", 0));
        Ui.tap(lAccountScreen, R.id.button_negative);
        Ui.giveBack(lChecker, lAccountScreen);
        Ui.giveBack(lMode, lChecker);
        assertTrue(lMode.isFinishing());
        // Leaving the account screen with the negative button finishes the mode screen and keeps
        // backupmode at 1.
        assertEquals(1, PreferencesManager.getInt(lMode, "Settings", "backupmode", 1));

        // Manual is checked when the screen opens: another mode first, then manual again.
        lMode = Ui.open(SettingsModeActivity.class);
        ((RadioButton) lMode.findViewById(R.id.buttonmodeweekly)).setChecked(true);
        // The day-of-week screen is only checked as started, never launched, so manual can be
        // checked again straight away.
        Ui.started(lMode, SettingsAutoSyncDayOfWeekActivity.class);
        ((RadioButton) lMode.findViewById(R.id.buttonmodemanual)).setChecked(true);
        SettingsReminderActivity lReminder = Ui.follow(lMode, SettingsReminderActivity.class);
        Ui.tap(lReminder, R.id.toggle_layout);
        Ui.tap(lReminder, R.id.button_positive);
        Ui.giveBack(lMode, lReminder);
        // The reminder default is true, so the assertion proves that the toggle stored false.
        assertFalse(PreferencesManager.getBoolean(lMode, "Settings", "reminder", true));
        Ui.tap(lMode, R.id.button_positive);
        assertTrue(lMode.isFinishing());
        // Manual is stored as 1; the 0 default here makes the assertion show that the value was
        // written.
        assertEquals(1, PreferencesManager.getInt(lMode, "Settings", "backupmode", 0));
    }
}
