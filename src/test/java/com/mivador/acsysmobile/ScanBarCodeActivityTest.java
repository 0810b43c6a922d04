package com.mivador.acsysmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mivador.acsysmobile.utils.AppContext;
import com.mivador.acsysmobile.utils.CommonUtils;
import com.mivador.common.GlobalContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * On the PIN screen, the scan button opens ScanBarCodeActivity; a camera frame holding a QR
 * code of a site id comes back as the scan result and fills the site id field.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanBarCodeActivityTest {

	private static final String APP_PASSWORD = "Abc12345";

	@Before
	public void setUp() throws Exception {
		TestServer.register();
		CommonUtils.getSharedPreferences(GlobalContext.getInstance()).edit()
				.putBoolean("user_registered", true)
				.putString("app_password", APP_PASSWORD)
				.commit();
		shadowOf(GlobalContext.getInstance()).grantPermissions(Manifest.permission.CAMERA);
	}

	@Test
	public void scannedSiteIdFillsSiteIdField() throws Exception {
		ActivityController<FragmentContainerActivity> pinController = openPinScreen();
		FragmentContainerActivity pinScreen = pinController.get();
		EditText editSiteId = (EditText) pinScreen.findViewById(R.id.rm_et_siteid);
		assertEquals("", editSiteId.getText().toString());

		pinScreen.findViewById(R.id.pm_scan_tv).performClick();
		ShadowActivity.IntentForResult scanRequest = shadowOf(pinScreen).getNextStartedActivityForResult();
		assertEquals(ScanBarCodeActivity.class.getName(), scanRequest.intent.getComponent().getClassName());

		pinController.pause().stop();
		ScanBarCodeActivity scanner = Robolectric.buildActivity(ScanBarCodeActivity.class, scanRequest.intent).setup().get();
		// The system creates the preview surface once the window shows.
		SurfaceView previewView = (SurfaceView) scanner.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(previewView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		assertNotNull(camera);
		ShadowCamera shadowCamera = shadowOf(camera);
		assertTrue(shadowCamera.isPreviewing());
		assertEquals(holder, shadowCamera.getPreviewDisplay());
		Camera.Size size = camera.getParameters().getPreviewSize();

		// A frame without a code keeps the scanner open.
		shadowCamera.invokePreviewCallback(nv21Frame(null, size.width, size.height));
		assertFalse(scanner.isFinishing());

		shadowCamera.invokePreviewCallback(nv21Frame(TestServer.SITE, size.width, size.height));
		assertTrue(scanner.isFinishing());
		assertTrue(shadowCamera.isReleased());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		Intent result = shadowOf(scanner).getResultIntent();
		assertEquals(TestServer.SITE, result.getStringExtra(PinMainFragment.SCANRESULT));

		// The result goes back to the PIN screen's activity, which passes it to the fragment, and
		// the screen resumes; the scanned site id outlasts the resume.
		pinController.restart();
		shadowOf(pinScreen).receiveResult(scanRequest.intent, Activity.RESULT_OK, result);
		pinController.resume();
		waitForStatus();
		assertEquals(TestServer.SITE, editSiteId.getText().toString());
	}

	/**
	 * From the launcher: the registered phone logs in with the app password and gets the PIN
	 * screen, whose site status query has then finished.
	 */
	private ActivityController<FragmentContainerActivity> openPinScreen() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent loginIntent = shadowOf(main).getNextStartedActivity();
		FragmentContainerActivity login = Robolectric.buildActivity(FragmentContainerActivity.class, loginIntent).setup().get();
		((EditText) login.findViewById(R.id.l_et_password)).setText(APP_PASSWORD);
		login.findViewById(R.id.l_ll_login).performClick();
		Intent pinIntent = shadowOf(login).getNextStartedActivity();
		ActivityController<FragmentContainerActivity> pinScreen = Robolectric.buildActivity(FragmentContainerActivity.class, pinIntent).setup();
		assertTrue(pinScreen.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof PinMainFragment);
		waitForStatus();
		return pinScreen;
	}

	/** The status query runs on a background thread; its result is posted to the main looper. */
	private static void waitForStatus() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while ("None".equals(AppContext.getOperation()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("O", AppContext.getOperation());
	}

	/**
	 * An NV21 preview frame: a white luminance plane with the QR code of text in the middle (none
	 * when text is null), then neutral chroma.
	 */
	private static byte[] nv21Frame(String text, int width, int height) throws Exception {
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, 0, width * height, (byte) 255);
		Arrays.fill(frame, width * height, frame.length, (byte) 128);
		if (text != null) {
			BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
			int left = (width - qr.getWidth()) / 2;
			int top = (height - qr.getHeight()) / 2;
			for (int y = 0; y < qr.getHeight(); y++) {
				for (int x = 0; x < qr.getWidth(); x++) {
					if (qr.get(x, y)) {
						frame[(top + y) * width + left + x] = 0;
					}
				}
			}
		}
		return frame;
	}
}
