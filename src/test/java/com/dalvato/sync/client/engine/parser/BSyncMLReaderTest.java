package com.dalvato.sync.client.engine.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/**
 * What BSyncMLWriter writes (the engine's messages) BSyncMLReader reads back into the same
 * commands, and a message that would pass its maximum size is split as BSyncEngine expects.
 */
public class BSyncMLReaderTest {

    /** Records the commands, in the order the reader hands them over. */
    static class Recorder implements ISyncHandler {
        final List<Object> mCmds = new ArrayList<Object>();
        boolean mFinal;

        public void startMessage(TSyncHeader a_Param) { mCmds.add(a_Param); }
        public void endMessage(boolean a_Final) { mFinal = a_Final; }
        public void alert(TAlert a_Param) { mCmds.add(a_Param); }
        public void startSync(TStartSync a_StartSync) { mCmds.add(a_StartSync); }
        public void endSync() { mCmds.add("endSync"); }
        public void listSyncCmd(TSyncCmd a_Item) { mCmds.add(a_Item); }
        public void status(TStatus a_Status) { mCmds.add(a_Status); }
        public void map(TMap a_Param) { mCmds.add(a_Param); }
        public void put(TPut a_Param) { mCmds.add(a_Param); }
        public void get(TGet a_Param) { mCmds.add(a_Param); }
        public void results(TResults a_Param) { mCmds.add(a_Param); }
    }

    private static TSourceTarget loc(String a_Uri) {
        TSourceTarget lLoc = new TSourceTarget();
        lLoc.LocUri = a_Uri;
        return lLoc;
    }

    private static Recorder read(BSyncMLWriter a_Writer) throws Exception {
        Recorder lRecorder = new Recorder();
        BSyncMLReader lReader = new BSyncMLReader(lRecorder);
        byte[] lData = a_Writer.getData();
        lReader.setData(lData, lData.length);
        lReader.processData();
        return lRecorder;
    }

    private static TSyncHeader header() {
        TSyncHeader lHeader = new TSyncHeader();
        lHeader.VersionDtd = "1.2";
        lHeader.VersionProto = "SyncML/1.2";
        lHeader.SessionId = "1";
        lHeader.MsgId = 3;
        lHeader.Source = loc("device-1");
        lHeader.Source.LocName = "alice";
        lHeader.Target = loc("http://127.0.0.1:8182/sync");
        lHeader.MaxMsgSize = 10000;
        return lHeader;
    }

    private static TDevInf devInf() {
        TDevInf lDevInf = new TDevInf();
        lDevInf.Model = "phone";
        lDevInf.DeviceId = "device-1";
        lDevInf.Utc = true;
        lDevInf.SupportLargeObjs = true;
        TDataStore lStore = new TDataStore();
        lStore.SourceRef = "./Address";
        lStore.MaxGuidSize = 32;
        lStore.EncodingPref = new TEncodingInf();
        lStore.EncodingPref.ContentType = "text/x-vcard";
        lStore.EncodingPref.Version = "2.1";
        lStore.SyncModes = new int[] { 1, 2, 7 };
        TSyncCapabilities lCap = new TSyncCapabilities();
        lCap.ContentType = "text/x-vcard";
        lCap.SupportStreamHash = true;
        lCap.Properties = new TProperty[] { new TProperty() };
        lCap.Properties[0].Name = "TEL";
        lCap.Properties[0].PropParams = new TPropParam[] { new TPropParam() };
        lCap.Properties[0].PropParams[0].Name = "TYPE";
        lCap.Properties[0].PropParams[0].ValEnums = new String[] { "HOME", "WORK" };
        lStore.SyncCapabilities = new TSyncCapabilities[] { lCap };
        lDevInf.DataStores = new TDataStore[] { lStore };
        return lDevInf;
    }

