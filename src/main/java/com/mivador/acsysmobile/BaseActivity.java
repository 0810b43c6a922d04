/*
 * Base screen for the app's activities. Before creation it applies the language chosen in
 * settings, and it places each subclass's layout inside a shared frame. It keeps weak references
 * to fragments by tag so the Back key can be offered to them. On resume it checks whether the user
 * session is still valid; if not, it shows a LoginFragment in the layLogin overlay, and onLogin
 * later refreshes the session and removes that overlay. Pause and resume also start or stop
 * session monitoring and register or unregister the GPS receiver.
 */
package com.mivador.acsysmobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivador.acsysmobile.fragment.ABaseFragment;
import com.mivador.acsysmobile.service.RequestGPSService;
import com.mivador.acsysmobile.service.UserSessionVerifyService;
import com.mivador.acsysmobile.utils.AppContext;
import com.mivador.acsysmobile.utils.AppSettings;
import com.mivador.acsysmobile.utils.CommonUtils;
import com.mivador.common.GlobalContext;
import com.mivador.common.utils.InjectUtility;
import com.mivador.common.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BaseActivity extends FragmentActivity implements LoginFragment.LoginCallback
{
	/**
	 * Defaults to true, but isCheckUserSession ignores it while no password is saved.
	 */
	private boolean checkUserSession = true;
	/**
	 * Static, so it is shared by every instance: it is set to 1 on resume and 0 on pause rather
	 * than counted up and down.
	 */
	public static int irunningActivityNum = 0;
	/**
	 * Language index this instance was built with; it is saved across recreation and compared in
	 * onResume to spot a settings change.
	 */
	private int localId = 0;

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("localId", localId);
	}

	@Override
	protected void onCreate(Bundle icicle)
	{
		// A fresh start reads the current setting, while a recreated instance keeps the index it
		// saved.
		if (icicle == null)
		{
			localId = AppSettings.getLanguage();
		}
		else
		{
			localId = icicle.getInt("localId");
		}
		// The locale is applied before super.onCreate, so resources resolved from here on use it.
		setLanguage();
		// The registry only exists from here on, so addFragment and onBackClick depend on onCreate
		// having run.
		fragmentRefs = new HashMap<String, WeakReference<ABaseFragment>>();
		super.onCreate(icicle);
		RequestGPSService.dialogIsShowing=false;
	}

	private void setLanguage()
	{
		// 指定语言类
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();

		// Maps the index to a locale, for example 2 gives "ar"; 1 and any unknown value both fall
		// back to the device default.
		switch (localId)
		{
		case 0:
			// 英语
			config.locale = new Locale("en");
			break;
		case 1:
			// 中文
			// 系统语言
			config.locale = Locale.getDefault();
			break;
		case 2:
			// 阿拉伯
			config.locale = new Locale("ar");
			break;
		case 3:
			// 日语
			config.locale = Locale.JAPANESE;
			break;
		default:
			// 系统语言
			config.locale = Locale.getDefault();
			break;
		}
		resources.updateConfiguration(config, dm);
	}

	public void addFragment(String tag, ABaseFragment fragment)
	{
		// A weak reference keeps the registry from holding the fragment alive, and reusing a tag
		// replaces the earlier entry.
		fragmentRefs.put(tag, new WeakReference<ABaseFragment>(fragment));
	}

	public void removeFragment(String tag)
	{
		fragmentRefs.remove(tag);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		// The layout is inflated with no parent so the overload below can insert it into the base
		// frame.
		setContentView(View.inflate(this, layoutResID, null));
	}

	@Override
	public void setContentView(View view)
	{
		// The subclass view fills layActivity inside ui_baseactivity, and that frame becomes the
		// real content view.
		View rootView = View.inflate(this, R.layout.ui_baseactivity, null);
		RelativeLayout layActivity = (RelativeLayout) rootView.findViewById(R.id.layActivity);
		layActivity.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		super.setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Injection runs after the full hierarchy is set, so injected views resolve against the
		// wrapped layout.
		InjectUtility.initInjectedView(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A repeat count of 0 means a held Back key acts only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			boolean isHandled = onBackClick();
			if (isHandled)
			{
				return true;
			}
			else
			{
				// When no fragment consumes Back the activity finishes, and the key is still
				// passed to super.
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onBackClick()
	{
		// HashMap order is unspecified, and the first live fragment that returns true stops the
		// loop; entries whose fragment was collected are skipped but stay in the map.
		Set<String> keys = fragmentRefs.keySet();
		for (String key : keys)
		{
			WeakReference<ABaseFragment> fragmentRef = fragmentRefs.get(key);
			ABaseFragment fragment = fragmentRef.get();
			if (fragment != null)
			{
				if (fragment.onBackClick())
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		irunningActivityNum = 0;
		if (isCheckUserSession())
		{
			// 监测Session是否在规定时间内失效
			UserSessionVerifyService.startVerify();
		}
		// 允许使用GPS功能
		if (AppContext.getUseGps())
		{
			RequestGPSService.unregistReceiver(gpsBroadcastReceiver, this);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		irunningActivityNum = 1;
		if (isCheckUserSession())
		{
			// Session是否在规定时间内有效
			if (UserSessionVerifyService.isSessionValid())
			{
				// 停止监测
				UserSessionVerifyService.stopVerify();
			}
			else
			{
				// 弹出登录界面
				showLogin();
			}
		}
		else
		{
			// 停止监测
			UserSessionVerifyService.stopVerify();
		}
		// The language changed while this screen was in the background, so it is rebuilt with the
		// new locale.
		if (localId != AppSettings.getLanguage())
		{
			Logger.i("BaseActivity reload()");
			reload();
		}
		// 允许使用GPS功能
		if (AppContext.getUseGps())
		{
			RequestGPSService.registReceiver(gpsBroadcastReceiver, this);
			RequestGPSService.check();
		}
	}

	/**
	 * Restarts the same intent with CLEAR_TOP and no animation, and calls
	 * overridePendingTransition(0, 0) around finish so neither transition shows.
	 */
	public void reload()
	{
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();

		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	/***
	 * 是否检测用户Session有效性，true是, false否，默认为true
	 * 
	 * @return 未设置密码时返回false
	 */
	protected boolean isCheckUserSession()
	{
		// No saved "app_password" means there is nothing to log in with, so the session is never
		// checked whatever checkUserSession says.
		String savePassword = CommonUtils.getSharedPreferences(GlobalContext.getInstance()).getString("app_password", "");
        
        if(TextUtils.isEmpty(savePassword)){
        	return false;
        }
        return checkUserSession;
	}

	public void setCheckUserSession(boolean checkUserSession)
	{
		this.checkUserSession = checkUserSession;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		RequestGPSService.dialogIsShowing=false;
	}
	
	private Map<String, WeakReference<ABaseFragment>> fragmentRefs;

	// /////////////////////处理会话无效的界面逻辑
	protected void showLogin()
	{
		Logger.d(BaseActivity.class.getSimpleName(), "user session invalid");
		// The flag is set before the transaction; if building or committing the fragment throws,
		// the session is refreshed instead of showing login.
		LoginFragment.inLoginPage = true;
		try
		{
			LoginFragment loginFragment = LoginFragment.newInstance();
			loginFragment.setLoginCallback(this);
			// The tag "LoginFragment" is what showContent looks up to remove it.
			getSupportFragmentManager().beginTransaction().replace(R.id.layLogin, loginFragment, "LoginFragment").commit();
			findViewById(R.id.layLogin).setVisibility(View.VISIBLE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			UserSessionVerifyService.refreshSession();
		}
	}

	/** 使用GPS定位相关, start ----------------------- */
	/***
	 * 允许使用GPS功能的广播接收器
	 */
	private RequestGPSService.GPSBroadcastReceiver gpsBroadcastReceiver = new RequestGPSService.GPSBroadcastReceiver()
	{

		@Override
		protected void onTimeout()
		{
		}

		@Override
		protected void onSuccess(double lng, double lat)
		{
		}

		@Override
		protected void onFailed(String errCode, String errMsg)
		{
			// Only GPS_NONE produces a toast; GPS_DISABLED opens the provider dialog only when the
			// login overlay is GONE, and other codes do nothing.
			if (RequestGPSService.GPS_NONE.equals(errCode))
			{
				// 需要提示用户
				CommonUtils.showToastMessage(BaseActivity.this, errMsg);
			}
			else if (RequestGPSService.GPS_DISABLED.equals(errCode))
			{
				//登录界面不再弹出GPS定位的报错窗口（登录完成后提示）
			   if(findViewById(R.id.layLogin).getVisibility()==View.GONE){
				   RequestGPSService.showOpenGPSProviderDialog(BaseActivity.this);
			   }
			}
		}
	};

	// /////////////////LoginCallback接口//////////////////

	@Override
	public boolean onLogin()
	{

		// 重置UserSession
		UserSessionVerifyService.refreshSession();
		LoginFragment.inLoginPage = false;
		showContent();

		// Returning true tells LoginFragment.login that the host handled it, so the fragment
		// neither launches PinMainFragment nor finishes the activity.
		return true;
	}

	// 显示主功能界面
	protected void showContent()
	{
		// The GPS check runs here because the provider dialog is held back while the login overlay
		// is visible.
		if (AppContext.getUseGps())
		{
			RequestGPSService.check();
		}
		findViewById(R.id.layLogin).setVisibility(View.GONE);
		LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LoginFragment");
		if (loginFragment != null)
		{
			getSupportFragmentManager().beginTransaction().remove(loginFragment).commit();
		}
	}

	/** 使用GPS定位相关, end ----------------------- */
}
