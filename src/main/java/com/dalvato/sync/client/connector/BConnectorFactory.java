/*
 * Maps numeric database ids to connector names and uses the "connectors" section of the service
 * configuration to build and initialize data connectors. newConnector looks up the name for an id
 * and reads that connector's parameter map. It passes the map's "value" string to the inherited
 * newConnector(String), then initializes the result with a PIM list factory. That factory is built
 * from "additionalPIMs" and "accountPIMs" entries whose keys start with the connector name.
 * Database names and ids are resolved from the config's "DbName" first, with the base class
 * defaults as fallback. The inner factory refills two lists held by the outer object, so each call
 * empties lists returned earlier.
 */
package com.dalvato.sync.client.connector;

import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.pim.api.IAccountPIM;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.sync.client.pim.IListAdditionalPIMFactory;
import com.dalvato.sync.client.pim.ListIAccountPIM;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Manage the creation of new connectors.
 */
public class BConnectorFactory extends BConnectorFactoryBase implements IConnectorFactory {
    /**
     * Prefix added to every log message of this class, which is logged under the "CLONEPHONE" tag.
     */
    private static final String TAG = "BConnectorFactory - ";

    /**
     * Config parameters
     */
    private ServiceParserConfig.TServiceParameters mConfigParams = null;

    /**
     * List of recognized connectors: will associate the name of a connector with its databaseId.
     */
    private HashMap mXmlDbNames = null;

    /**
     * List of Additional PIMs.
     */
    private ListIAdditionalPIM mListIAdditionalPIM;

    /**
     * List of Account PIMs.
     */
    private ListIAccountPIM mListIAccountPIM;

    /**
     * Entry of the XML containing all the connectors.
     */
    public static final String CONNECTORS_ENTRY = "connectors";

    /**
     * Entry of a connector holding its database name.
     */
    public static final String DBNAMES_ENTRY = "DbName";

    /**
     * Entry of a connector holding its charset.
     */
    public static final String CHARSET_ENTRY = "Charset";

    /**
     * Entry of a connector telling whether only JPG files are sent.
     */
    public static final String SEND_ONLY_JPG_ENTRY = "SendOnlyJpg";

    /**
     * Entry of a connector holding the custom label fields.
     */
    public static final String CUSTOM_LABEL_FIELDS = "CustomLabelFields";

    /**
     * Constructor.
     * @param a_ConfigParams configuration parameters
     */
    public BConnectorFactory(final ServiceParserConfig.TServiceParameters a_ConfigParams) {
        // Can be null: newConnector, getDeclaredDbIds and getDatabaseId check it, while
        // getXmlParameters and getDatabaseName call it for known ids without a check, so those
        // need a non-null value.
        mConfigParams = a_ConfigParams;

        // Raw map from Integer id to connector name; its iteration order is not defined, and that
        // order decides the order of getDeclaredDbIds and which id getDatabaseId picks when two
        // connectors share a DbName.
        mXmlDbNames = new HashMap();

        // Each key is a distinct power of two, from 2 up to 8388608; 1 has no entry, so
        // newConnector(1, ...) returns null.
        mXmlDbNames.put(new Integer(2), "contact");

        mXmlDbNames.put(new Integer(4), "file");
        mXmlDbNames.put(new Integer(8), "album");
        mXmlDbNames.put(new Integer(16), "list");
        mXmlDbNames.put(new Integer(32), "sn");
        mXmlDbNames.put(new Integer(64), "sms");
        mXmlDbNames.put(new Integer(128), "application");
        mXmlDbNames.put(new Integer(256), "message");
        mXmlDbNames.put(new Integer(512), "profile");
        mXmlDbNames.put(new Integer(1024), "feed");
        mXmlDbNames.put(new Integer(2048), "event");
        mXmlDbNames.put(new Integer(4096), "photo");
        mXmlDbNames.put(new Integer(8192), "video");
        // The largest id, 2^23, sits above filebrowsing (2^22) even though it is put in earlier.
        mXmlDbNames.put(new Integer(8388608), "music");
        mXmlDbNames.put(new Integer(16384), "photothumbnail");
        mXmlDbNames.put(new Integer(32768), "videothumbnail");
        mXmlDbNames.put(new Integer(65536), "conversation");
        mXmlDbNames.put(new Integer(131072), "smsbrowsing");

        mXmlDbNames.put(new Integer(262144), "settings");

        // Names such as photovideo, photothumbnail and photovideothumbnail start with a shorter
        // name; belongsToConnector relies on this to send PIM keys to the longest matching
        // connector.
        mXmlDbNames.put(new Integer(524288), "photovideo");
        mXmlDbNames.put(new Integer(1048576), "photovideothumbnail");
        mXmlDbNames.put(new Integer(2097152), "task");
        mXmlDbNames.put(new Integer(4194304), "filebrowsing");
    }

