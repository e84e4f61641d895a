package com.dalvato.service.request;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalvato.app.service.BackupService;
import com.dalvato.service.request.connector.IResponse;
import com.dalvato.service.request.core.BAbstractRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import stubs.account.AccountServer;

/** Shared set-up of the request tests: the app's service with its components, the account server stand-in. */
final class RequestTestSupport {

    private RequestTestSupport() {
    }

    /** Starts the stand-in and the app's service (which creates RequestManager and the other components). */
    static ServiceController<BackupService> startService() throws Exception {
        AccountServer.start();
        return Robolectric.buildService(BackupService.class).create();
    }

    /** Stops the stand-in. The service is left to the next test's new application, not destroyed. */
    static void stop() {
        AccountServer.stop();
    }

    /** Lets the main looper and the request threads run until a_Done holds (at most 20 s). */
    static void await(BooleanSupplier a_Done) throws InterruptedException {
        for (int i = 0; i < 1000 && !a_Done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects the responses a request helper hands back. */
    static final class Responses implements BAbstractRequestHelper.IResponseReceiver {
        final List<IResponse> mList = new ArrayList<IResponse>();

        @Override
        public void onResponseReceived(IResponse a_Response) {
            mList.add(a_Response);
        }

        IResponse await(int a_Count) throws InterruptedException {
            RequestTestSupport.await(() -> mList.size() >= a_Count);
            return mList.get(a_Count - 1);
        }
    }
}
