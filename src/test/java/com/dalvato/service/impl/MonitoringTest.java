/*
 * Drives the phone-monitoring components inside a ServiceHost under Robolectric and checks that
 * platform events reach this test, which registers itself as a listener on the share objects those
 * components publish. Every callback appends a short text to mEvents. next() waits for the oldest
 * entry and removes it, so each assertion consumes events strictly in the order they arrived.
 * Broadcasts that the components send out themselves are checked through mHost.awaitSent instead.
 * A new host is built before each test and stopped after it.
 */
package com.dalvato.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.dalvato.contact.ContactHandle;
import com.dalvato.service.ServiceHost;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Phone monitoring. The network, battery, screen, call and SIM events reach the
 * listeners registered on the share objects the components publish.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest implements NetworkManager.NetworkEventListener, BatteryExManager.BatteryEventListener,
        ScreenSaverManager.ScreenSaverEventListener, PhoneCallManager.IPhoneCallStateEventListener,
        BSmsObserver.ISmsEventListener {

    /**
     * A copy-on-write list lets listener callbacks append while the test thread reads and removes,
     * without extra locking. It is used as a FIFO queue: next() always takes index 0.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    /**
     * Created in setUp and stopped in tearDown, so each test gets its own host.
     */
    private ServiceHost mHost;

    /**
     * Each callback records a fixed text, plus the number for call events, so the tests can
     * compare plain strings.
     */
    @Override public void networkConnected() { mEvents.add("connected"); }
    @Override public void networkDisConnected() { mEvents.add("disconnected"); }
    @Override public void networkSwitch() { mEvents.add("switch"); }
    @Override public void batteryLevelBad() { mEvents.add("battery bad"); }
    @Override public void batteryLevelGood() { mEvents.add("battery good"); }
    @Override public void sleep() { mEvents.add("sleep"); }
    @Override public void awake() { mEvents.add("awake"); }
    @Override public void outgoingCallAccepted(String a_Number, ContactHandle a_Contact) { mEvents.add("outgoing accepted " + a_Number); }
    @Override public void incomingCallAccepted(String a_Number, ContactHandle a_Contact) { mEvents.add("incoming accepted " + a_Number); }
    @Override public void newIncomingCall(String a_Number, ContactHandle a_Contact) { mEvents.add("ringing " + a_Number); }
    @Override public void hangupCall(String a_Number, ContactHandle a_Contact) { mEvents.add("hang up " + a_Number); }
    @Override public void newOutgoingCall(String a_Number, ContactHandle a_Contact) { mEvents.add("dialling " + a_Number); }
    /**
     * List.add always returns true here, so every SMS is reported back as handled.
     */
    @Override public boolean handleSms(String a_Message) { return mEvents.add("sms " + a_Message); }

    @Before
    public void setUp() {
        // Components are later looked up on this host by name through component(...).
        mHost = new ServiceHost();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** Waits for the next event a listener got and returns it. */
    private String next() {
        // Polls until some listener has recorded an event, giving up after 10000.
        mHost.await(() -> !mEvents.isEmpty(), 10000);
        // Returns null after a timeout instead of throwing, so the caller's assertEquals fails and
        // shows the missing event.
        return mEvents.isEmpty() ? null : mEvents.remove(0);
    }

    /** Listens where the reachability probe connects (127.0.0.1:80), once no other run holds the port. */
    private static ServerSocket listenOn80() throws Exception {
        // Retries while another run holds the port. At most 3001 attempts with a 200 ms pause
        // between them, so about ten minutes in all before the last BindException is rethrown.
        for (int i = 0;; i++) {
            try {
                // Binds to loopback only, with a backlog of 50.
                return new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
            } catch (BindException e) {
                if (i == 3000) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @Test
    public void networkAndSimStateReachTheirListeners() throws Exception {
        NetworkManager.INetworkEventRegister lNetwork =
                (NetworkManager.INetworkEventRegister) mHost.component("NetworkManager").getShareObject();
        // Registers before the first broadcast, so the initial connected event is not missed.
        lNetwork.registerNetworkEvent(this);
        ConnectivityManager lConnectivity = (ConnectivityManager) mHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo lMobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // The shadow must report the mobile network as active before the broadcast, so that a
        // listener reading the connectivity service sees the same state as the intent extra.
        shadowOf(lConnectivity).setActiveNetworkInfo(lMobile);
        mHost.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", lMobile));
        assertEquals("connected", next());
        // PhoneStateManager, also a listener, announces the mobile data network
        assertTrue(mHost.awaitSent(PhoneStateManager.ACTION_3G_NETWORK_ACTIVATED, 1, 5000) != null);

        // While this socket listens, the loopback probe succeeds. Closing it at the end of the try
        // block makes the next probe fail, which the disconnected assertion relies on.
        try (ServerSocket lHostUp = listenOn80()) {
            assertTrue(lNetwork.isConnectedReached());
            // A manual reachability check reports the result to listeners again, so "connected"
            // arrives a second time.
            lNetwork.checkNetworkReachability();
            assertEquals("connected", next());
        }
        assertFalse(lNetwork.isConnectedReached());
        lNetwork.checkNetworkReachability();
        assertEquals("disconnected", next());

        TelephonyManager lTelephony = (TelephonyManager) mHost.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM state, serial and operator are set on the shadow before SIM_STATE_CHANGED is
        // broadcast, so the components read ready values when they handle it.
        shadowOf(lTelephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(lTelephony).setSimSerialNumber("8944000000000000001");
        shadowOf(lTelephony).setSimOperator("23430");
        mHost.app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        // The serial set above comes back in the "sim_id" extra of the broadcast that the
        // components send.
        assertEquals("8944000000000000001",
                mHost.awaitSent(PhoneStateManager.ACTION_VOX_SIM_STATE_CHANGED, 1, 5000).getStringExtra("sim_id"));
        // The default of true makes the assertion fail if the extra is missing, so only an
        // explicit false passes.
        assertFalse(mHost.awaitSent(PhoneStateManager.ACTION_SIM_READY_RESULT, 1, 5000).getBooleanExtra("simswap", true));
        // Asks for the operator code. The answer comes back as a broadcast rather than a return
        // value.
        PhoneStateManager.getSimMccMnc(mHost.app);
        assertEquals("23430", mHost.awaitSent("uk.co.ee.clonephone.service.impl.PhoneStateManager.mccmncresult", 1, 5000)
                .getStringExtra("simMccMnc"));
    }

    /**
     * Builds a battery broadcast with a scale of 100, so a_Level reads directly as a percentage.
     * A_Plugged of 0 means not on a charger.
     */
    private static Intent battery(int a_Level, int a_Plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, a_Level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, a_Plugged);
    }

    /**
     * Registers this test on four components before any event is sent, then walks battery, screen,
     * call and SMS events and expects exactly one callback for each step.
     */
    @Test
    public void batteryScreenCallsAndSmsReachTheirListeners() {
        ((BatteryExManager.IBatteryExEventRegister) mHost.component("BatteryExManager").getShareObject())
                .registerBatteryEventListener(this);
        ((ScreenSaverManager.IScreenSaverEventRegister) mHost.component("ScreenSaverManager").getShareObject())
                .registerScreenSaverEventListener(this);
        ((PhoneCallManager.IPhoneCallEventRegister) mHost.component("PhoneCallManager").getShareObject())
                .registerCallStateEventListener(this);
        ((BSmsObserver.SmsObserverShareObject) mHost.component("SmsObserver").getShareObject()).registerSmsEventListener(this);

        // LevelBad 15, LevelGood 30 (servicefactory.xml); on the charger the level is always good
        mHost.app.sendBroadcast(battery(10, 0));
        // A level of 10, below the bad threshold of 15 and not plugged in, gives "battery bad".
        assertEquals("battery bad", next());
        assertTrue(BatteryExManager.isBatteryLevelBad());
        // The same level of 10 on an AC charger counts as good.
        mHost.app.sendBroadcast(battery(10, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals("battery good", next());
        // between the two levels nothing is reported
        mHost.app.sendBroadcast(battery(20, 0));
        // Lets the broadcast be handled for 300 so the empty check below is meaningful. A level of
        // 20 is above 15 and below 30, so neither callback may fire.
        mHost.idle(300);
        assertTrue(mEvents.isEmpty());
        mHost.app.sendBroadcast(battery(80, 0));
        // At a level of 80, above 30, "battery good" is reported again even though the last report
        // was already good.
        assertEquals("battery good", next());
        assertFalse(BatteryExManager.isBatteryLevelBad());

        mHost.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("sleep", next());
        mHost.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals("awake", next());

        TelephonyManager lTelephony = (TelephonyManager) mHost.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the call state on the shadow is enough to reach the call listener. No broadcast
        // is needed for the ringing, offhook and idle transitions.
        shadowOf(lTelephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0612345678");
        assertEquals("ringing 0612345678", next());
        shadowOf(lTelephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0612345678");
        // OFFHOOK right after RINGING is reported as an incoming call being accepted.
        assertEquals("incoming accepted 0612345678", next());
        shadowOf(lTelephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "0612345678");
        assertEquals("hang up 0612345678", next());
        // The outgoing number is delivered only in this broadcast.
        mHost.app.sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra(Intent.EXTRA_PHONE_NUMBER, "0698765432"));
        assertEquals("dialling 0698765432", next());
        // OFFHOOK with an empty number after dialling is reported as the outgoing call accepted,
        // with the number remembered from the NEW_OUTGOING_CALL broadcast.
        shadowOf(lTelephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        assertEquals("outgoing accepted 0698765432", next());

        // an SMS-DELIVER from +447700900001 reading "hello"
        String lHex = "00" + "04" + "0C91447700090010" + "0000" + "21010101000000" + "05E8329BFD06";
        // Two hex digits per byte, so the array is half the string's length.
        byte[] lPdu = new byte[lHex.length() / 2];
        for (int i = 0; i < lPdu.length; i++) {
            // Each pair is parsed base 16 and then narrowed to a byte. Values above 127 wrap to
            // negative bytes, which the PDU bytes rely on.
            lPdu[i] = (byte) Integer.parseInt(lHex.substring(2 * i, 2 * i + 2), 16);
        }
        // The intent carries "pdus" as an array of byte arrays, plus the "format" extra, which is
        // the shape the platform gives SMS_RECEIVED intents.
        mHost.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {lPdu}).putExtra("format", "3gpp"));
        assertEquals("sms hello", next());
    }
}
