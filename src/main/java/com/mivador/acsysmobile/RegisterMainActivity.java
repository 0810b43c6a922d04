/*
 * Registers the device with a server from an address, key and PIN the user types in, then hands
 * over to choosing an app password. A tap on the register button runs inputValid, which checks the
 * device id and the three fields in turn, reports the first problem through myHandler as a toast,
 * and otherwise stores URL-encoded values in fields. RegistNewTask reads those fields on a
 * background thread, sends them to BizLogic, and on an accepted result saves the returned settings
 * into AppContext. Other results open RegisterFailedActivity with an error message.
 */
package com.mivador.acsysmobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mivador.acsysmobile.bizlogic.BizLogic;
import com.mivador.acsysmobile.data.RegisterBean;
import com.mivador.acsysmobile.utils.AppContext;
import com.mivador.acsysmobile.utils.AppSettings;
import com.mivador.acsysmobile.utils.CommonUtils;
import com.mivador.acsysmobile.utils.EditViewUtils;
import com.mivador.support.task.TaskException;
import com.mivador.support.task.WorkTask;
import com.mivador.ui.common.ViewUtils;

import java.net.URLEncoder;
import java.util.Locale;

public class RegisterMainActivity extends FragmentActivity implements
		View.OnClickListener {
	private Context mContext;

	private String address;
	private String key;
	private String IMEI;
	private String password;
	private String errorMsg;
	private Locale language;

	private EditText addressEt;
	private EditText keyEt;
	private EditText passwordEt;
	private View nextBtn;
	private View backLayout;

	/**
	 * Message codes that inputValid sends and myHandler switches on, one for each field that can
	 * fail validation.
	 */
	private final int IMEIINVALID = 100;
	private final int ADDRESSINVALID = 101;
	private final int KEYINVALID = 102;
	private final int PASSWORDINVALID = 103;

	/**
	 * Each message first makes the register button clickable again, then shows the hint that
	 * matches its code; unknown codes only re-enable the button.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			setNextButton(true);
			super.handleMessage(msg);
			switch (msg.what) {
			case IMEIINVALID:
				CommonUtils.showToastMessage(mContext,
						getString(R.string.error_no_imei));
				break;
			case ADDRESSINVALID:
				CommonUtils.showToastMessage(mContext,
						getString(R.string.hint_input_address));
				break;
			case KEYINVALID:
				CommonUtils.showToastMessage(mContext,
						getString(R.string.hint_input_keynum));
				break;
			case PASSWORDINVALID:
				String hintValue = getString(R.string.hint_input_pincode);
				CommonUtils.showToastMessage(mContext, hintValue);
				break;
			}
		}

	};
	
	public boolean isCheckUserSession() {
		return false;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_main_layout);
		mContext = this;
		initView();
		init();

	}

	private void initView() {
		addressEt = (EditText) findViewById(R.id.rm_et_address);
		EditViewUtils.changePasswordHintStyle(addressEt);
		keyEt = (EditText) findViewById(R.id.rm_et_key);
		EditViewUtils.changePasswordHintStyle(keyEt);
		passwordEt = (EditText) findViewById(R.id.rm_et_password);
		EditViewUtils.changePasswordHintStyle(passwordEt);
		nextBtn = findViewById(R.id.rm_tv_register);
		nextBtn.setOnClickListener(this);
		backLayout = findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);
	}

	private void init() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Read once at creation; inputValid refuses to register while this is null or empty.
		IMEI = tm.getDeviceId();
		language = Locale.getDefault();
		passwordEt.setHint(getString(R.string.pin_code));
		// Debug builds prefill all three fields so registration can be tried without typing.
		if (AppSettings.isDebug()) {
			addressEt.setText("MivadorMobileServer");
			keyEt.setText("KEY_SERIAL_PLACEHOLDER");
			passwordEt.setText("PIN_PLACEHOLDER");
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		break;
		case R.id.rm_tv_register:
			if (inputValid()) {
				new RegistNewTask().execute();
			}
			break;
		}
	}

	private void setNextButton(boolean enable) {
		nextBtn.setClickable(enable);
	}

	class RegistNewTask extends WorkTask<Void, Void, RegisterBean> {

		@Override
		public RegisterBean workInBackground(Void... arg0)
				throws TaskException {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// The id actually sent comes from AppContext and overwrites the one read in init.
			IMEI = AppContext.getIMEI();

			// address, key and password are the URL-encoded values left by inputValid, and the
			// locale string looks like "en_US".
			return BizLogic.newInstance().registerUserKey(address, IMEI, key,
					password, tm.getLine1Number(),
					language.toString());
		}

		@Override
		protected void onPrepareStart() {
			super.onPrepareStart();
			ViewUtils.createProcessingDialog(RegisterMainActivity.this,
					getString(R.string.info_please_wait));
		}

		protected void onSuccess(RegisterBean result) {
			super.onSuccess(result);
			// Result codes "1" and "107" are both treated as accepted; any other code, including
			// null, takes the failure branch.
			if ("1".equals(result.getRegisterResult())	|| "107".equals(result.getRegisterResult())) {
				AppContext.setGateway(result.getSMS_Gateway_Number());
				AppContext.setServerId(address);
				AppContext.setKeySerialNumber(key);
				AppContext.setPIN(password);
				AppContext.setUseGps(result.isCheckGPS());

				Intent intent = new Intent(mContext, SetPasswordActivity.class);
				startActivity(intent);
				// Finishing removes the registration screen, so going back from the next screen
				// does not return here.
				finish();
			} else {
				// Without a description, the message shown is whatever errorMsg already holds, for
				// example the error saved by an earlier onFailure.
				if (!TextUtils.isEmpty(result.getDescription()))
					errorMsg = result.getDescription();
				Intent intent = new Intent(mContext, RegisterFailedActivity.class);
				intent.putExtra("error_message", errorMsg);
				startActivity(intent);
				// Cleared after use so a later failure without a description does not repeat this
				// message.
				errorMsg = "";
			}
		}

		@Override
		protected void onFailure(TaskException exception) {
			super.onFailure(exception);
			if (!TextUtils.isEmpty(exception.getError()))
				CommonUtils.showToastMessage(RegisterMainActivity.this,
						exception.getError());
			// Kept so that a later rejected result without its own description can still show this
			// error.
			errorMsg = exception.getError();
		}

		@Override
		protected void onCompleted() {
			super.onCompleted();
			// Closes the processing dialog opened in onPrepareStart.
			ViewUtils.dismissDialog();
		}
	}

	private boolean inputValid() {
		boolean flag = false;
		address = addressEt.getText().toString();
		key = keyEt.getText().toString();
		password = passwordEt.getText().toString();
		// Only the first failing check is reported. For example, with both address and key empty,
		// only the address hint appears.
		if (IMEI == null || "".equals(IMEI)) {
			myHandler.sendEmptyMessage(IMEIINVALID);
		} else if (address == null || "".equals(address)) {
			myHandler.sendEmptyMessage(ADDRESSINVALID);
		} else if (key == null || "".equals(key)) {
			myHandler.sendEmptyMessage(KEYINVALID);
		} else if (password == null || "".equals(password)) {
			myHandler.sendEmptyMessage(PASSWORDINVALID);
		} else {
			// Encoding happens only once every check has passed; a space, for example, becomes
			// "+".
			address = URLEncoder.encode(address);
			key = URLEncoder.encode(key);
			password = URLEncoder.encode(password);
			flag = true;
		}
		return flag;
	}

}
