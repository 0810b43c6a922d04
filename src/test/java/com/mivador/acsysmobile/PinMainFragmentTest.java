package com.mivador.acsysmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mivador.acsysmobile.bizlogic.BizLogic;
import com.mivador.acsysmobile.utils.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Site status, request-open dialog, navigation and help from the PIN main screen. */
@RunWith(RobolectricTestRunner.class)
public class PinMainFragmentTest {

	/**
	 * Polls up to 100 times, 50 ms apart, so the wait is about 5 s plus looper work. Each pass
	 * idles the main looper so that results posted there by background threads get to run.
	 */
	public static void waitFor(BooleanSupplier done) throws Exception {
		// The condition is checked before each pass, so a condition that already holds returns at
		// once without idling.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Fails the test if the condition still does not hold once the polls run out.
		assertTrue(done.getAsBoolean());
	}

	/** Registers a phone with its own IMEI, opens the PIN main screen and waits for its status query. */
	public static ActivityController<FragmentContainerActivity> openPinMain(String imei) throws Exception {
		// TestServer.register() starts the server and stores the registration answer for
		// TestServer.IMEI. The phone is then switched to the given IMEI, and that IMEI is
		// registered with the same key and PIN; this second answer is not checked.
		TestServer.register();
		TestServer.setImei(imei);
		BizLogic.newInstance().registerUserKey(TestServer.SERVER_ID, imei, TestServer.KEY, TestServer.PIN, null, "en-US");
		// A plain Activity is enough to launch from; next() then builds the
		// FragmentContainerActivity it started.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		PinMainFragment.launch(from);
		ActivityController<FragmentContainerActivity> c = next(from);
		// The status query runs off the main thread. It is done once the operation is no longer
		// "None".
		waitFor(() -> !"None".equals(AppContext.getOperation()));
		return c;
	}

	/**
	 * getNextStartedActivity consumes the intent, so each call builds the next activity started
	 * after the previous one; setup() runs it through to resumed.
	 */
	static ActivityController<FragmentContainerActivity> next(Activity from) {
		return Robolectric.buildActivity(FragmentContainerActivity.class, shadowOf(from).getNextStartedActivity()).setup();
	}

	/**
	 * The code screen counts as ready when layRequestCGS has gone.
	 */
	public static FragmentContainerActivity codeScreen(Activity from) throws Exception {
		FragmentContainerActivity a = next(from).get();
		waitFor(() -> a.findViewById(R.id.layRequestCGS).getVisibility() == View.GONE);
		return a;
	}

	/**
	 * The PIN goes into the field with id sp_et_password_again. btn01 then submits both fields and
	 * the code screen opens.
	 */
	public static FragmentContainerActivity done(Activity pin, String site, String pinCode) throws Exception {
		((EditText) pin.findViewById(R.id.rm_et_siteid)).setText(site);
		((EditText) pin.findViewById(R.id.sp_et_password_again)).setText(pinCode);
		pin.findViewById(R.id.btn01).performClick();
		return codeScreen(pin);
	}

	/**
	 * Reads the status text on the code screen, which the tests compare with str_btn_opened or
	 * str_btn_locked.
	 */
	public static String status(Activity codes) {
		return ((TextView) codes.findViewById(R.id.btnStatus)).getText().toString();
	}

