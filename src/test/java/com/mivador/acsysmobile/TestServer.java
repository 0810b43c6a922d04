package com.mivador.acsysmobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.mivador.acsysmobile.bizlogic.BizLogic;
import com.mivador.acsysmobile.data.RegisterBean;
import com.mivador.acsysmobile.utils.AppContext;
import com.mivador.acsysmobile.utils.CommonUtils;

import org.robolectric.RuntimeEnvironment;

import server.AccessServer;

/**
 * Points the app at the stand-in server (stubs/server, data in access-server.properties). Call
 * start() in each test's setup: the server starts once per JVM and keeps its state, while the
 * preferences and the phone's IMEI are set again for each test's new application.
 */
public final class TestServer {

	public static final String SERVER_ID = "ACS001";
	public static final String KEY = "K10001";
	public static final String PIN = "1234";
	public static final String IMEI = "356938035643809";
	/** S1001 has assets ATC600002MG and ATC600011MG at 1.3521, 103.8198. */
	public static final String SITE = "S1001";

	private static int port;

	/** Returns the base URL, "http://127.0.0.1:port/". */
	public static synchronized String start() throws Exception {
		if (port == 0)
			port = AccessServer.start(0);
		return useUrl("http://127.0.0.1:" + port + "/");
	}

	/** Stores url as the app's cloud URL and gives the phone IMEI. */
	public static String useUrl(String url) {
		Application app = RuntimeEnvironment.getApplication();
		CommonUtils.getSharedPreferences(app).edit().putString(CommonUtils.DEFAULT_CLOUD_URL, url).commit();
		setImei(IMEI);
		return url;
	}

	public static void setImei(String imei) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	/** Registers the phone with KEY and PIN and stores the answer as RegisterMainActivity does. */
	public static RegisterBean register() throws Exception {
		start();
		RegisterBean r = BizLogic.newInstance().registerUserKey(SERVER_ID, IMEI, KEY, PIN, null, "en-US");
		if ("1".equals(r.getRegisterResult()) || "107".equals(r.getRegisterResult())) {
			AppContext.setGateway(r.getSMS_Gateway_Number());
			AppContext.setServerId(SERVER_ID);
			AppContext.setKeySerialNumber(KEY);
			AppContext.setPIN(PIN);
			AppContext.setUseGps(r.isCheckGPS());
		}
		return r;
	}
}
