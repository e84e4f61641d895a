/*
 * Parses a binary push message held in a byte array: an optional header starting with bytes 1 and
 * 6, a 16-byte digest, then a body carrying a version, UI mode, initiator, session id, server
 * identifier and a list of sync entries. A caller runs parse on an instance and then reads the
 * public fields, checking Error first. Every length field is checked against the body size before
 * it is read, and parsing stops at the first bad one. A null sync manager only changes where the
 * server URI of the default entry comes from.
 */
package com.dalvato.service.impl;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.MD5;

import java.io.UnsupportedEncodingException;

public class BSanParser {

	private static final String TAG = "BSanParser - ";

	/**
	 * Values written to Error: 0 means the parse succeeded, 1 means the input is too short, 2
	 * means a length field or string in the body is bad, and 3 means the version is not 12.
	 */
	public static final int SMS_ERR_NONE = 0;
	public static final int SMS_ERR_BAD_SIZE = 1;
	public static final int SMS_ERR_EXTRACTING = 2;
	public static final int SMS_ERR_BAD_SAN_VERSION = 3;


	/**
	 * The values that the two-bit UiMode field can take, 0 to 3.
	 */
	public static final int UI_MODE_NOT_SPECIFIED = 0;
	public static final int UI_MODE_BACKGROUND = 1;
	public static final int UI_MODE_INFORMATIVE = 2;
	public static final int UI_MODE_USER_INTERACTION = 3;

	/**
	 * The values that the one-bit Initiator field can take.
	 */
	public static final int USER = 0;
	public static final int SERVER = 1;

	/**
	 * One sync entry. SyncMode is the entry's four-bit type plus 200. ContentType holds three
	 * ASCII characters and stays null in the default entry built when the body lists no syncs.
	 */
	public class TSyncParam{
        public int SyncMode;
		public String ContentType;
		public String ServerUri;
	};

	/**
	 * May be null. It is read only when the body lists zero syncs.
	 */
	private SyncManager.SyncShareObject mSyncManager;

	/**
	 * Digest holds the 16 bytes after the header. Notification holds every byte after the digest,
	 * and all body offsets below are indexes into it.
	 */
	public byte[] Digest;
	public byte[] Notification;
	public int Error;

	public byte[] NotificationDigest;
	public byte[] DigestData;
	public int Version;
	public int UiMode;
	public int Initiator;
	public int SessionId;
	public String ServerIdentifier;
	public int NumSync;
	public TSyncParam[] SyncParams;

