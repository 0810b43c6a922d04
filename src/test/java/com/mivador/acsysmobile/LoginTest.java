/*
 * Robolectric tests of login and session expiry. setUp starts TestServer and marks the user
 * registered with a known app password. openLogin follows the intent MainActivity started, and
 * openPinMain logs in there and expects the next screen to hold PinMainFragment. The tests cover
 * the right password, an empty password, the lockout after wrong tries and its end, and the login
 * overlay. The overlay must appear after screen-off or when another app comes to the front, but
 * never on the login screen itself.
 */
package com.mivador.acsysmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.EditText;

import com.mivador.acsysmobile.service.UserSessionVerifyService;
import com.mivador.acsysmobile.utils.AppContext;
import com.mivador.acsysmobile.utils.AppSettings;
import com.mivador.acsysmobile.utils.CommonUtils;
import com.mivador.common.GlobalContext;
import com.mivador.common.utils.ActivityHelper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Log in with the app password; screen off expires the session. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * The same value is stored as app_password in setUp, so logging in with it succeeds.
	 */
	private static final String PW = "Abc12#x";

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		CommonUtils.getSharedPreferences(GlobalContext.getInstance()).edit()
				.putBoolean("user_registered", true).putString("app_password", PW).commit();
	}

	private static ActivityController<FragmentContainerActivity> openLogin() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Built from the intent MainActivity started, so the test sees whichever screen
		// MainActivity picks for a registered user.
		return Robolectric.buildActivity(FragmentContainerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** The screen goes off and on again: UserSessionVerifyService hears it, then c resumes. */
	private static void screenOffAndResume(ActivityController<FragmentContainerActivity> c) {
		GlobalContext.getInstance().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Idling the main looper delivers the broadcast before the activity pauses and resumes.
		shadowOf(Looper.getMainLooper()).idle();
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void login(View root, String pw) {
		((EditText) root.findViewById(R.id.l_et_password)).setText(pw);
		// Presses the login row; the outcome shows as a toast or as a started activity.
		root.findViewById(R.id.l_ll_login).performClick();
	}

	private static String str(int id) {
		return GlobalContext.getInstance().getString(id);
	}

	private static ActivityController<FragmentContainerActivity> openPinMain() {
		FragmentContainerActivity login = openLogin().get();
		login(login.getWindow().getDecorView(), PW);
		// A right password finishes the login screen, and the intent it started opens the next
		// screen.
		assertTrue(login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		ActivityController<FragmentContainerActivity> c = Robolectric.buildActivity(FragmentContainerActivity.class, next).setup();
		assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof PinMainFragment);
		return c;
	}

	@Test
	public void rightPasswordOpensPinMain() {
		openPinMain();
	}

	@Test
	public void emptyWrongAndLockAfterThreeWrong() {
		FragmentContainerActivity a = openLogin().get();
		View root = a.getWindow().getDecorView();
		login(root, "");
		assertEquals(str(R.string.hint_input_login_password), ShadowToast.getTextOfLatestToast());
		// Each of three wrong tries gives the mismatch toast.
		for (int i = 0; i < 3; i++) {
			login(root, "Wrong1#");
			assertEquals(str(R.string.hint_input_not_match), ShadowToast.getTextOfLatestToast());
		}
		// Once locked, even the right password gets the exceed toast and starts nothing.
		login(root, PW);
		assertEquals(str(R.string.hint_input_exceed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		// the lock ends once the last wrong try is older than the timeout
		ActivityHelper.getInstance().putShareData(LoginFragment.WRONG_PASSWORD_TIME,
				String.valueOf(System.currentTimeMillis() - AppSettings.getWrongPasswordTimeout() - 1000));
		// The last wrong try is backdated by the timeout plus one second, so the lock has ended
		// and this login goes through.
		login(root, PW);
		assertTrue(a.isFinishing());
	}

	@Test
	public void screenOffShowsLoginOverlayUntilRightPassword() {
		// Created first so that it can hear the screen-off broadcast.
		Robolectric.buildService(UserSessionVerifyService.class).create();
		ActivityController<FragmentContainerActivity> c = openPinMain();
		FragmentContainerActivity a = c.get();
		screenOffAndResume(c);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layLogin).getVisibility());
		// The overlay's LoginFragment is tagged "LoginFragment". A right password through it must
		// hide the layout and remove the fragment while the activity stays open.
		LoginFragment overlay = (LoginFragment) a.getSupportFragmentManager().findFragmentByTag("LoginFragment");
		login(overlay.getView(), PW);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, a.findViewById(R.id.layLogin).getVisibility());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("LoginFragment"));
		assertTrue(!a.isFinishing());
	}

	/** The user leaves for another app: the system puts this process in the background. */
	@Test
	public void anotherAppInFrontShowsLoginOverlay() throws Exception {
		ServiceController<UserSessionVerifyService> service = Robolectric.buildService(UserSessionVerifyService.class).create();
		ActivityController<FragmentContainerActivity> c = openPinMain();
		c.pause();
		ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo();
		own.pid = Process.myPid();
		// Marking this process as cached makes it appear that another app is in front.
		own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(GlobalContext.getInstance().getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(own));
		// Delivers each service start requested so far to the created service.
		for (Intent i; (i = shadowOf(GlobalContext.getInstance()).getNextStartedService()) != null;)
			service.withIntent(i).startCommand(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		c.resume();
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.layLogin).getVisibility());
		PinMainFragmentTest.waitFor(() -> !"None".equals(AppContext.getOperation())); // its status query ends
	}

	@Test
	public void loginScreenShowsNoOverlayAfterScreenOff() {
		Robolectric.buildService(UserSessionVerifyService.class).create();
		ActivityController<FragmentContainerActivity> c = openLogin();
		screenOffAndResume(c);
		// On the login screen itself, screen-off shows no overlay, and logging in still works.
		assertEquals(View.GONE, c.get().findViewById(R.id.layLogin).getVisibility());
		login(c.get().getWindow().getDecorView(), PW);
		assertTrue(c.get().isFinishing());
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		FragmentContainerActivity pin = Robolectric.buildActivity(FragmentContainerActivity.class, next).setup().get();
		// The screen reached after that login shows no overlay either.
		assertEquals(View.GONE, pin.findViewById(R.id.layLogin).getVisibility());
	}
}
