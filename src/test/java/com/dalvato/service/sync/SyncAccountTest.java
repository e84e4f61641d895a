package com.dalvato.service.sync;

import static com.dalvato.service.sync.SyncTestHost.SYNC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns;
import com.dalvato.sync.client.ab_provider.pim20.LoginActivity;
import com.dalvato.sync.client.connector.pim.PimFixture;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowBinder;

import stubs.account.AccountServer;
import stubs.syncml.SyncMLServer;

/** The account and the syncs that come from outside the sync screens: app status, the sync framework, the SMS cache. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SyncAccountTest {

    private SyncTestHost mHost;

    @After
    public void tearDown() throws Exception {
        mHost.close();
    }

    @Test
    public void theAppStatusOfTheServerStartsTheFirstSyncOnceTheFirstUseIsOver() throws Exception {
        PimFixture.registerProviders();
        mHost = new SyncTestHost(false);
        mHost.bind(new SyncTestHost.Port() {
            @Override
            public void open() throws java.io.IOException {
                AccountServer.start();
            }
        });
        PreferencesManager.setBoolean(mHost.mApp, "Settings", "firstLaunch", true);
        // a sync asked during the first use is refused and handed to the first use manager
        mHost.network(ConnectivityManager.TYPE_WIFI);
        SyncCoreServices.startSync(mHost.mApp, SyncTestHost.start(new int[] {2}, new int[] {202}, "backup"));
        assertEquals(8228, mHost.await(SYNC + "synccannotstart").getIntExtra("syncretcode", -1));
        assertNotNull(mHost.await(SyncFirstUseManager.ACTION_LAUNCH_MODE));
        mHost.forget();
        mHost.network(-1);
        mHost.mApp.sendBroadcast(new Intent(PhoneStateManager.ACTION_SIM_READY_RESULT).putExtra("simswap", false));
        mHost.pump(500);
        // the user ends the first use, then the mobile network comes
        SyncCoreServices.setFirstUse(mHost.mApp, false);
        mHost.pump(500);
        mHost.network(ConnectivityManager.TYPE_MOBILE);
        mHost.mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ((ConnectivityManager) mHost.mApp.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));

        Intent lStart = mHost.await(SYNC + "startsync");
        assertTrue(AccountServer.received().contains("GET /appstatus"));
        assertEquals(AccountServer.BASIC_APP_STATUS, PreferencesManager.getInt(mHost.mApp, "SRVSettings", "AppStatus", -1));
        assertArrayEquals(mHost.mApp.getResources().getIntArray(uk.co.ee.clonephone.R.array.databasesToSync),
                lStart.getIntArrayExtra("databases"));
        assertNotNull(mHost.await(SYNC + "syncstarted"));
    }

    @Test
    public void theSyncFrameworkRunsTheContactsAdapterUntilItsSyncEnds() throws Exception {
        PimFixture.registerProviders();
        PimFixture.addContact(new Object[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada"});
        mHost = new SyncTestHost(false);
        mHost.login("alice");
        IBinder lBinder = bind(ContactsSyncAdapterService.class, "android.content.SyncAdapter");
        final List<SyncResult> lFinished = new ArrayList<SyncResult>();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(lBinder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult a_Result) {
                lFinished.add(a_Result);
            }
        }, ContactsContract.AUTHORITY, new Account("alice", "uk.co.ee.clonephone"), new Bundle());

        assertTrue(mHost.await(SYNC + "syncterminated").getBooleanExtra("syncok", false));
        assertEquals(1, SyncMLServer.items("alice", "./Address").size());
        for (int i = 0; i < 100 && lFinished.isEmpty(); i++) {
            mHost.pump(50);
        }
        assertEquals(1, lFinished.size());
    }

    @Test
    public void addingTheSyncAccountOpensTheLoginScreen() throws Exception {
        mHost = new SyncTestHost(false);
        shadowOf(mHost.mApp).grantPermissions("android.permission.ACCOUNT_MANAGER");
        final List<Bundle> lResults = new ArrayList<Bundle>();
        Intent lLogin = requestAddAccount(lResults);
        assertEquals(LoginActivity.class.getName(), lLogin.getComponent().getClassName());
        // no account of the app's type yet: the screen runs its task, which (accounts are not added
        // at login in servicefactory.xml) adds none, reports success and closes the screen
        LoginActivity lScreen = Robolectric.buildActivity(LoginActivity.class, lLogin).setup().get();
        for (int i = 0; i < 100 && !lScreen.isFinishing(); i++) {
            mHost.pump(50);
        }
        assertTrue(lScreen.isFinishing());
        assertEquals(0, AccountManager.get(mHost.mApp).getAccountsByType("uk.co.ee.clonephone").length);
    }

    /** Where accounts are added at login, the login screen answers the add request with the account it added. */
    @Test
    public void theLoginScreenAnswersTheAddRequestWithTheAccountItAdds() throws Exception {
        mHost = new SyncTestHost(false);
        shadowOf(mHost.mApp).grantPermissions("android.permission.ACCOUNT_MANAGER");
        final List<Bundle> lResults = new ArrayList<Bundle>();
        Intent lLogin = requestAddAccount(lResults);
        lResults.clear();
        AppConfig.SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN = true;
        try {
            LoginActivity lScreen = Robolectric.buildActivity(LoginActivity.class, lLogin).setup().get();
            for (int i = 0; i < 100 && !lScreen.isFinishing(); i++) {
                mHost.pump(50);
            }
        } finally {
            AppConfig.SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN = false;
        }
        assertEquals(1, AccountManager.get(mHost.mApp).getAccountsByType("uk.co.ee.clonephone").length);
        assertEquals(1, lResults.size());
        assertEquals("clonephone", lResults.get(0).getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    /** Asks the app's authenticator to add an account; returns the intent of the screen it opens. */
    private Intent requestAddAccount(final List<Bundle> lResults) throws Exception {
        IAccountAuthenticator.Stub.asInterface(bind(ContactsSyncAdapterService.class, "android.accounts.AccountAuthenticator"))
                .addAccount(new IAccountAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(Bundle a_Result) {
                        lResults.add(a_Result);
                    }

                    @Override
                    public void onRequestContinued() {
                    }

                    @Override
                    public void onError(int a_Code, String a_Message) {
                    }
                }, "uk.co.ee.clonephone", null, null, new Bundle());
        return lResults.get(0).getParcelable(AccountManager.KEY_INTENT);
    }

    @Test
    public void deletedCachedConversationsAreDeletedOnTheServerThenPurged() throws Exception {
        mHost = new SyncTestHost(false);
        mHost.login("alice");
        insertConversation(17, 1);
        insertConversation(18, 0);
        mHost.mApp.sendBroadcast(new Intent("ACTION_SYNC_DELETED_CONVERSATIONS"));
        Intent lStart = mHost.await(SYNC + "startsync");
        assertArrayEquals(new int[] {65536}, lStart.getIntArrayExtra("databases"));
        assertArrayEquals(new int[] {2003}, lStart.getIntArrayExtra("syncmodes"));
        assertArrayEquals(new String[] {"17"}, lStart.getStringArrayExtra("photoguids"));
        // no connector of the conversations exists: the sync fails and the cache keeps its rows
        Intent lEnd = mHost.await(SYNC + "syncterminated");
        assertFalse(lEnd.getBooleanExtra("syncok", true));
        assertEquals(2, conversations());
        // a deletion sync that ends well purges the deleted rows only
        mHost.mApp.sendBroadcast(new Intent(SYNC + "syncterminated").putExtra("syncok", true)
                .putExtra("syncdbs", new int[] {65536}).putExtra("syncmodes", new int[] {2003}));
        mHost.pump(300);
        assertEquals(1, conversations());
    }

    @Test
    public void afterALogoutTheServerRefusesTheSyncAndTheScheduleStops() throws Exception {
        PimFixture.registerProviders();
        PimFixture.addContact(new Object[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada"});
        mHost = new SyncTestHost(false);
        mHost.login("alice");
        assertTrue(VoxAccount.getVoxAccount(mHost.mApp).containsCredentials());
        PreferencesManager.setInt(mHost.mApp, "Settings", "backupmode", 2);
        SyncCoreServices.logout(mHost.mApp);
        mHost.pump(300);
        assertFalse(VoxAccount.getVoxAccount(mHost.mApp).containsCredentials());
        SyncCoreServices.startSync(mHost.mApp, SyncTestHost.start(new int[] {2}, new int[] {202}, "backup"));
        assertEquals(8209, mHost.await(SYNC + "syncterminated").getIntExtra("syncretcode", -1));
        assertEquals(1, PreferencesManager.getInt(mHost.mApp, "Settings", "backupmode", -1));
        assertEquals(0, SyncMLServer.items("alice", "./Address").size());
    }

    private int conversations() {
        Cursor lRows = mHost.mApp.getContentResolver().query(ConversationBrowsingColumns.CONTENT_URI, null, null, null, null);
        int lCount = lRows.getCount();
        lRows.close();
        return lCount;
    }

    private void insertConversation(long a_ServerId, int a_Deleted) {
        ContentValues lValues = new ContentValues();
        lValues.put(ConversationBrowsingColumns.SERVER_ID, a_ServerId);
        lValues.put(ConversationBrowsingColumns.IS_DELETED, a_Deleted);
        mHost.mApp.getContentResolver().insert(ConversationBrowsingColumns.CONTENT_URI, lValues);
    }

    /** Binds a service of the manifest as the system does for this action. */
    private IBinder bind(Class<? extends android.app.Service> a_Service, String a_Action) {
        Intent lIntent = new Intent(a_Action).setPackage(mHost.mApp.getPackageName());
        boolean lDeclared = false;
        for (ResolveInfo lInfo : mHost.mApp.getPackageManager().queryIntentServices(lIntent, PackageManager.GET_META_DATA)) {
            lDeclared |= lInfo.serviceInfo.name.equals(a_Service.getName()) && lInfo.serviceInfo.metaData.containsKey(a_Action);
        }
        assertTrue(lDeclared);
        return Robolectric.buildService(a_Service, lIntent).create().get().onBind(lIntent);
    }
}
