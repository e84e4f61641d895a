package com.dalvato.service.request;

import static com.dalvato.service.request.RequestTestSupport.await;
import static com.dalvato.service.request.RequestTestSupport.popupText;
import static com.dalvato.service.request.RequestTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;

import com.dalvato.app.service.BackupService;
import com.dalvato.app.service.PhoneBackupLocationManager;
import com.dalvato.clonephone.ChangeEmailActivity;
import com.dalvato.clonephone.ChangePasswordActivity;
import com.dalvato.clonephone.ForgotPasswordActivityWithCR;
import com.dalvato.clonephone.MainFlowController;
import com.dalvato.clonephone.firstuse.ui.LoginWizard;
import com.dalvato.clonephone.firstuse.ui.SignUpWizard;
import com.dalvato.clonephone.firstuse.ui.WifiActivity;
import com.dalvato.service.event.Event;
import com.dalvato.service.impl.AdminManager;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubs.account.AccountServer;
import uk.co.ee.clonephone.R;

/** The account jobs, each from its screen or caller to the account server stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class RequestJobsTest {

    private static final String LOGIN = "ann@example.com";
    private static final String PASSWORD = "secret123";

    private ServiceController<BackupService> mService;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mService = RequestTestSupport.startService();
    }

    @After
    public void tearDown() {
        RequestTestSupport.stop(mService);
    }

    /**
     * Sign-up screen: an e-mail already in use is refused; then the account is created (fields
     * encrypted with the app's key) and its status read.
     */
    @Test
    public void signUpCreatesTheAccountThenReadsItsStatus() throws Exception {
        RequestTestSupport.Responses lDiscover = new RequestTestSupport.Responses();
        new BPhoneBackupRequestHelper(mContext, lDiscover).discover();
        assertEquals(0, lDiscover.await(1).getStatus());

        AccountServer.addAccount(LOGIN, PASSWORD, LOGIN, null);
        SignUpWizard lActivity = Robolectric.buildActivity(SignUpWizard.class).setup().get();
        type(lActivity, R.id.account_email, LOGIN);
        type(lActivity, R.id.account_password, PASSWORD);
        type(lActivity, R.id.account_password_conf, PASSWORD);
        ((CheckBox) lActivity.findViewById(R.id.tc_validation)).setChecked(true);
        lActivity.findViewById(R.id.btn_signup).performClick();
        assertEquals(mContext.getString(R.string.error_email_already_in_use), popupText(lActivity));

        type(lActivity, R.id.account_email, "bob@example.com");
        lActivity.findViewById(R.id.btn_signup).performClick();
        await(lActivity::isFinishing);

        assertEquals(2, shadowOf(lActivity).getResultCode());
        AccountServer.Account lCreated = AccountServer.account("bob@example.com");
        assertEquals(PASSWORD, lCreated.password);
        assertEquals("bob@example.com", lCreated.email);
        VoxAccount lAccount = VoxAccount.getVoxAccount(mContext);
        assertEquals("bob@example.com", lAccount.getUsername());
        assertEquals(AccountServer.BASIC_COS, lAccount.getUserClass());
    }

    /** Login screen: an unknown user and a wrong password show their errors; the right one logs in. */
    @Test
    public void loginShowsAWrongPasswordThenLogsIn() throws Exception {
        AccountServer.addAccount(LOGIN, PASSWORD, LOGIN, "447700900001");
        LoginWizard lActivity = Robolectric.buildActivity(LoginWizard.class).setup().get();
        type(lActivity, R.id.account_username, "nobody@example.com");
        type(lActivity, R.id.account_password, PASSWORD);
        lActivity.findViewById(R.id.btn_login).performClick();
        await(() -> shadowOf(lActivity).peekNextStartedActivity() != null);
        assertEquals(LoginWizard.ACTION_INELLIGIBLE_USER, shadowOf(lActivity).getNextStartedActivity().getAction());

        type(lActivity, R.id.account_username, LOGIN);
        type(lActivity, R.id.account_password, "wrong1234");
        lActivity.findViewById(R.id.btn_login).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(mContext.getString(R.string.error_password_incorrect), ShadowToast.getTextOfLatestToast());

        type(lActivity, R.id.account_password, PASSWORD);
        lActivity.findViewById(R.id.btn_login).performClick();
        await(lActivity::isFinishing);
        VoxAccount lAccount = VoxAccount.getVoxAccount(mContext);
        assertEquals(LOGIN, lAccount.getUsername());
        assertEquals("447700900001", lAccount.getMsisdn());
        assertEquals(AccountServer.BASE + "/account", lAccount.getData7());
    }

    /** First use on Wi-Fi discovers the forgot-password address, then the screen asks for a reset. */
    @Test
    public void forgotPasswordAfterDiscoverOnWifi() throws Exception {
        AccountServer.addAccount(LOGIN, PASSWORD, LOGIN, "447700900001");
        WifiActivity lWifi = Robolectric.buildActivity(WifiActivity.class).setup().get();
        lWifi.findViewById(R.id.btn_login).performClick();
        await(lWifi::isFinishing);
        assertEquals(AccountServer.BASE + "/forgotpassword", VoxAccount.getVoxAccount(mContext).getData6());

        ForgotPasswordActivityWithCR lActivity = Robolectric.buildActivity(ForgotPasswordActivityWithCR.class).setup().get();
        type(lActivity, R.id.account_username, "07700900009");
        lActivity.findViewById(R.id.btn_send).performClick();
        assertEquals(mContext.getString(R.string.error_forgot_pass_msisdn_not_registered), popupText(lActivity));

        type(lActivity, R.id.account_username, "07700900001");
        lActivity.findViewById(R.id.btn_send).performClick();
        View lDone = lActivity.findViewById(R.id.forgotPasswordDoneLayout);
        await(() -> lDone.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, lDone.getVisibility());
        assertEquals(1, AccountServer.account(LOGIN).passwordResets);
    }

    /** Settings screens: change e-mail (a taken one is refused) and change password. */
    @Test
    public void changeEmailThenPassword() throws Exception {
        RequestTestSupport.login(mContext, LOGIN, PASSWORD);
        AccountServer.addAccount("taken@example.com", PASSWORD, "taken@example.com", null);

        ChangeEmailActivity lEmail = Robolectric.buildActivity(ChangeEmailActivity.class).setup().get();
        type(lEmail, R.id.account_new_email, "taken@example.com");
        type(lEmail, R.id.account_new_email_cnf, "taken@example.com");
        lEmail.findViewById(R.id.btn_done).performClick();
        assertEquals(mContext.getString(R.string.error_change_email_persistence_error), popupText(lEmail));
        type(lEmail, R.id.account_new_email, "ann.new@example.com");
        type(lEmail, R.id.account_new_email_cnf, "ann.new@example.com");
        lEmail.findViewById(R.id.btn_done).performClick();
        View lEmailDone = lEmail.findViewById(R.id.changeEmailDoneLayout);
        await(() -> lEmailDone.getVisibility() == View.VISIBLE);
        assertEquals("ann.new@example.com", AccountServer.account(LOGIN).email);

        ChangePasswordActivity lPassword = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(lPassword, R.id.account_password, PASSWORD);
        type(lPassword, R.id.account_new_password, "better456");
        type(lPassword, R.id.account_new_password_conf, "better456");
        lPassword.findViewById(R.id.btn_done).performClick();
        View lPasswordDone = lPassword.findViewById(R.id.changePasswordDoneLayout);
        await(() -> lPasswordDone.getVisibility() == View.VISIBLE);
        assertEquals("better456", AccountServer.account(LOGIN).password);
    }

    /** A changed e-mail is kept on the phone when its done screen is left with back. */
    @Test
    public void changedEmailIsKeptWhenTheDoneScreenIsLeftWithBack() throws Exception {
        RequestTestSupport.login(mContext, LOGIN, PASSWORD);
        ChangeEmailActivity lEmail = Robolectric.buildActivity(ChangeEmailActivity.class).setup().get();
        type(lEmail, R.id.account_new_email, "ann.new@example.com");
        type(lEmail, R.id.account_new_email_cnf, "ann.new@example.com");
        lEmail.findViewById(R.id.btn_done).performClick();
        View lEmailDone = lEmail.findViewById(R.id.changeEmailDoneLayout);
        await(() -> lEmailDone.getVisibility() == View.VISIBLE);
        lEmail.onBackPressed();
        await(() -> "ann.new@example.com".equals(VoxAccount.getVoxAccount(mContext).getUserEmail()));
        assertEquals("ann.new@example.com", VoxAccount.getVoxAccount(mContext).getUserEmail());
    }

    /** After a sync the user status is read again: a plan the server changed is recorded and announced. */
    @Test
    public void planChangeIsRecordedAfterASync() throws Exception {
        RequestTestSupport.login(mContext, LOGIN, PASSWORD);
        AccountServer.setCos(LOGIN, 103);
        mContext.sendBroadcast(new Intent("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated").putExtra("syncretcode", 0));
        await(() -> broadcasts("uk.co.ee.clonephone.app.service.PhoneBackupVariousManager.ACTION_GET_USER_COMPLETED") == 1);
        assertEquals(103, PreferencesManager.getInt(mContext, "Settings", "userClassCurrent", -1));
        assertEquals(AccountServer.BASIC_COS, PreferencesManager.getInt(mContext, "Settings", "UserClassEarlier", -1));
        assertEquals(1, broadcasts("uk.co.ee.clonephone.service.sync.VoxAccount.ACTION_ACCOUNT_USER_CLASS_CHANGED"));
    }

    /** The first login creates the security profile (all off); the lock and wipe settings then update it. */
    @Test
    public void securityProfileIsCreatedThenUpdated() throws Exception {
        RequestTestSupport.login(mContext, LOGIN, PASSWORD);
        AccountServer.Account lServer = AccountServer.account(LOGIN);
        assertEquals(lServer.profileId, TVoxSyncAccount.getProfileId(mContext));
        assertEquals("false", lServer.profile.get("lockEnabled"));
        assertEquals("false", lServer.profile.get("locateEnabled"));

        AdminManager.setLockAndWipe(mContext, true, true, "1234");
        await(() -> "1234".equals(VoxAccount.getVoxAccount(mContext).getPassCode()));
        assertEquals("1234", lServer.profile.get("passCode"));
        assertEquals("true", lServer.profile.get("lockEnabled"));
        assertEquals("true", lServer.profile.get("wipeEnabled"));
        assertEquals(lServer.profileId, TVoxSyncAccount.getProfileId(mContext));
        assertEquals("PUT /profile/" + lServer.profileId, last(AccountServer.received()));
    }

    /** The pending-commands alarm fetches a locate command, sends the position and acknowledges it. */
    @Test
    public void pendingLocateCommandIsAnsweredWithThePosition() throws Exception {
        RequestTestSupport.login(mContext, LOGIN, PASSWORD);
        PhoneBackupLocationManager.setLocate(mContext, true);
        await(() -> PhoneBackupLocationManager.isActivated(mContext));
        assertEquals("true", AccountServer.account(LOGIN).profile.get("locateEnabled"));
        Location lLocation = new Location(LocationManager.GPS_PROVIDER);
        lLocation.setLatitude(51.5);
        lLocation.setLongitude(-0.12);
        lLocation.setAccuracy(12f);
        lLocation.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(lLocation);
        int lId = AccountServer.queueCommand(LOGIN, "LOCATE");

        mContext.sendBroadcast(new Intent("uk.co.ee.clonephone.app.service.PhoneBackupVariousManager.ACTION_GET_PENDING_COMMANDS"));
        AccountServer.Command lCommand = AccountServer.account(LOGIN).commands.get(0);
        await(() -> "SUCCESSFULL".equals(lCommand.status) && AccountServer.account(LOGIN).locations.size() == 1);
        assertEquals("SUCCESSFULL", lCommand.status);
        assertEquals(1, AccountServer.account(LOGIN).locations.size());
        assertEquals(String.valueOf(lId), AccountServer.account(LOGIN).locations.get(0).get("commandId"));
        assertEquals("51.5", AccountServer.account(LOGIN).locations.get(0).get("latitude"));
        // the phone's copy of the command (kept under the server's id) is marked done too
        await(() -> localStatus(lId) == 11);
        assertEquals(11, localStatus(lId));
    }

    /** The status of the phone's copy of the server's command a_Id, -1 if none */
    private int localStatus(int a_Id) {
        Cursor lRow = mContext.getContentResolver().query(Event.CONTENT_URI, new String[] {"_status"}, "_exid=?",
                new String[] {String.valueOf(a_Id)}, null);
        int lStatus = lRow.moveToFirst() ? lRow.getInt(0) : -1;
        lRow.close();
        return lStatus;
    }

    /** Main screen: occupied space is fetched and stored, then unselected backed-up items are deleted. */
    @Test
    public void occupiedSpaceThenDeleteItems() throws Exception {
        RequestTestSupport.login(mContext, LOGIN, PASSWORD);
        AccountServer.Account lServer = AccountServer.account(LOGIN);
        lServer.summary.put("imageNb", 3L);
        lServer.summary.put("imageUsedSpace", 3000L);
        lServer.summary.put("contactNb", 40L);
        lServer.summary.put("usedSpace", 3000L);
        List<String> lUi = new ArrayList<String>();
        Activity lActivity = Robolectric.buildActivity(Activity.class).setup().get();
        MainFlowController lController = new MainFlowController(lActivity, null,
                RequestTestSupport.recorder(MainFlowController.IMainFlowUI.class, lUi), lActivity);

        lController.storageRequestInit();
        mService.startCommand(0, 1);
        await(() -> lUi.contains("onStorageRequestCompleted"));
        assertEquals(5L << 30, PreferencesManager.getLong(mContext, "Settings", "AvailableSpaceAll", -1L));
        assertEquals(3, RequestTestSupport.storageCount(mContext, 32));

        lController.deleteRequestInit(new int[] {2, 2048, 8192, 8388608});
        mService.startCommand(0, 2);
        await(() -> lUi.contains("onDeleteRequestCompleted"));
        assertEquals(0L, (long) lServer.summary.get("imageNb"));
        assertEquals(40L, (long) lServer.summary.get("contactNb"));
        assertEquals(-1, RequestTestSupport.storageCount(mContext, 32));
    }

    /** A command acknowledgement sent without network is sent again when the network returns. */
    @Test
    public void requestIsRetriedWhenTheNetworkReturns() throws Exception {
        RequestTestSupport.login(mContext, LOGIN, PASSWORD);
        int lId = AccountServer.queueCommand(LOGIN, "LOCK");
        RequestTestSupport.setNetwork(mContext, false);
        RequestTestSupport.Responses lResponses = new RequestTestSupport.Responses();
        new BPhoneBackupRequestHelper(mContext, lResponses).updateCommand(String.valueOf(lId), 11);
        assertEquals(33, lResponses.await(1).getStatus());
        assertEquals("PENDING", AccountServer.account(LOGIN).commands.get(0).status);

        RequestTestSupport.setNetwork(mContext, true);
        assertEquals(0, lResponses.await(2).getStatus());
        assertEquals("SUCCESSFULL", AccountServer.account(LOGIN).commands.get(0).status);
    }

    /** A helper closed while its request waits for the network hears nothing of the retry. */
    @Test
    public void closedHelperGetsNoResponseFromTheRetry() throws Exception {
        RequestTestSupport.login(mContext, LOGIN, PASSWORD);
        int lId = AccountServer.queueCommand(LOGIN, "LOCK");
        RequestTestSupport.setNetwork(mContext, false);
        RequestTestSupport.Responses lResponses = new RequestTestSupport.Responses();
        BPhoneBackupRequestHelper lHelper = new BPhoneBackupRequestHelper(mContext, lResponses);
        lHelper.updateCommand(String.valueOf(lId), 11);
        assertEquals(33, lResponses.await(1).getStatus());
        lHelper.close();

        RequestTestSupport.setNetwork(mContext, true);
        await(() -> "SUCCESSFULL".equals(AccountServer.account(LOGIN).commands.get(0).status));
        long lEnd = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > lEnd);
        assertEquals(1, lResponses.mList.size());
    }

    /** Forgot password: an error whose body comes some time after the headers, as on a slow network, is reported. */
    @Test
    public void forgotPasswordReportsAnErrorWhoseBodyComesLate() throws Exception {
        HttpServer lServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        lServer.createContext("/", a_Exchange -> {
            byte[] lBody = "<Error><errorCode>1000</errorCode><errorMessage>no user</errorMessage></Error>".getBytes();
            a_Exchange.sendResponseHeaders(200, lBody.length);
            try (OutputStream lOut = a_Exchange.getResponseBody()) {
                Thread.sleep(300);
                lOut.write(lBody);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        lServer.start();
        try {
            VoxAccount lAccount = VoxAccount.getVoxAccount(mContext);
            lAccount.setData6("http://127.0.0.1:" + lServer.getAddress().getPort() + "/forgotpassword");
            lAccount.save_synchronously();
            RequestTestSupport.Responses lResponses = new RequestTestSupport.Responses();
            new BPhoneBackupRequestHelper(mContext, lResponses).forgetPassword("07700900009");
            assertEquals(30, lResponses.await(1).getStatus());
            assertEquals(1000, lResponses.await(1).getErrorType());
        } finally {
            lServer.stop(0);
        }
    }

    private int broadcasts(String a_Action) {
        int lCount = 0;
        for (Intent lIntent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
            lCount += a_Action.equals(lIntent.getAction()) ? 1 : 0;
        }
        return lCount;
    }

    private static String last(List<String> a_List) {
        return a_List.get(a_List.size() - 1);
    }
}
