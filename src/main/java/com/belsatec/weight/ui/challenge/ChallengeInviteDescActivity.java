/*
 * Shows a received challenge invitation, passed in as an extra, and lets the user accept or
 * decline it. initData lays out eight slots in two rows of four and fills the first slots with the
 * invited users' avatars and nicknames. It also shows the inviter, the start time and the task
 * text. Both buttons call the same accept endpoint with different status codes, and each closes
 * the screen on success.
 */
package com.belsatec.weight.ui.challenge;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.ChallengeInvite;
import com.belsatec.weight.model.result.FamilyAccount;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.DisplayUtils;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChallengeInviteDescActivity extends BaseActivity implements
		View.OnClickListener {
	private final String TAG = getClass().getSimpleName();

	private ImageView iv_back;

	private List<FamilyAccount> items = new ArrayList<FamilyAccount>();
	private LinearLayout ll_face_list1;
	private LinearLayout ll_face_list2;
	private Button btn_js;
	private Button btn_jj;
	private ChallengeInvite challengeInvite;

	private TextView item_msg;
	private TextView item_time;
	private TextView item_name;
	private ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_challenge_invite_desc);
		initView();
		initData();
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ll_face_list1 = (LinearLayout) findViewById(R.id.ll_face_list1);
		ll_face_list2 = (LinearLayout) findViewById(R.id.ll_face_list2);
		btn_js = (Button) findViewById(R.id.btn_js);
		btn_js.setOnClickListener(this);
		btn_jj = (Button) findViewById(R.id.btn_jj);
		btn_jj.setOnClickListener(this);

		item_time = (TextView) findViewById(R.id.item_time);
		item_msg = (TextView) findViewById(R.id.item_msg);
		item_name = (TextView) findViewById(R.id.item_name);

		progress = new ProgressDialog(ChallengeInviteDescActivity.this);
		progress.setMessage(getString(R.string.msg_submit));
		progress.setCancelable(false);
	}

	private void initData() {
		challengeInvite = getExtraObj1(ChallengeInvite.class);
		// Always builds eight slots. Slots past the user count stay empty but still take their
		// share of the row, and users past eight are not shown; e.g. with 5 users, row one is full
		// and row two has one avatar and three empty slots.
		for (int i = 0; i < 8; i++) {
			LinearLayout slot = new LinearLayout(this);
			// A weight of 1.0 gives every slot an equal share of the row's spare space.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			slot.setOrientation(LinearLayout.VERTICAL);
			slot.setLayoutParams(lp);
			slot.setGravity(Gravity.CENTER);

			if (i < challengeInvite.getUserList().size()) {
				ImageView imageView = new ImageView(this);
				// The 60 dp avatar size is converted to pixels for the current screen density.
				LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(
						DisplayUtils.dpToPx(this, 60.0f),
						DisplayUtils.dpToPx(this, 60.0f));
				imageView.setLayoutParams(lpi);
				slot.addView(imageView);
				
				UI.displayFaceImage(imageView, challengeInvite.getUserList().get(i));
				
				TextView nickname = new TextView(this);
				nickname.setText(challengeInvite.getUserList().get(i)
						.getNickname());
				nickname.setPadding(5, 5, 5, 5);
				nickname.setGravity(Gravity.CENTER);
				nickname.setTextColor(getResources().getColor(R.color.gray));
				slot.addView(nickname);
			}
			// i / 4 is 0 for slots 0–3 and 1 for slots 4–7, which picks the row.
			if (i / 4 == 0) {
				ll_face_list1.addView(slot);
			} else {
				ll_face_list2.addView(slot);
			}
		}
		item_msg.setText(String.format("%s邀请您加入他的邀请组",
				challengeInvite.getInviterNickname()));
		// The begin time goes through Date's two-argument constructor and is shown in its
		// getYyyyMMddDate form.
		item_time.setText(String.format("开始时间：%s", new Date(challengeInvite
				.getBeginTime(),false).getYyyyMMddDate()));
		// The task line is set only for time type 0; any other type leaves the layout's own text.
		if (challengeInvite.getTimeType()==0){
			item_name.setText(String.format("连续完成%d日运动任务", challengeInvite.getTimeValue()));
		}
		
	}

	@Override
	public void onClick(View view) {
		// Only the two action buttons use this listener (the back button has its own), so every
		// click here starts a request, and its callbacks dismiss the dialog.
		progress.show();

		switch (view.getId()) {
		// Accept: on success the screen closes; on a failed result the server message is shown and
		// the user can try again.
		case R.id.btn_js:
			// 2 = 接受
			AppData.challenge_accept(challengeInvite.getUcId(),
					2, new Callback<Result<String>>() {
						@Override
						public void success(Result<String> result,
								Response response) {
							progress.dismiss();
							if (result.isSuccess()) {
								UI.makeToast(ChallengeInviteDescActivity.this,"接受成功");
								ChallengeInviteDescActivity.this.finish();
							} else {
								UI.makeToast(ChallengeInviteDescActivity.this,
										result.getErrorMsg());
							}
						}

						@Override
						public void failure(RetrofitError retrofitError) {
							progress.dismiss();
							UI.error(ChallengeInviteDescActivity.this,
									retrofitError);
						}
					});
			break;
		// Decline goes through the same endpoint and follows the same success and failure handling
		// as accept, with a different status code.
		case R.id.btn_jj:
			// 1 = 拒绝
			AppData.challenge_accept(challengeInvite.getUcId(),
					1, new Callback<Result<String>>() {

						@Override
						public void success(Result<String> result,
								Response response) {
							progress.dismiss();
							if (result.isSuccess()) {
								UI.makeToast(ChallengeInviteDescActivity.this,"拒绝成功");
								ChallengeInviteDescActivity.this.finish();
							} else {
								UI.makeToast(ChallengeInviteDescActivity.this,
										result.getErrorMsg());
							}
						}

						@Override
						public void failure(RetrofitError retrofitError) {
							progress.dismiss();
							UI.error(ChallengeInviteDescActivity.this,
									retrofitError);
						}
					});
			break;
		}
	}

}
