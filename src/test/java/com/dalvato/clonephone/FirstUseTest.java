package com.dalvato.clonephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalvato.activity_ex.FactorySequencerActivity;
import com.dalvato.app.widget.PopupActivity;
import com.dalvato.clonephone.firstuse.ui.LoginWizard;
import com.dalvato.clonephone.firstuse.ui.SignUpWizard;
import com.dalvato.service.sync.VoxAccount;
import com.dalvato.start.AppStart;
import com.dalvato.clonephone.firstuse.ui.WelcomeWizard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import stubs.account.AccountServer;
import uk.co.ee.clonephone.R;

/** First use: the start checks, sign-up, log-in and the account states. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FirstUseTest {

	@After
	public void tearDown() throws Exception {
		Host.done();
	}

	/** A new phone of the operator signs up; a wrong field is refused with its message. */
	@Test
	public void signUp() throws Exception {
		Host.servers();
		SplashScreen lSplash = Host.open(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
		// The first screen after the splash is the sequencer at position 0; 30000 ms of app time
		// leaves room for the start checks.
		Intent lSequence = Host.next(FactorySequencerActivity.class, 30000);
		assertEquals(0, lSequence.getIntExtra(FactorySequencerActivity.PARAM_POSITION, -1));
		FactorySequencerActivity lSequencer = Host.follow(FactorySequencerActivity.class, lSequence);
		Intent lSignUpStarted = Host.next(SignUpWizard.class);
		SignUpWizard lSignUp = Host.follow(SignUpWizard.class, lSignUpStarted);
		// On an empty form the sign-up button is disabled.
		assertFalse(lSignUp.findViewById(R.id.btn_signup).isEnabled());
		Host.type(lSignUp, R.id.account_username, "07700900123");
		// An address with no domain ending, refused below with the invalid-email toast while the
		// screen stays open.
		Host.type(lSignUp, R.id.account_email, "someone@example");
		Host.type(lSignUp, R.id.account_password, "abcd1234");
		Host.type(lSignUp, R.id.account_password_conf, "abcd1234");
		lSignUp.findViewById(R.id.tc_validation).performClick();
		Host.click(lSignUp, R.id.btn_signup);
		assertEquals(lSignUp.getString(R.string.error_email_not_valid), ShadowToast.getTextOfLatestToast());
		assertFalse(lSignUp.isFinishing());
		Host.type(lSignUp, R.id.account_email, "someone@example.com");
		Host.click(lSignUp, R.id.btn_signup);
		Host.run(3000);
		assertNotNull(AccountServer.account("someone@example.com"));
		assertTrue(lSignUp.isFinishing());
		// The sequencer moves on only once it receives the sign-up result, which is delivered here
		// by hand; the welcome screen follows.
		Host.answer(lSequencer, lSignUpStarted, Host.result(lSignUp), Host.resultData(lSignUp));
		Host.next(WelcomeWizard.class);
	}

	/** A SIM of another operator is not eligible. */
	@Test
	public void foreignSim() throws Exception {
		Host.servers();
		// Sets a SIM operator code other than the app's own, which the start checks send to the
		// ineligible screen.
		org.robolectric.Shadows.shadowOf((android.telephony.TelephonyManager) Host.app().getSystemService(
				android.content.Context.TELEPHONY_SERVICE)).setSimOperator("20801");
		Host.open(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
		Host.next(InelligibleUserActivity.class, 30000);
	}

	/** The phone's line has an account: the user logs in (a wrong password is refused) and reaches the main screen. */
	@Test
	public void logIn() throws Exception {
		Host.servers();
		AccountServer.addAccount("user@example.com", "abcd1234", "user@example.com", AppStart.LINE);
		// The first try uses a wrong password, and the run below lets the server refuse it.
		LoginWizard lLogin = Host.logIn("wrong123");
		Host.run(3000);
		assertEquals(lLogin.getString(R.string.error_password_incorrect), ShadowToast.getTextOfLatestToast());
		Host.type(lLogin, R.id.account_password, "abcd1234");
		Host.click(lLogin, R.id.btn_login);
		// With the right password the main screen opens, asking for the occupied space, and the
		// account now holds credentials.
		assertEquals(MainActivity.ACTION_RETRIEVE_OCCUPIED_SPACE, Host.next(MainActivity.class, 10000).getAction());
		assertTrue(VoxAccount.getVoxAccount(lLogin).containsCredentials());
	}

	/** A registered user's start reaches the main screen, or the screen of the account's state or plan change. */
	@Test
	public void registeredUser() throws Exception {
		// An ACTIVE account whose plan is unchanged (101 before and after) reaches the main
		// screen.
		assertEquals(MainActivity.ACTION_RETRIEVE_OCCUPIED_SPACE, launch("ACTIVE", 101, 101, MainActivity.class).getAction());
	}

	@Test
	public void terminatedAccount() throws Exception {
		launch("TERMINATED", 101, 101, LeaveActivity.class);
	}

	@Test
	public void blockedAccount() throws Exception {
		assertEquals(Host.app().getString(R.string.popup_user_deactivated), launch("BLOCKED_ACCOUNT", 101, 101,
				PopupActivity.class).getStringExtra(PopupActivity.INTENT_TEXT_STR));
	}

	@Test
	public void ineligibleAccount() throws Exception {
		launch("INELIGIBLE", 101, 101, InelligibleUserActivity.class);
	}

	@Test
	public void planUpgrade() throws Exception {
		// A plan on the server higher than the stored one opens the welcome wizard flagged as an
		// upgrade; planDowngrade swaps the two and expects DownGradeActivity.
		assertTrue(launch("ACTIVE", 101, 102, WelcomeWizard.class).getBooleanExtra("upgrade", false));
	}

	@Test
	public void planDowngrade() throws Exception {
		launch("ACTIVE", 102, 101, DownGradeActivity.class);
	}

	/** Starts the app for a registered user whose account on the server is in the given state and plan. */
	private static Intent launch(String a_Status, int a_OldPlan, int a_Plan, Class<? extends android.app.Activity> a_Screen)
			throws Exception {
		// Host.user gives the server and the userClassCurrent preference a_Plan. The account's own
		// user class is then set to a_OldPlan and saved, so the two differ only in the upgrade and
		// downgrade cases.
		VoxAccount lAccount = Host.user(a_Plan);
		// The status is set on the server's record of the account, which the app reads on start.
		AccountServer.account("user@example.com").userStatus = a_Status;
		lAccount.setUserClass(a_OldPlan);
		lAccount.save();
		Host.open(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
		return Host.next(a_Screen, 30000);
	}
}