    @Test
    public void everyCommandIsReadBack() throws Exception {
        BSyncMLWriter lWriter = new BSyncMLWriter(10000);
        TSyncHeader lHeader = header();
        lHeader.Credential = new TCredential();
        lHeader.Credential.Type = "syncml:auth-md5";
        lHeader.Credential.Format = "md5";
        lHeader.Credential.Data = "a2V5";
        lWriter.startMessage(lHeader, false);

        TAlert lAlert = new TAlert();
        lAlert.CmdId = 1;
        lAlert.SyncMode = 200;
        lAlert.Source = loc("./Address");
        lAlert.Target = loc("./Address?owner=me");
        lAlert.Target.Filter = new TFilter();
        lAlert.Target.Filter.Record = "size&LT;1000";
        lAlert.Target.Filter.FilterType = "INCLUSIVE";
        lAlert.LastSync = "20240101T000000Z";
        lAlert.NewSync = "20240102T000000Z";
        lWriter.alert(lAlert);

        TPut lPut = new TPut();
        lPut.CmdId = 2;
        lPut.Type = "application/vnd.syncml-devinf+wbxml";
        lPut.Source = loc("./devinf12");
        lPut.DevInf = devInf();
        lWriter.put(lPut);

        TGet lGet = new TGet();
        lGet.CmdId = 3;
        lGet.Type = "application/vnd.syncml-devinf+wbxml";
        lGet.Items = new TItem[] { new TItem() };
        lGet.Items[0].Target = loc("./devinf12");
        lWriter.get(lGet);

        TStatus lStatus = new TStatus();
        lStatus.CmdId = 4;
        lStatus.MsgRef = 2;
        lStatus.CmdRef = 7;
        lStatus.Cmd = PARSERENUM.SyncCmd.Replace;
        lStatus.SourceRef = "luid-1";
        lStatus.TargetRef = "17";
        lStatus.RetCode = 401;
        lStatus.Chal = new TMetaInf();
        lStatus.Chal.Type = "syncml:auth-md5";
        lStatus.Chal.NextNonce = "bm9uY2U=";
        lWriter.status(lStatus);

        TResults lResults = new TResults("./devinf12");
        lResults.CmdId = 5;
        lResults.CmdRef = 9;
        lResults.MsgRef = 2;
        lResults.NoResponse = true;
        lResults.Items = new TItem[] { new TItem() };
        lResults.Items[0].Source = loc("./devinf12");
        lResults.Items[0].DevInf = devInf();
        lWriter.result(lResults);

        TStartSync lSync = new TStartSync();
        lSync.CmdId = 6;
        lSync.Source = loc("./Address");
        lSync.Target = loc("./Address");
        lSync.NumberOfChanges = 3;
        lWriter.startSync(lSync);
        TSyncCmd lAdd = new TSyncCmd(PARSERENUM.SyncCmd.Add);
        lAdd.CmdId = 7;
        lAdd.EncodingType = "text/x-vcard";
        lAdd.EncodingVersion = "2.1";
        lAdd.Items = new TItem[] { new TItem() };
        lAdd.Items[0].Source = loc("luid-1");
        lAdd.Items[0].Data = new byte[] { 'B', 0, (byte) 0xC3, 'D' };
        lWriter.replace(lAdd);
        TSyncCmd lReplace = new TSyncCmd(PARSERENUM.SyncCmd.Replace);
        lReplace.CmdId = 8;
        lReplace.Size = 100;
        lReplace.Offset = 40;
        lReplace.Items = new TItem[] { new TItem() };
        lReplace.Items[0].Source = loc("luid-2");
        lReplace.Items[0].Target = loc("18");
        lReplace.Items[0].Data = "chunk".getBytes("UTF-8");
        lReplace.Items[0].Truncated = true;
        lWriter.replace(lReplace);
        TSyncCmd lDelete = new TSyncCmd(PARSERENUM.SyncCmd.Delete);
        lDelete.CmdId = 9;
        lDelete.SoftDelete = true;
        lDelete.Items = new TItem[] { new TItem() };
        lDelete.Items[0].Source = loc("luid-3");
        lWriter.delete(lDelete);
        lWriter.endSync();

        TMap lMap = new TMap();
        lMap.CmdId = 10;
        lMap.Source = loc("./Address");
        lMap.Target = loc("./Address");
        lMap.Items = new TMapItem[] { new TMapItem() };
        lMap.Items[0].Source.LocUri = "luid-4";
        lMap.Items[0].Target.LocUri = "19";
        lWriter.map(lMap);
        lWriter.endMessage(true);

        Recorder lRead = read(lWriter);
        assertTrue(lRead.mFinal);
        assertEquals(12, lRead.mCmds.size());

        TSyncHeader lHdr = (TSyncHeader) lRead.mCmds.get(0);
        assertEquals("1.2", lHdr.VersionDtd);
        assertEquals(3, lHdr.MsgId);
        assertEquals("device-1", lHdr.Source.LocUri);
        assertEquals("alice", lHdr.Source.LocName);
        assertEquals("http://127.0.0.1:8182/sync", lHdr.Target.LocUri);
        assertEquals(10000, lHdr.MaxMsgSize);
        assertEquals("syncml:auth-md5", lHdr.Credential.Type);
        assertEquals("a2V5", lHdr.Credential.Data);

        TAlert lA = (TAlert) lRead.mCmds.get(1);
        assertEquals(200, lA.SyncMode);
        assertEquals("./Address?owner=me", lA.Target.LocUri);
        assertEquals("20240101T000000Z", lA.LastSync);
        assertEquals("20240102T000000Z", lA.NewSync);
        assertEquals("size&LT;1000", lA.Target.Filter.Record);
        assertEquals("INCLUSIVE", lA.Target.Filter.FilterType);

        TPut lP = (TPut) lRead.mCmds.get(2);
        assertEquals("./devinf12", lP.Source.LocUri);
        TDataStore lStore = lP.DevInf.DataStores[0];
        assertEquals("./Address", lStore.SourceRef);
        assertEquals("2.1", lStore.EncodingPref.Version);
        assertArrayEquals(new int[] { 1, 2, 7 }, lStore.SyncModes);
        assertTrue(lStore.SyncCapabilities[0].SupportStreamHash);
        assertEquals("TEL", lStore.SyncCapabilities[0].Properties[0].Name);
        assertArrayEquals(new String[] { "HOME", "WORK" }, lStore.SyncCapabilities[0].Properties[0].PropParams[0].ValEnums);

        TGet lG = (TGet) lRead.mCmds.get(3);
        assertEquals("application/vnd.syncml-devinf+wbxml", lG.Type);
        assertEquals("./devinf12", lG.Items[0].Target.LocUri);

        TStatus lS = (TStatus) lRead.mCmds.get(4);
        assertEquals(PARSERENUM.SyncCmd.Replace, lS.Cmd);
        assertEquals(7, lS.CmdRef);
        assertEquals(2, lS.MsgRef);
        assertEquals(401, lS.RetCode);
        assertEquals("luid-1", lS.SourceRef);
        assertEquals("bm9uY2U=", lS.Chal.NextNonce);

        TResults lR = (TResults) lRead.mCmds.get(5);
        assertEquals(9, lR.CmdRef);
        assertTrue(lR.NoResponse);
        assertEquals("device-1", lR.Items[0].DevInf.DeviceId);

        TStartSync lSy = (TStartSync) lRead.mCmds.get(6);
        assertEquals(3, lSy.NumberOfChanges);
        assertEquals("./Address", lSy.Source.LocUri);

        TSyncCmd lAd = (TSyncCmd) lRead.mCmds.get(7);
        assertEquals(PARSERENUM.SyncCmd.Add, lAd.Cmd);
        assertEquals("text/x-vcard", lAd.EncodingType);
        assertArrayEquals(lAdd.Items[0].Data, lAd.Items[0].Data);

        TSyncCmd lRe = (TSyncCmd) lRead.mCmds.get(8);
        assertEquals(PARSERENUM.SyncCmd.Replace, lRe.Cmd);
        assertTrue(lRe.Items[0].Truncated);
        assertEquals(100, lRe.Size);
        assertEquals(40, lRe.Offset);
        assertEquals("18", lRe.Items[0].Target.LocUri);

        TSyncCmd lDe = (TSyncCmd) lRead.mCmds.get(9);
        assertEquals(PARSERENUM.SyncCmd.Delete, lDe.Cmd);
        assertTrue(lDe.SoftDelete);
        assertEquals("luid-3", lDe.Items[0].Source.LocUri);
        assertEquals("endSync", lRead.mCmds.get(10));

        TMap lM = (TMap) lRead.mCmds.get(11);
        assertEquals("luid-4", lM.Items[0].Source.LocUri);
        assertEquals("19", lM.Items[0].Target.LocUri);
    }

