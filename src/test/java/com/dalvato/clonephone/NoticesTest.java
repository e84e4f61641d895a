/*
 * Checks the screens the app opens by itself and its information screens. Each test triggers a
 * screen by a broadcast, a notification, a menu item or a tap. It then creates the screen from the
 * intent that was started and checks its text and the intent or result its buttons produce.
 * notified reads the intent behind a posted notification, assertPage checks a screen that hands a
 * web page to the browser and closes, and text reads a TextView as a String.
 */
package com.dalvato.clonephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvato.app.BAppConfig;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.ee.clonephone.R;

/**
 * The notices the app raises by itself (locked phone, reminder, session
 * expired, the notification proxy, popups) and the information screens.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    /**
     * While the phone is locked, each screen wake shows the locked-phone notice with the
     * owner's text and reply number; its buttons call the owner or go home.
     */
    @Test
    public void aLockedPhoneShowsTheNoticeOnWake() {
        Ui.signIn();
        Ui.startService();
        // The reply number stored here is the one the call button dials below, as tel:07700900999.
        PreferencesManager.setString(Ui.app(), "Settings", "PhoneResponseNumber", "07700900999");
        PreferencesManager.setInt(Ui.app(), "Settings", PreferencesManager.PREFS_DEVICE_LOCK_STATE, 1); // locked by a command
        // With the lock state set, a screen-on broadcast is what brings up the notice.
        Ui.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Ui.await(() -> shadowOf(Ui.app()).peekNextStartedActivity() != null);

        // get, not peek, takes the started intent off the queue, so later checks see only what the
        // notice starts.
        Intent lStarted = shadowOf(Ui.app()).getNextStartedActivity();
        assertEquals(LockInformationActivity.class.getName(), lStarted.getComponent().getClassName());
        LockInformationActivity lNotice = Ui.open(LockInformationActivity.class, lStarted);
        assertEquals(lNotice.getString(R.string.lost_phone_warning_paragraph1), text(lNotice, R.id.lost_phone_warning_paragraph1));
        Ui.tap(lNotice, R.id.btn_callOwner);
        Intent lCall = shadowOf(lNotice).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, lCall.getAction());
        assertEquals(Uri.parse("tel:07700900999"), lCall.getData());
        Ui.tap(lNotice, R.id.btn_unlock);
        // The unlock button starts the home screen.
        assertTrue(shadowOf(lNotice).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * The schedule's reminder and session-expired notices are notifications that open
     * their screens; the reminder's button starts the backup screen with the auto-backup
     * databases, the session screen sends the user to the Wi-Fi settings.
     */
    @Test
    public void theNotificationsOpenTheReminderAndSessionScreens() throws Exception {
        Ui.signIn();
        Ui.startService();
        // The broadcast makes the schedule post the reminder notification, under the id of its
        // text resource, which notified looks up.
        Ui.app().sendBroadcast(new Intent(SyncScheduleManager.ACTION_SHOW_NOTIFICATION));
        Ui.idle();
        ReminderActivity lReminder = Ui.open(ReminderActivity.class, notified(R.string.notification_reminder_text));
        Ui.tap(lReminder, R.id.button_accept);
        Intent lMain = Ui.started(lReminder, MainActivity.class);
        // The backup screen gets five database ids, the auto-backup set, and the reminder closes.
        assertEquals(5, lMain.getIntArrayExtra("databasesIds").length);
        assertTrue(lReminder.isFinishing());

        Ui.app().sendBroadcast(new Intent(SyncScheduleManager.ACTION_SHOW_AUTHNEEDED_NOTIFICATION));
        Ui.idle();
        // The session notice is posted under AuthNeededActivity.NOTIFICATION_ID.
        AuthNeededActivity lAuth = Ui.open(AuthNeededActivity.class, notified(AuthNeededActivity.NOTIFICATION_ID));
        assertEquals(lAuth.getString(R.string.auth_needed_never_title), text(lAuth, R.id.title));
        Ui.tap(lAuth, R.id.button_wifi_settings);
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(lAuth).getNextStartedActivity().getAction());
    }

    /**
     * The notification proxy hands the notification's action and sync result to the main
     * screen; a popup answers its caller, here the account screen refusing an empty login.
     */
    @Test
    public void theProxyAndThePopupsPassTheirAnswerOn() {
        // BAppConfig's dummy intent is given a sync-result action and return code, and the proxy
        // must pass both on unchanged to the main screen and close.
        Intent lNotification = BAppConfig.getNotificationDummyIntent(Ui.app())
                .setAction("uk.co.ee.clonephone.service.sync.SyncManager.ACTION_NOTIFICATION_SYNC_RESULT")
                .putExtra("syncretcode", 8196);
        NotificationDummyActivity lProxy = Ui.open(NotificationDummyActivity.class, lNotification);
        Intent lMain = Ui.started(lProxy, MainActivity.class);
        assertEquals(lNotification.getAction(), lMain.getAction());
        assertEquals(8196, lMain.getIntExtra("syncretcode", 0));
        assertTrue(lProxy.isFinishing());

        Ui.signIn();
        SettingsAccountActivity lAccount = Ui.open(SettingsAccountActivity.class);
        ((EditText) lAccount.findViewById(R.id.account_login)).setText("");
        Ui.tap(lAccount, R.id.button_positive);
        PopupActivity lPopup = Ui.follow(lAccount, PopupActivity.class);
        assertEquals(lPopup.getString(R.string.popup_no_login), text(lPopup, R.id.popup_text));
        Ui.tap(lPopup, R.id.button_positive);
        assertEquals(Activity.RESULT_OK, shadowOf(lPopup).getResultCode());
        // The popup's answer reaches the account screen only when handed back, after which the
        // account screen closes.
        Ui.giveBack(lAccount, lPopup);
        assertTrue(lAccount.isFinishing());
    }

    /**
     * The main screen's menu opens the FAQ and about; about shows the version and the about
     * link; the FAQ, the help (from the passcode screen's link) and the terms open their pages;
     * the legal notice shows its HTML; the discover prompt answers with the user's choice.
     */
    @Test
    public void theInformationScreensShowWhatTheyPointTo() {
        Ui.signIn();
        MainActivity lMain = Ui.open(MainActivity.class);
        shadowOf(lMain).clickMenuItem(R.id.menu_about);
        AboutActivity lAbout = Ui.follow(lMain, AboutActivity.class);
        assertEquals(lAbout.getString(R.string.version_prefix) + "1.0", text(lAbout, R.id.version));
        assertEquals(lAbout.getString(R.string.about_text2, lAbout.getString(R.string.about_url)), text(lAbout, R.id.about_text2));

        shadowOf(lMain).clickMenuItem(R.id.menu_faq);
        assertPage(Ui.follow(lMain, FaqActivity.class), R.string.faq_url);
        // The passcode screen is opened with mode 0 here only to reach its help link.
        SetpasswordActivity lPasscode = Ui.open(SetpasswordActivity.class, new Intent().putExtra("mode", 0));
        Ui.tap(lPasscode, R.id.learn_passcode_link);
        assertPage(Ui.follow(lPasscode, HelpActivity.class), R.string.help_url);
        assertPage(Ui.open(TermsConditionsActivity.class), R.string.terms_url);

        AboutNoticeActivity lNotice = Ui.open(AboutNoticeActivity.class);
        WebView lWeb = (WebView) lNotice.findViewById(R.id.legal_notice_webview);
        // The test waits until the web view has been given data with a base URL, then checks only
        // that it is HTML.
        Ui.await(() -> shadowOf(lWeb).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(lWeb).getLastLoadDataWithBaseURL().data.contains("<html"));

        int[] lButtons = {R.id.button_discover, R.id.button_dont_remind, R.id.button_quit};
        for (int i = 0; i < lButtons.length; i++) {
            DiscoverActivity lDiscover = Ui.open(DiscoverActivity.class);
            Ui.tap(lDiscover, lButtons[i]);
            // The three buttons answer with consecutive result codes from RESULT_DISCOVER:
            // discover at +0, don't remind at +1, quit at +2.
            assertEquals(DiscoverActivity.RESULT_DISCOVER + i, shadowOf(lDiscover).getResultCode());
        }
    }

    /** The screen opened the web page a_Url in the browser and closed. */
    private static void assertPage(Activity a_Screen, int a_Url) {
        // The next screen started must be a view of the page's URL, and the screen itself must be
        // finishing.
        Intent lPage = shadowOf(a_Screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, lPage.getAction());
        assertEquals(Uri.parse(a_Screen.getString(a_Url)), lPage.getData());
        assertTrue(a_Screen.isFinishing());
    }

    /** The intent of the notification posted under a_Id, as the host starts it on a tap. */
    private static Intent notified(int a_Id) {
        NotificationManager lManager = (NotificationManager) Ui.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification lNotification = shadowOf(lManager).getNotification(a_Id);
        // The saved intent is the one the pending intent would start, so the screen is opened as a
        // tap on the notification would open it.
        return shadowOf(lNotification.contentIntent).getSavedIntent();
    }

    private static String text(Activity a_Screen, int a_Id) {
        return ((TextView) a_Screen.findViewById(a_Id)).getText().toString();
    }
}
