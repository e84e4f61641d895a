package com.dalvato.sync.client.connector.pim;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.service.DeviceServiceParserConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.utils.BSyncDBLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.calendar.CalendarProvider;
import stubs.contacts.ContactsProvider;
import stubs.sim.IccProvider;

/**
 * Shared set-up of the contact and calendar tests: the device's providers (stand-ins) and the PIM
 * connectors built as SyncManager builds them, from servicefactory.xml.
 */
public final class PimFixture {

    private PimFixture() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the contacts, calendar and SIM providers of the device. */
    public static void registerProviders() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(IccProvider.class, "icc");
    }

    /** The SyncManager parameters of servicefactory.xml. */
    public static ServiceParserConfig.TServiceParameters syncManagerParameters() {
        DeviceServiceParserConfig lConfig = new DeviceServiceParserConfig();
        lConfig.loadAndParse(context().getResources());
        for (ServiceParserConfig.TServiceComponentClass lComponent : lConfig.getServiceComponents()) {
            if ("SyncManager".equals(lComponent._name)) {
                return lComponent._parameters;
            }
        }
        throw new AssertionError("no SyncManager in servicefactory.xml");
    }

    /** The connector of a database (2 contacts, 2048 events), initialized and opened as the engine does. */
    public static IDataConnector openConnector(int a_DbId) throws Exception {
        BSyncDBLogger.init(new AndroidDBLogger());
        DeviceFactory.setContext(context(), "clonephone");
        BConnectorFactory lFactory = new BConnectorFactory(syncManagerParameters());
        IDataConnector lConnector = lFactory.newConnector(a_DbId, context());
        HashMap<String, Object> lParameters = new HashMap<String, Object>();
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
        ArrayList<ContentProviderOperation> lOps = new ArrayList<ContentProviderOperation>();
        lOps.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null)
                .withValue(RawContacts.ACCOUNT_TYPE, null).build());
        for (Object[] lRow : a_Rows) {
            ContentProviderOperation.Builder lData = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, lRow[0]);
            for (int i = 1; i < lRow.length; i += 2) {
                lData.withValue((String) lRow[i], lRow[i + 1]);
            }
            lOps.add(lData.build());
        }
        ContentProviderResult[] lResults = context().getContentResolver().applyBatch(ContactsContract.AUTHORITY, lOps);
        return ContentUris.parseId(lResults[0].uri);
    }
}
