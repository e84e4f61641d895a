/*
 * Robolectric tests of the host service and the core database provider. Launching the splash
 * screen or a boot broadcast must start BackupService, and every component listed in the parsed
 * service configuration must then be started, with its version stored under SRVSettings.
 * Components can also be started one at a time, and a component already started is not started
 * again. The provider must answer each table path, support insert, update, query and delete, and
 * upgrade an old sync schema. ServiceHost drives the started service and records and awaits its
 * broadcasts. Tests that build one stop it at the end.
 */
package com.dalvato.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.BackupService;
import com.dalvato.clonephone.SplashScreen;
import com.dalvato.clonephone.provider.PhoneBackupCoreDatabaseProvider;
import com.dalvato.service.application.Application;
import com.dalvato.service.event.Event;
import com.dalvato.service.impl.ContactImportManager;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contacts.ContactsProvider;
import stubs.sim.IccProvider;

/** The host service, its components as servicefactory.xml lists them, and the databases. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

    /**
     * Every broadcast action of the host service starts with this prefix, and the tests append the
     * event name.
     */
    private static final String PREFIX = "uk.co.ee.clonephone.service.DeviceService.";

    @Test
    public void appStartCreatesUpgradesAndStartsEveryComponent() {
        // ClonePhone.onCreate parsed <Main>
        assertEquals("clonephone-tee-01", AppConfig.TEE);
        Robolectric.buildActivity(SplashScreen.class).setup();
        // Idling runs the splash screen's posted work, which starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent lStart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackupService.class.getName(), lStart.getComponent().getClassName());

        // The host is built from the very intent the splash screen used to start the service.
        ServiceHost lHost = new ServiceHost(lStart);
        assertTrue(lHost.sent(PREFIX + "service.started").size() > 0);
        // the splash screen answers service.started with start-all
        assertNotNull(lHost.awaitSent(PREFIX + "allmanagers.started", 1, 20000));
        lHost.idle(500);
        // The configuration is parsed again so the loop covers every listed component rather than
        // a fixed list.
        DeviceServiceParserConfig lConfig = new DeviceServiceParserConfig();
        lConfig.loadAndParse(lHost.app.getResources());
        for (ServiceParserConfig.TServiceComponentClass lEntry : lConfig.getServiceComponents()) {
            IServiceComponent lComponent = lHost.component(lEntry._name);
            assertNotNull(lEntry._name, lComponent);
            // The version is stored under the component's class name in SRVSettings. A missing
            // entry reads -1 and fails the assertion.
            assertEquals(lEntry._name, lComponent.getServiceVersion(),
                    PreferencesManager.getInt(lHost.app, "SRVSettings", lEntry._class, -1));
            assertTrue(lEntry._name, lComponent.isStarted());
        }
        lHost.stop();
        // Exactly one stopped broadcast must follow stop.
        assertEquals(1, lHost.sent(PREFIX + "service.stopped").size());
    }

    @Test
    public void bootCompletedStartsTheService() {
        ServiceHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so idling lets its receiver start the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent lStart = shadowOf(ServiceHost.app()).getNextStartedService();
        assertEquals(BackupService.class.getName(), lStart.getComponent().getClassName());
        ServiceHost lHost = new ServiceHost(lStart);
        // A boot start sends service.started exactly once.
        assertEquals(1, lHost.sent(PREFIX + "service.started").size());
        lHost.stop();
    }

    @Test
    public void startsOneComponentOnDemand() {
        Robolectric.setupContentProvider(IccProvider.class, "icc");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentResolver lResolver = ServiceHost.app().getContentResolver();
        // Two SIM entries, one with a null e-mail, so the import also meets a missing e-mail
        // column.
        for (String[] lEntry : new String[][] {{"Ann/W", "0612345678", "ann@example.com"}, {"Bob", "0698765432", null}}) {
            ContentValues lValues = new ContentValues();
            lValues.put("name", lEntry[0]);
            lValues.put("number", lEntry[1]);
            lValues.put("emails", lEntry[2]);
            lResolver.insert(Uri.parse("content://icc/adn"), lValues);
        }
        ServiceHost lHost = new ServiceHost();
        // No component starts unless asked: nothing arrives within 300 ms.
        assertNull(lHost.awaitSent(PREFIX + "manager.started", 1, 300));

        DeviceService.startService(lHost.app, "SimManager", new Bundle());
        assertEquals("SimManager", lHost.awaitSent(PREFIX + "manager.started", 1, 5000).getStringExtra("serviceName"));
        String lImport = "uk.co.ee.clonephone.tools.UIImportBroadcastReceiver.";
        // The count sent to the import receiver is 2, one per SIM entry.
        assertEquals(2, lHost.awaitSent(lImport + "action.sendcount", 1, 5000).getIntExtra(lImport + "msg.sendcount", -1));
        // The first item name reported is the first SIM entry's.
        assertEquals("Ann/W", lHost.awaitSent(lImport + "action.updateitemname", 1, 5000).getStringExtra(lImport + "msg.updateitemname"));
        assertNotNull(lHost.awaitSent(lImport + "action.importend", 1, 5000));
        // the SIM contacts are now contacts of the phone
        Cursor lPhones = lResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, ContactsContract.CommonDataKinds.Phone.NUMBER);
        assertEquals(2, lPhones.getCount());
        lPhones.close();

        ContactImportManager.startServiceAndImport(lHost.app);
        // The second manager.started broadcast belongs to the import manager, since SimManager
        // sent the first.
        assertEquals(ContactImportManager.NAME, lHost.awaitSent(PREFIX + "manager.started", 2, 5000).getStringExtra("serviceName"));
        // Waits for the status first, then asserts it, so a timeout shows up as a failed equality.
        lHost.await(() -> ContactImportManager.getProcessStatus(lHost.app) == ContactImportManager.PROCESS_STATUS_DONE, 5000);
        assertEquals(ContactImportManager.PROCESS_STATUS_DONE, ContactImportManager.getProcessStatus(lHost.app));
        assertNotNull(lHost.awaitSent(lImport + "action.importend", 2, 5000));
        // a started component is not started twice
        DeviceService.startService(lHost.app, "SimManager", null);
        lHost.idle(300);
        // Still two broadcasts: the repeated SimManager start, made with a null bundle, started
        // nothing new.
        assertEquals(2, lHost.sent(PREFIX + "manager.started").size());
        lHost.stop();
    }

    @Test
    public void coreDatabaseProviderServesEveryDatabaseComponent() {
        ContentResolver lResolver = ServiceHost.app().getContentResolver();
        String lBase = "content://uk.co.ee.clonephone.provider/";
        // One path per database component. Each query must return a cursor.
        for (String lPath : new String[] {"sync/account", "sync_accounts/syncaccount", "smssynccache/sms_browsing", "media/files"}) {
            Cursor lCursor = lResolver.query(Uri.parse(lBase + lPath), null, null, null, null);
            assertNotNull(lPath, lCursor);
            lCursor.close();
        }
        String[][] lRows = {
            {Event.CONTENT_URI.toString(), "_msisdn", "0612345678"},
            {Application.CONTENT_URI.toString(), "_packagename", "org.example.app"},
            {lBase + "download/filecache", "_url", "http://127.0.0.1/a.jpg"},
        };
        for (String[] lRow : lRows) {
            ContentValues lValues = new ContentValues();
            lValues.put(lRow[1], lRow[2]);
            Uri lItem = lResolver.insert(Uri.parse(lRow[0]), lValues);
            assertNotNull(lRow[0], lItem);
            // A "2" is appended so the update is visible, e.g. "0612345678" becomes "06123456782".
            lValues.put(lRow[1], lRow[2] + "2");
            assertEquals(lRow[0], 1, lResolver.update(lItem, lValues, null, null));
            // The row is found by its new id through the table URI, not the item URI.
            Cursor lCursor = lResolver.query(Uri.parse(lRow[0]), new String[] {lRow[1]}, "_id=?",
                    new String[] {String.valueOf(ContentUris.parseId(lItem))}, null);
            assertTrue(lRow[0], lCursor.moveToFirst());
            assertEquals(lRow[2] + "2", lCursor.getString(0));
            lCursor.close();
            // Deleting by the item URI removes exactly that one row.
            assertEquals(lRow[0], 1, lResolver.delete(lItem, null, null));
        }
        // An unknown path yields a null cursor rather than an exception.
        assertNull(lResolver.query(Uri.parse(lBase + "unknown/x"), null, null, null, null));
    }

    @Test
    public void aSyncDatabaseOfVersion5IsUpgradedToTheCurrentVersion() {
        ContentResolver lResolver = ServiceHost.app().getContentResolver();
        Uri lAccounts = Uri.parse("content://uk.co.ee.clonephone.provider/sync/account");
        // The first query opens the sync tables so the provider records its current version.
        lResolver.query(lAccounts, null, null, null, null).close();
        // the sync tables recorded at version 5, as an older install left them
        PreferencesManager.setInt(ServiceHost.app(), "coredb", "SyncProvider", 5);
        // A new provider instance opens the database again and reads the version 5 just stored.
        Robolectric.setupContentProvider(PhoneBackupCoreDatabaseProvider.class, "uk.co.ee.clonephone.provider");
        lResolver.query(lAccounts, null, null, null, null).close();
        // The stored version is now PROVIDER_VERSION, so the upgrade from 5 ran.
        assertEquals(SyncProvider.PROVIDER_VERSION, PreferencesManager.getInt(ServiceHost.app(), "coredb", "SyncProvider", -1));
    }
}
