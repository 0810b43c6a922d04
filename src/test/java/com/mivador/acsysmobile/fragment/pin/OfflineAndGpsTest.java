package com.mivador.acsysmobile.fragment.pin;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivador.acsysmobile.FragmentContainerActivity;
import com.mivador.acsysmobile.PinMainFragment;
import com.mivador.acsysmobile.PinMainFragmentTest;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.TestServer;
import com.mivador.acsysmobile.service.RequestGPSService;
import com.mivador.acsysmobile.utils.AppContext;
import com.mivador.common.utils.NetworkUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import server.AccessServer;

/** Codes by SMS with no network; the GPS location sent with the code request. */
@RunWith(RobolectricTestRunner.class)
public class OfflineAndGpsTest {

	private static final String GATEWAY = "+15550100200";
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager lm = app.getSystemService(LocationManager.class);
	private final ShadowLooper main = shadowOf(Looper.getMainLooper());
	private ServiceController<RequestGPSService> gps;

	@Before
	public void setUp() throws Exception {
		TestServer.register();
		NetworkUtils.signalAvailable = true;
	}

	@After
	public void tearDown() {
		if (gps != null)
			gps.destroy(); // clears the static last fix
		// the next test's GPS broadcasts reach only its own screens
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	@Test
	public void noNetworkTextsGatewayAndListsReplyCodes() throws Exception {
		FragmentContainerActivity codes = offline("350000000000101");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(GATEWAY, sms.getDestinationAddress());
		assertEquals("O,S1001,1234,10M,APP", sms.getText());
		reply("[{\"CGSCode\":\"1234567890\",\"AssetType\":\"ATC600002MG\"}];0:09:59");
		View list = codes.findViewById(R.id.layCgsContainer);
		assertEquals(View.VISIBLE, codes.findViewById(R.id.layContent).getVisibility());
		assertEquals(1, ((ViewGroup) list).getChildCount());
		assertEquals("12345   67890", text(list, R.id.cgscode));
		assertEquals("ATC600002MG", text(list, R.id.name));
	}

	@Test
	public void replyWithoutSemicolonIsShownAsError() throws Exception {
		FragmentContainerActivity codes = offline("350000000000102");
		reply("The PIN is wrong");
		assertEquals(View.VISIBLE, codes.findViewById(R.id.layError).getVisibility());
		assertEquals("The PIN is wrong", text(codes.findViewById(R.id.layError), R.id.txtError));
	}

	@Test
	public void gpsLocationGoesWithTheCodeRequest() throws Exception {
		FragmentContainerActivity codes = gpsCodeScreen("350000000000103", true);
		Location l = new Location(GPS_PROVIDER);
		l.setLongitude(103.8198);
		l.setLatitude(1.3521);
		shadowOf(lm).simulateLocation(l);
		PinMainFragmentTest.waitFor(() -> codes.findViewById(R.id.layContent).getVisibility() == View.VISIBLE);
		assertArrayEquals(new String[] { "103.8198", "1.3521" }, AccessServer.lastLocation("350000000000103"));
		assertEquals(2, ((ViewGroup) codes.findViewById(R.id.layCgsContainer)).getChildCount());
	}

	/** Another number's SMS comes first, then the gateway's reply in two parts. */
	@Test
	public void gatewayReplyInPartsAfterAnotherSmsIsListed() throws Exception {
		FragmentContainerActivity codes = offline("350000000000105");
		reply("+15550100999", "Hello");
		reply(GATEWAY, "[{\"CGSCode\":\"1234567890\",", "\"AssetType\":\"ATC600002MG\"}];0:09:59");
		assertEquals(View.VISIBLE, codes.findViewById(R.id.layContent).getVisibility());
		assertEquals("ATC600002MG", text(codes.findViewById(R.id.layCgsContainer), R.id.name));
	}

	/** No reply in time asks again by SMS; the first request's receivers do not stay behind. */
	@Test
	public void secondSmsRequestLeavesOneReceiverEach() throws Exception {
		offline("350000000000106");
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// the sent request starts the reply timeout
		PinMainFragmentTest.waitFor(() -> main.getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 60000);
		main.idleFor(Duration.ofMillis(RequestCGSCodeWithSiteIdAndPinFragment.RECEIVE_SMS_TIMEOUT));
		dialog(R.string.title_no_service).findViewById(R.id.layNoSingle).performClick();
		main.idleFor(Duration.ofSeconds(1));
		PinMainFragmentTest.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("cgs_sms_send")).size());
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")).size());
	}

	/** stop() ends the service: no location updates and no queued check outlive it. */
	@Test
	public void stopEndsLocationUpdates() throws Exception {
		gpsCodeScreen("350000000000107", true);
		RequestGPSService.check();
		startServices();
		RequestGPSService.stop();
		assertNotNull(shadowOf(app).getNextStoppedService());
		gps.destroy();
		gps = null;
		main.idleFor(Duration.ofSeconds(10));
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	/** GPS off asks to turn it on; once on, no fix within TIMEOUT closes the code screen. */
	@Test
	public void gpsOffAsksForGpsThenTimeoutClosesCodeScreen() throws Exception {
		FragmentContainerActivity codes = gpsCodeScreen("350000000000104", false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		startServices();
		main.idleFor(Duration.ofSeconds(10));
		Dialog d = dialog(R.string.attention);
		assertEquals(codes.getString(R.string.info_turn_on_gps), text(d.getWindow().getDecorView(), R.id.txtMessage));
		d.findViewById(R.id.layYes).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(codes).getNextStartedActivity().getAction());

		shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
		main.idle(); // onProviderEnabled starts the timeout
		main.idleFor(Duration.ofMillis(RequestGPSService.TIMEOUT - 1000));
		assertFalse(codes.isFinishing());
		main.idleFor(Duration.ofSeconds(1));
		assertEquals(codes.getString(R.string.error_search_timeout), ShadowToast.getTextOfLatestToast());
		assertTrue(codes.isFinishing());
	}

	/** PinMainFragment in its container: site id and PIN, then btn01 opens the code screen. */
	private FragmentContainerActivity openCodeScreen(String imei, boolean useGps) throws Exception {
		FragmentContainerActivity pin = PinMainFragmentTest.openPinMain(imei).get();
		AppContext.setUseGps(useGps);
		((TextView) pin.findViewById(R.id.rm_et_siteid)).setText(TestServer.SITE);
		((TextView) pin.findViewById(R.id.sp_et_password_again)).setText(TestServer.PIN);
		pin.findViewById(R.id.btn01).performClick();
		return Robolectric.buildActivity(FragmentContainerActivity.class, shadowOf(pin).getNextStartedActivity()).setup().get();
	}

	private FragmentContainerActivity offline(String imei) throws Exception {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		FragmentContainerActivity codes = openCodeScreen(imei, false);
		dialog(R.string.title_signal_not_cover).findViewById(R.id.layNoSingle).performClick();
		PinMainFragmentTest.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		return codes;
	}

	private FragmentContainerActivity gpsCodeScreen(String imei, boolean gpsOn) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(lm).setProviderEnabled(GPS_PROVIDER, gpsOn);
		FragmentContainerActivity codes = openCodeScreen(imei, true);
		gps = Robolectric.buildService(RequestGPSService.class).create();
		startServices();
		return codes;
	}

	/** Does the system's part for the services the app started. */
	private void startServices() {
		main.idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			gps.withIntent(i).startCommand(0, 0);
	}

	private void reply(String body) {
		reply(GATEWAY, body);
	}

	/** Broadcasts one SMS-DELIVER PDU (UCS-2) from the number for each part. */
	private void reply(String from, String... parts) {
		String d = from.substring(1) + "F";
		Object[] pdus = new Object[parts.length];
		for (int p = 0; p < parts.length; p++) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			byte[] head = { 0, 4, (byte) (d.length() - 1), (byte) 0x91 }, u = parts[p].getBytes(StandardCharsets.UTF_16BE);
			o.write(head, 0, 4);
			for (int i = 0; i + 1 < d.length(); i += 2)
				o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
			o.write(new byte[] { 0, 8, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0, (byte) u.length }, 0, 10);
			o.write(u, 0, u.length);
			pdus[p] = o.toByteArray();
		}
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
		main.idle();
	}

	private Dialog dialog(int title) throws Exception {
		PinMainFragmentTest.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.txtTitle) != null
					&& app.getString(title).equals(text(d.getWindow().getDecorView(), R.id.txtTitle));
		});
		return ShadowDialog.getLatestDialog();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