    /**
     * parse a san
     * @param a_SyncManager
     * @param a_Data
     */
    public void parse(SyncManager.SyncShareObject a_SyncManager, byte[] a_Data) {
        // Only Error and NumSync are reset here. The other fields keep values from a previous call
        // when this one stops early.
        Error = 0;
        NumSync = 0;
        // Sync manager can be set to null
        // In this case the parser will put a default connector name
        mSyncManager = a_SyncManager;

        if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG+"data length = " + a_Data.length);
		// 25 is the 16-byte digest plus the 9 body bytes needed when the server identifier is
		// empty (bytes 0 to 8).
		if (a_Data.length < 25) {
			if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG+"Invalid SAN 1.2 length " + a_Data.length);
			Error = SMS_ERR_BAD_SIZE;
		} else {
			int wspLen = 0;
			Byte wspTid = new Byte("1"); // tid = 1
			Byte wspPDUType = new Byte("6"); // Type = 6 push PDU
			// A header is recognised only when byte 0 is 1 and byte 1 is 6. Byte 2 then gives the
			// length of the rest of the header, so bytes 1, 6, 10 give wspLen 13. Without the
			// header, wspLen stays 0 and the digest starts at byte 0.
			if (wspTid.compareTo(Byte.valueOf(a_Data[0])) == 0 && wspPDUType.compareTo(Byte.valueOf(a_Data[1])) == 0) {
				// MIME headers
				wspLen = new Byte(a_Data[2]).intValue() + 3;
			}
			if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG+"wsp length = " + wspLen);
			// Byte 2 is read as a signed byte, so values 0x80 to 0xFC make wspLen negative and are
			// rejected here. The second test applies the 25-byte minimum after the header.
			if (wspLen < 0 || a_Data.length < wspLen + 25) {
				if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG+"Invalid SAN 1.2 length " + a_Data.length + " for wsp length " + wspLen);
				Error = SMS_ERR_BAD_SIZE;
				return;
			}

			int DigestStart = wspLen;
			int DigestLen = 16;
			int NotificationStart = wspLen + DigestLen;

			Digest = new byte[16];
			System.arraycopy(a_Data, DigestStart, Digest, 0, DigestLen);

			// The body length is the total minus the header and the 16 digest bytes.
			Notification = new byte[a_Data.length - DigestLen - wspLen];
			System.arraycopy(a_Data, NotificationStart, Notification, 0, Notification.length);

			NotificationDigest = new byte[a_Data.length - DigestLen - wspLen];
			System.arraycopy(a_Data, NotificationStart, NotificationDigest, 0, Notification.length);
			new MD5(NotificationDigest);

			// parse the san
			Version = (Notification[0] << 2 | Notification[1] & 0xC0);
			if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG+"Version = " + Version);
			// Version is byte 0 shifted left by two, ORed with the top two bits of byte 1 kept in
			// place. For example, byte 0 equal to 3 with those bits clear gives 12, the only value
			// accepted.
			if (Version != 12) {
				if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG+"Invalid SAN version not equals 1.2");
				Error = SMS_ERR_BAD_SAN_VERSION;
			} else {
				// Bits 5 and 4 of body byte 1 give UiMode (0 to 3), and bit 3 gives Initiator.
				UiMode = (Notification[1] >> 4 & 0x3);
				if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG+"Ui mode = " + UiMode);
				Initiator = (Notification[1] >> 3 & 0x1);
				if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG+"Initiator = " + Initiator);
				// Bytes 5 and 6 form a big-endian value, masked so it stays in 0 to 65535. For
				// example, 0x12 and 0x34 give 4660.
				SessionId = ((Notification[5] & 0xFF) << 8 | Notification[6] & 0xFF);
				if (AppConfig.DEBUG) Log.v("CLONEPHONE_SRV", TAG+"SessionId = " + SessionId);

				// This is a signed byte, so lengths above 127 come out negative and are rejected
				// below.
				int serverIdentiferLength = Notification[7];
                if (AppConfig.DEBUG)
                    Log.v("CLONEPHONE_SRV", TAG+"Server identifier length = " + serverIdentiferLength);

				try {
					// The identifier occupies bytes 8 to 7+len, and byte 8+len holds the sync
					// count, hence the 9+len bound. For example, a length of 4 needs at least 13
					// body bytes.
					if (serverIdentiferLength < 0 || 9 + serverIdentiferLength > Notification.length) {
						if (AppConfig.DEBUG)
                            Log.v("CLONEPHONE_SRV", TAG+"Invalid server identifier length " + serverIdentiferLength);
						Error = SMS_ERR_EXTRACTING;
						return;
					}
					ServerIdentifier = new String(Notification, 8, serverIdentiferLength, "US-ASCII");
					if (AppConfig.DEBUG)
                        Log.v("CLONEPHONE_SRV", TAG+"Server identifier = " + ServerIdentifier);

					// The sync count is the high nibble of the byte after the identifier, so it
					// ranges from 0 to 15.
					NumSync = (Notification[8 + serverIdentiferLength] >> 4 & 0xF);				
					if (AppConfig.DEBUG)
                        Log.v("CLONEPHONE_SRV", TAG+"Num sync = " + NumSync);

					if (NumSync == 0) {
						if (AppConfig.DEBUG)
                            Log.v("CLONEPHONE_SRV", TAG+"NumSyncs is 0 we start a TWO_WAY_SYNC");
						NumSync=1;
						SyncParams = new TSyncParam[NumSync];
						SyncParams[0] = new TSyncParam();
						SyncParams[0].SyncMode = 200;
						if (mSyncManager != null) {
							SyncParams[0].ServerUri = mSyncManager.getDBNameEx(2);
						} else {
                            if (AppConfig.DEBUG)
                                Log.e("CLONEPHONE_SRV", TAG+"Num sync = mSyncManager NULL");
							SyncParams[0].ServerUri = BConnectorFactory.getVoxDefaultDataBaseName(2);
						}
					} else {
						// syncLength is an offset from the count byte. Each entry has its type at
						// +1 (high nibble), content type at +2 to +4, URI length at +5 and the URI
						// from +6. For example, with an identifier length of 4: count at 12, type
						// at 13, content type at 14 to 16, URI length at 17, URI from 18.
						SyncParams = new TSyncParam[NumSync];
						int syncLength = 0;
						for (int i = 0; i < NumSync; i++) {
							// Makes sure every byte up to and including this entry's URI length
							// byte exists.
							if (8 + serverIdentiferLength + syncLength + 6 > Notification.length) {
								if (AppConfig.DEBUG)
                                    Log.v("CLONEPHONE_SRV", TAG+"Invalid sync length for sync " + i);
								Error = SMS_ERR_EXTRACTING;
								// NumSync is cut to the number of entries fully parsed. SyncParams
								// keeps its original size, so the slots from i onward are null or
								// unfinished and must be read only up to NumSync.
								NumSync = i;
								break;
							}
							SyncParams[i] = new TSyncParam();
							SyncParams[i].SyncMode = (Notification[8 + serverIdentiferLength + syncLength + 1] >> 4 & 0xF) + 200;
							if (AppConfig.DEBUG)
                                Log.v("CLONEPHONE_SRV", TAG+"Sync type = " + SyncParams[i].SyncMode);
							
							SyncParams[i].ContentType = new String(Notification, 8 + serverIdentiferLength + syncLength + 2, 3, "US-ASCII");
							if (AppConfig.DEBUG)
                                Log.v("CLONEPHONE_SRV", TAG+"Content type = " + SyncParams[i].ContentType);
							
							int serverUriLength = Notification[8 + serverIdentiferLength + syncLength + 5];
							if (AppConfig.DEBUG)
                                Log.v("CLONEPHONE_SRV", TAG+"Server uri length = " + serverUriLength);
							if (serverUriLength < 0 || 8 + serverIdentiferLength + syncLength + 6 + serverUriLength > Notification.length) {
								if (AppConfig.DEBUG)
                                    Log.v("CLONEPHONE_SRV", TAG+"Invalid server uri length " + serverUriLength);
								Error = SMS_ERR_EXTRACTING;
								NumSync = i;
								break;
							}
							
							SyncParams[i].ServerUri = new String(Notification, 8 + serverIdentiferLength + syncLength + 6, serverUriLength, "US-ASCII");
							if (AppConfig.DEBUG)
                                Log.v("CLONEPHONE_SRV", TAG+"Server uri = " + SyncParams[i].ServerUri);
							
							// An entry takes 5 + URI length bytes (type, three content bytes,
							// length byte, URI), so the next entry's type byte follows straight
							// after this URI.
							syncLength += 5 + serverUriLength;
						}
					}

				} catch (UnsupportedEncodingException ex) {
					if (AppConfig.DEBUG)
                        BSyncDBLogger.error(TAG+"UnsupportedEncodingException ", ex);
					// Entries finished before the failure are kept, but NumSync is not reduced
					// here.
					Error = SMS_ERR_EXTRACTING;
				}
			}
		}
	}
}
