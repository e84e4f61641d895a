package com.dalvato.service.sync;

import android.text.TextUtils;
import android.util.Log;
import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.util.PlatformLib;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

@SuppressWarnings("unchecked")
public class SyncManager extends BAbstractServiceComponent
    implements BSyncLauncher.ISyncLauncherEvent, BatteryExManager.BatteryEventListener {
    protected IConnectorFactory mConnectorFactory;

    /**
     * Parameters of a sync request, serialized field by field.
     */
    protected class TSyncParam implements Serializable {
        public int SyncCmd;
        public int[] DbIds;
        public long Cookie;
        public int[] SyncModes;
        public boolean[] SyncNotifsUI;
        public int Count;
        public boolean Resume;
        public boolean SuspendAllowed;
        public boolean Roaming;
        public boolean StopIfNoChange;
        public int MediaType;
        public long[] PhotoIds;
        public long[] VideoIds;
        public String[] FilePaths;
        public String FolderName;
        public String FolderGuid;
        public String ItemName;
        public String[] PhotoGuids;
        public String[] VideoGuids;
        public String[] MediaGuids;
        public boolean ExcludePhotos;
        public boolean ExcludeVideos;
        public boolean ExcludeMedia;
        public String ItemLuid;
        public int StartPos;
        public int Width;
        public int Height;
        public int Page;
        public int NbItemPerPage;
        public int SyncType;
        public String SyncMainType;
        public boolean RetrySync;
        public boolean RetryAllowed;
        public boolean RestartSyncAtEnd;
        public boolean SilentMode;
        public boolean ActionNotifIntent;
        public String OwnerUid;
        public long RefreshSyncDate;
        public String StoreDirectory;
        public int TransferMode;
        public boolean Enqueue;
        public boolean EnqueueIfNotExist;

        /**
         * Not public, but still written and read with the other fields.
         */
        private boolean IsSyncing;

        protected void setSyncNotifsUI() {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncNotifsUI SyncMainType " + SyncMainType);
            }
            // Fills SyncNotifsUI only when it is null or empty. A non-empty array that is already
            // set is kept as is, even if its length differs from DbIds.
            if (DbIds == null) {
                Log.e("CLONEPHONE", "SyncManager - TSyncParam setSyncNotifsUI: Database IDs null.");
            } else if (SyncNotifsUI == null || (SyncNotifsUI != null && SyncNotifsUI.length == 0)) {
                // With an empty SyncMainType the array is left null or empty.
                if (!TextUtils.isEmpty(SyncMainType)) {
                    // per-database setting read from the connector parameters, default is true
                    String sKey = SyncMainType + "SyncNotifUI";
                    // One entry per database, at the same index as DbIds.
                    SyncNotifsUI = new boolean[DbIds.length];

                    for (int i = 0; i < DbIds.length; i++) {
                        SyncNotifsUI[i] = true;
                        Map<String, String> oMap = mConnectorFactory.getXmlParameters(DbIds[i]);
                        if (oMap != null && oMap.containsKey(sKey)) {
                            SyncNotifsUI[i] = PlatformLib.Boolean.parseBoolean(oMap.get(sKey));
                            if (AppConfig.DEBUG) {
                                Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncNotifsUI" + " for dbId " + DbIds[i] + " SyncNotifs " + SyncNotifsUI[i]);
                            }
                        } else {
                            if (AppConfig.DEBUG) {
                                Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncNotifsUI no key" + " for dbId, so default value " + DbIds[i] + " sKey " + sKey);
                            }
                        }
                    }
                } else {
                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncNotifsUI connector empty");
                    }
                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("CLONEPHONE", "SyncManager - TSyncParam setSyncNotifsUI SyncNotif already defined " + SyncNotifsUI.toString());
                }
            }
        }

        protected void setTransferMode() {
            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", "SyncManager - TSyncParam setTransferMode");
            }
            // With null DbIds, TransferMode keeps whatever value it had.
            if (DbIds == null) {
                Log.e("CLONEPHONE", "SyncManager - TSyncParam setTransferMode: Database IDs null.");
            } else {
                // keep only the transfer modes shared by all databases
                TransferMode = 0xFFFFFFFF;
                for (int i = 0; i < DbIds.length; i++) {
                    Map<String, String> oMap = mConnectorFactory.getXmlParameters(DbIds[i]);
                    if (oMap != null && oMap.containsKey("transferMode")) {
                        // Integer.parseInt throws NumberFormatException on a non-numeric value,
                        // which aborts the whole computation.
                        TransferMode &= Integer.parseInt(oMap.get("transferMode"));
                    }
                }
            }
        }

        /**
         * Resets the request for a follow-up silent sync. RestartSyncAtEnd is cleared so this
         * restart does not schedule another one. SyncNotifsUI is set to null so that a later
         * setSyncNotifsUI call recomputes it for the "sync" main type.
         */
        public void prepareForRestartSyncAtTheEnd() {
            RestartSyncAtEnd = false;
            SilentMode = true;
            StopIfNoChange = true;
            SyncModes = null;
            SyncNotifsUI = null;
            SyncMainType = "sync";
            SyncType = 2;
            PhotoIds = null;
            VideoIds = null;
        }

        /**
         * Custom format without defaultWriteObject, so only the fields written here are stored.
         * readObject must read them in exactly this order and with the same types. Adding,
         * removing or reordering a field means changing both methods at the same position, and
         * streams saved in the old layout will then fail to read.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeInt(SyncCmd);
            out.writeObject(DbIds);
            out.writeLong(Cookie);
            out.writeObject(SyncModes);
            out.writeObject(SyncNotifsUI);
            out.writeInt(Count);
            // Booleans are stored as one byte each, 1 for true and 0 for false.
            out.writeByte(Resume ? (byte) 1 : 0);
            out.writeByte(SuspendAllowed ? (byte) 1 : 0);
            out.writeByte(Roaming ? (byte) 1 : 0);
            out.writeByte(StopIfNoChange ? (byte) 1 : 0);
            out.writeObject(ItemLuid);
            out.writeInt(MediaType);
            out.writeObject(PhotoIds);
            out.writeObject(VideoIds);
            out.writeObject(FilePaths);
            out.writeObject(FolderName);
            out.writeObject(FolderGuid);
            out.writeObject(ItemName);
            out.writeObject(PhotoGuids);
            out.writeObject(VideoGuids);
            out.writeObject(MediaGuids);
            out.writeByte(ExcludePhotos ? (byte) 1 : 0);
            out.writeByte(ExcludeVideos ? (byte) 1 : 0);
            out.writeByte(ExcludeMedia ? (byte) 1 : 0);
            out.writeInt(StartPos);
            out.writeInt(Width);
            out.writeInt(Height);
            out.writeInt(Page);
            out.writeInt(NbItemPerPage);
            out.writeInt(SyncType);
            out.writeObject(SyncMainType);
            out.writeByte(RetrySync ? (byte) 1 : 0);
            out.writeByte(RetryAllowed ? (byte) 1 : 0);
            out.writeByte(RestartSyncAtEnd ? (byte) 1 : 0);
            out.writeByte(SilentMode ? (byte) 1 : 0);
            out.writeByte(ActionNotifIntent ? (byte) 1 : 0);
            out.writeObject(OwnerUid);
            out.writeLong(RefreshSyncDate);
            out.writeObject(StoreDirectory);
            out.writeInt(TransferMode);
            out.writeByte(Enqueue ? (byte) 1 : 0);
            out.writeByte(EnqueueIfNotExist ? (byte) 1 : 0);
            out.writeByte(IsSyncing ? (byte) 1 : 0);
        }

        /**
         * Mirrors writeObject step by step. A stream with a different layout gets misread or fails
         * with a ClassCastException on the casts below.
         */
        private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
            SyncCmd = in.readInt();
            DbIds = (int[]) in.readObject();
            Cookie = in.readLong();
            SyncModes = (int[]) in.readObject();
            SyncNotifsUI = (boolean[]) in.readObject();
            Count = in.readInt();
            // Only a byte of exactly 1 reads back as true; any other value gives false.
            Resume = in.readByte() == (byte) 1;
            SuspendAllowed = in.readByte() == (byte) 1;
            Roaming = in.readByte() == (byte) 1;
            StopIfNoChange = in.readByte() == (byte) 1;
            ItemLuid = (String) in.readObject();
            MediaType = in.readInt();
            PhotoIds = (long[]) in.readObject();
            VideoIds = (long[]) in.readObject();
            FilePaths = (String[]) in.readObject();
            FolderName = (String) in.readObject();
            FolderGuid = (String) in.readObject();
            ItemName = (String) in.readObject();
            PhotoGuids = (String[]) in.readObject();
            VideoGuids = (String[]) in.readObject();
            MediaGuids = (String[]) in.readObject();
            ExcludePhotos = in.readByte() == (byte) 1;
            ExcludeVideos = in.readByte() == (byte) 1;
            ExcludeMedia = in.readByte() == (byte) 1;
            StartPos = in.readInt();
            Width = in.readInt();
            Height = in.readInt();
            Page = in.readInt();
            NbItemPerPage = in.readInt();
            SyncType = in.readInt();
            SyncMainType = (String) in.readObject();
            RetrySync = in.readByte() == (byte) 1;
            RetryAllowed = in.readByte() == (byte) 1;
            RestartSyncAtEnd = in.readByte() == (byte) 1;
            SilentMode = in.readByte() == (byte) 1;
            ActionNotifIntent = in.readByte() == (byte) 1;
            OwnerUid = (String) in.readObject();
            RefreshSyncDate = in.readLong();
            StoreDirectory = (String) in.readObject();
            TransferMode = in.readInt();
            Enqueue = in.readByte() == (byte) 1;
            EnqueueIfNotExist = in.readByte() == (byte) 1;
            IsSyncing = in.readByte() == (byte) 1;
        }
    }

    /**
     * Carries the arguments of one eventThread call to be run as a Runnable.
     */
    private class ManageEventThread implements Runnable {
        int mnSyncState;
        int mnDbId;
        long mlParam1;
        long mlParam2;
        long mlParam3;
        long mlParam4;
        String msParam;
        boolean mFinished;

        @Override
        public void run() {
            eventThread(mnSyncState, mnDbId, msParam, mlParam1, mlParam2, mlParam3, mlParam4);
            // Set only after eventThread returns. If eventThread throws, mFinished stays false.
            mFinished = true;
        }
    }

}