    @Test
    public void aCommandPastTheMaximumIsTakenBackAndSplit() throws Exception {
        BSyncMLWriter lWriter = new BSyncMLWriter(1000);
        lWriter.startMessage(header(), false);
        TStartSync lSync = new TStartSync();
        lSync.CmdId = 1;
        lSync.Target = loc("./Address");
        lWriter.startSync(lSync);
        int lSize = lWriter.getSize();
        byte[] lData = new byte[3000];
        for (int i = 0; i < lData.length; i++) {
            lData[i] = (byte) i;
        }
        TSyncCmd lCmd = new TSyncCmd(PARSERENUM.SyncCmd.Replace);
        lCmd.CmdId = 2;
        lCmd.Items = new TItem[] { new TItem() };
        lCmd.Items[0].Source = loc("luid-1");
        lCmd.Items[0].Data = lData;
        int lFree;
        try {
            lWriter.replace(lCmd);
            fail("a 3000 byte item fits a 1000 byte message");
            return;
        } catch (SyncParserException e) {
            assertEquals(SyncParserException.MESSAGE_FULL, e.getExceptionType());
            lFree = e.getIntParameter();
        }
        assertEquals(lSize, lWriter.getSize());
        assertTrue(lFree > 0 && lFree < 1000);

        // the engine's split (BSyncEngine.fillTruncatedItem): the first bytes now, marked MoreData
        TSyncCmd lChunk = new TSyncCmd(PARSERENUM.SyncCmd.Replace);
        lChunk.CmdId = 2;
        lChunk.Size = lData.length;
        lChunk.Items = new TItem[] { new TItem() };
        lChunk.Items[0].Source = loc("luid-1");
        lChunk.Items[0].Truncated = true;
        lChunk.Items[0].Data = java.util.Arrays.copyOf(lData, lFree);
        lWriter.replace(lChunk);
        lWriter.endSync();
        lWriter.endMessage(false);
        assertTrue(lWriter.getData().length <= 1000);

        Recorder lRead = read(lWriter);
        assertFalse(lRead.mFinal);
        TSyncCmd lGot = (TSyncCmd) lRead.mCmds.get(2);
        assertTrue(lGot.Items[0].Truncated);
        assertEquals(3000, lGot.Size);
        assertArrayEquals(lChunk.Items[0].Data, lGot.Items[0].Data);
    }

