/*
 * Lets a user reset a forgotten password in two steps on one screen. The first form takes an
 * 11-digit phone number and a 4-character code: get_code asks the server to send a code and starts
 * a 60-second countdown that keeps that button disabled, and btn_next checks the code with the
 * server, swapping to the second form on success. The second form takes a new password of at least
 * 6 characters plus a matching confirmation and submits it with the phone and code. Every request
 * goes through AppData with a Retrofit callback that reports transport errors via UI.error.
 */
package com.belsatec.weight.ui.login;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgetPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private final String TAG = getClass().getSimpleName();
	private EditText phone;
	private EditText code;
	private EditText new_password;
	private EditText confirm_password;
	private Button get_code;
	private Button btn_next;
	private Button btn_submit;
	private LinearLayout form1;
	private LinearLayout form2;
	/**
	 * Holds the code last read from the code field; verifyCode and resetPassword both refresh it
	 * before sending.
	 */
	private String verify_code = "";
	private ImageView iv_back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		initView();
		initData();
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		form1 = (LinearLayout) findViewById(R.id.form1);
		form2 = (LinearLayout) findViewById(R.id.form2);
		phone = (EditText) findViewById(R.id.phone);
		code = (EditText) findViewById(R.id.code);
		new_password = (EditText) findViewById(R.id.new_password);
		confirm_password = (EditText) findViewById(R.id.confirm_password);
		get_code = (Button) findViewById(R.id.get_code);
		get_code.setOnClickListener(this);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_next.setOnClickListener(this);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
	}

	private void initData() {

	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back) finish();
		
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_submit:
			// Each check shows its message, moves focus to the field at fault and breaks out of
			// the switch, so only the first failing rule is reported and resetPassword runs only
			// when all of them pass.
			if (StringUtils.isEmpty(new_password.getText())) {
				UI.MsgBox.show(this, R.string.msg_forget_new_password_empty);
				UI.focus(new_password, true);
				break;
			}
			// The length counts characters as typed, so "12345" (5) is rejected and "123456" (6)
			// is accepted.
			if (new_password.getText().length() < 6) {
				UI.MsgBox.show(this, R.string.msg_forget_new_password_error);
				UI.focus(new_password, true);
				break;
			}
			if (!confirm_password.getText().toString()
					.equals(new_password.getText().toString())) {
				UI.MsgBox.show(this, R.string.msg_forget_confirm_password_error);
				UI.focus(confirm_password, true);
				break;
			}

			resetPassword();
			break;
		case R.id.get_code:

			if (StringUtils.isEmpty(phone.getText())) {
				UI.MsgBox.show(this, R.string.msg_signup_account_empty);
				UI.focus(phone);
				break;
			}

			if (phone.getText().length() != 11) {
				UI.MsgBox.show(this, R.string.msg_signup_account_error);
				UI.focus(phone);
				break;
			}

			getVerifyCode();
			break;

		case R.id.btn_next:

			// The same phone checks as under get_code, since verifying a code also sends the phone
			// number.
			if (StringUtils.isEmpty(phone.getText())) {
				UI.MsgBox.show(this, R.string.msg_signup_account_empty);
				UI.focus(phone);
				break;
			}

			if (phone.getText().length() != 11) {
				UI.MsgBox.show(this, R.string.msg_signup_account_error);
				UI.focus(phone);
				break;
			}

			if (StringUtils.isEmpty(code.getText())) {
				UI.MsgBox.show(this, R.string.msg_forget_code_empty);
				UI.focus(code, true);
				break;
			}

			if (code.getText().length() != 4) {
				UI.MsgBox.show(this, R.string.msg_forget_code_error);
				UI.focus(code, true);
				break;
			}

			verifyCode();

			break;

		default:
			break;
		}
	}

	/**
	 * A one-minute timer ticking every second, started only after the server confirms a code was
	 * sent. onTick disables get_code so another code can't be requested until onFinish enables it
	 * again. The label shows whole seconds left: with 42,500 ms remaining, 42500 / 1000 gives 42.
	 */
	private CountDownTimer countdown = new CountDownTimer(60 * 1000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			get_code.setEnabled(false);
			get_code.setText(getString(R.string.countdown,
					millisUntilFinished / 1000));
			get_code.setTextColor(Color.parseColor("#aaaaaa"));
		}

		@Override
		public void onFinish() {
			get_code.setEnabled(true);
			get_code.setText(R.string.get_verify_code);
			get_code.setTextColor(Color.parseColor("#666666"));
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops pending ticks, which would otherwise keep updating the button after the
		// activity is destroyed.
		countdown.cancel();
	}

	private void getVerifyCode() {
		String phone = this.phone.getText().toString();
		AppData.get_verify_code(phone, new Callback<Result>() {

			@Override
			public void failure(RetrofitError error) {
				UI.error(ForgetPasswordActivity.this, error);
			}

			@Override
			public void success(Result result, Response response) {
				// A successful HTTP reply can still carry a failed Result; that case is reported
				// as the number not existing, and the countdown is not started.
				if (result.isSuccess()) {
					UI.MsgBox.show(ForgetPasswordActivity.this,
							R.string.msg_forget_code_sended);

					countdown.start();

				} else {
					UI.MsgBox.show(ForgetPasswordActivity.this,
							R.string.msg_forget_does_not_exist);
				}
			}

		});
	}

	private void verifyCode() {

		String phone = this.phone.getText().toString();
		verify_code = code.getText().toString();
		AppData.verify_code(phone, verify_code, new Callback<Result>() {

			@Override
			public void failure(RetrofitError error) {
				UI.error(ForgetPasswordActivity.this, error);
			}

			@Override
			public void success(Result result, Response response) {
				if (result.isSuccess()) {

					// Hides the phone and code form and shows the password form. The code stays in
					// its field and is sent again with the new password by resetPassword.
					form1.setVisibility(View.GONE);
					form2.setVisibility(View.VISIBLE);
					UI.MsgBox.show(ForgetPasswordActivity.this,
							R.string.msg_forget_new_password_empty);

				} else {
					UI.MsgBox.show(ForgetPasswordActivity.this,
							R.string.msg_forget_code_verfi_error);
				}
			}
		});
	}

	private void resetPassword() {
		String phone = this.phone.getText().toString();
		// The code is re-read and sent with the phone and new password. A failed Result shows the
		// code-verification message rather than a password error.
		verify_code = code.getText().toString();
		String password = new_password.getText().toString();

		AppData.reset_password(phone, verify_code, password,
				new Callback<Result>() {

					@Override
					public void failure(RetrofitError error) {
						UI.error(ForgetPasswordActivity.this, error);
					}

					@Override
					public void success(Result result, Response response) {
						if (result.isSuccess()) {

							UI.MsgBox
									.show(ForgetPasswordActivity.this,
											getString(R.string.msg_forget_does_password_updated),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// finish runs only when the user clicks the dialog,
													// so the confirmation stays on screen until it is
													// acknowledged.
													finish();
												}
											});

						} else {
							UI.MsgBox.show(ForgetPasswordActivity.this,
									R.string.msg_forget_code_verfi_error);
						}
					}
				});
	}
}
