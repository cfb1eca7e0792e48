/*
 * Signs a user in with an 11-digit phone number and a password, then opens the home screen. The
 * fields are pre-filled from the stored current user if there is one. The first extra, a Boolean,
 * when true hides the back arrow and makes the back key do nothing, removing both ways back from
 * this screen. Signing in shows a non-cancelable progress dialog, calls AppData.signin and handles
 * the reply in the shared callback field.
 */
package com.belsatec.weight.ui.login;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Login;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SigninActivity extends BaseActivity implements View.OnClickListener {
	private final String TAG = getClass().getSimpleName();

	private EditText phone;
	private EditText password;
	private Button signin;
	private TextView forgetPassword;
	private ImageView iv_back;
	private Boolean isTokenInvalid;
	private ProgressDialog progress;

	/**
	 * Shared by every sign-in attempt. The progress dialog is dismissed first on both failure and
	 * success, so it never outlives the request, whatever the Result says.
	 */
	private Callback<Result<Login>> callback = new Callback<Result<Login>>() {

		@Override
		public void failure(RetrofitError error) {
			if (progress != null)
				progress.dismiss();

			UI.error(SigninActivity.this, error);
		}

		@Override
		public void success(Result<Login> result, Response response) {
			if (progress != null)
				progress.dismiss();

			if (result.isSuccess()) {
				UI.hideSoftInput(SigninActivity.this);
				UI.makeToast(SigninActivity.this, R.string.msg_login_success);
				UI.startHome(SigninActivity.this);
			} else {
				UI.MsgBox.show(SigninActivity.this, R.string.msg_login_fail);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);
		initView();
		initData();
	}

	public void initView() {
		phone = (EditText) findViewById(R.id.phone);
		password = (EditText) findViewById(R.id.password);
		signin = (Button) findViewById(R.id.signin);
		forgetPassword = (TextView) findViewById(R.id.forget_password);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		signin.setOnClickListener(this);
		forgetPassword.setOnClickListener(this);

		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.msg_login_ing));
		// Not cancelable, so a tap outside or the back key can't hide it while the request is
		// still running.
		progress.setCancelable(false);
	}

	public void initData() {
		// Null, when no extra is given, is treated like false here and in onBackPressed.
		isTokenInvalid = getExtraObj1(Boolean.class);

		User currentUser = AppConfig.getCurrentUser();
		if (currentUser != null) {
			phone.setText(currentUser.getUsername());
			password.setText(currentUser.getPassword());
		}
		
		if(isTokenInvalid != null && isTokenInvalid){
			iv_back.setVisibility(View.GONE);
		}else{
			iv_back.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		if(isTokenInvalid == null || !isTokenInvalid)
			super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.signin:
			boolean ok = true;
			String phone = this.phone.getText().toString();
			String password = this.password.getText().toString();
			// An else-if chain, so only the first failing rule is shown: a 10-digit phone gives
			// the account-error message even if the password is also empty. The password itself
			// has no length rule here.
			if (StringUtils.isEmpty(phone)) {
				UI.MsgBox.show(this, R.string.msg_login_account_empty);
				ok = false;
			} else if (phone.length() != 11) {
				UI.MsgBox.show(this, R.string.msg_login_account_error);
				ok = false;
			} else if (StringUtils.isEmpty(password)) {
				UI.MsgBox.show(this, R.string.msg_login_pwd_empty);
				ok = false;
			}

			if (ok) {
				progress.show();
				AppData.signin(phone, password, callback);
			}

			break;

		case R.id.forget_password:
			UI.startForgetPassword(this);
			break;

		default:
			break;
		}
	}
}
