/*
 * Thin pass-through to android.util.Log. i logs under the fixed tag "Logger", while d and v take
 * the caller's tag.
 */
package com.mivador.common.utils;

import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log.
 */
public class Logger {

	private static final String TAG = "Logger";

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
