package com.dalvato.clonephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dalvato.service.sync.VoxAccount;
import com.dalvato.start.AppStart;

import stubs.account.AccountServer;
import stubs.syncml.SyncMLServer;
import uk.co.ee.clonephone.R;
import com.dalvato.tools.PreferencesManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests of the screens share: the phone and the host of AppStart (SIM, mobile data, the
 * app's services and time), a registered user, and the screens the app starts with their answers.
 */
final class Host {

	/** A screen the app started while a test let it run, not yet looked at */
	private static Intent sStarted;

	private Host() {
	}

	/** Lets the app run for a_Ms of its time, keeping the first screen it starts. */
	static void run(long a_Ms) throws Exception {
		// settle runs the app for a_Ms and gives the intent of a screen it started, or null, which
		// next treats as no screen started.
		Intent lIntent = AppStart.settle(app(), a_Ms);
		if (Boolean.getBoolean("applog")) {
			System.out.println("[host] started " + lIntent + " " + (lIntent != null ? lIntent.getExtras() : null));
		}
		// Only the first screen is kept; one started during a later wait is dropped while an
		// earlier one waits to be read by next.
		if (sStarted == null) {
			sStarted = lIntent;
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets the app run until the condition holds, for at most a_Ms of its time; tells whether it held. */
	static boolean until(java.util.concurrent.Callable<Boolean> a_Condition, long a_Ms) throws Exception {
		// Checks every 50 ms of app time: with a_Ms of 20000 that is up to 400 runs, and the
		// condition is checked once more after the last.
		for (long lTime = 0; lTime < a_Ms; lTime += 50) {
			if (a_Condition.call()) {
				return true;
			}
			run(50);
		}
		return a_Condition.call();
	}

	/** Whether the view of the screen is enabled. */
	static java.util.concurrent.Callable<Boolean> enabled(final Activity a_Activity, final int a_Id) {
		return new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return a_Activity.findViewById(a_Id).isEnabled();
			}
		};
	}

	/** Whether the view of the screen is visible. */
	static java.util.concurrent.Callable<Boolean> shown(final Activity a_Activity, final int a_Id) {
		return new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return a_Activity.findViewById(a_Id).getVisibility() == android.view.View.VISIBLE;
			}
		};
	}

	/** A phone of the operator on mobile data. */
	static void phone() throws Exception {
		sStarted = null;
		// A new process of the app: the request manager of an earlier test's service is gone
		new com.dalvato.service.request.core.RequestProvider().setRequestManager(null);
		// The system property applog turns on the app's debug flag and sends Robolectric's log to
		// standard output.
		if (Boolean.getBoolean("applog")) {
			com.dalvato.app.BAppConfig.DEBUG = true;
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		AppStart.setUpDevice(app());
	}

	/** The phone and fresh server stand-ins that know no account yet. */
	static void servers() throws Exception {
		phone();
		AccountServer.stop();
		SyncMLServer.reset();
		AppStart.startServers();
	}

	/**
	 * The end of a test: the servers go away and the app's requests still under way end while its
	 * process is there, so that none of them lands in the next test's app.
	 */
	static void done() throws Exception {
		AccountServer.stop();
		SyncMLServer.reset();
		// A pause in real time, not only app time, gives requests on other threads the wall time
		// to end before run delivers their results.
		Thread.sleep(500);
		run(500);
	}

	/** The phone joins a Wi-Fi network. */
	static void wifi() {
		android.net.ConnectivityManager lConnectivity = (android.net.ConnectivityManager) app().getSystemService(
				android.content.Context.CONNECTIVITY_SERVICE);
		// Replaces the active network with a connected Wi-Fi network.
		org.robolectric.Shadows.shadowOf(lConnectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED));
	}

	/** A user registered on this phone and on both servers, with the given plan. */
	static VoxAccount user(int a_Plan) throws Exception {
		// servers already calls phone, and registered calls it again, which clears sStarted once
		// more before the service starts.
		servers();
		AccountServer.addAccount("user@example.com", "abcd1234", "user@example.com", AppStart.LINE);
		// The server's plan matches the one registered stores on the phone, so a start sees a plan
		// change only when a test alters one side.
		AccountServer.setCos("user@example.com", a_Plan);
		SyncMLServer.addUser("user@example.com", "abcd1234");
		return registered(a_Plan);
	}

	/** Types the text into the field. */
	static void type(Activity a_Activity, int a_Id, String a_Text) {
		((android.widget.TextView) a_Activity.findViewById(a_Id)).setText(a_Text);
	}

	/** The app's service runs, as the screens before the one a test starts from left it. */
	static void service() throws Exception {
		// Started directly because the tests skip the screens that start it; the 1000 ms run lets
		// it come up.
		app().startService(new Intent(app(), com.dalvato.app.service.BackupService.class));
		run(1000);
	}

	/** A registered user of the given plan (101, 102 or 103), as a log-in in an earlier run of the app leaves it. */
	static VoxAccount registered(int a_Plan) throws Exception {
		phone();
		service();
		VoxAccount lAccount = VoxAccount.getVoxAccount(app());
		lAccount.setMsisdn(AppStart.LINE);
		lAccount.setCredentials("user@example.com", "abcd1234");
		// The current plan is kept in the Settings preferences under userClassCurrent.
		PreferencesManager.setInt(app(), "Settings", "userClassCurrent", a_Plan);
		return lAccount;
	}

	/** First use of the app on this phone by the user of its line: the log-in, filled in and sent. */
	static com.dalvato.clonephone.firstuse.ui.LoginWizard logIn(String a_Password) throws Exception {
		// Each screen is created from the intent of the one before, in the order the app starts
		// them: splash, sequencer, log-in.
		open(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
		follow(com.dalvato.activity_ex.FactorySequencerActivity.class,
				next(com.dalvato.activity_ex.FactorySequencerActivity.class, 30000));
		com.dalvato.clonephone.firstuse.ui.LoginWizard lLogin = follow(com.dalvato.clonephone.firstuse.ui.LoginWizard.class,
				next(com.dalvato.clonephone.firstuse.ui.LoginWizard.class));
		type(lLogin, R.id.account_username, "user@example.com");
		type(lLogin, R.id.account_password, a_Password);
		click(lLogin, R.id.btn_login);
		return lLogin;
	}

	/** The user starts the app from the launcher and reaches the main screen. */
	static MainActivity main() throws Exception {
		open(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
		return follow(MainActivity.class, next(MainActivity.class, 30000));
	}

	/** Creates the screen the intent names (or resolves) and lets the app run. */
	static <T extends Activity> T open(Class<T> a_Class, Intent a_Intent) throws Exception {
		// setClass makes the intent explicit, so an ACTION_MAIN intent creates exactly a_Class;
		// setup takes the screen through create, start and resume.
		T lActivity = Robolectric.buildActivity(a_Class, a_Intent.setClass(app(), a_Class)).setup().get();
		run(1000);
		return lActivity;
	}

	/** The next screen the app starts within a_Ms of its time, which must be of the given class. */
	static Intent next(Class<? extends Activity> a_Class, long a_Ms) throws Exception {
		// A screen caught by an earlier run is returned first, and only otherwise does the app run
		// for up to a_Ms; clearing sStarted means each screen is read once.
		Intent lIntent = (sStarted != null) ? sStarted : AppStart.settle(app(), a_Ms);
		sStarted = null;
		assertNotNull("no screen started, " + a_Class.getSimpleName() + " expected", lIntent);
		// Implicit intents are matched through the package manager, so a screen started by action
		// is still checked against the expected class.
		assertEquals(a_Class.getName(), resolve(lIntent).getComponent().getClassName());
		return lIntent;
	}

	/** The next screen the app asks for, of another app (the system's settings...), by its action. */
	static Intent next(String a_Action) throws Exception {
		// Like the class version, but the screen belongs to another app, so only its action is
		// compared, after up to 5000 ms.
		Intent lIntent = (sStarted != null) ? sStarted : AppStart.settle(app(), 5000);
		sStarted = null;
		assertNotNull("no screen started, " + a_Action + " expected", lIntent);
		assertEquals(a_Action, lIntent.getAction());
		return lIntent;
	}

	/** The intent with the screen that handles it. */
	private static Intent resolve(Intent a_Intent) {
		// An explicit intent already names its screen.
		if (a_Intent.getComponent() != null) {
			return a_Intent;
		}
		ResolveInfo lInfo = app().getPackageManager().resolveActivity(a_Intent, 0);
		assertNotNull("no screen handles " + a_Intent, lInfo);
		// A copy is returned, so the intent the app started keeps no component set here.
		return new Intent(a_Intent).setClassName(lInfo.activityInfo.packageName, lInfo.activityInfo.name);
	}

	static Intent next(Class<? extends Activity> a_Class) throws Exception {
		// Five seconds of app time, for screens expected soon after a step.
		return next(a_Class, 5000);
	}

	/** Creates the started screen. */
	static <T extends Activity> T follow(Class<T> a_Class, Intent a_Started) throws Exception {
		// Resolving first lets an implicit intent create the screen that handles it.
		T lActivity = Robolectric.buildActivity(a_Class, resolve(a_Started)).setup().get();
		run(1000);
		return lActivity;
	}

	/** The started screen answers its caller. */
	static void answer(Activity a_Caller, Intent a_Started, int a_Result, Intent a_Data) throws Exception {
		// receiveResult matches the started intent to the request the caller made and delivers the
		// result to it; the run lets the caller act on it.
		shadowOf(a_Caller).receiveResult(a_Started, a_Result, a_Data);
		run(1000);
	}

	/** The answer the screen gave as it finished. */
	static int result(Activity a_Activity) {
		return shadowOf(a_Activity).getResultCode();
	}

	static Intent resultData(Activity a_Activity) {
		return shadowOf(a_Activity).getResultIntent();
	}

	/** The finger sweeps the screen from right to left. */
	static void swipeLeft(Activity a_Activity) throws Exception {
		long lTime = android.os.SystemClock.uptimeMillis();
		// Three touch points 50 ms apart at height 400: down at x 600, move at 350, up at 100, a
		// sweep of 500 px to the left.
		float[] lX = { 600, 350, 100 };
		int[] lAction = { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++) {
			a_Activity.dispatchTouchEvent(android.view.MotionEvent.obtain(lTime, lTime + i * 50, lAction[i], lX[i], 400, 0));
		}
		run(500);
	}

	static void click(Activity a_Activity, int a_Id) throws Exception {
		a_Activity.findViewById(a_Id).performClick();
		// Each click gives the app 500 ms to react, so a screen it starts is caught in sStarted.
		run(500);
	}
}
