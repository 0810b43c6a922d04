/*
 * Tests where the launcher sends the app on start, which depends only on the user_registered
 * preference. Each test gets a new application and so fresh preferences.
 */
package com.mivador.acsysmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mivador.acsysmobile.utils.CommonUtils;
import com.mivador.common.GlobalContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The launcher sends a new install to the loading screen, then registration, and a
 * registered phone to the login screen. Running this class starts the app from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Without user_registered, MainActivity starts the loading screen and finishes.
	 */
	@Test
	public void newInstallGoesThroughLoadingToRegistration() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent loading = shadowOf(main).getNextStartedActivity();
		assertEquals(RegisterLoadingActicity.class.getName(), loading.getComponent().getClassName());
		assertTrue(main.isFinishing());

		RegisterLoadingActicity loadingActivity = Robolectric.buildActivity(RegisterLoadingActicity.class, loading).setup().get();
		// The paused clock advances 2900 ms with nothing started, then 100 ms more and the
		// register screen opens, so the loading delay lies between 2.9 and 3 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(null, shadowOf(loadingActivity).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent register = shadowOf(loadingActivity).getNextStartedActivity();
		assertEquals(RegisterMainActivity.class.getName(), register.getComponent().getClassName());
	}

	@Test
	public void registeredPhoneOpensLogin() {
		// With user_registered set, the launcher opens the container holding LoginFragment.
		CommonUtils.getSharedPreferences(GlobalContext.getInstance()).edit().putBoolean("user_registered", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		FragmentContainerActivity container = Robolectric.buildActivity(FragmentContainerActivity.class, next).setup().get();
		assertTrue(container.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof LoginFragment);
	}
}
