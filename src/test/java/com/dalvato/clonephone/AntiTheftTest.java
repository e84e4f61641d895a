/*
 * Drives the anti-theft screens end to end with the Ui helpers. Each test signs in on the account
 * server with a plan number, opens the settings hub and follows each activity it starts. It taps
 * and types, hands finished screens back with giveBack, then awaits what reaches the server
 * profile or preferences. Device admin is granted through the policy manager shadow, so
 * DeviceAdminController counts as active. Profile updates, toasts and started activities are
 * awaited before being asserted.
 */
package com.dalvato.clonephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvato.service.devices.DeviceAdminController;
import com.dalvato.tools.PreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.account.AccountServer;
import uk.co.ee.clonephone.R;

/**
 * Lock and wipe, the locator and the remote alarm. The plan comes
 * from the account server stand-in, which also receives the profile the choice updates.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftTest {

    @After
    public void tearDown() {
        AccountServer.stop();
    }

    /** On the basic plan: both features open the upgrade link, nothing else. */
    @Test
    public void onTheBasicPlanTheFeaturesOpenTheUpgradeLink() throws Exception {
        Ui.signInOnServer(101);
        SettingsActivity lHub = Ui.open(SettingsActivity.class);
        // The same hub is reused for both rows; each leads to a set-up screen whose button opens
        // the upgrade URL from resources.
        for (int lRow : new int[] {R.id.lockNwipe, R.id.locate}) {
            Ui.tap(lHub, lRow);
            CloneSetupActivity lSetup = Ui.follow(lHub, CloneSetupActivity.class);
            Ui.tap(lSetup, R.id.setup_Button);
            Intent lLink = shadowOf(lSetup).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, lLink.getAction());
            assertEquals(Uri.parse(lHub.getString(R.string.learn_how_to_upgrade_url)), lLink.getData());
        }
        // Nothing reached the server profile on plan 101.
        assertTrue(AccountServer.account(Ui.LOGIN).profile.isEmpty());
    }

    /**
     * On the plus plan, first time: the hub opens the lock and wipe set-up; the device admin
     * is granted, a passcode in the wrong format is refused, a differing confirmation told, the right
     * one confirmed, the reply number entered, and the server profile gets lock, wipe and the passcode.
     */
    @Test
    public void settingUpLockAndWipeUpdatesTheServerProfile() throws Exception {
        AccountServer.Account lServer = Ui.signInOnServer(102);
        SettingsActivity lHub = Ui.open(SettingsActivity.class);
        Ui.tap(lHub, R.id.lockNwipe);
        CloneSetupActivity lSetup = Ui.follow(lHub, CloneSetupActivity.class);
        Ui.tap(lSetup, R.id.setup_Button);

        // The host's device admin screen: the user grants it.
        Intent lAdmin = awaitStarted(lSetup);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, lAdmin.getAction());
        // The admin is made active in the shadow before RESULT_OK is delivered, so the set-up
        // screen finds it active when handling the result.
        grantAdmin();
        shadowOf(lSetup).receiveResult(lAdmin, Activity.RESULT_OK, null);
        Ui.idle();

        SetpasswordActivity lPasscode = Ui.follow(lSetup, SetpasswordActivity.class);
        // A code with a letter shows the format error and keeps the first prompt. A valid code
        // moves to the confirmation prompt, and a differing confirmation shows the mismatch
        // reason.
        enter(lPasscode, "12a4");
        assertEquals(View.VISIBLE, lPasscode.findViewById(R.id.text_passcode_format_error).getVisibility());
        assertEquals(lPasscode.getString(R.string.enter_pincode), text(lPasscode, R.id.text_enter_password));
        enter(lPasscode, "1234");
        assertEquals(lPasscode.getString(R.string.confirm_pincode), text(lPasscode, R.id.text_enter_password));
        enter(lPasscode, "1235");
        assertEquals(View.VISIBLE, lPasscode.findViewById(R.id.text_reason).getVisibility());
        assertEquals(lPasscode.getString(R.string.pincode_confirm_mismatch), text(lPasscode, R.id.text_reason));
        // After the mismatch, the code is entered twice more, first entry and confirmation, before
        // the screen finishes.
        enter(lPasscode, "1234");
        enter(lPasscode, "1234");
        assertTrue(lPasscode.isFinishing());
        // The finished passcode screen is handed back to the set-up activity before its next
        // started activity is followed.
        Ui.giveBack(lSetup, lPasscode);

        PhoneResponseActivity lReply = Ui.follow(lSetup, PhoneResponseActivity.class);
        ((EditText) lReply.findViewById(R.id.phone_response_edit_text)).setText("07700900999");
        Ui.tap(lReply, R.id.one_button_main);
        Ui.giveBack(lSetup, lReply);
        // The reply number is stored in the Settings preferences as typed.
        assertEquals("07700900999", PreferencesManager.getString(lHub, "Settings", "PhoneResponseNumber", null));

        // Bit 4 of setupcomplete is awaited as the sign that lock and wipe set-up finished; only
        // then are the profile fields read.
        Ui.await(() -> (PreferencesManager.getInt(Ui.app(), "Settings", "setupcomplete", 0) & 4) != 0);
        assertEquals("1234", lServer.profile.get("passCode"));
        assertEquals("true", lServer.profile.get("lockEnabled"));
        assertEquals("true", lServer.profile.get("wipeEnabled"));
    }

    /**
     * Once set up: the lock and wipe settings turn the feature on with a new passcode,
     * change the passcode (the old one is asked first) and turn it off (a wrong passcode is
     * refused); each choice reaches the server profile, and the hub shows the state.
     */
    @Test
    public void theLockAndWipeSettingsChangeTheServerProfile() throws Exception {
        AccountServer.Account lServer = Ui.signInOnServer(102);
        // Bits 2 and 4 (value 6) mark set-up done, and this time the hub opens the lock and wipe
        // settings rather than the set-up screen.
        PreferencesManager.setInt(Ui.app(), "Settings", "setupcomplete", 2 | 4);
        grantAdmin();
        SettingsActivity lHub = Ui.open(SettingsActivity.class);
        Ui.tap(lHub, R.id.lockNwipe);
        SettingsLockNWipeActivity lSettings = Ui.follow(lHub, SettingsLockNWipeActivity.class);
        CheckBox lCheck = (CheckBox) lSettings.findViewById(R.id.lock_wipe_check);
        assertFalse(lCheck.isChecked());

        // Ticking the box first asks for a new passcode; the box shows checked only after the
        // server has taken the choice.
        Ui.tap(lSettings, R.id.lock_wipe_check);
        SetpasswordActivity lPasscode = Ui.follow(lSettings, SetpasswordActivity.class);
        enter(lPasscode, "1234");
        enter(lPasscode, "1234");
        Ui.giveBack(lSettings, lPasscode);
        awaitToast(R.string.popup_features_activated);
        assertEquals("true", lServer.profile.get("lockEnabled"));
        assertEquals("1234", lServer.profile.get("passCode"));
        assertTrue(lCheck.isChecked());

        // Reset asks for the current passcode, then the new one twice.
        Ui.tap(lSettings, R.id.btn_reset_passcode);
        lPasscode = Ui.follow(lSettings, SetpasswordActivity.class);
        enter(lPasscode, "1234");
        enter(lPasscode, "5678");
        enter(lPasscode, "5678");
        Ui.giveBack(lSettings, lPasscode);
        awaitToast(R.string.lock_n_wipe_new_passcode_saved_toaster);
        assertEquals("5678", lServer.profile.get("passCode"));

        // Turning the feature off asks for the current passcode. 1234 is now wrong, so the screen
        // stays with the mismatch prompt; 5678 passes.
        Ui.tap(lSettings, R.id.lock_wipe_check);
        lPasscode = Ui.follow(lSettings, SetpasswordActivity.class);
        enter(lPasscode, "1234");
        assertFalse(lPasscode.isFinishing());
        assertEquals(lPasscode.getString(R.string.pincode_mismatch), text(lPasscode, R.id.text_enter_password));
        enter(lPasscode, "5678");
        Ui.giveBack(lSettings, lPasscode);
        awaitToast(R.string.popup_features_deactivated);
        assertEquals("false", lServer.profile.get("lockEnabled"));
        assertEquals("false", lServer.profile.get("wipeEnabled"));
        assertFalse(lCheck.isChecked());

        ((EditText) lSettings.findViewById(R.id.phone_response_edit_text)).setText("07700900888");
        // The reply number field on the settings screen is saved when its main button is tapped.
        Ui.tap(lSettings, R.id.one_button_main);
        Ui.giveBack(lHub, lSettings);
        assertEquals("07700900888", PreferencesManager.getString(lHub, "Settings", "PhoneResponseNumber", null));
        // After returning, the hub's lock and wipe subtitle shows the off state.
        assertEquals(lHub.getString(R.string.settings_lockNwipe_off), text(lHub, R.id.text4_sub));
    }

    /**
     * On the plus plan, set up: the locator settings turn the locator on (the phone has a
     * location provider); the server profile gets it, and the hub shows it on.
     */
    @Test
    public void theLocatorSettingUpdatesTheServerProfile() throws Exception {
        AccountServer.Account lServer = Ui.signInOnServer(102);
        // Bits 2 and 8 (value 10) mark locate as set up.
        PreferencesManager.setInt(Ui.app(), "Settings", "setupcomplete", 2 | 8);
        // A network provider is enabled so the locator has a location source to turn on.
        shadowOf((android.location.LocationManager) Ui.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        SettingsActivity lHub = Ui.open(SettingsActivity.class);
        Ui.tap(lHub, R.id.locate);
        SettingsLocateActivity lLocate = Ui.follow(lHub, SettingsLocateActivity.class);
        CheckBox lCheck = (CheckBox) lLocate.findViewById(R.id.toggleButton);
        assertFalse(lCheck.isChecked());
        lCheck.setChecked(true);
        Ui.tap(lLocate, R.id.one_button_main);
        awaitToast(R.string.popup_features_activated);
        assertEquals("true", lServer.profile.get("locateEnabled"));
        // The locate screen sets RESULT_OK before it is handed back to the hub.
        assertEquals(Activity.RESULT_OK, shadowOf(lLocate).getResultCode());
        Ui.giveBack(lHub, lLocate);
        assertEquals(lHub.getString(R.string.settings_locate_on), text(lHub, R.id.text5_sub));
    }

    /**
     * With lock and wipe on, an alarm the owner asks for on the server rings R.raw.alarm,
     * looping, under the alarm screen, until its button stops it.
     */
    @Test
    public void aRemoteAlarmRingsUntilStopped() throws Exception {
        Ui.signInOnServer(102);
        grantAdmin();
        PreferencesManager.setBoolean(Ui.app(), "Settings", "lockactivated", true);
        PreferencesManager.setBoolean(Ui.app(), "Settings", "wipeactivated", true);
        // The host's player: it knows the length of any sound; the test keeps the one created.
        ShadowMediaPlayer.setMediaInfoProvider(a_Source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Holds the player created by the code under test; the create listener fills it.
        final MediaPlayer[] lPlayer = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((a_Player, a_Shadow) -> lPlayer[0] = a_Player);

        AccountServer.queueCommand(Ui.LOGIN, "ALARM");
        // The broadcast makes the app fetch pending commands, and the queued ALARM command is
        // expected to start AlarmActivity.
        Ui.app().sendBroadcast(new Intent("uk.co.ee.clonephone.app.service.PhoneBackupVariousManager.ACTION_GET_PENDING_COMMANDS"));
        Ui.await(() -> shadowOf(Ui.app()).peekNextStartedActivity() != null);
        Intent lStarted = shadowOf(Ui.app()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), lStarted.getComponent().getClassName());
        // The player is already playing and looping before the alarm screen is opened.
        assertTrue(lPlayer[0].isPlaying() && lPlayer[0].isLooping());

        AlarmActivity lAlarm = Ui.open(AlarmActivity.class, lStarted);
        Ui.tap(lAlarm, R.id.stopAlarm);
        // Stopping the alarm is expected to release the player, which the shadow reports as END.
        Ui.await(() -> shadowOf(lPlayer[0]).getState() == ShadowMediaPlayer.State.END);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(lPlayer[0]).getState());
        assertTrue(lAlarm.isFinishing());
    }

    /**
     * The lock screen of a remote lock keeps the screen on when the phone is locked again
     * while it shows; once it is gone, the screen may sleep again.
     */
    @Test
    public void theLockScreenLetsTheScreenSleepOnceGone() throws Exception {
        // The lock screen is created, then given the same intent again, as a second lock while it
        // shows would do.
        Intent lLock = new Intent(Ui.app(), LockInformationActivity.class).putExtra("informative_text", "Lost phone");
        ActivityController<LockInformationActivity> lScreen = Robolectric.buildActivity(LockInformationActivity.class, lLock).setup();
        lScreen.newIntent(lLock);
        // The wake lock is held while the screen shows and released after pause, stop and destroy.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        lScreen.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Waits for the toast that tells the user the server took the choice. */
    private static void awaitToast(int a_Text) {
        // Awaits and then asserts, so a timeout fails with the expected text as its message.
        String lText = Ui.app().getString(a_Text);
        Ui.await(() -> org.robolectric.shadows.ShadowToast.showedToast(lText));
        assertTrue(lText, org.robolectric.shadows.ShadowToast.showedToast(lText));
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so the polling lambda keeps it in a
     * one-element array for the caller.
     */
    private static Intent awaitStarted(Activity a_Activity) {
        final Intent[] lStarted = new Intent[1];
        Ui.await(() -> (lStarted[0] = shadowOf(a_Activity).getNextStartedActivity()) != null);
        return lStarted[0];
    }

    private static void grantAdmin() {
        DevicePolicyManager lDpm = (DevicePolicyManager) Ui.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(lDpm).setActiveAdmin(new ComponentName(Ui.app(), DeviceAdminController.class));
    }

    /** Types a passcode, one character a box, as the user does. */
    private static void enter(SetpasswordActivity a_Screen, String a_Code) {
        // Each of the four boxes gets one character, so a_Code must be at least four characters
        // long or substring throws.
        int[] lBoxes = {R.id.pwd_char1, R.id.pwd_char2, R.id.pwd_char3, R.id.pwd_char4};
        for (int i = 0; i < lBoxes.length; i++) {
            ((EditText) a_Screen.findViewById(lBoxes[i])).setText(a_Code.substring(i, i + 1));
        }
        // Idling lets the screen process the typed code before the caller's next assertion.
        Ui.idle();
    }

    /**
     * Returns the text of a TextView on the given screen as a String.
     */
    private static String text(Activity a_Screen, int a_Id) {
        return ((TextView) a_Screen.findViewById(a_Id)).getText().toString();
    }
}
