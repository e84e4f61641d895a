package com.dalvato.sync.client.launcher;

import android.content.Context;
import android.os.Environment;

import com.dalvato.http.BBasicTransportParams;
import com.dalvato.service.DeviceServiceParserConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.encoder.file.TFileParams;
import com.dalvato.sync.client.media.connector.file.TFileId;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.syncml.SyncMLServer;

/**
 * A phone as SyncManager sets it up: the selected account row pointing at the SyncML stand-in, the
 * connector factory of servicefactory.xml's SyncManager, a BSyncLauncher with the transport
 * parameters SyncManager.setSyncParameters hands it, and the events it relays.
 */
final class LauncherFixture implements BSyncLauncher.ISyncLauncherEvent {

    static final String URL = "http://127.0.0.1:8182/sync";

    static final int FILES = 4;

    final Context mContext = RuntimeEnvironment.getApplication();

    final BConnectorFactory mFactory;

    final BSyncLauncher mLauncher;

    final List<Integer> mEvents = new ArrayList<Integer>();

    /** State on which the listener stops the sync (stopSync), -1 for none */
    int mStopOn = -1;

    LauncherFixture(String a_Login, String a_Password, boolean a_Md5) throws Exception {
        SyncMLServer.start();
        // the device's external storage has room (Robolectric's StatFs reports none by default)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
        new TVoxSyncAccount(a_Login, a_Password, URL, URL, null, false, true, false).create(mContext);
        DeviceServiceParserConfig lConfig = new DeviceServiceParserConfig();
        lConfig.loadAndParse(mContext.getResources());
        ServiceParserConfig.TServiceParameters lParams = null;
        for (ServiceParserConfig.TServiceComponentClass lComponent : lConfig.getServiceComponents()) {
            if ("SyncManager".equals(lComponent._name)) {
                lParams = lComponent._parameters;
            }
        }
        mFactory = new BConnectorFactory(lParams);
        mLauncher = new BSyncLauncher(mContext, a_Md5, "clonephone", "en", 2, mFactory, this, false, 30000, false);
        BBasicTransportParams lHttp = new BBasicTransportParams();
        lHttp.setMaxSize(10000);
        lHttp.setMaxSizeWifi(10000);
        lHttp.setMaxSizeMultiMediaWifi(100000);
        lHttp.setConnectionRetries(1);
        lHttp.setConnectionTimeout(30000);
        lHttp.setConnectionTimeoutWifi(30000);
        lHttp.setLogin(a_Login);
        lHttp.setPassword(a_Password);
        mLauncher.getSyncInfos().setHttpParams(lHttp);
    }

    /** Runs one sync of one database on the caller's thread, as SyncManager.startSync does */
    int sync(int a_DbId, int a_Mode, Object a_ConnectorParam) {
        return mLauncher.startSync(new int[] { a_DbId }, new int[] { a_Mode }, new Object[] { a_ConnectorParam }, null,
                false, false, false, false, false, false, "wifi", false, false, 10, false);
    }

    /** Connector parameters of a file backup (SyncManager.getConnectorParams, export mode) */
    TFileParams backup(File... a_Files) {
        TFileId[] lIds = new TFileId[a_Files.length];
        for (int i = 0; i < a_Files.length; i++) {
            lIds[i] = new TFileId(a_Files[i].getPath(), 0);
        }
        return new TFileParams(mContext, 0, lIds, null, null, null, mFactory.getXmlParameters(FILES), 0);
    }

    /** Connector parameters of a file restore (import mode) into the public directories (".") */
    TFileParams restore() {
        return new TFileParams(mContext, 0, null, false, null, null, mFactory.getXmlParameters(FILES), 0, 0, ".");
    }

    File file(String a_Name, byte[] a_Data) throws Exception {
        File lFile = new File(mContext.getFilesDir(), a_Name);
        FileOutputStream lOut = new FileOutputStream(lFile);
        lOut.write(a_Data);
        lOut.close();
        return lFile;
    }

    @Override
    public boolean event(int a_SyncState, int a_DbId, String a_Display, long a_Bytes1, long a_Bytes2, long a_Elements1, long a_Elements2) {
        mEvents.add(a_SyncState);
        if (a_SyncState == mStopOn) {
            mStopOn = -1;
            mLauncher.stopSync(false, true);
        }
        return true;
    }
}
