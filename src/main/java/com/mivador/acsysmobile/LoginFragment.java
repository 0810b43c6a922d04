/*
 * Password entry screen that compares the typed text with the saved "app_password", or "0000" when
 * none is saved. Wrong entries increment a shared counter and timestamp kept through
 * ActivityHelper; once the counter reaches the configured limit, input is refused until the
 * timeout passes. It runs either inside BaseActivity's overlay, where newInstance is used and a
 * LoginCallback is set, or as its own activity through launch. After a valid entry the callback
 * may take over; otherwise the fragment refreshes the session, opens PinMainFragment and finishes
 * its host.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivador.acsysmobile.fragment.ABaseFragment;
import com.mivador.acsysmobile.service.UserSessionVerifyService;
import com.mivador.acsysmobile.utils.AppSettings;
import com.mivador.acsysmobile.utils.CommonUtils;
import com.mivador.acsysmobile.utils.EditViewUtils;
import com.mivador.common.GlobalContext;
import com.mivador.common.utils.ActivityHelper;

public class LoginFragment extends ABaseFragment implements View.OnClickListener
{
	private SharedPreferences sharedPreferences;
	private String savePassword;
	private EditText passwordEt;
	private String inputPassword;
	/**
	 * Keys into ActivityHelper share data for the wrong-entry count and the time of the last
	 * checked entry.
	 */
	public static final String WRONG_PASSWORD_EXCEED = "com.wesoft.acsysmobile.WRONG_PASSWORD_EXCEED";
	public static final String WRONG_PASSWORD_COUNT = "com.wesoft.acsysmobile.WRONG_PASSWORD_COUNT";
	public static final String WRONG_PASSWORD_TIME = "com.wesoft.acsysmobile.WRONG_PASSWORD_TIME";
	/**
	 * Static flag read and written by BaseActivity as well; it is true while a login screen is
	 * shown.
	 */
	public static boolean inLoginPage = false;
	/**
	 * 以Activity的方式启动
	 * 
	 * @param from
	 */
	public static void launch(Activity from)
	{
		// The fragment is hosted in FragmentContainerActivity with no arguments and no callback,
		// so a valid login takes the default path.
		FragmentContainerActivity.launch(from, LoginFragment.class, null);

	}

	/**
	 * 生成Fragment
	 * 
	 * @return
	 */
	public static LoginFragment newInstance()
	{
		LoginFragment fragment = new LoginFragment();
		Bundle args = new Bundle();
		// Setting any argument keeps getArguments non-null, and because "isCheckUserSession" is
		// absent, getBoolean gives false.
		args.putBoolean("new LoginFragment()", true);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * 加载Layout
	 */
	@Override
	protected int inflateContentView()
	{
		return R.layout.login_layout;
	}

	/**
	 * 控件初始化
	 */
	@Override
	protected void layoutInit(LayoutInflater inflater, Bundle savedInstanceState)
	{
		super.layoutInit(inflater, savedInstanceState);
		// Preferences must be ready before init, which reads the saved password.
		initSharedPreferences();
		init();
	}

	private void initSharedPreferences()
	{
		sharedPreferences = CommonUtils.getSharedPreferences(GlobalContext.getInstance());
	}

	private View backLayout;

	private void init()
	{
		passwordEt = (EditText) findViewById(R.id.l_et_password);
		EditViewUtils.changePasswordHintStyle(passwordEt);
		passwordEt.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// IME_NULL covers the Enter key and IME_ACTION_DONE covers the keyboard's done
				// button; both log in and then toggle the keyboard away.
				if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE)
				{
					login();
					// 关闭软键盘
					InputMethodManager imm = (InputMethodManager) GlobalContext.getInstance().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					handled = true;
				}
				return handled;
			}
		});
		loginTv = (LinearLayout) findViewById(R.id.l_ll_login);
		loginTv.setOnClickListener(this);

		loginIv = findViewById(R.id.l_ll_login);
		loginIv.setOnClickListener(this);

		// The password is read once per view build, so a change saved later is only seen after the
		// layout is initialised again.
		savePassword = sharedPreferences.getString("app_password", "0000");
		inLoginPage = true;
		// 空白点击效果
		backLayout = findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);
	}

	private LinearLayout loginTv;
	private View loginIv;

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{

		case R.id.l_ll_login:
			login();
			break;
		// A tap on the blank background only hides the keyboard.
		case R.id.back_layout:
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		default:
			break;
		}
		
	}

	private void login()
	{
		if (inputValid())
		{
			inLoginPage = false;
			// 合作伙伴实现onLogin，处理账号登录的业务逻辑,正常返回true，后续逻辑会被拦截，需要各自实现
			// 反之根据业务情况返回false，后续逻辑接管
			if (loginCallback == null || !loginCallback.onLogin())
			{
				// 跳转到主界面，当前的登录界面需要finish
				UserSessionVerifyService.refreshSession();
				PinMainFragment.launch(getActivity());
				getActivity().finish();
			}
		}
	}

	/**
	 * 输入密码验证
	 * 
	 * @return
	 */
	private boolean inputValid()
	{
		boolean valid = false;
		// Lockout example: with a limit of 5 and a timeout of 60000 ms, after the fifth wrong
		// entry at time t all input is refused until t+60000. The count is not reset then, so the
		// next wrong entry locks again from a new time.
		if (ActivityHelper.getInstance().getIntShareData(WRONG_PASSWORD_COUNT, 0) >= AppSettings.getWrongPasswordRepeatCount())
		{
			// The timestamp is stored as a string, so it is parsed back; "0" is used when none is
			// saved.
			long lastInputTime = Long.parseLong(ActivityHelper.getInstance().getShareData(WRONG_PASSWORD_TIME, "0"));
			if (System.currentTimeMillis() - lastInputTime <= AppSettings.getWrongPasswordTimeout())
			{
				CommonUtils.showToastMessage(getActivity(), getString(R.string.hint_input_exceed));
				passwordEt.setText("");
				return valid;
			}
		}

		inputPassword = passwordEt.getText().toString();
		if (inputPassword == null || "".equals(inputPassword))
		{
			CommonUtils.showToastMessage(getActivity(), getString(R.string.hint_input_login_password));
		}
		else if (!inputPassword.equals(savePassword))
		{
			// 输入的密码不正确
			CommonUtils.showToastMessage(getActivity(), getString(R.string.hint_input_not_match));
			passwordEt.setText(null);
			// Read, add one, write back, then stamp the time used by the lockout window.
			ActivityHelper.getInstance().putIntShareData(WRONG_PASSWORD_COUNT, ActivityHelper.getInstance().getIntShareData(WRONG_PASSWORD_COUNT, 0) + 1);
			ActivityHelper.getInstance().putShareData(WRONG_PASSWORD_TIME, String.valueOf(System.currentTimeMillis()));
		}
		else
		{
			// A correct entry clears the counter.
			ActivityHelper.getInstance().putIntShareData(WRONG_PASSWORD_COUNT, 0);
			ActivityHelper.getInstance().putShareData(WRONG_PASSWORD_TIME, String.valueOf(System.currentTimeMillis()));
			valid = true;
		}
		return valid;
	}

	/**
	 * 拦截Back按键
	 */
	@Override
	public boolean onBackClick()
	{
		// Back is always consumed, so BaseActivity.onBackClick returns true and the host neither
		// finishes nor passes the key on.
		return true;
	}

	/**
	 * 登录后的回调接口
	 */
	public interface LoginCallback
	{
		boolean onLogin();
	}

	private LoginCallback loginCallback;

	public void setLoginCallback(LoginCallback loginCallback)
	{
		this.loginCallback = loginCallback;
	}

	/**
	 * 登录页面默认不进行UserSession监测
	 */
	@Override
	public boolean isCheckUserSession()
	{
		// Session checking is off unless an "isCheckUserSession" argument is set to true.
		return getArguments() == null ? false : getArguments().getBoolean("isCheckUserSession");
	}
}
