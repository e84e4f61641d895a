/*
 * Recognises the text of incoming SMS messages by their first four characters, parses the known
 * kinds and acts on the result. handleSms, called by the SMS observer this component registers
 * with, builds a fresh BVoxSmsParser for each message and calls parse. parse picks the type from
 * the signature and hands off to one parse method, which fills the parser's public fields and sets
 * mIsVoxSms. handleSms then reads those fields to start a sync, save account or schedule settings,
 * open the stimulation activity, or broadcast a command locally. onCreate must run first, because
 * it supplies the context and the shared sync-manager and SMS-observer objects every later step
 * uses.
 */
package com.dalvato.service.sync;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BSmsObserver;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.utils.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.ee.clonephone.R;

/**
 * Vox component to parse incoming SMS and run the appropriate actions.
 * 
 */
public class BVoxSmsManager extends BAbstractServiceComponent implements
        BSmsObserver.ISmsEventListener {

    /**
     * Prefix joined to log messages; every log line in this class uses the tag "CLONEPHONE_SRV",
     * and this prefix tells which class wrote it.
     */
    private static final String TAG = "BVoxSmsManager - ";

    /** Instance of service manager. */
    private Context mContext;

    /** Instance of Sync Manager. */
    private SyncManager.SyncShareObject mSyncManager;

    /**
     * Constant to record specific SMS sent by operator.
     */
    public static final String ACTION_SMS_STIMULATION_RECEIVED = "uk.co.ee.clonephone.service.sync.BVoxSmsManager.SMS_STIMULATION_RECEIVED";

    /**
     * Constant to record change on SMS settings sent by server.
     */
    public static final String ACTION_SMS_CONFIG_RECEIVED = "uk.co.ee.clonephone.service.sync.BVoxSmsManager.smsconfigreceived";

    /**
     * Constant to record specific SMS stimulation type. This type of event is
     * passed in the intent sent for event ACTION_SMS_STIMULATION_RECEIVED
     */
    public static final String PARAM_STIMULATION_TYPE = "stimulationtype";

    /**
     * Constant to record specific SMS stimulation content ie list of concerned
     * database. This type of event is passed in the intent sent for event
     * ACTION_SMS_STIMULATION_RECEIVED
     */
    public static final String PARAM_STIMULATION_DBIDS = "stimulationdbids";

    /**
     * Instance of SmsObserver to register this component to received SMS.
     */
    private BSmsObserver.SmsObserverShareObject mSmsObserverShareObject;

    /*************************************************************************/
    /*** Constants *** ***/

    public static class SmsSignatures {

        /**
         * Number of characters at the start of every message that hold the signature;
         * setCurrentMessage compares exactly this many characters, and the alert, settings and
         * command parsers start reading right after them.
         */
        public static final int SIZE = 4;

        /**
         * Each signature is compared to the first four characters without regard to case, so
         * "004f" also counts as an alert. FORMAT gets a type but no parse method, so mIsVoxSms
         * stays false for it and handleSms returns false.
         */
        public static final String ALERT = "004F";
        public static final String SETTINGS = "0051";
        public static final String FORMAT = "0053";
        public static final String STIMULATION = "0055";
        public static final String COMMAND = "0100";
    }

    /**
     * Six-character version field that follows the signature in the alert, settings and command
     * formats. parseSmsAlert accepts only V1_1, parseSmsSettings logs V1_0 and ignores it, and
     * parseSmsCommand skips the field without comparing it.
     */
    public static class SmsVersions {

        public static final int SIZE = 6;

        /* Version V1.0, not supported */
        public static final String V1_0 = "312E30";

        /* Version V1.1 */
        public static final String V1_1 = "312E31";

    }

    /**
     * Version field of the stimulation format, which is read after hex-to-byte conversion as three
     * bytes decoded as UTF-8 and must equal V1_0 exactly.
     */
    public static class SmsVersionsBinary {

        public static final int SIZE = 3;

        public static final String V1_0 = "1.0";
    }

    /* Commands for the alert sms, commands are 2 characters long */
    public static class SmsAlertCommands {

        /**
         * Global alert command, read as two hex characters in base 16. parseSmsAlert matches whole
         * values, so a combined value such as "03" matches no case and gives
         * SmsAlertSyncModes.NOT_SET.
         */
        public static final int SIZE = 2;

        public static final int NONE = 0x0000; /* 00000000, 00000000 */
        public static final int BACKUP = 0x0001; /* 00000000, 00000001 */
        public static final int RESTORE = 0x0002; /* 00000000, 00000010 */
        public static final int SLOW_SYNC = 0x0004; /* 00000000, 00000100 */
        public static final int FAST_SYNC = 0x0008; /* 00000000, 00001000 */
    }

    /* All connectors ID for the alert. Connector is 4 bytes long */
    public static class SmsAlertConnectorsIds {

        /**
         * Each connector id takes eight hex characters in an alert. ALL equals the OR of every
         * single-bit id below: 0x8F covers CONTACT, EVENT, TASK, EMAIL and SMS, and 0xE000 covers
         * PHOTO, VIDEO and MUSIC. AGENDA is EVENT and TASK combined. launchSync matches ids as
         * whole values, not bit by bit.
         */
        public static final int SIZE = 8;

        /* All 0x0000E08F (57487) */
        public static final int ALL = 0x0000E08F;
        /* Contacts 0x00000001 */
        public static final int CONTACT = 0x00000001;
        /* Calendar/Events 0x00000002 */
        public static final int EVENT = 0x00000002;
        /* Memos/Tasks 0x00000004 */
        public static final int TASK = 0x00000004;
        /* Photos 0x00002000 */
        public static final int PHOTO = 0x00002000;
        /* Videos 0x00004000 */
        public static final int VIDEO = 0x00004000;
        /* Music 0x00008000 */
        public static final int MUSIC = 0x00008000;
        /* Emails 0x00000008 */
        public static final int EMAIL = 0x00000008;
        /* Agenda 0x00000006 */
        public static final int AGENDA = 0x00000006;
        /* SMS 0x00000080 */
        public static final int SMS = 0x00000080;

    }

    /**
     * Character counts of the fields in each connector block of an alert. A connector with a
     * parameter length of n bytes uses 8 + 8 + 2 + 2n characters. END_CHARACTER is both the
     * minimum tail length and the size of the closing status.
     */
    public static class SmsAlertsSizes {
        public static final int SYNC_MODE = 8;
        public static final int CONNECTOR_NUMBER = 2;
        public static final int PARAM_LENGTH = 2;
        public static final int PARAM_TYPE = 1;
        public static final int END_CHARACTER = 2;
    }

    /**
     * Values 1 to 8 can arrive directly in a connector's eight-character sync mode. BACKUP and
     * RESTORE only come from the global command in parseSmsAlert. launchSync maps 1 to 6 and the
     * two global values, and has no case for OWNER_SYNC or IMPORT_SYNC.
     */
    public static class SmsAlertSyncModes {

        public static final int NOT_SET = 0x00;
        public static final int TWO_WAY_SYNC = 0x01;
        public static final int SLOW_SYNC = 0x02;
        public static final int ONE_WAY_CLIENT = 0x03;
        public static final int REFRESH_CLIENT = 0x04;
        public static final int ONE_WAY_SERVER = 0x05;
        public static final int REFRESH_SERVER = 0x06;
        public static final int OWNER_SYNC = 0x07;
        public static final int IMPORT_SYNC = 0x08;
        public static final int BACKUP = 100;
        public static final int RESTORE = 101;
    }

    /**
     * End marker of the Vox SMS.
     */
    public static class SmsValues {
        /**
         * The stimulation and settings parsers compare the last two characters to this text
         * case-sensitively. The alert and command parsers instead read the last two characters as
         * a decimal number and require zero.
         */
        public static final String END = "00";
        /**
         * Derived from END so that every length check and substring that strips the marker changes
         * with it.
         */
        public static final int END_SIZE = END.length();
    }

    /* Commands for the settings sms */
    public static class SmsSettingsSizes {
        /** 2 characters, no hex conversion */
        public static final int VALUE_LENGTH = 2;
        /** 2 characters, no hex conversion */
        public static final int SETTING_NUMBER = 2;
    }

    public static class SmsSettingsCommands {
        public static final int SIZE = 2;

        public static final int REPLACE = 0x0000; /* 00000000, 00000000 */
    }

    /* All settings ID for the SMS */
    public static class SmsSettingsIds {
        /**
         * Setting ids of an older layout; parseSmsSettings1_1 uses SmsSettingsSettingsIds instead.
         */
        public static final int SIZE = 2;
        public static final int LOGIN = 1;
        public static final int PASSWORD = 2;
        public static final int URL = 3;
    }

    public static class SmsSettingsTypes {
        public static final int SIZE = 2;
        public static final int ASCII = 1;
        public static final int UTF8 = 1;
    }

    /* Sizes for the V1.1 SMS */
    public static class SmsSettingsGlobalSizes {
        /**
         * Byte counts in the Base64-decoded V1.1 payload. Because both the setting count and the
         * value length are one byte, one message holds at most 255 settings and each value at most
         * 255 bytes.
         */
        public static final int NUMBER_OF_SETTINGS = 1;
        public static final int VALUE_LENGTH = 1;
        public static final int END = 1;

        @SuppressWarnings("unused")
        public static final int SETTINGS_VALUE_SIZE = 1;
    }

    /* All operations */
    public static class SmsSettingsOperations {
        /**
         * The operation is the second byte of the decoded payload, after one skipped byte. Only
         * REPLACE is handled; any other value throws, and parseSmsSettings catches and logs the
         * exception.
         */
        public static final int SIZE = 1;
        public static final int REPLACE = 0x01;
    }

    /* All group id for the V1.1 SMS */
    public static class SmsSettingsGroupIds {

        /**
         * One byte per setting. GLOBAL and SCHEDULER settings go straight into parser fields. The
         * six DB groups only record their group id as the database id, which is then used with
         * AUTO_SYNC_TASK.
         */
        public static final int SIZE = 1;

        /** Global settings handled by this class */
        public static final int GLOBAL = 0x00;

        /** DB Contact settings */
        public static final int DB_CONTACT = 0x01;
        /** DB Calendar settings */
        public static final int DB_EVENT = 0x02;
        /** DB Task settings */
        public static final int DB_TASK = 0x03;
        /** DB Photo settings */
        public static final int DB_PHOTO = 0x0E;
        /** DB Video settings */
        public static final int DB_VIDEO = 0x0F;
        /** DB Music settings */
        public static final int DB_MUSIC = 0x10;
        /** Scheduler settings */
        public static final int SCHEDULER = 0x0D;

    }

    /* All settings ID for the V1.1 SMS */
    public static class SmsSettingsSettingsIds {
        /**
         * Setting ids only have meaning inside their group: 0x00 is LOGIN in the GLOBAL group,
         * while in the scheduler group only 0x65 to 0x67 are handled and any other id is just
         * logged.
         */
        public static final int SIZE = 1;

        // global ids
        public static final int LOGIN = 0x00;
        public static final int PASSWORD = 0x01;
        public static final int URL = 0x02;
        /**
         * Read through the value's declared type; only a BOOLEAN value can give ALLOW, so any
         * other type leaves booleanValue false and stores FORBID.
         */
        public static final int ALLOW_ROAMING = 0x05;

        /* scheduler ids */
        public static final int SCHEDULING_MODE = 0x65;
        public static final int DAY_OF_WEEK = 0x66;
        public static final int DAY_OF_MONTH = 0x67;

        /* db ids */
        public static final int AUTO_SYNC_TASK = 0x13;
    }

    /* All settings types for the V1.1 SMS */
    public static class SmsSettingsValueTypes {
        /**
         * Decides which Tokenizer reader takes the value bytes. A type outside these three reads
         * nothing, so all three working values keep their defaults: null, -1 and false.
         */
        public static final int SIZE = 1;

        public static final int STRING = 1;
        public static final int INTEGER = 2;
        public static final int BOOLEAN = 3;
    }

    /*
     * allowed values from the SMS for the setting scheduling modes. These are
     * mapped to backup mode values in saveScheduleSettings.
     */
    public static class SmsSettingsSchedulingModes {
        /**
         * handleSms passes mScheduleType to saveScheduleSettings, which stores NONE as 1, DAILY as
         * 2, WEEKLY as 3, MONTHLY as 4 and AT_ANY_CHANGE as 5. WARNING_MESSAGE and NOT_SET store
         * no backup mode.
         */
        public static final int NOT_SET = -1;
        public static final int NONE = 0x00;
        public static final int DAILY = 0x03;
        public static final int WEEKLY = 0x04;
        public static final int MONTHLY = 0x05;
        public static final int AT_ANY_CHANGE = 0x06;
        public static final int WARNING_MESSAGE = 0x07;

    }

    /*
     * allowed values from the SMS for the setting allow roaming
     */
    public static class SmsSettingsRaomingModes {
        /**
         * NOT_SET matches the parser's starting mRoaming value and means no roaming setting
         * arrived. saveAccountSettings only checks for ALLOW, so any other value set means roaming
         * is off.
         */
        public static final int NOT_SET = -1;
        public static final int FORBID = 0x00;
        public static final int ALLOW = 0x03;
    }

    /** stimulation sizes */
    public static class SmsStimulationSizes {
        /**
         * Byte counts after hex-to-byte conversion. The two signature bytes are the four signature
         * characters, which the tokenizer skips.
         */
        public static final int DB_COUNT = 1;
        public static final int SIGNATURE = 2;
    }

    public static class SmsStimulationTypes {
        /**
         * One byte. The parser turns 0, 1 and 2 into its own 1, 2 and 3, and launchStimulation
         * then turns those into 3, 1 and 2. Any other byte clears mIsVoxSms.
         */
        public static final int SIZE = 1;
        public static final int USER_INACTIVITY = 0x00;
        public static final int NEVER_USED = 0x01;
        public static final int NON_USAGE = 0x02;
    }

    /** stimulation DBs allowed */
    public static class SmsStimulationDbIds {
        /**
         * Each database code takes four bytes, read big-endian, and is ORed into mDbIds. For
         * example 00 00 00 01 followed by 00 00 20 00 gives 0x2001, which is CONTACT and PHOTO.
         */
        public static final int SIZE = 4;

        public static final int CONTACT = 0x00000001;
        public static final int EVENT = 0x00000002;
        public static final int TASK = 0x00000004;
        public static final int PHOTO = 0x00002000;
        public static final int VIDEO = 0x00004000;
        public static final int MUSIC = 0x00008000;
    }

    /**
     * Commands for the specific command SMS, commands are 2 characters long
     */
    public static class SmsSpecificCommands {

        /**
         * The command id is two hex characters read in base 16, so it lies in 0 to 255.
         */
        public static final int SIZE = 2;

        /**
         * by default, no specific command provided during starting phase
         */
        public static final int NONE = 0x0000; /* 00000000, 00000000 */
        /*
         * more indication about the source type of the command.
         */
        public static final String SOURCETYPE_ID = "SOURCETYPE_ID";
        /*
         * command ID to get to received alert.
         */
        public static final String COMMAND_ID = "COMMAND_ID";
        /*
         * item id to get to received alert.
         */
        public static final String ITEM_ID = "ITEM_ID";
        /*
         * parameters to get to received alert.
         */
        public static final String ITEM_PARAMS = "ITEM_PARAMS";

        /* special delimiter for the transmitted parameters through intent */
        public static final String PARAM_DELIMITER = "|#|";
        /* 
         * this event will be propagated with params :
         * - COMMAND_ID (int) : for command ID
         * - ITEM_ID (String) : for element ID
         * - ITEM_PARAMS (list of String) : for all parameters of the command
         * 
         */
        public static final String ACTION_SMS_SPECIFIC_COMMAND = "uk.co.ee.clonephone.service.sync.BVoxSmsManager.ACTION_SMS_SPECIFIC_COMMAND";

        /**
         * Sixteen hex characters, which is 64 bits. Long.parseLong accepts only up to
         * 7FFFFFFFFFFFFFFF, so a larger item id throws and parseSmsCommand stops without setting
         * mIsVoxSms.
         */
        public static final int ITEM_ID_SIZE = 16;
    }

    /**
     * Parse the messageBody field of the SMS in a format/version independent
     * way.
     * 
     * The parse method will perform all operation needed for fully parsing the
     * specified message in an objective-oriented way.
     * 
     */
    public class BVoxSmsParser {
        /**
         * Each parser is used for one message only: handleSms makes a new one every time, so the
         * result fields always start at their declared defaults.
         */
        private static final String TAG = "BVoxSmsParser - ";

        /**
         * TYPE_SMS_SETTINGS is 0, the same as an int field's default. This is why
         * setCurrentMessage sets UNKNOWN first, before comparing signatures.
         */
        public static final int TYPE_SMS_UNKNOWN = -1;
        /** SMS alert with no binary content */
        public static final int TYPE_SMS_ALERT = 1;
        /** SMS settings = account parameters (login/password) */
        public static final int TYPE_SMS_SETTINGS = 0;
        /** SMS alert with data content */
        public static final int TYPE_SMS_FORMAT = 2;
        /** SMS usage stimulation */
        public static final int TYPE_SMS_STIMULATION = 3;
        /** SMS mounted by an operator or remote server. */
        public static final int TYPE_SMS_COMMAND = 10;

        /**
         * These start at 1, so an mStimulationType of 0 means no valid type was parsed;
         * launchStimulation then sends type 0.
         */
        public static final int SMS_STIMULATION_TYPE_USER_INACTIVITY = 1;
        public static final int SMS_STIMULATION_TYPE_NEVER_USED = 2;
        public static final int SMS_STIMULATION_TYPE_NON_USAGE = 3;

        /** this field set to true if the message to parse is a Vox SMS */
        public boolean mIsVoxSms;
        /** Type of the parsed message */
        public int mMessageType;
        /**
         * Set only by parseSmsStimulation, and used by handleSms only when the message type is
         * stimulation.
         */
        public int mStimulationType;
        /**
         * A binary storing in each bit, the Database ID without division in
         * Contact/Event/Task.
         */
        public int mDbIds;
        /**
         * Null means the message did not carry this value. handleSms saves account settings only
         * if one of the three strings is non-null or mRoaming is not -1.
         */
        public String mUrl;
        public String mLogin;
        public String mPassword;
        /**
         * contains the connectors to sync (value 0xE08F for all)
         */
        public BConnectorSync mConnectorSync[];
        /**
         * The number of unsync connector to sync according to the SMS
         */
        public int mConnectorSyncSize;
        /**
         * -1 marks a value that was not received; handleSms compares each field to -1 before
         * calling saveAccountSettings or saveScheduleSettings.
         */
        public int mRoaming = -1;
        public int mScheduleType = -1;
        public int mScheduleDayOfWeek = -1;
        public int mScheduleDayOfMonth = -1;
        /**
         * These stay null unless a DB-group AUTO_SYNC_TASK setting adds an entry, and handleSms
         * calls saveAutoSyncDBs only when at least one array is non-null.
         */
        public int[] mAutoSyncAddDbs;
        public int[] mAutoSyncRemoveDbs;

        /** this field set to the ID of the command to execute*/
        public int mCommandId;
        /** this field set to the ID of the element to work with*/
        public String mItemId;      
        /** this field set to the parameters of the command*/
        public ArrayList mArrrayItemParams;
        
        /**
         * messageBody from a SMS as a String. It contains, binary data encoded
         * in ASCII.
         */
        private String mCurrentMessage;

        /**
         * Top level parse accepting a String containing binary data encoded in
         * ASCII, as delivered by the SMS Android application API.
         * 
         * @param aMessage
         *            a ASCII-encoded String containing binary data
         */
        public void parse(String aMessage) {
            // A null body sets nothing, so mIsVoxSms stays false and handleSms returns false.
            if (null == aMessage) {
                if (AppConfig.DEBUG)
                    Log.v("CLONEPHONE_SRV", "messageBody is null");
            } else {
                // Kept in a field because setCurrentMessage and processCurrentMessage both read
                // it, and in that order.
                mCurrentMessage = aMessage;
                if (AppConfig.DEBUG)
                    Log.v("CLONEPHONE_SRV",
                            "messageBody length : " + mCurrentMessage.length());

                // Only the signature is checked here; the version, length and content are left to
                // the parse method for the type.
                setCurrentMessage();

                // Unknown signatures skip parsing, so mIsVoxSms keeps its false default.
                if (mMessageType != TYPE_SMS_UNKNOWN) {
                    processCurrentMessage();
                }
            }
        }

        /**
         * setter for parameter. Nothing to do but just use only the signature
         * to get the message type. It is useless to check format or
         * consistency. The parsing method for Type will do its job from a
         * switch. If an error occurs in this method, all parsing methods for
         * Type need to handle this error.
         */
        private void setCurrentMessage() {
            // Reset first: without this, the field's default 0 would equal TYPE_SMS_SETTINGS, and
            // a message that matches no signature would be parsed as settings.
            mMessageType = TYPE_SMS_UNKNOWN;

            // Messages shorter than the four-character signature stay UNKNOWN.
            if (mCurrentMessage != null && mCurrentMessage.length() >= 4) {
                String signature = mCurrentMessage.substring(0, 4);
                if (AppConfig.DEBUG)
                    Log.v("CLONEPHONE_SRV",
                            "BVoxSmsParser - setCurrentMessage signature is : "
                                    + signature);

                // The chain gives at most one type; a signature that matches none of the five
                // leaves UNKNOWN from the reset above.
                if (signature.equalsIgnoreCase(SmsSignatures.ALERT)) {
                    mMessageType = TYPE_SMS_ALERT;
                } else {
                    if (signature.equalsIgnoreCase(SmsSignatures.SETTINGS)) {
                        mMessageType = TYPE_SMS_SETTINGS;
                    } else {
                        if (signature.equalsIgnoreCase(SmsSignatures.FORMAT)) {
                            mMessageType = TYPE_SMS_FORMAT;
                        } else {
                            if (signature
                                    .equalsIgnoreCase(SmsSignatures.STIMULATION)) {
                                mMessageType = TYPE_SMS_STIMULATION;
                            } else {
                                if (signature
                                        .equalsIgnoreCase(SmsSignatures.COMMAND)) {
                                    mMessageType = TYPE_SMS_COMMAND;
                                }
                            }
                        }
                    }
                }

                if (AppConfig.DEBUG)
                    Log.v("CLONEPHONE_SRV",
                            "the message type is " + mMessageType);

            } else {
                if (AppConfig.DEBUG)
                    Log.v("CLONEPHONE_SRV",
                            "Error the message type is -1");
            }

        }

        /**
         * Process the current (filtered) SMS by dispatching parsing to the
         * appropriate sub-component.
         */
        public void processCurrentMessage() {
            if (AppConfig.DEBUG)
                Log.v("CLONEPHONE_SRV",
                        "processCurrentMessage");
            // Any exception from the alert, stimulation or command parser ends up here and is only
            // logged. Fields set before the failure stay set, and mIsVoxSms is true only if the
            // parser had already set it.
            try {
                switch (mMessageType) {
                case TYPE_SMS_ALERT:
                    parseSmsAlert(mCurrentMessage);
                    break;
                case TYPE_SMS_SETTINGS:
                    parseSmsSettings(mCurrentMessage);
                    break;
                case TYPE_SMS_STIMULATION:
                    parseSmsStimulation(mCurrentMessage);
                    break;
                case TYPE_SMS_COMMAND:
                    parseSmsCommand(mCurrentMessage);
                    break;
                // TYPE_SMS_FORMAT also lands here, since it has no parse method.
                default:
                    if (AppConfig.DEBUG)
                        Log.v("CLONEPHONE_SRV",
                                "SMS type not supported");
                    break;
                }

            } catch (Exception e) {
                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV",
                            "Can not parse SMS", e);
                }
            }
        }

        /**
         * Parses a String containing an ASCII-encoded binary SMS alert.
         * 
         * <pre>
         * Component      Size            Value
         * SIGNATURE      4 characters    004F
         * VERSION        6 characters    312E31
         * COMMAND        2 characters    global synchronization command
         * COUNT          2 characters    number of connectors
         * </pre>
         * 
         * Then the list of connectors (sync modes) each of which are built as follows:
         * 
         * <pre>
         * Connector ID             8 characters   The DB ID to synchronize or E08F to synchronize all the data
         * Synchronization Command  8 characters   Mode of synchronization
         * Param length             2 characters   Length of the param in bytes
         * Param                    variable
         * </pre>
         * 
         * The message ends with the status "00".
         * 
         * @param sMessage
         *            content as a ASCII-encoded String representing binary
         *            content
         * 
         */
        protected void parseSmsAlert(String sMessage) {
            if (AppConfig.DEBUG)
                Log.v("CLONEPHONE_SRV",
                        "Parsing SMS alert");

            // Reset so that a failed version or status check leaves a count of zero, which
            // handleSms treats as nothing to sync.
            mConnectorSyncSize = 0;
            // Reading position in characters; every field read below moves it forward by that
            // field's width.
            int nPos = SmsSignatures.SIZE;
            // Only bodies under six characters are rejected here. A body of six to nine characters
            // passes but fails on the version substring, and processCurrentMessage catches that.
            if (sMessage.length() < nPos + SmsAlertsSizes.END_CHARACTER) {
                if (AppConfig.DEBUG)
                    Log.v("CLONEPHONE_SRV",
                            "BVoxSanParser - parseSmsAlert : wrong size");
            } else if (sMessage.substring(nPos, nPos + SmsVersions.SIZE).equals(SmsVersions.V1_1)) {
                /* Only version V1.1 is supported. */
                nPos += SmsVersions.SIZE;

                /* Check status code = must be 0 (ASCII coded) */
                if (Integer.parseInt(sMessage.substring(
                        sMessage.length() - 2, sMessage.length())) == 0) {

                    /* parsing the global synchronization command */
                    int intTwoWaySyncSize = SmsAlertCommands.SIZE;
                    // Two hex characters in base 16. For example "08" gives 8, which is FAST_SYNC
                    // and becomes TWO_WAY_SYNC in the switch below.
                    int synchronizationCommand = Integer.parseInt(
                            sMessage.substring(nPos, nPos + intTwoWaySyncSize),
                            16);
                    nPos += intTwoWaySyncSize;
                    int parsedSyncMode;
                    // The result becomes the default mode for every connector whose own sync mode
                    // is zero.
                    switch (synchronizationCommand) {
                    case SmsAlertCommands.BACKUP:
                        parsedSyncMode = SmsAlertSyncModes.BACKUP;
                        break;
                    case SmsAlertCommands.RESTORE:
                        parsedSyncMode = SmsAlertSyncModes.RESTORE;
                        break;
                    case SmsAlertCommands.SLOW_SYNC:
                        parsedSyncMode = SmsAlertSyncModes.SLOW_SYNC;
                        break;
                    case SmsAlertCommands.FAST_SYNC:
                        parsedSyncMode = SmsAlertSyncModes.TWO_WAY_SYNC;
                        break;
                    case SmsAlertCommands.NONE:
                        /* No command specified. Do nothing. */
                        parsedSyncMode = SmsAlertSyncModes.NOT_SET;
                        break;
                    default:
                        parsedSyncMode = SmsAlertSyncModes.NOT_SET;
                        break;
                    }

                    /* parse the connector number */
                    int connectorSyncSize = SmsAlertsSizes.CONNECTOR_NUMBER;
                    // Two hex characters, so 0 to 255 connectors. For example "02" means two
                    // connector blocks follow.
                    mConnectorSyncSize = Integer.parseInt(sMessage
                            .substring(nPos, nPos + connectorSyncSize), 16);
                    nPos += connectorSyncSize;

                    // A count of zero means all data. For example, the signature, V1_1, "08", "00"
                    // and the status "00" make a 16-character message, which gives one ALL
                    // connector with TWO_WAY_SYNC.
                    if (mConnectorSyncSize == 0) {
                        /*
                         * no connector is specified. Sync all the connectors.
                         */
                        mConnectorSyncSize = 1;

                        mConnectorSync = new BConnectorSync[1];
                        mConnectorSync[0] = new BConnectorSync();
                        mConnectorSync[0].connectorId = SmsAlertConnectorsIds.ALL;
                        /*
                         * the synchronization command is set, it applies for
                         * every connector specified in the SMS
                         */
                        mConnectorSync[0].syncMode = parsedSyncMode;
                        mConnectorSync[0].connectorDataType = 0;
                        mConnectorSync[0].connectorParamLength = 0;
                        
                    } else {
                        /*
                         * a connector has been specified. Sync only connectors
                         * between 1 and connectorSyncSize.
                         */
                        mConnectorSync = new BConnectorSync[mConnectorSyncSize];

                        // The blocks are read one after another with no separators, so each
                        // block's parameter length decides where the next block starts.
                        for (int indexConnector = 0; indexConnector < mConnectorSyncSize; indexConnector++) {

                            mConnectorSync[indexConnector] = new BConnectorSync();

                            /* retrieve the database ID from the SMS */
                            int connectorIdSize = SmsAlertConnectorsIds.SIZE;

                            String connectorIdString = sMessage.substring(nPos, nPos
                                    + connectorIdSize);

                            // Eight hex characters in base 16. Integer.parseInt throws for values
                            // above 7FFFFFFF, and processCurrentMessage catches that.
                            int smsDbId = Integer.parseInt(connectorIdString, 16);

                            mConnectorSync[indexConnector].connectorId = smsDbId;
                            nPos += connectorIdSize;

                            /* retrieve the synchronization command */
                            int syncModeSize = SmsAlertsSizes.SYNC_MODE;

                            int baseSyncMode = Integer.parseInt(sMessage.substring(nPos,
                                    nPos + syncModeSize), 16);

                            nPos += syncModeSize;

                            // A non-zero mode for a connector replaces the global one. The value
                            // is stored as read, so it only takes effect if launchSync has a case
                            // for it.
                            if (baseSyncMode != 0) {
                                mConnectorSync[indexConnector].syncMode = baseSyncMode;
                            } else {
                                /*
                                 * use global synchronization mode (can be
                                 * SMS_ALERT_SYNC_MODE_NOT_SET)
                                 */
                                mConnectorSync[indexConnector].syncMode = parsedSyncMode;
                            }

                            /* retrieve the param length */
                            int paramLengthSize = SmsAlertsSizes.PARAM_LENGTH;
                            // Two hex characters that give the parameter size in bytes, with the
                            // top bit dropped.
                            int smsParam = Integer.parseInt(sMessage.substring(nPos, nPos
                                    + paramLengthSize), 16);
                            /* the length is in bytes */
                            int nSize = (smsParam & 0x7F) * 2;

                            mConnectorSync[indexConnector].connectorParamLength = nSize;
                            nPos += paramLengthSize;

                            // The parameter text is stored with its length; launchSync reads only
                            // connectorId and syncMode.
                            mConnectorSync[indexConnector].connectorParam = sMessage
                                    .substring(nPos, nPos + nSize);
                            nPos += nSize;
                        }
                    }
                }
                // Set once the version matches, even if the status was not zero. In that case the
                // connector count stays 0, so handleSms returns true but starts no sync.
                mIsVoxSms = true;
            }
        }

        /**
         * Parses SMS usage stimulation.
         * 
         * <pre>
         * Components Size Type Value Description
         * SIGNATURE 2 bytes 0055 Signature of the SMS of "Usage Stimulation" type
         * VERSION 3 bytes ASCII 1.0 The version of the SMS protocol
         * TYPE 1 byte BINARY 00h | 01h | 02h 00h:  SMS sent after user has been considered as Inactive
         * 01h:  SMS sent when DB are considered as never used by a user
         * 02h: "Non Usage" case for the list of DB proposed.
         * COUNT 1 byte BINARY Number of DB in the content
         *  [ Repeated for the number of DB in the content ]
         * DB CODE 4 bytes BINARY The Code of the Database 01h: Contact
         * 02h: Event / Agenda 04h: Task / Memo
         * 0000 4000h: Videos.
         * 0000 8000h: Music.
         *  [ end ]
         * </pre>
         * 
         * @param a_Message
         *            content as a hex-encoded String representing binary
         *            content
         * @throws Exception
         */
        public void parseSmsStimulation(String a_Message) throws Exception {

            // The whole hex text is converted, including the signature, so the tokenizer starts at
            // the signature bytes. An odd last character is dropped.
            byte[] data = hexStringToBytesArray(a_Message);

            Tokenizer tok = new Tokenizer(data);

            if (AppConfig.DEBUG)
                Log.v("CLONEPHONE_SRV",
                        "Parsing SMS usage stimulation");

            /* Check message end. */
            if (a_Message.regionMatches(false, a_Message.length()
                    - SmsValues.END_SIZE, SmsValues.END, 0, SmsValues.END_SIZE)) {

                /* Check SMS version. */
                tok.incrementPos(SmsStimulationSizes.SIGNATURE);
                int bytesRead = SmsVersionsBinary.SIZE;
                // Three bytes decoded as UTF-8 and compared exactly with V1_0; any other version
                // leaves every field unset.
                String smsVersion = tok.nextString(bytesRead);

                if (smsVersion.equals(SmsVersionsBinary.V1_0)) { /* Supported version. */

                    /* Here we try to parse the whole SMS. */
                    /* Firstly retrieve the stimulation type. */
                    int stimulationType = tok
                            .nextInteger(SmsStimulationTypes.SIZE);
                    // Set before the type is checked, so that the default branch below can clear
                    // it for an unknown type.
                    mIsVoxSms = true;
                    switch (stimulationType) {
                    case SmsStimulationTypes.USER_INACTIVITY:
                        mStimulationType = SMS_STIMULATION_TYPE_USER_INACTIVITY;
                        break;
                    case SmsStimulationTypes.NEVER_USED:
                        mStimulationType = SMS_STIMULATION_TYPE_NEVER_USED;
                        break;
                    case SmsStimulationTypes.NON_USAGE:
                        mStimulationType = SMS_STIMULATION_TYPE_NON_USAGE;
                        break;
                    default:
                        /* not a valid stimulationType */
                        mIsVoxSms = false;
                        break;
                    }

                    // then retrieve the number of databases concerned
                    int dbCount = tok.nextInteger(SmsStimulationSizes.DB_COUNT);

                    for (int i = 0; i < dbCount; i++) {
                        // Bits are ORed together, so a code that is repeated has no further
                        // effect, and every code's bits end up in mDbIds.
                        int dbId = tok.nextInteger(SmsStimulationDbIds.SIZE);
                        mDbIds |= dbId;
                    }
                }
            }
        }

        /**
         * Parses the SMS settings into settings-specific parser.
         * 
         * @param a_Message
         *            which to parse, as encoded text
         */
        public void parseSmsSettings(String a_Message) {
            // catch all parsing errors and then just do nothing
            try {

                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE_SRV",
                            TAG + "Parsing SMS settings");

                /* Check message end. */
                if (a_Message.regionMatches(false, a_Message.length()
                        - SmsValues.END_SIZE, SmsValues.END, 0,
                        SmsValues.END_SIZE)) {

                    // The version is compared right after the four-character signature. V1_0 is
                    // only logged, and any other version is ignored without a log.
                    if (a_Message.regionMatches(false, SmsSignatures.SIZE,
                            SmsVersions.V1_0, 0, SmsVersions.V1_0.length())) {
                        /* Version V1.0 is not supported */
                        if (AppConfig.DEBUG)
                            Log.d("CLONEPHONE_SRV",
                                    TAG
                                            + "SMS Settings V1.0 is not supported, please use V1.1");

                    } else if (a_Message.regionMatches(false, SmsSignatures.SIZE,
                            SmsVersions.V1_1, 0, SmsVersions.V1_1.length())) {

                        // Removes the ten characters of signature and version and the
                        // two-character end marker. For a 30-character body this passes characters
                        // 10 to 27 as Base64 text.
                        parseSmsSettings1_1(a_Message.substring(
                                SmsSignatures.SIZE + SmsVersions.SIZE,
                                a_Message.length() - SmsValues.END_SIZE));
                    }
                }
            } catch (Throwable t) {
                // Catches Throwable, so an unknown operation, a short payload or a Base64 error is
                // logged and handleSms still sees any fields set before the error.
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE_SRV",
                            TAG + "Error parsing SMS Settings: " + t);
            }
        }

        /**
         * Parses the base64-encoded content of a V1.1 settings SMS.
         * 
         * @param message
         * @throws Exception
         *             if something wrong happens during parsing of SMS settings
         */
        protected void parseSmsSettings1_1(String message) throws Exception {

            // The Base64 text is turned into bytes and decoded; all the values in the settings are
            // read from the decoded bytes.
            byte[] b64EncodedData = message.getBytes();
            byte[] data = Base64.decodeBase64(b64EncodedData);

            Tokenizer tok = new Tokenizer(data);

            // Database ids are collected here while the settings are read and turned into int
            // arrays once all settings are read.
            ArrayList dbsAdded = new ArrayList(2);
            ArrayList dbsRemoved = new ArrayList(2);

            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE_SRV",
                        TAG + "SMS settings version 1.1");

            // Set before any setting is read, so a payload that fails partway still counts as a
            // Vox SMS, and the settings parsed before the failure are saved.
            mIsVoxSms = true;
            // Skip the first byte, then retrieve the operation type.
            tok.incrementPos(1);
            // The first byte is skipped, so the operation is the second byte and the setting count
            // is the third.
            int operationType = tok.nextInteger(SmsSettingsOperations.SIZE);

            switch (operationType) {
            case SmsSettingsOperations.REPLACE:
                // Every setting then takes four header bytes (group, id, value type, value length)
                // followed by value-length bytes.
                int nbOfSettings = tok
                        .nextInteger(SmsSettingsGlobalSizes.NUMBER_OF_SETTINGS);

                for (int i = 0; i < nbOfSettings; i++) {
                    // working variables
                    String stringValue = null;
                    int intValue = -1;
                    boolean booleanValue = false;
                    int dbId = -1;

                    // then new setting is arriving
                    int groupId = tok.nextInteger(SmsSettingsGroupIds.SIZE);
                    int settingsId = tok.nextInteger(SmsSettingsSettingsIds.SIZE);
                    int settingsValueType = tok
                            .nextInteger(SmsSettingsValueTypes.SIZE);
                    // Value length in bytes, 0 to 255; the value reader for the type consumes
                    // exactly this many bytes.
                    int valueSize = tok.nextInteger(SmsSettingsGlobalSizes.VALUE_LENGTH);

                    // Size is in bytes
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE_SRV", TAG
                                + "numberOfSettings = " + nbOfSettings
                                + ", " + "groupId = " + groupId + ", "
                                + "settingsId = " + settingsId + ", "
                                + "settingsValueType = " + settingsValueType
                                + ", " + "valueSize = " + valueSize);
                    }
                    // retrieve the value of the settings.
                    switch (settingsValueType) {
                    case SmsSettingsValueTypes.STRING:
                        // Decodes valueSize bytes as UTF-8 into the string used by login, password
                        // and URL.
                        stringValue = tok.nextString(valueSize);
                        break;

                    case SmsSettingsValueTypes.INTEGER:
                        // Big-endian over valueSize bytes. For example the two bytes 01 2C give
                        // 300.
                        intValue = tok.nextInteger(valueSize);
                        break;

                    case SmsSettingsValueTypes.BOOLEAN:
                        // Only the first value byte is tested for non-zero, but all valueSize
                        // bytes are consumed.
                        booleanValue = tok.nextBoolean(valueSize);
                        break;
                    }

                    // So now depending on the groupId... perform the parsing
                    // differently
                    switch (groupId) {
                    // When the same setting appears more than once, the last value wins, since
                    // each one overwrites the field.
                    case SmsSettingsGroupIds.GLOBAL:
                        switch (settingsId) {
                        case SmsSettingsSettingsIds.LOGIN:
                            // login
                            mLogin = stringValue;
                            break;

                        case SmsSettingsSettingsIds.PASSWORD:
                            // password
                            mPassword = stringValue;
                            break;

                        case SmsSettingsSettingsIds.URL:
                            // synchro server URL
                            mUrl = stringValue;
                            break;

                        case SmsSettingsSettingsIds.ALLOW_ROAMING:
                            // allow roaming
                            if (booleanValue) { // true allow
                                mRoaming = SmsSettingsRaomingModes.ALLOW;
                            } else
                                mRoaming = SmsSettingsRaomingModes.FORBID;
                            break;

                        default:
                            if (AppConfig.DEBUG)
                                Log.d("CLONEPHONE_SRV",
                                        TAG
                                                + "Error parsing SMS Settings - unknown settings Id for global group: "
                                                + settingsId);
                        }
                        break;

                    case SmsSettingsGroupIds.DB_CONTACT:
                    case SmsSettingsGroupIds.DB_EVENT:
                    case SmsSettingsGroupIds.DB_TASK:
                    case SmsSettingsGroupIds.DB_PHOTO:
                    case SmsSettingsGroupIds.DB_VIDEO:
                    case SmsSettingsGroupIds.DB_MUSIC:
                        // The group id itself becomes the database id that is put in the add or
                        // remove list below.
                        dbId = groupId;
                        break;

                    case SmsSettingsGroupIds.SCHEDULER:
                        switch (settingsId) {
                        // Needs an INTEGER value; with any other type intValue stays -1, which
                        // handleSms reads as not received.
                        case SmsSettingsSettingsIds.SCHEDULING_MODE:
                            // scheduling mode
                            mScheduleType = intValue;
                            if (AppConfig.DEBUG)
                                Log.d("CLONEPHONE_SRV",
                                        TAG
                                                + "SMS Settings - schedule type : "
                                                + mScheduleType);
                            break;

                        case SmsSettingsSettingsIds.DAY_OF_WEEK:
                            mScheduleDayOfWeek = intValue;
                            break;

                        case SmsSettingsSettingsIds.DAY_OF_MONTH:
                            mScheduleDayOfMonth = intValue;
                            break;

                        default:
                            if (AppConfig.DEBUG)
                                Log.d("CLONEPHONE_SRV", TAG
                                        + "Error parsing SMS Settings - "
                                        + "unknown settings Id for scheduler group: "
                                        + settingsId);
                        }
                        break;

                    default:
                        if (AppConfig.DEBUG)
                            Log.d("CLONEPHONE_SRV", TAG
                                    + "Error parsing SMS Settings - unknown group Id: "
                                    + groupId);

                    }

                    // work the case of the databases as "addedId" and
                    // "removedId" arrays are being populated...
                    if (dbId != -1) {
                        // Only DB-group settings reach this point, because every other group
                        // leaves dbId at -1.
                        switch (settingsId) {
                        case SmsSettingsSettingsIds.AUTO_SYNC_TASK:
                            // if 0 auto sync is off and thus should be in
                            // removed array
                            if (intValue == 0) {
                                // A value of 0 turns auto sync off. Any other value, including -1
                                // from a non-integer type, adds the database; duplicates are
                                // listed again.
                                dbsRemoved.add(Integer.valueOf(dbId));
                            } else {
                                dbsAdded.add(Integer.valueOf(dbId));
                            }
                            break;

                        default:
                            if (AppConfig.DEBUG)
                                Log.d("CLONEPHONE_SRV",
                                        TAG
                                                + "Error parsing SMS Settings - unknown settings Id for database group: "
                                                + settingsId);
                        }
                    }
                }

                // The arrays are made only when their lists have entries, so an empty list leaves
                // the field null and saveAutoSyncDBs is not called for it.
                if (!dbsAdded.isEmpty()) {
                    mAutoSyncAddDbs = new int[dbsAdded.size()];
                    for (int i = 0; i < dbsAdded.size(); i++) {
                        mAutoSyncAddDbs[i] = ((Integer) dbsAdded.get(i))
                                .intValue();
                    }
                }
                if (!dbsRemoved.isEmpty()) {
                    mAutoSyncRemoveDbs = new int[dbsRemoved.size()];
                    for (int i = 0; i < dbsRemoved.size(); i++) {
                        mAutoSyncRemoveDbs[i] = ((Integer) dbsRemoved.get(i))
                                .intValue();
                    }
                }
                break;

            default:
                // Thrown to end parsing; parseSmsSettings catches it, while mIsVoxSms is already
                // true.
                throw new Exception("Unknown operation type: "
                        + operationType);
            }
        }
        
        /**
         * parse SMS content for specific command
         * @param a_Message content of the SMS
         */
        public void parseSmsCommand(String a_Message) {
            if (AppConfig.DEBUG)
                Log.d("CLONEPHONE_SRV",
                        TAG + "Parsing SMS command");

            try {
                // Reading position in characters, which starts after the signature, as in
                // parseSmsAlert.
                int nPos = SmsSignatures.SIZE;
                String sMessage;

                if (a_Message.length() < nPos
                        + SmsAlertsSizes.END_CHARACTER) {
                    // Only logged; no field is set, so handleSms returns false.
                    Log.e("CLONEPHONE_SRV",
                            "BVoxSanParser - parseSmsAlert : wrong size");
                } else {
                    /* Skip the SMS protocol version. */
                    a_Message.substring(nPos, nPos + SmsVersions.SIZE);
                    nPos += SmsVersions.SIZE;

                    /* Check status code = must be 0 */
                    if (Integer.parseInt(a_Message.substring(
                            a_Message.length() - SmsAlertsSizes.END_CHARACTER,
                            a_Message.length())) == 0) {

                        // The status check passed, so the command fields are read from fixed
                        // positions after the version.
                        sMessage = a_Message;

                        /* parsing the command id */
                        int intTwoWaySyncSize = SmsSpecificCommands.SIZE;

                        // Two hex characters in base 16. For example "0A" gives command id 10.
                        mCommandId = Integer.parseInt(sMessage.substring(nPos, nPos
                                + intTwoWaySyncSize), 16);

                        nPos += intTwoWaySyncSize;

                        // Fixed sixteen-character field; a body too short for it throws here, and
                        // the Throwable catch below ends the parse.
                        mItemId = sMessage.substring(nPos, nPos
                                + SmsSpecificCommands.ITEM_ID_SIZE);
                        
                        /* Long.parseLong throws if the HEX value exceeds a long,
                         * so catch the error and leave the code.
                         */
                        if (!TextUtils.isEmpty(mItemId)) {
                            try {
                                // Turns the hex id into its decimal text. For example
                                // "000000000000001F" becomes "31", which is what the broadcast
                                // carries.
                                long lT = Long.parseLong(mItemId, 16);
                                mItemId = String.valueOf(lT);
                            } catch (NumberFormatException e) {
                                if (AppConfig.DEBUG) {
                                    Log.e("CLONEPHONE_SRV", TAG
                                            + "Error parsing SMS specific command: Long.parseLong "
                                            + e.getMessage());
                                }
                                // Leaving here keeps mIsVoxSms false, so handleSms sends no
                                // broadcast for this message.
                                return;
                            }
                        }

                        nPos += SmsSpecificCommands.ITEM_ID_SIZE;

                        // Everything between the item id and the two status characters is the
                        // Base64-encoded parameter text.
                        sMessage =  sMessage.substring(nPos, sMessage.length() - SmsValues.END_SIZE);

                        /* The decoding base64 is done on the last part of data to be decoded */
                        String sMessageDecoded = new String(Base64.decodeBase64(sMessage.getBytes()));

                        // A new list is made for each command SMS, so it is empty, not null, when
                        // the decoded text is empty.
                        this.mArrrayItemParams = new ArrayList();
                        // Splits on PARAM_DELIMITER. "a|#|b" gives ["a", "b"] and "a|#|" gives
                        // ["a"]. If the delimiter is at index 0, the whole rest, delimiter
                        // included, becomes one parameter.
                        while (sMessageDecoded.length() > 0) {
                            int i = sMessageDecoded.indexOf(SmsSpecificCommands.PARAM_DELIMITER);

                            if (i > 0) {
                                mArrrayItemParams.add(sMessageDecoded.substring(0, i));
                                sMessageDecoded = sMessageDecoded.substring(i
                                        + SmsSpecificCommands.PARAM_DELIMITER.length());
                            } else {

                                mArrrayItemParams.add(sMessageDecoded);
                                sMessageDecoded = "";
                            }
                        }

                        // Set only after every field is read, so any failure above leaves
                        // handleSms with no command to broadcast.
                        mIsVoxSms = true;
                    }
                }
            } catch (Throwable t) {
                if (AppConfig.DEBUG)
                    Log.e("CLONEPHONE_SRV",
                            TAG + "Error parsing SMS specific command: " + t);
            }
        }

        /**
         * Converts a string representing an hex value into a array of bytes
         * 
         * @param theHexString
         *            the hex string to be converted
         * @return the corresponding array of byte
         */
        public byte[] hexStringToBytesArray(String theHexString) {
            // Two characters make one byte, so an odd final character is left out of both the
            // array size and the loop.
            byte[] theResult = new byte[theHexString.length() / 2];

            // Stops once fewer than two characters remain, which keeps the substring inside the
            // string.
            for (int i = 0; i + 2 <= theHexString.length(); i += 2) {
                theResult[i / 2] = hexStringToByte(theHexString.substring(i,
                        i + 2));
            }

            return theResult;
        }

        /**
         * Converts a string representing an hex byte value into a byte.
         * 
         * @param theByteHexString
         *            the 2-digit hexadecimal representation of the byte as a
         *            String
         * @return the corresponding byte
         */
        public byte hexStringToByte(String theByteHexString) {
            // Parsed as an int and then cut to a byte, so "FF" gives 255 and then -1. Text that is
            // not hex throws NumberFormatException.
            return (byte) Integer.parseInt(theByteHexString, 16);
        }
    }

    /**
     * One sync request for one connector from an alert, made by parseSmsAlert and read by
     * launchSync through connectorId and syncMode.
     */
    public static class BConnectorSync {
        public int connectorId;

        public int syncMode;

        public int connectorDataType;

        protected int connectorParamLength;

        protected String connectorParam;
    }

    /**
     * Vox extensions to ISmsEventListener use the given ASCII-encoded String
     * containing a binary SMS message to perform appropriate action.
     */
    @Override
    public boolean handleSms(String a_SmsMessage) {
        // Returns true whenever the parser marked the message as a Vox SMS, even when no action
        // follows, for example an alert with a non-zero status.
        boolean ok = false;

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG
                    + "handleSms - " + "messageBody: "
                    + a_SmsMessage);

        if (a_SmsMessage != null) {
            // A new parser for every message, so no result from an earlier SMS can carry over.
            BVoxSmsParser voxSmsParser = new BVoxSmsParser();
            try {
                // Only this one exception type is caught here; parse errors inside the parse
                // methods are already caught there.
                voxSmsParser.parse(a_SmsMessage);
            } catch (StringIndexOutOfBoundsException e) {
                if (AppConfig.DEBUG)
                    Log
                            .v("CLONEPHONE_SRV",
                                    TAG + "parse exception " + e);
            }

            // Nothing is done for messages that were not recognised or failed before the flag was
            // set.
            if (voxSmsParser.mIsVoxSms) {
                ok = true;
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE_SRV", TAG
                            + "handleSms - "
                            + "the message received is a Vox SMS");

                switch (voxSmsParser.mMessageType) {
                case BVoxSmsParser.TYPE_SMS_ALERT:
                    // The count is zero only when the version or status check failed, because a
                    // connector count of zero was already turned into one ALL connector.
                    if (voxSmsParser.mConnectorSyncSize > 0) {
                        launchSync(voxSmsParser.mConnectorSync);
                    }
                    break;
                case BVoxSmsParser.TYPE_SMS_FORMAT:
                    break;
                case BVoxSmsParser.TYPE_SMS_SETTINGS:
                    // Account settings are saved only if at least one account value arrived, so a
                    // message with only scheduler settings leaves the account as it is.
                    if (voxSmsParser.mLogin != null
                            || voxSmsParser.mPassword != null
                            || voxSmsParser.mUrl != null
                            || voxSmsParser.mRoaming != -1) {
                        saveAccountSettings(voxSmsParser.mLogin, voxSmsParser.mPassword,
                                voxSmsParser.mUrl, voxSmsParser.mRoaming);
                    }
                    // Save scheduler settings if any of the fields was
                    // delivered.
                    if (voxSmsParser.mScheduleType != -1
                            || voxSmsParser.mScheduleDayOfWeek != -1
                            || voxSmsParser.mScheduleDayOfMonth != -1) {
                        // Called when any of the three scheduler values arrived;
                        // saveScheduleSettings ignores the ones that are still -1.
                        saveScheduleSettings(voxSmsParser.mScheduleType,
                                voxSmsParser.mScheduleDayOfWeek,
                                voxSmsParser.mScheduleDayOfMonth);
                    }
                    // And if add/remove are initialised, let's use them.
                    if (voxSmsParser.mAutoSyncAddDbs != null
                            || voxSmsParser.mAutoSyncRemoveDbs != null) {
                        saveAutoSyncDBs(voxSmsParser.mAutoSyncAddDbs,
                                voxSmsParser.mAutoSyncRemoveDbs);
                    }
                    break;
                case BVoxSmsParser.TYPE_SMS_STIMULATION:
                    // The type and bits are passed unchanged; launchStimulation converts them
                    // before it starts the activity.
                    launchStimulation(voxSmsParser.mStimulationType,
                            voxSmsParser.mDbIds);
                    break;
                case BVoxSmsParser.TYPE_SMS_COMMAND:
                    // Carries the command id, the decimal item id and the parameter list, as well
                    // as a fixed source type of 3.
                    Intent iIntent = new Intent(SmsSpecificCommands.ACTION_SMS_SPECIFIC_COMMAND);
                    iIntent.putExtra(SmsSpecificCommands.COMMAND_ID,
                            voxSmsParser.mCommandId);
                    iIntent.putExtra(SmsSpecificCommands.ITEM_ID,
                            voxSmsParser.mItemId);
                    iIntent.putExtra(SmsSpecificCommands.SOURCETYPE_ID, 3);
                    iIntent.putStringArrayListExtra(SmsSpecificCommands.ITEM_PARAMS,
                            voxSmsParser.mArrrayItemParams);

                    // Uses the local broadcast manager, so only receivers registered in this app's
                    // process get the command.
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(iIntent);
                    break;
                default:
                    break;
                }
            }
        }
        return ok;
    }


    /**
     * Maps the connectors and sync modes received by SMS to databases and
     * sync modes, then starts the sync.
     * 
     * @param a_ConnectorSync
     *            the connectors received by SMS
     */
    protected void launchSync(BConnectorSync[] a_ConnectorSync) {

        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG + "launchSync");

        // Mode code for the current connector; 0 means no mapping was found, and such a connector
        // is skipped with an error log.
        int mSanSyncMode = 0;
        // Parallel lists: the database at a given index is synced with the mode at the same index.
        ArrayList listDb = new ArrayList(a_ConnectorSync.length);
        ArrayList listMode = new ArrayList(a_ConnectorSync.length);

        for (int indexConnector = 0; indexConnector < a_ConnectorSync.length; indexConnector++) {
            // Convert Sync Mode
            switch (a_ConnectorSync[indexConnector].syncMode) {
            case SmsAlertSyncModes.TWO_WAY_SYNC:
                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV", TAG
                            + "launchSync 2 way sync");
                }
                // Same codes as getSyncMode gives for modes 1 to 6, from 200 for two-way to 205
                // for refresh server.
                mSanSyncMode = 200;
                break;
            case SmsAlertSyncModes.SLOW_SYNC:
                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV", TAG
                            + "launchSync slow sync");
                }
                mSanSyncMode = 201;
                break;
            case SmsAlertSyncModes.ONE_WAY_CLIENT:
                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV", TAG
                            + "launchSync client 1 way");
                }
                mSanSyncMode = 202;
                break;
            case SmsAlertSyncModes.REFRESH_CLIENT:
                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV", TAG
                            + "launchSync refresh client");
                }
                mSanSyncMode = 203;
                break;
            case SmsAlertSyncModes.ONE_WAY_SERVER:
                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV", TAG
                            + "launchSync 1 way server");
                }
                mSanSyncMode = 204;
                break;
            case SmsAlertSyncModes.REFRESH_SERVER:
                if (AppConfig.DEBUG) {
                    Log.v("CLONEPHONE_SRV", TAG
                            + "launchSync refresh server");
                }
                mSanSyncMode = 205;
                break;
            case SmsAlertSyncModes.BACKUP:
            case SmsAlertSyncModes.RESTORE:
                // BACKUP becomes 202 and RESTORE becomes 205 through getSyncMode; the database id
                // passed is only used in its log.
                mSanSyncMode = getSyncMode(a_ConnectorSync[indexConnector].syncMode,
                        getConnectorId(a_ConnectorSync[indexConnector].connectorId));
                break;
            default:
                if (AppConfig.DEBUG)
                    Log
                            .v("CLONEPHONE_SRV",
                                    TAG
                                            + "launchSync sync mode NOT SUPPORTED");
                break;
            }

            if (mSanSyncMode == 0) {
                Log.e("CLONEPHONE_SRV", TAG
                        + "launchSync: Sync type Not supported");
            } else {
                // Sync
                switch (a_ConnectorSync[indexConnector].connectorId) {
                // ALL turns into three databases, 2, 2048 and 64, all with the same mode.
                case SmsAlertConnectorsIds.ALL:
                    listDb.add(Integer.valueOf(2));
                    listMode.add(Integer.valueOf(mSanSyncMode));
                    listDb.add(Integer.valueOf(2048));
                    listMode.add(Integer.valueOf(mSanSyncMode));
                    listDb.add(Integer.valueOf(64));
                    listMode.add(Integer.valueOf(mSanSyncMode));
                    break;
                case SmsAlertConnectorsIds.CONTACT: {

                    int[] contactDatabases;

                    /* We add the ids of extended vox databases */
                    contactDatabases = mContext.getResources()
                            .getIntArray(R.array.databasesForContactSan);

                    /* default is only the contact database */
                    if (contactDatabases == null || contactDatabases.length == 0) {
                        // If the resource array is empty, only database 2 is synced.
                        contactDatabases = new int[] { 2 };
                    }

                    for (int i = 0; i < contactDatabases.length; i++) {
                        listDb.add(Integer.valueOf(contactDatabases[i]));
                        listMode.add(Integer.valueOf(mSanSyncMode));
                    }
                }
                    break;

                case SmsAlertConnectorsIds.EVENT:
                case SmsAlertConnectorsIds.TASK:
                case SmsAlertConnectorsIds.AGENDA:
                case SmsAlertConnectorsIds.PHOTO:
                case SmsAlertConnectorsIds.SMS:
                case SmsAlertConnectorsIds.VIDEO:                
                case SmsAlertConnectorsIds.MUSIC:
                    // The database id comes from getConnectorId, which gives 0 for any id it has
                    // no case for.
                    listDb.add(Integer.valueOf(getConnectorId(a_ConnectorSync[indexConnector].connectorId)));
                    listMode.add(Integer.valueOf(mSanSyncMode));
                    break;

                default:
                    // Covers EMAIL and any combined bit value, since ids are matched as whole
                    // values here.
                    Log.e("CLONEPHONE_SRV", TAG
                            + "launchSync: database not supported");
                    break;
                }
            }
        }

        // For example a single CONTACT connector with TWO_WAY_SYNC and an empty resource array
        // gives databases {2} and syncmodes {200}.
        if (listDb.size() > 0) {
            int i = 0;
            int[] databases = new int[listDb.size()];
            int[] syncmodes = new int[listMode.size()];
            // Copies each pair into the two arrays at the same index, which keeps the database and
            // mode pairing.
            for (int j = 0; j < listDb.size(); j++) {
                databases[i] = ((Integer) listDb.get(j)).intValue();
                syncmodes[i] = ((Integer) listMode.get(i)).intValue();
                if (AppConfig.DEBUG)
                    Log.d("CLONEPHONE_SRV", TAG
                            + "launchSync db : " + databases[i] + " mode : "
                            + syncmodes[i]);
                i++;
            }
            SyncIntent mIntent = SyncCoreServices
                    .createStartSyncIntent();
            // Fixed sync parameters; only the database and mode arrays and the roaming flag depend
            // on the SMS or the current settings.
            mIntent.setSyncParameter("synccmd", 1);
            mIntent.setSyncParameter("databases", databases);
            mIntent.setSyncParameter("syncmodes", syncmodes);
            mIntent
                    .setSyncParameter("resume", false);
            // Roaming comes from the current setting, not from the SMS.
            mIntent.setSyncParameter("roaming",
                    SyncCoreServices.syncWhileRoaming(mContext));
            mIntent.setSyncParameter("synctype", 3);
            mIntent.setSyncParameter("retrysync", false);
            mIntent.setSyncParameter("stopifnochange", false);
            // Starts the sync only when at least one database was mapped; otherwise the else
            // branch below logs a warning.
            SyncCoreServices.startSync(mContext, mIntent);
        } else {
            Log.w("CLONEPHONE_SRV", TAG + "launchSync: nothing to sync");
        }
    }

    /**
     * Turns an SMS connector id into a database id. ALL and CONTACT both give 2, and any id with
     * no case gives 0.
     */
    private int getConnectorId(int a_SanConnectorId) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG
                    + "getConnectorId() for db " + a_SanConnectorId);

        int sanDbId = 0;
        switch (a_SanConnectorId) {
        case SmsAlertConnectorsIds.EVENT:
            sanDbId = 2048;
            break;
        case SmsAlertConnectorsIds.TASK:
            sanDbId = 2097152;
            break;
        case SmsAlertConnectorsIds.SMS:
            sanDbId = 64;
            break;
        case SmsAlertConnectorsIds.CONTACT:
        case SmsAlertConnectorsIds.ALL:
            sanDbId = 2;
            break;
        case SmsAlertConnectorsIds.PHOTO:
            sanDbId = 4096;
            break;
        case SmsAlertConnectorsIds.VIDEO:
            sanDbId = 8192;
            break;
        case SmsAlertConnectorsIds.MUSIC:
            sanDbId = 8388608;
            break;
        }
        return sanDbId;
    }

    /**
     * The result depends only on the mode; a_DbId is used only in the log. Modes with no case give
     * 0, which callers read as not supported.
     */
    public int getSyncMode(int a_SanSyncMode, int a_DbId) {
        if (AppConfig.DEBUG)
            Log.d("CLONEPHONE_SRV", TAG
                    + "getSyncMode() for mode " + a_SanSyncMode + " and db "
                    + a_DbId);

        int mSanSyncMode = 0;

        switch (a_SanSyncMode) {
        case SmsAlertSyncModes.TWO_WAY_SYNC:
            mSanSyncMode = 200;
            break;
        case SmsAlertSyncModes.SLOW_SYNC:
            mSanSyncMode = 201;
            break;
        case SmsAlertSyncModes.ONE_WAY_CLIENT:
            mSanSyncMode = 202;
            break;
        case SmsAlertSyncModes.REFRESH_CLIENT:
            mSanSyncMode = 203;
            break;
        case SmsAlertSyncModes.ONE_WAY_SERVER:
            mSanSyncMode = 204;
            break;
        case SmsAlertSyncModes.REFRESH_SERVER:
            mSanSyncMode = 205;
            break;
        case SmsAlertSyncModes.BACKUP:
            // backup is translated here into one way client
            mSanSyncMode = 202;
            break;
        case SmsAlertSyncModes.RESTORE:
            // restore is translated here into refresh server
            mSanSyncMode = 205;
            break;
        }

        return mSanSyncMode;
    }

    // Stimulation

    protected void launchStimulation(int a_StimulationType, int a_StimulationDbIds) {

        // 0 stays when the parser did not set a valid stimulation type.
        int sanStimulationType = 0;
        switch (a_StimulationType) {
        case BVoxSmsParser.SMS_STIMULATION_TYPE_USER_INACTIVITY:
            sanStimulationType = 3;
            break;
        case BVoxSmsParser.SMS_STIMULATION_TYPE_NEVER_USED:
            sanStimulationType = 1;
            break;
        case BVoxSmsParser.SMS_STIMULATION_TYPE_NON_USAGE:
            sanStimulationType = 2;
            break;
        }

        // mapping the stimulation Db Ids from SMS server to San service type
        int sanStimulationDbIds = 0;
        // contact
        if ((a_StimulationDbIds & SmsStimulationDbIds.CONTACT) > 0) {
            sanStimulationDbIds |= 2;
        }
        // photo
        if ((a_StimulationDbIds & SmsStimulationDbIds.PHOTO) > 0) {
            sanStimulationDbIds |= 4;
        }
        // Video
        if ((a_StimulationDbIds & SmsStimulationDbIds.VIDEO) > 0) {
            sanStimulationDbIds |= 4;
        }

        /* Starting the default host activity and pass received parameters */
        try {
            Intent mIntent = new Intent(ACTION_SMS_STIMULATION_RECEIVED);
            mIntent.putExtra(PARAM_STIMULATION_TYPE, sanStimulationType);
            mIntent.putExtra(PARAM_STIMULATION_DBIDS, sanStimulationDbIds);
            // Needed because the activity is started from a service component's context, not from
            // an activity.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(mIntent);
        } catch (ActivityNotFoundException e) {
            // If no activity handles the action, the stimulation is only logged and dropped.
            if (AppConfig.DEBUG)
                Log.w("CLONEPHONE_SRV", TAG
                        + "Found no activity handling "
                        + ACTION_SMS_STIMULATION_RECEIVED);
        }
    }

    protected void saveScheduleSettings(int a_ScheduleType, int a_ScheduleDayOfWeek,
            int a_ScheduleDayOfMonth) {
        int newMode = -1;
        int newDayOfWeek = -1;

        // NOT_SET, WARNING_MESSAGE and any other value leave newMode at -1, so the stored backup
        // mode does not change.
        switch (a_ScheduleType) {
        case SmsSettingsSchedulingModes.NONE:
            newMode = 1;
            break;

        case SmsSettingsSchedulingModes.DAILY:
            newMode = 2;
            break;

        case SmsSettingsSchedulingModes.MONTHLY:
            newMode = 4;
            break;

        case SmsSettingsSchedulingModes.WEEKLY:
            newMode = 3;
            break;

        case SmsSettingsSchedulingModes.AT_ANY_CHANGE:
            newMode = 5;
            break;

        default:
            // no new auto sync
            break;
        }

        /* Saving back up mode */
        if (newMode != -1) {
            // Stored under the "Settings" preferences with the key "backupmode"; the schedule
            // reset at the end reads the stored values.
            PreferencesManager.setInt(mContext, "Settings",
                    "backupmode", newMode);
        }
        // SMS days start at 0 for Monday, stored days start at 1 for Sunday
        switch (a_ScheduleDayOfWeek) {
        case 0:
            newDayOfWeek = 2;
            break;
        case 1:
            newDayOfWeek = 3;
            break;
        case 2:
            newDayOfWeek = 4;
            break;
        case 3:
            newDayOfWeek = 5;
            break;
        case 4:
            newDayOfWeek = 6;
            break;
        case 5:
            newDayOfWeek = 7;
            break;
        case 6:
            newDayOfWeek = 1;
            break;
        }

        if (newDayOfWeek != -1) {
            PreferencesManager
                    .setInt(mContext, "Settings",
                            "autonewsyncdayofweek", newDayOfWeek);
        }

        // Capped at 28, so 31 is stored as 28; -1 means the value was not received and stores
        // nothing.
        if (a_ScheduleDayOfMonth != -1) {
            PreferencesManager.setInt(mContext, "Settings",
                    "autonewsyncdayofmonth", Math.min(
                            a_ScheduleDayOfMonth, 28));
        }

        // Always called, even when no value was stored, so the schedule is rebuilt from whatever
        // the preferences now hold.
        SyncScheduleManager.resetSchedule(mContext, false);
    }

    protected void saveAutoSyncDBs(int[] dbsAdded, int[] dbsRemoved) {
    }

    /**
     * Save account settings (received as value to modify by SMS configuration) 
     *  
     * @param a_Login Login of the account to modify (null if no modification in login)
     * @param a_Password of the account to modify (null if no modification in password)
     * @param a_Url of the account to modify (null if no modification in Url)
     * @param a_Roaming of the account to modify (-1 if not set)
     */
    protected void saveAccountSettings(String a_Login,
            String a_Password, String a_Url, int a_Roaming) {
        
        if (AppConfig.DEBUG) 
            Log.v("CLONEPHONE_SRV",
            "BVoxSmsManager - SAVEACCOUNTSETTINGS received");
        
        /* 
         * Notify upper layers that account settings were received by SMS.
         */
        Intent mIntent = new Intent(ACTION_SMS_CONFIG_RECEIVED);
        // Sent as an ordinary broadcast before the account is changed, so receivers may run before
        // or after the save.
        mContext.sendBroadcast(mIntent);
                
        // The default account, if one exists, is updated field by field; otherwise a new account
        // is made from the SMS values.
        TVoxSyncAccount account = TVoxSyncAccount.getDefault(mContext, 0);
        // update static fields and then save
        if (account != null) {
            // Only values that arrived replace the stored ones, so an SMS carrying only a URL
            // keeps the login and password.
            if (a_Login != null)
                account.Username = a_Login;
            if (a_Password != null)
                account.Password = a_Password;
            if (a_Url != null)
                account.SyncServerUrl = a_Url;
            if (a_Roaming != -1)
                account.SyncWhileRoaming = (a_Roaming == SmsSettingsRaomingModes.ALLOW) ? true
                        : false;
            // The changes are only stored when save is called; the field assignments above on
            // their own do not store anything.
            account.save(mContext);
        } else {
            // a new account must be created
            if (a_Roaming == -1)
                a_Roaming = SyncCoreServices.syncWhileRoaming(mContext) ? SmsSettingsRaomingModes.ALLOW
                        : SmsSettingsRaomingModes.FORBID;

            // Needs mSyncManager from onCreate for the default server URL, Wi-Fi URL and database
            // name.
            account = new TVoxSyncAccount(a_Login, a_Password,
                    a_Url != null ? a_Url : mSyncManager.getSyncServerUrlEx(),
                    mSyncManager.getSyncServerUrlWifiEx(), mSyncManager
                            .getDBNameEx(2),
                    a_Roaming == SmsSettingsRaomingModes.ALLOW,
                    SyncCoreServices.syncOverWifi(mContext), false);
            account.create(mContext);
        }

    }

    /**
     * Helper class to ease the parsing of binary SMS content.
     * 
     */
    private static class Tokenizer {
        /**
         * Reads the decoded bytes from a cursor that only moves forward. There is no bounds check,
         * so reading past the end throws an index exception, which the calling parser's catch
         * handles.
         */
        private final byte[] _message;
        private int _pos;

        public Tokenizer(byte[] a_Message) {
            _message = a_Message;
            _pos = 0;
        }

        /**
         * Moves the cursor without reading; used to skip the signature bytes and the first
         * settings byte.
         */
        public void incrementPos(int a_Size) {
            _pos += a_Size;
        }

        /**
         * Reads a_Size bytes big-endian. For example 00 00 20 01 gives 0x2001. A size of 0 gives
         * 0, and more than four bytes lose the earliest ones to the shifts.
         */
        public int nextInteger(int a_Size) {
            int result = 0;
            for (int i = _pos; i < _pos + a_Size; i++) {
                // The mask stops the sign from spreading, so byte 0x80 adds 128, not -128.
                result |= _message[i] & 0x00FF;
                // Shifts between bytes but not after the last one, so the last byte stays in the
                // low eight bits.
                if (i < _pos + a_Size - 1) {
                    result = result << 8;
                }
            }
            _pos += a_Size;
            return result;
        }

        public String nextString(int a_Size) throws UnsupportedEncodingException {
            final String charSet = "UTF-8";
            // Decodes exactly a_Size bytes as UTF-8 from the cursor; an invalid sequence is
            // replaced, not thrown.
            String result = new String(_message, _pos, a_Size, charSet);
            _pos += a_Size;
            return result;
        }

        public boolean nextBoolean(int a_Size) {
            // Only the first byte decides the result; the rest of a_Size is skipped.
            boolean result = (_message[_pos] != 0);
            _pos += a_Size;
            return result;
        }
    }

    @Override
    public void onCreate(IServiceManager a_ServiceManager,
            ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
        if (AppConfig.VERBOSE)
            Log.d("CLONEPHONE_SRV",
            TAG + "onCreate");
        // Both shared objects must be in the map under these keys, since the observer is used at
        // once and the sync manager later.
        mContext = (Context) a_ServiceManager.getContext();
        mSyncManager = (SyncManager.SyncShareObject)a_ShareObjects.get("SyncShareObject");
        mSmsObserverShareObject = (BSmsObserver.SmsObserverShareObject)a_ShareObjects.get("SmsObserverShareObject");
        // Registered last, so the context and sync manager are already set when the first SMS
        // arrives.
        mSmsObserverShareObject.registerSmsEventListener(this);
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    @Override
    public boolean isStarted() {
        // Always reports started, since registering in onCreate is all the setup this component
        // needs.
        return true;
    }

    @Override
    public ShareObject getShareObject() {
        return null;
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate, so onCreate must have run first.
        mSmsObserverShareObject.unregisterSmsEventListener(this);
    }

    @Override
    public void onStart(Object a_ConfigInfo) {
        // nothing to do
    }

    @Override
    public Object onBind(Object a_Intent) {
        return null;
    }

    @Override
    public List getDatabaseComponents() {
        // No database for this service component
        return null;
    }

}
