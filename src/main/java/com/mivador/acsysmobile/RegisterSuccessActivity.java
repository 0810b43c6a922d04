package com.mivador.acsysmobile;

import android.os.Bundle;
import android.view.View;

/**
 * Tells the user the phone is registered; OK goes on to the login screen.
 */
public class RegisterSuccessActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_success_layout);
		findViewById(R.id.rs_tv_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		LoginFragment.launch(this);
		finish();
	}

	@Override
	protected boolean isCheckUserSession() {
		return false;
	}
}
