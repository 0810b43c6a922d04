/*
 * Application subclass that sets up process-wide services at startup and keeps them running.
 * onCreate stores this instance for getInstance, optionally installs a crash handler, initializes
 * helpers, refreshes the user session, and registers a listener that maps the phone service state
 * onto NetworkUtils.signalAvailable. It also starts a watcher thread that stops the GPS service
 * whenever BaseActivity reports no running activities. onTerminate clears the loop flag and
 * interrupts that thread so it ends.
 */
package com.mivador.common;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mivador.acsysmobile.BaseActivity;
import com.mivador.acsysmobile.service.RequestGPSService;
import com.mivador.acsysmobile.service.UserSessionVerifyService;
import com.mivador.acsysmobile.utils.AppSettings;
import com.mivador.common.utils.ActivityHelper;
import com.mivador.common.utils.NetworkUtils;
import com.mivador.common.utils.UEHandler;
import com.mivador.support.abiz.ABizLogic;
import com.flurry.android.FlurryAgent;

public class GlobalContext extends Application
{
	private final static String TAG = "GlobalContext";
	
	private final static String MY_FLURRY_APIKEY = "YOUR_FLURRY_API_KEY";
	
	private static GlobalContext mContext;

	private boolean bThread = true;
	private Thread mCheckRunningActivityThread = null;
        
    public void onCreate()
    {
            super.onCreate();

            // getInstance returns null until this assignment has run.
            mContext = this;
            if (AppSettings.saveCrashLog())
                Thread.setDefaultUncaughtExceptionHandler(new UEHandler());
            
            ActivityHelper.initInstance(this);
            ABizLogic.init();
            
            /* user session */
            UserSessionVerifyService.refreshSession();
            
            /* phone state signal */
    		TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
    		// Both events are subscribed to, but only service-state changes update any state;
    		// signal-strength callbacks just defer to the base class.
    		tel.listen(new PhoneStateMonitor(), PhoneStateListener.LISTEN_SERVICE_STATE|
    				PhoneStateListener.LISTEN_SIGNAL_STRENGTHS ); 
    		
    		checkRunningActivity();
    		
    		/* flurry */
    		FlurryAgent.setLogEnabled(false);  	   
    	    FlurryAgent.init(this, MY_FLURRY_APIKEY);   

    }
    
    private void checkRunningActivity()
    {
	  	 mCheckRunningActivityThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Polls every 5 seconds, so GPS may keep running up to that long after the
					// last activity is gone.
					while(bThread) {
		                try {
							Thread.sleep(5000);
					        if (BaseActivity.irunningActivityNum == 0)
					        {
					        	RequestGPSService.stopGPSService();
					        }
						} catch (InterruptedException e) {
							e.printStackTrace();
						}			        
			        }
				}
	  	});
	  	 
	  	mCheckRunningActivityThread.start();
    }
    
    @Override
	public void onTerminate() {
    	// The flag is cleared before the interrupt so the woken thread sees it and does not sleep
    	// again.
    	bThread = false;
		if (mCheckRunningActivityThread != null)
		{
			mCheckRunningActivityThread.interrupt();
			mCheckRunningActivityThread = null;
		}
		super.onTerminate();
	}

	public static GlobalContext getInstance()
	{
		return mContext;
	}
	
	/**
	 * Created during construction, so it is bound to the looper of the thread that builds the
	 * application.
	 */
	private Handler mHandler = new Handler();
	
	public Handler getHandler()
	{		
		return mHandler;
	}
	
	public class PhoneStateMonitor extends PhoneStateListener
	{
		@Override
	    public void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
			super.onSignalStrengthsChanged(signalStrength);  
		}
		
		@Override
		public void onServiceStateChanged(ServiceState serviceState)
		{
			super.onServiceStateChanged(serviceState);
			
			int state = serviceState.getState();
			
			// STATE_IN_SERVICE sets the flag true; the other three end at the false assignment,
			// and any other state leaves it unchanged.
			switch (state) {
			case ServiceState.STATE_IN_SERVICE:
				Log.d(TAG, "3G STATUS : STATE_IN_SERVICE");
				NetworkUtils.signalAvailable = true;
				break;
			// Without break statements, emergency-only also logs the out-of-service and power-off
			// lines, and out-of-service also logs power-off.
			case ServiceState.STATE_EMERGENCY_ONLY:
				Log.d(TAG, "3G STATUS : STATE_EMERGENCY_ONLY");
			case ServiceState.STATE_OUT_OF_SERVICE:
				Log.d(TAG, "3G STATUS : STATE_OUT_OF_SERVICE");
			case ServiceState.STATE_POWER_OFF:
				Log.d(TAG, "3G STATUS : STATE_POWER_OFF");
				NetworkUtils.signalAvailable = false;
				break;
			}
		}
	}

}
