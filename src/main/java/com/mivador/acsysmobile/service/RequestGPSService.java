/*
 * Runs a background service that registers GPS and network location listeners, turns their
 * callbacks into local broadcasts, and keeps the last fix in a static array. Callers send an
 * action through the static helpers and startService, and onStartCommand handles ACTION_SEARCH,
 * ACTION_CHECK and ACTION_STOP. A main-thread Handler runs the two-minute timeouts and a delayed
 * provider check. The showGPSCheck flag is set by network failures and cleared by any fix, and it
 * decides whether doCheck inspects the GPS provider and reports errors. Activities subclass
 * GPSBroadcastReceiver and register it with registReceiver to get success, error and timeout
 * results.
 */
package com.mivador.acsysmobile.service;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.data.SCell;
import com.mivador.acsysmobile.fragment.BizFragment;
import com.mivador.common.GlobalContext;
import com.mivador.common.utils.Logger;

/**
 * 获取经纬度的Service
 */
public class RequestGPSService extends Service {

	/**
	 * Actions handled by onStartCommand; search, check and stopGPSService each send one of them.
	 */
	public static final String ACTION_SEARCH = "com.wesoft.acsysmobile.ACTION_SEARCH";
	public static final String ACTION_CHECK = "com.wesoft.acsysmobile.ACTION_CHECK";
	public static final String ACTION_STOP = "com.wesoft.acsysmobile.ACTION_STOP";
	
	/**
	 * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
	 * process with registReceiver get them.
	 */
	static final String ACTION_TIMEOUT = "com.wesoft.acsysmobile.ACTION_TIMEOUT";
	static final String ACTION_ERROR = "com.wesoft.acsysmobile.ACTION_ERROR";
	static final String ACTION_SUCCESS = "com.wesoft.acsysmobile.ACTION_SUCCESS";
	
	static final String TAG = "GetGPSInfo";
	
	/**
	 * Last fix stored as {longitude, latitude}. sendSuccessBroadcast sets it, and it goes back to
	 * null when a provider is enabled or disabled and in onDestroy. It is static so getGPSInfo can
	 * read it without the service instance.
	 */
	private static double[] gpsInfo;
	
	/**
	 * 是否需要检查系统位置服务是否已经开启
	 */
	private boolean showGPSCheck;
	
	/**
	 * Static guard so that only one open-GPS dialog is shown at a time; both dialog buttons clear
	 * it.
	 */
	public static boolean dialogIsShowing = false;

	/**
	 * Starts the service if needed and asks for a provider check; the GPS timeout restarts only
	 * when doCheck returns true.
	 */
	public static void search() {
		Intent intent = new Intent(GlobalContext.getInstance(),
				RequestGPSService.class);
		intent.setAction(ACTION_SEARCH);
		GlobalContext.getInstance().startService(intent);
	}
	
	/**
	 * Stops the service with no action, so onDestroy removes the listeners and pending callbacks
	 * and clears gpsInfo.
	 */
	public static void stop() {
		Intent intent = new Intent(GlobalContext.getInstance(),
				RequestGPSService.class);
		GlobalContext.getInstance().stopService(intent);
	}
	
	public static void check() {
		Intent intent = new Intent(GlobalContext.getInstance(),
				RequestGPSService.class);
		intent.setAction(ACTION_CHECK);
		GlobalContext.getInstance().startService(intent);
	}
	
	/**
	 * 发送ACTION_STOP，停止位置更新
	 */
	public static void stopGPSService() {
		// Goes through startService, so a stopped service is created first and onCreate registers
		// the listeners; ACTION_STOP then removes them while the service keeps running.
		Intent intent = new Intent(GlobalContext.getInstance(),
				RequestGPSService.class);
		intent.setAction(ACTION_STOP);
		GlobalContext.getInstance().startService(intent);
	}
	
	/**
	 * 提示开启系统GPS定位功能
	 * @param activity
	 */
	public static void showOpenGPSProviderDialog(final FragmentActivity activity) {
		if(dialogIsShowing) {
			return;
		}
		// When the activity has no BizFragment, nothing is shown and the guard stays false, so a
		// later call can try again.
		if(BizFragment.getBizFragment(activity) != null) {
			dialogIsShowing = true;
			BizFragment.getBizFragment(activity).showDialog(activity.getString(R.string.attention),
					activity.getString(R.string.info_turn_on_gps),
					activity.getString(R.string.btn_no),
					activity.getString(R.string.btn_yes),
					new BizFragment.DialogCallback() {
						@Override
						public void onYesClicked() {
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							activity.startActivity(intent);
							dialogIsShowing = false;
						}
						
						@Override
						public void onNoClicked() {
							// Declining schedules another check ten seconds later, which may
							// report GPS_DISABLED to receivers again.
							check();
							dialogIsShowing = false;
						}
					});
		}
		
	}
	
	/**
	 * Posted by ACTION_CHECK with a 10000 ms delay; a repeated check replaces the pending one.
	 */
	Runnable checkRunnable = new Runnable() {
		
		@Override
		public void run() {
			doCheck();
		}
	};
	