    /**
     * {@inheritDoc}
     */
    public IDataConnector newConnector(final int a_DbId, final Object a_Param)
                                                                    throws IOException {
        IDataConnector oIDataConnector = null;

        if (mConfigParams != null) {
            getXmlParameters(a_DbId);

            // Get name of the connector
            String strConnectorName = (String) mXmlDbNames.get(new Integer(a_DbId));
            // An id with no entry in mXmlDbNames ends with a null result and a debug-only error
            // log.
            if (strConnectorName != null && strConnectorName.length() > 0) {
                // retrieve parameters regarding the connector
                Map strParams = mConfigParams.getParameters(CONNECTORS_ENTRY, strConnectorName);
                // The "value" entry holds the connector's class name; a configured connector
                // without it gives a null result.
                if (strParams != null
                   && strParams.get("value") != null) {

                    oIDataConnector = newConnector(
                            ((String) strParams.get("value")));

                    // The connector gets the whole parameter map and the PIM factory; the factory
                    // is null when no PIM key matches this connector.
                    if (oIDataConnector != null) {
                        // Initializing connector: allows additionalPIM
                        oIDataConnector.initConnector(a_Param,
                                                      a_DbId,
                                                      strParams,
                                                      getListAdditionalPIMFactory(
                                                                strConnectorName));
                    } else {
                        if (AppConfig.DEBUG) {
                            Log.e("CLONEPHONE", TAG + "newConnector FAILED");
                        }
                    }
                } else {
                    if (AppConfig.DEBUG) {
                        Log.e("CLONEPHONE", TAG + "newConnector invalid config param");
                    }
                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.e("CLONEPHONE", TAG + "newConnector unknown connector name");
                }
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "newConnector - mConfigParams is null");
            }
        }