    @Test(timeout = 20000)
    public void aMessageCutInsideAStringFailsTheRead() throws Exception {
        BSyncMLWriter lWriter = new BSyncMLWriter(10000);
        lWriter.startMessage(header(), false);
        lWriter.endMessage(true);
        byte[] lData = lWriter.getData();
        BSyncMLReader lReader = new BSyncMLReader(new Recorder());
        // the data ends within the login
        lReader.setData(lData, new String(lData, "ISO-8859-1").indexOf("alice") + 2);
        try {
            lReader.processData();
            fail("a message cut inside a string is read");
        } catch (IOException e) {
            // the read stops at the end of the data
        }
    }

    @Test
    public void attributeValuesOfTokensReferencesAndOpaqueAreReadWhole() throws Exception {
        byte[] lDoc = new byte[] { 0x03, (byte) 0xA4, 0x01, 0x6A, 0x02, 'v', 0,
            (byte) 0xED,
            0x05, (byte) 0x85, 0x03, 'a', 0,                      // value token, then "a"
            0x06, (byte) 0x83, 0,                                  // string table reference to "v"
            0x07, (byte) 0x80, 0x05, (byte) 0xC3, 0x02, 'x', 'y', 0x41, 'z', 0, // EXT_T, OPAQUE, EXT_I
            0x01, 0x03, 'd', 'o', 'n', 'e', 0, 0x01 };
        final Hashtable[] lAttrs = new Hashtable[1];
        final StringBuffer lText = new StringBuffer();
        new WbXmlParser(new IWbXmlEvent() {
            public TOutputStream startElement(int a_Ext, boolean a_RootExt, int a_Id, Hashtable a_Attributes) {
                lAttrs[0] = a_Attributes;
                return null;
            }
            public void endElement(int a_Ext, int a_Id) { }
            public boolean dataElement(String a_Data) { lText.append(a_Data); return false; }
            public void dataElement(byte[] a_Data) { }
            public void dataElement(byte[] a_Data, int a_Size) { }
        }, SYNCMLENUM.SyncMLExtension).parseBuffer(lDoc, lDoc.length);
        assertEquals(3, lAttrs[0].size());
        assertEquals("a", ((WbXmlParser.Attribute) lAttrs[0].get(5)).value);
        assertEquals("v", ((WbXmlParser.Attribute) lAttrs[0].get(6)).value);
        assertEquals("done", lText.toString());
    }