	/**
	 * 获取请求回来的gps信息
	 * @return 为null时请求失败或者未请求
	 */
	public static double[] getGPSInfo() {
		return gpsInfo;
	}
	
	/**
	 * Posted with TIMEOUT when a search passes or the GPS provider is enabled, and removed by the
	 * next GPS fix; it only broadcasts ACTION_TIMEOUT.
	 */
	Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.v(TAG, "GPS Timeout");
			sendTimeoutBroadcast();
		}
	};
	
	/**
	 * Unlike the GPS timeout, it also sets showGPSCheck, so the next doCheck inspects the GPS
	 * provider.
	 */
	Runnable networkTimeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			Logger.v(TAG, "netWork Timeout");
			showGPSCheck = true;
			sendTimeoutBroadcast();
		}
	};
	
	
	/**
	 * 获取基站信息 mcc,mnc,lac,cid
	 */
	public static SCell getCIDInformation() {
		// Returned even when no GSM cell is found, with its fields left at their defaults.
		SCell sCell = new SCell();
		TelephonyManager mTelNet = (TelephonyManager) GlobalContext
				.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		CellLocation cellLocation = mTelNet.getCellLocation();
		// A CDMA network gives no GSM cell, so its SCell also keeps the default fields.
		GsmCellLocation location = cellLocation instanceof GsmCellLocation ? (GsmCellLocation) cellLocation : null;
		if (null != location) {
			String operator = mTelNet.getNetworkOperator();
			// The operator string holds the three-digit MCC followed by the MNC, so "31026" yields
			// mcc 310 and mnc 26.
			int mcc = Integer.parseInt(operator.substring(0, 3));
			int mnc = Integer.parseInt(operator.substring(3));
			int cid = location.getCid();
			int lac = location.getLac();
			sCell.setMcc(mcc);
			sCell.setMnc(mnc);
			sCell.setCid(cid);
			sCell.setLac(lac);
		}
		return sCell;
	}

	/**
	 * Each GPS fix cancels the GPS timeout and broadcasts success; the network listener below does
	 * the same with its own timeout.
	 */
	private LocationListener gpsLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
			Logger.v(TAG, "GPS Provider enable");
			//移除之前的Timeout
			mHandler.removeCallbacks(timeoutRunnable);
			//重新启动GPS Provider Timeout
			mHandler.postDelayed(timeoutRunnable, TIMEOUT);
			gpsInfo = null;
		}

		@Override
		public void onProviderDisabled(String provider) {
			Logger.v(TAG, "GPS Provider disabled");
			gpsInfo = null;
			// Schedules a delayed check, which sends an error to receivers only if showGPSCheck is
			// set by then.
			check();
		}

		@Override
		public void onLocationChanged(Location location) {
			double lng = location.getLongitude();
			double lat = location.getLatitude();
			// A fix clears showGPSCheck, so later doCheck calls return false without looking at
			// the providers.
			showGPSCheck = false;
			Logger.v(TAG, String.format("GPS changed , lat = %s, lng = %s", 
					String.valueOf(lat),
					String.valueOf(lng)));
			mHandler.removeCallbacks(timeoutRunnable);
			sendSuccessBroadcast(location.getLongitude(), location.getLatitude());
		}
	};
	
	private LocationListener networkLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
			Logger.v(TAG, "network Provider enable");
			//移除之前的Timeout
			mHandler.removeCallbacks(networkTimeoutRunnable);
			//重新启动网络定位Timeout
			mHandler.postDelayed(networkTimeoutRunnable, TIMEOUT);
			gpsInfo = null;
		}

		@Override
		public void onProviderDisabled(String provider) {
			Logger.v(TAG, "network Provider disabled");
			// Unlike the GPS listener, this marks that the next doCheck must inspect the GPS
			// provider.
			showGPSCheck = true;
			gpsInfo = null;
			check();
		}

		@Override
		public void onLocationChanged(Location location) {
			double lng = location.getLongitude();
			double lat = location.getLatitude();
			showGPSCheck = false;
			Logger.v(TAG, String.format("network changed , lat = %s, lng = %s", 
					String.valueOf(lat),
					String.valueOf(lng)));
			mHandler.removeCallbacks(networkTimeoutRunnable);
			sendSuccessBroadcast(location.getLongitude(), location.getLatitude());
		}
	};

	private LocationManager mLocationManager;
	/**
	 * Timeout in milliseconds for both providers; 120000 is two minutes.
	 */
	public static final int TIMEOUT = 120000;
	@Override
	public void onCreate() {
		super.onCreate();
		showGPSCheck=false;
		//判断硬件设备是否支持GPS
		 boolean gpscheck = this.getPackageManager().hasSystemFeature(
				  PackageManager.FEATURE_LOCATION_GPS);
		// On devices without GPS hardware no listeners are registered, so no fix or provider
		// timeout broadcast follows.
		if(gpscheck){
			init();
		}
	}

	private void init() {
		// Registers the listeners once, and only on devices with GPS hardware. ACTION_STOP sets the
		// manager back to null so a later init registers again.
		if (mLocationManager == null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
			mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Each provider reports at most every 5000 ms with no minimum distance. No looper is
			// passed, so callbacks arrive on the main thread that calls this.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, gpsLocationListener);
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, networkLocationListener);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts a killed service, because the base
		// return value keeps the service sticky.
		if(intent != null && !TextUtils.isEmpty(intent.getAction())) {
			if(ACTION_SEARCH.equals(intent.getAction())) {
				if(doCheck()) {
					// 重新启动GPS定位Timeout
					mHandler.removeCallbacks(timeoutRunnable);
					mHandler.postDelayed(timeoutRunnable, TIMEOUT);
				}
			}else if(ACTION_CHECK.equals(intent.getAction())) {
				mHandler.removeCallbacks(checkRunnable);
				mHandler.postDelayed(checkRunnable, 10000);
			}else if(ACTION_STOP.equals(intent.getAction())) {
				if (mLocationManager != null) {
					//停止服务的时候执行
					mLocationManager.removeUpdates(gpsLocationListener);
					mLocationManager.removeUpdates(networkLocationListener);
					mLocationManager = null;
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns true only when showGPSCheck is set, the device has GPS, the listeners are registered
	 * and the GPS provider is on. Otherwise it returns false, after an error broadcast when GPS is
	 * off or absent. With showGPSCheck false it only registers the listeners if needed, so
	 * ACTION_SEARCH leaves the GPS timeout as it was.
	 */
	private boolean doCheck() {
		init();
		if(showGPSCheck) {
		   //判断硬件设备是否支持GPS
			boolean gpscheck = this.getPackageManager().hasSystemFeature(
					  PackageManager.FEATURE_LOCATION_GPS);
			if(gpscheck) {
				if (mLocationManager != null) {
					if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						return true;
					}
					else {
						sendErrorBroadcast(GPS_DISABLED, getString(R.string.info_turn_on_gps));
					}
				}else if(mLocationManager == null){
					init();
				}
			}else {
				sendErrorBroadcast(GPS_NONE, getString(R.string.error_no_gps));
			}
		}
		return false;
	}
	/**
	 * Error codes passed in the "code" extra to onFailed.
	 */
	public static final String GPS_DISABLED="100001";
	public static final String GPS_NONE="100000";
	
	public void sendErrorBroadcast(String code, String errorMsg) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.putExtra("code", code);
		intent.putExtra("errorMsg", errorMsg);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * The array order is {lng, lat}, which GPSBroadcastReceiver reads back as datas[0] and
	 * datas[1].
	 */
	public void sendSuccessBroadcast(double lng, double lat) {
		gpsInfo = new double[] {lng, lat};
		Intent intent = new Intent();
		intent.setAction(ACTION_SUCCESS);
		intent.putExtra("datas", gpsInfo);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	public void sendTimeoutBroadcast() {
		Intent intent = new Intent();
		intent.setAction(ACTION_TIMEOUT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Bound to the thread that builds the service, which is the main thread, so every posted
	 * runnable runs there. The listeners above use it only once callbacks arrive, after this field
	 * is set.
	 */
	Handler mHandler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Cancels all pending delayed work and removes the listeners. gpsInfo is static, so clearing
	 * it here makes getGPSInfo return null after the service stops.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(timeoutRunnable);
		mHandler.removeCallbacks(networkTimeoutRunnable);
		mHandler.removeCallbacks(checkRunnable);
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(gpsLocationListener);
			mLocationManager.removeUpdates(networkLocationListener);
		}
		gpsInfo = null;
		Logger.v(TAG, "GPS Service stoped");
	}
	
    //广播接收器
	public static abstract class GPSBroadcastReceiver extends BroadcastReceiver {
        /**
         * Passes each result action to one abstract callback; a success intent is expected to
         * carry the two-element datas array.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && !TextUtils.isEmpty(intent.getAction())) {
            	if(ACTION_ERROR.equals(intent.getAction())) {
            		String code = intent.getStringExtra("code");
            		String message = intent.getStringExtra("errorMsg");
            		onFailed(code, message);
            	}else if(ACTION_SUCCESS.equals(intent.getAction())) {
            		double[] datas = intent.getDoubleArrayExtra("datas");
            		onSuccess(datas[0], datas[1]);
            	}else if(ACTION_TIMEOUT.equals(intent.getAction())) {
            		onTimeout();
            	}
            }
        }

		protected abstract void onFailed(String code, String message);

		protected abstract void onSuccess(double lng, double lat);

		protected abstract void onTimeout();
    }

	/**
	 * Must be paired with unregistReceiver on the same receiver instance, because
	 * LocalBroadcastManager keeps it registered until then.
	 */
	public static void registReceiver(GPSBroadcastReceiver broadcastReceiver, Activity activity) {
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RequestGPSService.ACTION_ERROR);
        intentFilter.addAction(RequestGPSService.ACTION_SUCCESS);
        intentFilter.addAction(RequestGPSService.ACTION_TIMEOUT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, intentFilter);
	}
	public static void unregistReceiver(GPSBroadcastReceiver broadcastReceiver, Activity activity) {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);
	}
	
}
