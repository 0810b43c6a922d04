/*
 * Runs a background service that marks the user session invalid once the app leaves the foreground
 * or the screen turns off. The validity flag lives in shared data under USER_SESSION_VALID;
 * isSessionValid reads it and refreshSession resets it. START_VERIFY posts verifyRunnable on the
 * main-thread Handler, and the runnable reposts itself while this process stays in the foreground.
 * STOP_VERIFY or a screen-off broadcast cancels it.
 */
package com.mivador.acsysmobile.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.mivador.common.GlobalContext;
import com.mivador.common.utils.ActivityHelper;
import com.mivador.common.utils.Logger;

/**
 * 后台验证系统应用用户session
 */
public class UserSessionVerifyService extends Service {

	public static final String START_VERIFY = "com.wesoft.acsysmobile.START_VERIFY";
	public static final String STOP_VERIFY = "com.wesoft.acsysmobile.STOP_VERIFY";
	public static final String USER_SESSION_VALID = "com.wesoft.acsysmobile.USER_SESSION_VALID";
	
	static final String TAG = UserSessionVerifyService.class.getSimpleName();
	
	/**
	 * Zero, so the default start and each repost run on the next turn of the main message loop
	 * with no wait.
	 */
	private static final int DELAY = 0;//重新检测前的延迟毫秒数

	/**
	 * Delay in milliseconds before the first check; a repeated call replaces the pending check
	 * instead of adding a second one.
	 */
	public static void startVerify(int delay) {
		Intent intent = new Intent(GlobalContext.getInstance(),
				UserSessionVerifyService.class);
		intent.setAction(START_VERIFY);
		intent.putExtra("delay", delay);
		GlobalContext.getInstance().startService(intent);
	}
	
	public static void startVerify() {
		Intent intent = new Intent(GlobalContext.getInstance(),
				UserSessionVerifyService.class);
		intent.setAction(START_VERIFY);
		GlobalContext.getInstance().startService(intent);
	}
	
	/**
	 * Sent through startService, so a stopped service is created first and registers its
	 * screen-off receiver.
	 */
	public static void stopVerify() {
		Intent intent = new Intent(GlobalContext.getInstance(),
				UserSessionVerifyService.class);
		intent.setAction(STOP_VERIFY);
		GlobalContext.getInstance().startService(intent);
	}
	
	/**
	 * 系统session是否有效
	 * @return 有效true，失效false
	 */
	public static boolean isSessionValid() {
		// Reads true when nothing has been stored yet, so the session counts as valid until a
		// check or a screen-off writes false.
		return ActivityHelper.getInstance().getBooleanShareData(USER_SESSION_VALID, true);
	}
	
	public static void refreshSession() {
		ActivityHelper.getInstance().putBooleanShareData(USER_SESSION_VALID, true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		// Screen-off is only delivered to receivers registered at runtime, so the service holds
		// this receiver for its lifetime and onDestroy unregisters it.
		super.onCreate();
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);// 锁屏广播，锁屏时session失效
		registerReceiver(mBroadcastReceiver, localIntentFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && !TextUtils.isEmpty(intent.getAction())) {
			dealAction(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void dealAction(Intent intent) {
		String action = intent.getAction();
		if(START_VERIFY.equals(action)) {
			Logger.d(TAG, "start verify");
			//移除之前的Timeout
			int delay = intent.getIntExtra("delay", DELAY);
			mHandler.removeCallbacks(verifyRunnable);
			mHandler.postDelayed(verifyRunnable, delay);
		}else if(STOP_VERIFY.equals(action)) {
			Logger.d(TAG, "stop verify");
			//移除之前的Timeout
			mHandler.removeCallbacks(verifyRunnable);
		}
	}

	private Runnable verifyRunnable = new Runnable() {
		@Override
		public void run() {
			//验证当前前台界面是否仍属于本应用
			// Other apps' tasks are hidden on current versions; this process leaves the foreground
			// once another app is in front.
			ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
			// Fills in the importance of this app's own process.
			ActivityManager.getMyMemoryState(processInfo);
			if(processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				Logger.v(TAG, "用户session失效");
				// Not reposted, so checking stops until the next START_VERIFY.
				ActivityHelper.getInstance().putBooleanShareData(USER_SESSION_VALID, false);
			}else {
				Logger.v(TAG, "用户session有效，延迟" + DELAY +"重新检测");
				// Reposts itself while this app is in front; STOP_VERIFY or screen off ends the
				// loop.
				mHandler.postDelayed(verifyRunnable, DELAY);
			}
		}
	};
	
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null && Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				Logger.v(TAG, "熄屏，用户session失效");
				ActivityHelper.getInstance().putBooleanShareData(USER_SESSION_VALID, false);
				// Also ends the repost loop; a new START_VERIFY is needed to resume checking.
				mHandler.removeCallbacks(verifyRunnable);
			}
		}
	};
	
	
	/**
	 * Bound to the main thread the service is created on; only dealAction and verifyRunnable post
	 * to it.
	 */
	private Handler mHandler = new Handler();
}
