/*
 * Lets a newly registered user choose an app password by typing it twice. On a tap of the next
 * button, inputValid rejects empty or blank entries, applies the password rule when AppSettings
 * enables it, and compares the two entries. A match saves the trimmed password together with a
 * registered flag in shared preferences and moves on to RegisterSuccessActivity. The hardware back
 * key is consumed, so the screen cannot be left that way.
 */
package com.mivador.acsysmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mivador.acsysmobile.utils.AppSettings;
import com.mivador.acsysmobile.utils.CommonUtils;

public class SetPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private Context mContext;

	private EditText passwordEt;
	private EditText passwordAgainEt;
	private View nextBtn;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor preferencesEditor;

	private Drawable drawable;
	private String password;
	private String repassword;

	@Override
	protected boolean isCheckUserSession() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_password_layout);
		initSharedPreferences();
		initView();
		init();
	}

	/**
	 * Also sets mContext, which initView and init rely on, so this must run first in onCreate.
	 */
	private void initSharedPreferences() {
		mContext = this;
		sharedPreferences = CommonUtils.getSharedPreferences(mContext);
		preferencesEditor = sharedPreferences.edit();
	}

	private void initView() {
		passwordEt = (EditText) findViewById(R.id.sp_et_password);
		passwordAgainEt = (EditText) findViewById(R.id.sp_et_password_again);
		nextBtn = findViewById(R.id.sp_tv_next);
		nextBtn.setVisibility(View.VISIBLE);
		nextBtn.setOnClickListener(this);
		((TextView) findViewById(R.id.txtTitlebar))
				.setText(R.string.register);
		findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
	}

	private void init() {

		// Both password fields get the same focus and text listeners, using pressed and normal
		// drawables.
		CommonUtils.setFocusChangeListener(mContext, passwordEt,
				R.drawable.register_user_password_pressed,
				R.drawable.register_user_password_normal);

		CommonUtils.setTextChangedListener(mContext, passwordEt,
				R.color.main_title,
				R.drawable.register_user_password_pressed);
		CommonUtils.setFocusChangeListener(mContext, passwordAgainEt,
				R.drawable.register_user_password_pressed,
				R.drawable.register_user_password_normal);
		CommonUtils.setTextChangedListener(mContext, passwordAgainEt,
				R.color.main_title,
				R.drawable.register_user_password_pressed);
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.sp_tv_next:
			if (inputValid()) {
				// commit writes synchronously, so the flag and password are saved before this
				// screen finishes.
				preferencesEditor.putBoolean(
						"user_registered", true)
						.putString("app_password", password)
						.commit();

				Intent intent = new Intent(mContext,
						RegisterSuccessActivity.class);
				startActivity(intent);
				finish();

			}
			break;
		}
	}

	private boolean inputValid() {
		boolean flag = false;
		password = passwordEt.getText().toString();
		repassword = passwordAgainEt.getText().toString();
		if (password == null || "".equals(password)) {
			CommonUtils.showToastMessage(
					this,
					getString(R.string.hint_input_app_password));
		} else if (repassword == null || "".equals(repassword)) {
			CommonUtils.showToastMessage(this,
					getString(R.string.hint_input_app_password_again));
		} else {
			// Trimming after the first emptiness checks means input of only spaces, such as "   ",
			// passes them but fails the checks below.
			password = password.trim();
			repassword = repassword.trim();
			if (password == null || "".equals(password)) {
				CommonUtils.showToastMessage(this,
						getString(R.string.hint_input_app_password));
			} else if (repassword == null || "".equals(repassword)) {
				CommonUtils.showToastMessage(
						this,
						getString(R.string.hint_input_app_password_again));
			} else if (AppSettings.isValidPassword() &&
					!CommonUtils.isPasswordMeetRule(password)) {
				CommonUtils.showToastMessage(this,
						getString(R.string.password_format_hint));
			} else {
				if (password.equals(repassword)) {
					flag = true;
				} else {
					CommonUtils.showToastMessage(this, getString(R.string.hint_password_different));
					// On a mismatch, both fields are cleared so the user re-enters the password
					// twice.
					passwordEt.setText("");
					passwordAgainEt.setText("");
				}
			}
		}

		return flag;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		switch (keyCode) {
		// Returning true consumes the back key, so the activity stays open; all other keys go to
		// the default handling.
		case KeyEvent.KEYCODE_BACK:
			flag = true;
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	@Override
	public boolean onBackClick() {
		return true;
	}

}
