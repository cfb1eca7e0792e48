/*
 * Collects an account and password, checks them on the device, then calls
 * AppData.family_account_create_find while a blocking progress dialog is up. The retrofit callback
 * field is the only place that dialog goes away. On a refused request it shows the server's
 * message and leaves the form open. On success it posts an UpdateUiEvent and finishes.
 */
package com.belsatec.weight.ui.usercenter.family;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.UpdateUiEvent;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.ui.base.BaseFragmentActivity;
import com.belsatec.weight.ui.usercenter.friend.fragment.FriendFragment;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Screen that submits an account and password through AppData.family_account_create_find. On
 * success it notifies the family page and closes.
 */
public class InviteFamilyAccountActivity extends BaseFragmentActivity {
	private final String TAG = getClass().getSimpleName();
	private EditText phone,password;
	private Button btn_create;
	private ProgressDialog progress;
	private ImageView iv_back,iv_info;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_find);
		// setContentView has to run first, because every findViewById in initView reads this
		// layout.
		initView();
		initData();
	}

	private void initView() {
		iv_back = (ImageView)findViewById(R.id.iv_back);
		iv_info = (ImageView)findViewById(R.id.iv_info);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		iv_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		phone = (EditText) findViewById(R.id.phone);
		password = (EditText) findViewById(R.id.password);
		btn_create = (Button) findViewById(R.id.btn_create);
		btn_create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phonestr =   phone.getText().toString();
				String passwordstr =   password.getText().toString();
				// isEmpty tests only for length 0, so an account of spaces gets past here and is
				// then judged by its length alone.
				if (StringUtils.isEmpty(phonestr)) {
					UI.MsgBox.show(InviteFamilyAccountActivity.this, "账号不能为空");
					return;
				}
				// Empty input has already returned above, so this only rejects a length other than
				// 11. The else-if chain reports just the first rule that fails.
				if (phonestr.length()!=11) {
					UI.MsgBox.show(InviteFamilyAccountActivity.this, "账号不正确");
				}
				else if(StringUtils.isEmpty(passwordstr)){
					UI.MsgBox.show(InviteFamilyAccountActivity.this, "密码不能为空");
				}else{
					// progress is built at the end of initView, before any click can arrive, so it
					// is set here. It cannot be cancelled, so only the callback closes it.
					progress.show();
					AppData.family_account_create_find(phonestr, passwordstr, callback);
				}
			}
		});
		// One dialog serves every tap, so after a failure a second submission shows the same
		// instance again.
		progress = new ProgressDialog(InviteFamilyAccountActivity.this);
		progress.setMessage("正在查找...");
		progress.setCancelable(false);
	}

	private void initData() {
	}

	/**
	 * Shared by every submission; retrofit reports any parsed reply through success, so a
	 * server-side refusal arrives there too and is split on resp.isSuccess().
	 */
	private retrofit.Callback<Result<String>> callback = new retrofit.Callback<Result<String>>() {

		@Override
		public void success(Result<String> resp, Response response) {
			// Both outcomes dismiss the dialog first; it is non-cancelable and would otherwise
			// block the screen.
			if (progress != null)
				progress.dismiss();
			if (resp.isSuccess()) {
				UI.makeToast(InviteFamilyAccountActivity.this, "创建成功");
				// Listeners for the Family page are told to refresh before this activity finishes.
				EventBus.getDefault().post(new UpdateUiEvent(UpdateUiEvent.Page.Family));
				finish();
			} else {
				// The server's text is shown as it comes; the fields keep their input so the user
				// can correct it and submit again.
				UI.MsgBox.show(InviteFamilyAccountActivity.this, resp.getErrorMsg());
			}
		}

		@Override
		public void failure(RetrofitError error) {
			if (progress != null)
				progress.dismiss();
			// UI.error chooses the toast from the error kind: network failure, HTTP status, or a
			// generic load failure.
			UI.error(InviteFamilyAccountActivity.this, error);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Each fragment is created on first request and reused after that. getCount is titles.length
	 * (2), so only positions 0 and 1 reach getItem; any other position would yield null.
	 */
	class PageAdapter extends FragmentPagerAdapter {

		/**
		 * The tab count and the titles both come from this array, so adding a title also needs a
		 * matching case in getItem.
		 */
		private final String[] titles = { "关注", "粉丝" };
		private FriendFragment friend_f;
		private FriendFragment fans_f;

		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment frag = null;
			switch (position) {
			case 0:
				if (friend_f == null) {
					// The current user's id is read when the page is first requested, not when the
					// adapter is built.
					friend_f = new FriendFragment(AppConfig.getCurrentUser().getUserId());
				}
				frag = friend_f;
				break;
			case 1:
				if (fans_f == null) {
					fans_f = new FriendFragment(AppConfig.getCurrentUser().getUserId());
				}
				frag = fans_f;
				break;
			}
			return frag;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}
	}
}