    @Test(timeout = 20000)
    public void aMessageCutInsideStreamedItemDataHandsOverThePartItHas() throws Exception {
        BSyncMLWriter lWriter = new BSyncMLWriter(10000);
        lWriter.startMessage(header(), false);
        TStartSync lSync = new TStartSync();
        lSync.CmdId = 1;
        lSync.Target = loc("./Address");
        lWriter.startSync(lSync);
        TSyncCmd lCmd = new TSyncCmd(PARSERENUM.SyncCmd.Replace);
        lCmd.CmdId = 2;
        lCmd.Items = new TItem[] { new TItem() };
        lCmd.Items[0].Source = loc("luid-1");
        lCmd.Items[0].Data = new byte[3000];
        java.util.Arrays.fill(lCmd.Items[0].Data, (byte) 'q');
        lWriter.replace(lCmd);
        lWriter.endSync();
        lWriter.endMessage(true);
        byte[] lData = lWriter.getData();
        TOutputStream lOut = new TOutputStream();
        lOut.outputStream = new ByteArrayOutputStream();
        lOut.totalSize = 3000;
        BSyncMLReader lReader = new BSyncMLReader(new Recorder());
        lReader.setOutputStream(lOut);
        // the data ends 1000 bytes into the item data, as a larger receive buffer holds it
        lReader.setData(lData, new String(lData, "ISO-8859-1").indexOf("qqq") + 1000);
        lReader.processData();
        assertEquals(1000, ((ByteArrayOutputStream) lOut.outputStream).size());
    }

    @Test
    public void aStatusWritesItsDataBeforeItsItems() throws Exception {
        BSyncMLWriter lWriter = new BSyncMLWriter(10000);
        lWriter.startMessage(header(), false);
        TStatus lStatus = new TStatus();
        lStatus.CmdId = 1;
        lStatus.CmdRef = 2;
        lStatus.Cmd = PARSERENUM.SyncCmd.Get;
        lStatus.RetCode = 213;
        lStatus.Items = new TItem[] { new TItem() };
        lStatus.Items[0].Target = loc("./devinf12");
        lWriter.status(lStatus);
        lWriter.endMessage(true);
        String lText = new String(lWriter.getData(), "ISO-8859-1");
        assertTrue(lText.indexOf("213") < lText.indexOf("./devinf12"));
    }
}
