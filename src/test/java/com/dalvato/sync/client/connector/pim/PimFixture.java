/*
 * Shared set-up for tests that need the device's contacts, calendar and SIM data and the app's PIM
 * sync connectors. registerProviders must run first, because addContact, addCalendar and dataRows
 * all go through the application's content resolver to those providers. openConnector and sync
 * both take the SyncManager parameters from the parsed service configuration and build connectors
 * with BConnectorFactory. The first opens a single connector, and the second runs a whole sync
 * through BSyncLauncher. await advances the paused main looper in small steps while sleeping in
 * real time, so the app's own threads progress.
 */
package com.dalvato.sync.client.connector.pim;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncAdapterType;
import android.os.Looper;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvato.app.service.BackupService;
import com.dalvato.http.BBasicTransportParams;
import com.dalvato.service.DeviceServiceParserConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.utils.BSyncDBLogger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import stubs.calendar.CalendarProvider;
import stubs.contacts.ContactsProvider;
import stubs.sim.IccProvider;

/**
 * Shared set-up of the contact and calendar tests: the device's providers (stand-ins) and the PIM
 * connectors built as SyncManager builds them, from servicefactory.xml.
 */
public final class PimFixture {

    /** The address of the SyncML stand-in, as servicefactory.xml gives it to SyncManager. */
    private static final String URL = "http://127.0.0.1:8182/sync";

    /**
     * No instances: every member is static.
     */
    private PimFixture() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the contacts, calendar and SIM providers of the device, which has no sync adapter yet. */
    public static void registerProviders() {
        // The device reports no sync adapters at all.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(IccProvider.class, "icc");
    }

    /** The SyncManager parameters of servicefactory.xml. */
    public static ServiceParserConfig.TServiceParameters syncManagerParameters() {
        DeviceServiceParserConfig lConfig = new DeviceServiceParserConfig();
        // Parsed anew on every call; nothing is cached between tests.
        lConfig.loadAndParse(context().getResources());
        for (ServiceParserConfig.TServiceComponentClass lComponent : lConfig.getServiceComponents()) {
            if ("SyncManager".equals(lComponent._name)) {
                return lComponent._parameters;
            }
        }
        // An AssertionError makes a configuration without SyncManager fail the calling test at
        // once.
        throw new AssertionError("no SyncManager in servicefactory.xml");
    }

    /** The connector of a database (2 contacts, 2048 events), initialized and opened as the engine does. */
    public static IDataConnector openConnector(int a_DbId) throws Exception {
        // The logger and the device context are static set-up, so they are set before the factory
        // builds anything.
        BSyncDBLogger.init(new AndroidDBLogger());
        DeviceFactory.setContext(context(), "clonephone");
        BConnectorFactory lFactory = new BConnectorFactory(syncManagerParameters());
        IDataConnector lConnector = lFactory.newConnector(a_DbId, context());
        HashMap<String, Object> lParameters = new HashMap<String, Object>();
        // Passed under the UI key and built from the factory's XML parameters for the same
        // database id.
        lParameters.put("UI", BConnectorFactory.newConnectorParameter(a_DbId, context(), null, true,
                lFactory.getXmlParameters(a_DbId)));
        lConnector.init(lParameters, null);
        lConnector.open(201);
        return lConnector;
    }

    /**
     * Adds a raw contact of the device (no account) with data rows given as mimetype followed by
     * column/value pairs.
     * @return the raw contact id
     */
    public static long addContact(Object[]... a_Rows) throws Exception {
        // A null account name and type make a raw contact local to the device.
        return addContact(null, null, a_Rows);
    }

