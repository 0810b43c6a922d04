/*
 * Static checks of connectivity and of the device id, made through GlobalContext's system
 * services. isSignalAvailable only reads the shared signalAvailable flag.
 */
package com.mivador.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.mivador.common.GlobalContext;

public class NetworkUtils {

	/**
	 * Kept in step with the service state by GlobalContext.PhoneStateMonitor.
	 */
	public static boolean signalAvailable = true;

	public static boolean isSignalAvailable() {
		return signalAvailable;
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) GlobalContext.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// True only when an active network exists and is connected. A missing ConnectivityManager
		// counts as offline.
		return info != null && info.isConnected();
	}

	public static String getIMEI() {
		TelephonyManager tm = (TelephonyManager) GlobalContext.getInstance()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
}