        return oIDataConnector;
    }

    /**
     * Gets the XML list of PIMs.
     * @param a_ConnectorName Connector part name of the pim
     * @return IListAdditionalPIM object (or null if no pim)
     */
    private BListAdditionalPIMFactory getListAdditionalPIMFactory(final String a_ConnectorName) {
        // Created lazily on the first matching key, so the result is null when neither PIM section
        // matches.
        BListAdditionalPIMFactory oBLAFactory = null;
        Map.Entry entry;

        // Get the addionnal PIMs
        Map addPimsList = (Map) mConfigParams._parametersList.get("additionalPIMs");
        if (addPimsList != null) {
            Iterator list = addPimsList.entrySet().iterator();
            while (list.hasNext()) {
                entry = (Map.Entry) list.next();
                // Matching is by prefix, but keys starting with a longer connector name such as
                // "photovideo" or "photothumbnail" are left to that connector.
                if (belongsToConnector((String) entry.getKey(), a_ConnectorName)) {
                    if (oBLAFactory == null) {
                        oBLAFactory = new BListAdditionalPIMFactory();
                    }

                    // Stored as is; the value is only turned into a PIM instance when
                    // newListIAdditionalPIM is called.
                    oBLAFactory.mParamAdditionnals.add(entry.getValue());
                }
            }
        }

        // Get the Account PIMs
        Map accPimsList = (Map) mConfigParams._parametersList.get("accountPIMs");
        if (accPimsList != null) {
            Iterator list = accPimsList.entrySet().iterator();
            while (list.hasNext()) {
                entry = (Map.Entry) list.next();
                // Uses the same longest-name rule as the additional PIMs above.
                if (belongsToConnector((String) entry.getKey(), a_ConnectorName)) {
                    if (oBLAFactory == null) {
                        oBLAFactory = new BListAdditionalPIMFactory();
                    }

                    oBLAFactory.mParamAccounts.add(entry.getValue());
                }
            }
        }
        return oBLAFactory;
    }

    /**
     * Tells whether a PIM key belongs to the connector, using the longest matching connector name.
     * @param a_Key PIM entry key
     * @param a_ConnectorName connector name
     * @return true if the key belongs to the connector
     */
    private boolean belongsToConnector(final String a_Key, final String a_ConnectorName) {
        // Example for connector "photo": key "photo_exif" belongs to it, while "photothumbnail_x"
        // also starts with the longer name "photothumbnail" and is rejected; a null key throws a
        // NullPointerException.
        if (!a_Key.startsWith(a_ConnectorName)) {
            return false;
        }
        Iterator names = mXmlDbNames.values().iterator();
        while (names.hasNext()) {
            String name = (String) names.next();
            // Every known name is checked, whether or not it is configured, so a longer name
            // blocks the key even when that connector is absent from the config.
            if (name.length() > a_ConnectorName.length() && name.startsWith(a_ConnectorName)
                    && a_Key.startsWith(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public int[] getDeclaredDbIds() {
        // Null when there is no config or no connectors section.
        int[] dbIds = null;

        if (mConfigParams != null) {
            Map strParams = mConfigParams.getParametersList(CONNECTORS_ENTRY);
            if (strParams != null) {
                // Sized by the number of configured connectors, but slots are filled only for
                // names known to mXmlDbNames, in HashMap order; with contact, sms and an unknown
                // name configured, the result is [2, 64, 0] in some order of the first two.
                dbIds = new int[strParams.size()];
                int i = 0;
                Iterator list = mXmlDbNames.entrySet().iterator();
                while (list.hasNext()) {
                    Map.Entry entry = (Map.Entry) list.next();
                    if (mConfigParams.getParameters(CONNECTORS_ENTRY,
                            ((String) entry.getValue())) != null) {
                        dbIds[i] = ((Integer) entry.getKey()).intValue();
                        i++;
                    }
                }
            }
        }
        return dbIds;
    }

    /**
     * {@inheritDoc}
     */
    public Map getXmlParameters(final int a_DbId) {
        // Null for an unknown id or when the connector is not configured.
        Map rMap = null;

        String strConnectorName = (String) mXmlDbNames.get(new Integer(a_DbId));
        if (strConnectorName != null && strConnectorName.length() > 0) {
            // retrieve parameters regarding the connector
            rMap = mConfigParams.getParameters(CONNECTORS_ENTRY, strConnectorName);
        }

        return rMap;
    }

    /**
     * {@inheritDoc}
     */
    public String getDatabaseName(final int a_DbId) {
        // Null when the id is unknown or the connector is not configured; a missing or empty
        // DbName falls back to getVoxDefaultDataBaseName.
        String strRet = null;

        String strConnectorName = (String) mXmlDbNames.get(new Integer(a_DbId));
        if (strConnectorName != null && strConnectorName.length() > 0) {
            Map strParams = mConfigParams.getParameters(CONNECTORS_ENTRY, strConnectorName);
            if (strParams != null) {
                String strDbName = (String) strParams.get(DBNAMES_ENTRY);
                // xml setting has priority
                if (!TextUtils.isEmpty(strDbName)) {
                    strRet = strDbName;
                } else {
                    // No value in config file: use the default one
                    strRet = getVoxDefaultDataBaseName(a_DbId);
                }
            }
        }
        return strRet;
    }

    /**
     * {@inheritDoc}
     */
    public int getDatabaseId(final String a_DbName) {
        // -1 means that no configured DbName matched.
        int dbId = -1;

        if (mConfigParams != null) {
            Map.Entry entry;
            if (mConfigParams.getParametersList(CONNECTORS_ENTRY) != null) {
                //find a matching name on a connector
                Iterator list = mXmlDbNames.entrySet().iterator();
                while (list.hasNext()) {
                    entry = (Map.Entry) list.next();
                    // Only explicit DbName entries are compared here; a connector relying on a
                    // default name is found only through the fallback below.
                    Map strParams = getXmlParameters(((Integer) entry
                            .getKey()).intValue());
                    if (strParams != null
                            && strParams.get(DBNAMES_ENTRY) != null
                            && strParams.get(DBNAMES_ENTRY).equals(a_DbName)) {
                        dbId = ((Integer) entry.getKey()).intValue();
                        break;
                    }
                }
            }
        }

        // Falls back to the base class default, whose result is returned as is, possibly still -1.
        if (dbId == -1) {
                //Not Found in config file
                dbId = getVoxDefaultDataBaseId(a_DbName);
        }

        return dbId;
    }

    /**
     * Class that create dynamically list of additionnal or account PIMs.
     */
    private class BListAdditionalPIMFactory implements IListAdditionalPIMFactory {
        /**
         * List of additionnals PIMs to create.
         */
        private ArrayList mParamAdditionnals;

        /**
         * List of account PIMs to create.
         */
        private ArrayList mParamAccounts;

        /**
         * Initialize a new BListAdditionalPIMFactory instance.
         */
        private BListAdditionalPIMFactory() {
            // Both lists start empty; since the outer factory creates an instance only on a match,
            // at least one list gets an entry.
            mParamAdditionnals = new ArrayList();
            mParamAccounts = new ArrayList();
        }

        /**
         * {@inheritDoc}
         */
        public ListIAdditionalPIM newListIAdditionalPIM() {
            // The list is a field of the outer factory, so every call on any inner factory of that
            // outer object clears and refills the same instance that earlier calls returned.
            if (mListIAdditionalPIM == null) {
                mListIAdditionalPIM = new ListIAdditionalPIM();
            } else {
                mListIAdditionalPIM.clear();
            }

            Map entry;
            IAdditionalPIM oIAdditionalPIM;
            Class instanceOfAdditionalPIM = null;
            for (int i = 0; i < mParamAdditionnals.size(); i++) {
                entry = (Map) mParamAdditionnals.get(i);
                try {
                    // Each PIM is built by reflection from its "value" class name, so the class
                    // needs a public no-argument constructor; any failure, such as a missing
                    // class, a wrong type or configure throwing, is logged and that PIM is
                    // skipped, so the list can be shorter than the config.
                    instanceOfAdditionalPIM = Class.forName(
                                        (String) entry.get("value"));
                    oIAdditionalPIM = (IAdditionalPIM) instanceOfAdditionalPIM.newInstance();
                    oIAdditionalPIM.configure(entry);
                    mListIAdditionalPIM.add(oIAdditionalPIM);
                } catch (Exception el) {
                    Log.e("CLONEPHONE", TAG + "newListIAdditionalPIM(): ", el);
                }
            }

            return mListIAdditionalPIM;
        }

        /**
         * {@inheritDoc}
         */
        public ListIAccountPIM newListIAccountPIM() {
            // Shared and cleared in the same way as the additional PIM list.
            if (mListIAccountPIM == null) {
                mListIAccountPIM = new ListIAccountPIM();
            } else {
                mListIAccountPIM.clear();
            }

            Map entry;
            IAccountPIM oIAccountPIM;
            Class instanceOfIAccountPIM = null;

            for (int i = 0; i < mParamAccounts.size(); i++) {
                entry = (Map) mParamAccounts.get(i);
                try {
                    // The same reflective build and skip on failure as for additional PIMs; the
                    // error log here is not gated by AppConfig.DEBUG.
                    instanceOfIAccountPIM = Class.forName(
                                (String) entry.get("value"));
                    oIAccountPIM = (IAccountPIM) instanceOfIAccountPIM.newInstance();
                    oIAccountPIM.configure(entry);
                    mListIAccountPIM.add(oIAccountPIM);
                } catch (Exception el) {
                    Log.e("CLONEPHONE", TAG + "newListIAccountPIM(): ", el);
                }
            }

            return mListIAccountPIM;
        }
    }
}
