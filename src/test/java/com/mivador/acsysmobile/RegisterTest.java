package com.mivador.acsysmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.mivador.acsysmobile.utils.AppContext;
import com.mivador.acsysmobile.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register the phone with the server, then set the app password and go on to login. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * start() stores the server URL in this test's fresh preferences and sets TestServer.IMEI. The
	 * next line replaces that IMEI with one used only by these tests.
	 */
	@Before
	public void setUp() throws Exception {
		TestServer.start();
		TestServer.setImei("356938035640005");
	}

	/**
	 * Each call builds a new RegisterMainActivity. The single idle runs the click's main-thread
	 * work, such as a validation toast, but does not wait for a server answer.
	 */
	private RegisterMainActivity submit(String address, String key, String pin) {
		RegisterMainActivity a = Robolectric.buildActivity(RegisterMainActivity.class).setup().get();
		((EditText) a.findViewById(R.id.rm_et_address)).setText(address);
		((EditText) a.findViewById(R.id.rm_et_key)).setText(key);
		((EditText) a.findViewById(R.id.rm_et_password)).setText(pin);
		a.findViewById(R.id.rm_tv_register).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Sleeps before each idle, up to 100 times, so a server answer posted to the main looper can
	 * start the next screen. Returns null if none was started.
	 */
	private static Intent awaitStarted(Activity a) throws InterruptedException {
		for (int i = 0; i < 100 && shadowOf(a).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void goodInputStoresRegistrationAndOpensSetPassword() throws Exception {
		// The server accepts K10002 with PIN 5678. The stored gateway, server id and GPS flag come
		// from its answer; the key and PIN come from the form.
		RegisterMainActivity a = submit(TestServer.SERVER_ID, "K10002", "5678");
		Intent next = awaitStarted(a);
		assertEquals(SetPasswordActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertEquals("+15550100200", AppContext.getGateway());
		assertEquals("ACS001", AppContext.getServerId());
		assertEquals("K10002", AppContext.getKeySerialNumber());
		assertEquals("5678", AppContext.getPIN());
		assertFalse(AppContext.getUseGps());
	}

	@Test
	public void emptyFieldShowsHintAndSendsNothing() {
		// Each row blanks exactly one field, and hints lists the expected toast for each row in
		// the same order.
		String[][] cases = { { "", "K10001", "1234" }, { "ACS001", "", "1234" }, { "ACS001", "K10001", "" } };
		int[] hints = { R.string.hint_input_address, R.string.hint_input_keynum, R.string.hint_input_pincode };
		for (int i = 0; i < cases.length; i++) {
			RegisterMainActivity a = submit(cases[i][0], cases[i][1], cases[i][2]);
			assertEquals(a.getString(hints[i]), ShadowToast.getTextOfLatestToast());
			// No dialog and no started activity show that validation stopped the request before it
			// was sent.
			assertNull(ShadowDialog.getLatestDialog());
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}

	@Test
	public void refusedKeyShowsServerReasonAndBackCloses() throws Exception {
		// K10001 with PIN 9999 is refused: the failure screen opens with the server's reason and
		// the form stays open underneath.
		RegisterMainActivity a = submit(TestServer.SERVER_ID, "K10001", "9999");
		Intent next = awaitStarted(a);
		assertEquals(RegisterFailedActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(a.isFinishing());
		RegisterFailedActivity failed = Robolectric.buildActivity(RegisterFailedActivity.class, next).setup().get();
		assertEquals("Key serial number or PIN is not valid",
				((TextView) failed.findViewById(R.id.rf_tv_reason)).getText().toString());
		// rm_tv_register11 only closes the failure screen.
		failed.findViewById(R.id.rm_tv_register11).performClick();
		assertTrue(failed.isFinishing());
	}

	@Test
	public void phoneWithoutImeiShowsError() {
		// With no device id, registration stops with the no-IMEI toast before anything is started.
		TestServer.setImei(null);
		RegisterMainActivity a = submit(TestServer.SERVER_ID, TestServer.KEY, TestServer.PIN);
		assertEquals(a.getString(R.string.error_no_imei), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/**
	 * sp_tv_next submits the password and its confirmation.
	 */
	private static void setPassword(SetPasswordActivity a, String p, String again) {
		((EditText) a.findViewById(R.id.sp_et_password)).setText(p);
		((EditText) a.findViewById(R.id.sp_et_password_again)).setText(again);
		a.findViewById(R.id.sp_tv_next).performClick();
	}

	@Test
	public void setPasswordRulesThenSuccessOpensLogin() {
		SetPasswordActivity a = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
		SharedPreferences prefs = CommonUtils.getSharedPreferences(a);
		// Row by row: a password of only a space counts as empty, an empty confirmation is caught
		// next, "abc123" fails the format rule, and a confirmation that differs is refused.
		String[][] bad = { { " ", "Abc123!" }, { "Abc123!", "" }, { "abc123", "abc123" }, { "Abc123!", "Abc123?" } };
		int[] hints = { R.string.hint_input_app_password, R.string.hint_input_app_password_again,
				R.string.password_format_hint, R.string.hint_password_different };
		for (int i = 0; i < bad.length; i++) {
			setPassword(a, bad[i][0], bad[i][1]);
			assertEquals(a.getString(hints[i]), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(a).getNextStartedActivity());
			// None of the failures marks the phone as registered.
			assertFalse(prefs.getBoolean("user_registered", false));
		}
		// After the failed attempts the password field has been cleared.
		assertEquals("", ((EditText) a.findViewById(R.id.sp_et_password)).getText().toString());

		// A valid matching pair stores user_registered and the password, then opens the success
		// screen.
		setPassword(a, "Abc123!", "Abc123!");
		assertTrue(prefs.getBoolean("user_registered", false));
		assertEquals("Abc123!", prefs.getString("app_password", null));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RegisterSuccessActivity.class.getName(), next.getComponent().getClassName());

		RegisterSuccessActivity ok = Robolectric.buildActivity(RegisterSuccessActivity.class, next).setup().get();
		// The OK button finishes the success screen and starts a FragmentContainerActivity that
		// hosts LoginFragment.
		ok.findViewById(R.id.rs_tv_ok).performClick();
		assertTrue(ok.isFinishing());
		FragmentContainerActivity login = Robolectric.buildActivity(FragmentContainerActivity.class,
				shadowOf(ok).getNextStartedActivity()).setup().get();
		assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof LoginFragment);
	}
}
