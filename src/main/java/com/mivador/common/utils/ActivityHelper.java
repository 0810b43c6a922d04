/*
 * Process-wide wrapper over the SharedPreferences that CommonUtils.getSharedPreferences returns.
 * initInstance must run before getInstance, which returns null until then. Each later initInstance
 * call replaces the instance. Every put uses commit, so the write finishes before the call
 * returns.
 */
package com.mivador.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivador.acsysmobile.utils.CommonUtils;

/**
 * Keeps the app's shared data in its SharedPreferences, so that values outlast the process.
 */
public class ActivityHelper {

	private static ActivityHelper instance;

	private Context mContext;

	private ActivityHelper(Context context) {
		// Prefers the application context so the singleton does not hold an activity alive, and
		// falls back to the given context when there is none.
		mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
	}

	public static void initInstance(Context context) {
		instance = new ActivityHelper(context);
	}

	public static ActivityHelper getInstance() {
		return instance;
	}

	/**
	 * Fetched anew on every call; this class caches nothing.
	 */
	private SharedPreferences getPreferences() {
		return CommonUtils.getSharedPreferences(mContext);
	}

	public String getShareData(String key) {
		return getShareData(key, null);
	}

	public String getShareData(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	public void putShareData(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	public int getIntShareData(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	public void putIntShareData(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	public boolean getBooleanShareData(String key) {
		return getBooleanShareData(key, false);
	}

	public boolean getBooleanShareData(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	public void putBooleanShareData(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}
}
