package com.dalvato.service.request;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dalvato.app.service.BackupService;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.sync.VoxAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.account.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class RequestJobsTest {

    private ServiceController<BackupService> mService;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mService = RequestTestSupport.startService();
    }

    @After
    public void tearDown() {
        RequestTestSupport.stop();
    }

    @Test
    public void userStatusIsStoredInTheAccount() throws Exception {
        AccountServer.addAccount("ann@example.com", "secret123", "ann@example.com", "447700900001");
        RequestTestSupport.Responses lResponses = new RequestTestSupport.Responses();
        new BPhoneBackupRequestHelper(mContext, lResponses).getUserStatus("ann@example.com", "secret123");
        IResponse lResponse = lResponses.await(1);
        assertEquals(0, lResponse.getStatus());
        VoxAccount lAccount = VoxAccount.getVoxAccount(mContext);
        assertEquals(101, lAccount.getUserClass());
        assertEquals("447700900001", lAccount.getMsisdn());
    }
}
