/*
 * Entry screen with two buttons: sign-in goes through UI.startSignin, while sign-up opens
 * SignupActivity directly. The screen holds no state and does not finish when either is opened, so
 * Back returns here.
 */
package com.belsatec.weight.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belsatec.weight.R;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

/**
 * 登录入口: shown by UI.startHome when no user is stored. It leads to sign-in or sign-up; a
 * successful sign-in goes on to the home screen through UI.startHome.
 */
public class LoginEntryActivity extends BaseActivity implements View.OnClickListener {
	private final String TAG = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screens_login_entry);
		findViewById(R.id.btn_signin).setOnClickListener(this);
		findViewById(R.id.btn_signup).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_signin:
			UI.startSignin(this);
			break;
		case R.id.btn_signup:
			// Opened with a plain intent and no extras.
			startActivity(new Intent(this, SignupActivity.class));
			break;
		default:
			break;
		}
	}
}