	@Test
	public void statusFollowsCodeRequestsAndCloseOnlyOffersOpenCodeDialog() throws Exception {
		// Before any request, Open is shown and selected and Close is hidden.
		ActivityController<FragmentContainerActivity> c = openPinMain("990800000000071");
		FragmentContainerActivity pin = c.get();
		View open = pin.findViewById(R.id.btnOpen), close = pin.findViewById(R.id.btnClose);
		assertTrue(open.getVisibility() == View.VISIBLE && open.isSelected());
		assertEquals(View.GONE, close.getVisibility());

		// The first request for S1001 gives the opened status.
		assertEquals(pin.getString(R.string.str_btn_opened), status(done(pin, "S1001", "1234")));
		// Pausing and resuming the screen makes it show the site's new state: Close selected and
		// the site id locked to S1001.
		c.pause().resume();
		waitFor(() -> !"None".equals(AppContext.getOperation()));
		assertTrue(close.getVisibility() == View.VISIBLE && close.isSelected());
		assertEquals(View.GONE, open.getVisibility());
		EditText site = pin.findViewById(R.id.rm_et_siteid);
		assertEquals("S1001", site.getText().toString());
		assertFalse(site.isEnabled());
		// A second request for the same site now gives the locked status.
		assertEquals(pin.getString(R.string.str_btn_locked), status(done(pin, "S1001", "1234")));

		// From the Close view, request_layout asks through a dialog. Its continue button still
		// leads to an open code: operation "O" and the opened status.
		pin.findViewById(R.id.request_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.roc_continue_layout).performClick();
		FragmentContainerActivity codes = codeScreen(pin);
		assertEquals("O", AppContext.getOperation());
		assertEquals(pin.getString(R.string.str_btn_opened), status(codes));
	}

	@Test
	public void doneNeedsSiteAndPinAndNavigationOpensSiteOnMap() throws Exception {
		FragmentContainerActivity pin = openPinMain("990800000000072").get();
		pin.findViewById(R.id.pm_nav_tv).performClick();
		// Navigating or submitting with an empty site id only shows the site id hint. The toast is
		// reset between the two clicks so that the second assertion checks a new toast.
		assertEquals(pin.getString(R.string.hint_input_siteid), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		pin.findViewById(R.id.btn01).performClick();
		assertEquals(pin.getString(R.string.hint_input_siteid), ShadowToast.getTextOfLatestToast());
		((EditText) pin.findViewById(R.id.rm_et_siteid)).setText("S1001");
		pin.findViewById(R.id.btn01).performClick();
		// With a site id but no PIN, the PIN hint shows and no activity is started.
		assertEquals(pin.getString(R.string.hint_input_pincode), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(pin).peekNextStartedActivity());

		// A fake maps activity registered for VIEW intents on geo: URIs gives the package manager
		// something to resolve the map intent to.
		ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		shadowOf(pin.getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(pin.getPackageManager()).addIntentFilterForActivity(maps, geo);
		pin.findViewById(R.id.pm_nav_tv).performClick();
		waitFor(() -> shadowOf(pin).peekNextStartedActivity() != null);
		Intent map = shadowOf(pin).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The coordinates are the ones the server holds for S1001, placed in the q parameter with
		// 0,0 as the centre.
		assertEquals("geo:0,0?q=1.3521,103.8198", map.getDataString());
		// a site the server has no location for opens nothing
		((EditText) pin.findViewById(R.id.rm_et_siteid)).setText("ZZ99");
		pin.findViewById(R.id.pm_nav_tv).performClick();
		// For a site without a location, the test waits until the latest dialog has closed, then
		// checks that nothing was started.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(pin).peekNextStartedActivity());
	}

	@Test
	public void helpPageAndCodeScreenHelpDialog() throws Exception {
		FragmentContainerActivity pin = openPinMain("990800000000073").get();
		pin.findViewById(R.id.btnHelp).performClick();
		WebView web = next(pin).get().findViewById(R.id.pph_webview);
		// start() is only used here for the base URL, but it also stores the URL again and sets
		// the phone's IMEI back to TestServer.IMEI.
		assertEquals(TestServer.start() + "help/index.htm", shadowOf(web).getLastLoadedUrl());

		FragmentContainerActivity codes = done(pin, "S1001", "1234");
		codes.findViewById(R.id.btnHelper).performClick();
		// The help dialog is built asynchronously, so the test waits until its layNoSingle view
		// exists. It shows the single-button layout and hides laySecondBtn.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.layNoSingle) != null);
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.layNoSingle).getVisibility());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.laySecondBtn).getVisibility());
		// btn01 on the code screen closes it.
		codes.findViewById(R.id.btn01).performClick();
		assertTrue(codes.isFinishing());
	}
}
