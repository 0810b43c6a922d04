/*
 * Entry screen that only routes the user: the "user_registered" preference sends a registered user
 * to LoginFragment as its own activity, and anyone else to RegisterLoadingActicity. It finishes in
 * both cases, so it never stays on the back stack.
 */
package com.mivador.acsysmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;

import com.mivador.acsysmobile.utils.CommonUtils;

/***
 * 程序入口
 */
public class MainActivity extends BaseActivity
{
	private Context mContext;
	private Intent intent;
	private boolean hasRegistered;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor preferencesEditor;

	@Override
	protected void onCreate(Bundle icicle)
	{
		// Runs after super.onCreate, so the language and fragment registry are set before routing.
		super.onCreate(icicle);
		initSharedPreferences();
		init();
	}

	private void initSharedPreferences()
	{
		mContext = MainActivity.this;
		sharedPreferences = CommonUtils.getSharedPreferences(mContext);
		preferencesEditor = sharedPreferences.edit();
	}

	private void init()
	{
		intent = new Intent();
		// 获取用户注册信息，如果已经注册，则进入登录界面,反之进入注册界面
		hasRegistered = sharedPreferences.getBoolean("user_registered", false);
		if (hasRegistered)
		{
			LoginFragment.launch(this);
			finish();
		}
		else
		{
			intent.setClass(mContext, RegisterLoadingActicity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onBackClick()
	{
		// Back is always consumed here.
		return true;
	}
}