    /** Adds a raw contact of an account. @return the raw contact id */
    public static long addContact(String a_AccountName, String a_AccountType, Object[]... a_Rows) throws Exception {
        ArrayList<ContentProviderOperation> lOps = new ArrayList<ContentProviderOperation>();
        // The raw contact insert is operation 0; each data row refers back to its new id through
        // the back reference to index 0.
        lOps.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, a_AccountName)
                .withValue(RawContacts.ACCOUNT_TYPE, a_AccountType).build());
        for (Object[] lRow : a_Rows) {
            ContentProviderOperation.Builder lData = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, lRow[0]);
            // A row must hold the mimetype followed by column/value pairs, e.g. {mimetype, column,
            // value}; a trailing column without a value throws ArrayIndexOutOfBoundsException.
            for (int i = 1; i < lRow.length; i += 2) {
                lData.withValue((String) lRow[i], lRow[i + 1]);
            }
            lOps.add(lData.build());
        }
        ContentProviderResult[] lResults = context().getContentResolver().applyBatch(ContactsContract.AUTHORITY, lOps);
        // Result 0 belongs to the raw contact insert, so its URI ends in the new raw contact id.
        return ContentUris.parseId(lResults[0].uri);
    }

    /**
     * @return the data rows of a raw contact by mimetype (the last one of each mimetype)
     */
    public static HashMap<String, ContentValues> dataRows(long a_RawContactId) {
        HashMap<String, ContentValues> lRows = new HashMap<String, ContentValues>();
        // Ordered by data id so that, of rows sharing a mimetype, the later one overwrites the
        // earlier in the map.
        Cursor lCursor = context().getContentResolver().query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?",
                new String[] { Long.toString(a_RawContactId) }, Data._ID);
        while (lCursor.moveToNext()) {
            ContentValues lValues = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(lCursor, lValues);
            // For two phone rows with ids 5 and 9, row 9 is put last and is the one kept.
            lRows.put(lValues.getAsString(Data.MIMETYPE), lValues);
        }
        lCursor.close();
        return lRows;
    }

    /** Adds a writable calendar. @return its id */
    public static long addCalendar(String a_Name) {
        ContentValues lValues = new ContentValues();
        lValues.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, a_Name);
        return ContentUris.parseId(context().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, lValues));
    }

    /** Creates the app's service, which starts the components of servicefactory.xml. */
    public static void startService() {
        // a new application per test: drop the in-app broadcast receivers of earlier tests' services
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Only create is run; no start command is sent to the service.
        Robolectric.buildService(BackupService.class).create();
        // A condition that never holds makes this a fixed 200 ms of real time for the service's
        // start-up to progress.
        await(() -> false, 200);
    }

    /** Lets the main looper and the app's threads run until a_Done holds (at most 10 s). */
    public static void await(BooleanSupplier a_Done) {
        await(a_Done, 10000);
    }

    private static void await(BooleanSupplier a_Done, long a_Ms) {
        long lEnd = System.currentTimeMillis() + a_Ms;
        // The condition is tested before each round, so one that already holds returns at once
        // without idling.
        while (!a_Done.getAsBoolean() && System.currentTimeMillis() < lEnd) {
            // Each round moves the looper 50 ms of its time, then sleeps 20 ms of real time for
            // background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, leaving the caller with whatever state was
                // reached.
                return;
            }
        }
    }

    /**
     * Runs one sync of a database against the SyncML stand-in (user "alice", added by the test), as SyncManager
     * starts it through BSyncLauncher: mode 202 backs up, 205 restores.
     * @return the sync result, 0 when it succeeded
     */
    public static int sync(int a_DbId, int a_Mode) throws Exception {
        // The account's login and password match the HTTP credentials set below.
        new TVoxSyncAccount("alice", "secret", URL, URL, null, false, true, false).create(context());
        BConnectorFactory lFactory = new BConnectorFactory(syncManagerParameters());
        BSyncLauncher lLauncher = new BSyncLauncher(context(), false, "clonephone", "en", 2, lFactory, null, false, 30000, false);
        BBasicTransportParams lHttp = new BBasicTransportParams();
        // Wi-Fi and mobile limits are set alike: 100000 for the size and 30000 for the timeout.
        lHttp.setMaxSize(100000);
        lHttp.setMaxSizeWifi(100000);
        lHttp.setConnectionRetries(1);
        lHttp.setConnectionTimeout(30000);
        lHttp.setConnectionTimeoutWifi(30000);
        lHttp.setLogin("alice");
        lHttp.setPassword("secret");
        // Set on the launcher's sync infos before startSync, so this run uses these credentials
        // and limits.
        lLauncher.getSyncInfos().setHttpParams(lHttp);
        Object lParameters = BConnectorFactory.newConnectorParameter(a_DbId, context(), null, true, lFactory.getXmlParameters(a_DbId));
        // One database, one mode and one connector parameter, in parallel arrays of equal length.
        return lLauncher.startSync(new int[] { a_DbId }, new int[] { a_Mode }, new Object[] { lParameters }, null,
                false, false, false, false, false, false, "wifi", false, false, 10, false);
    }
}
