/*
 * Adapter for pending challenge invitations. Accept and reject both call AppData.challenge_accept
 * with the invite's ucId and code 2 or 1, behind one non-cancelable progress dialog made in the
 * constructor; a successful result drops the row and redraws, and any other outcome shows a
 * message. The context must be an Activity, as the callbacks cast it for toasts and errors.
 */
package com.belsatec.weight.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.ChallengeInvite;
import com.belsatec.weight.utils.UI;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChallengeInviteAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();

	private List<ChallengeInvite> mItems;

	private LayoutInflater listContainer;
	private Context mContext;

	private ProgressDialog progress;

	public ChallengeInviteAdapter(Context context, List<ChallengeInvite> data) {
		mContext = context;
		listContainer = LayoutInflater.from(mContext);
		mItems = data;
		// One dialog is shared by all rows; being non-cancelable and modal, it blocks further taps
		// until the request finishes.
		progress = new ProgressDialog(mContext);
		progress.setMessage(mContext.getResources().getString(R.string.msg_submit));
		progress.setCancelable(false);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ChallengeInvite getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ListItemView v;
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.activity_challenge_invite_listitem, null);
			v = new ListItemView();
			v.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
			v.challengeType = (TextView) convertView.findViewById(R.id.challengeType);
			v.iv_face = (ImageView) convertView.findViewById(R.id.iv_face);
			v.btn_reject = (LinearLayout) convertView.findViewById(R.id.btn_reject);
			v.btn_accept = (Button) convertView.findViewById(R.id.btn_accept);
			convertView.setTag(v);
		} else {
			v = (ListItemView) convertView.getTag();
		}

		final ChallengeInvite data = mItems.get(position);

		v.tv_nickname.setText(data.getInviterNickname());
		// Only timeType 0 gets a description, e.g. timeValue 7 fills the day count with 7; other
		// types get an empty string.
		if (data.getTimeType() == 0) {
			v.challengeType.setText(String.format("连续完成%d日运动任务",data.getTimeValue()));
		} else {
			v.challengeType.setText("");
		}
		UI.displayFaceImage(v.iv_face, data.getInviterPhoto());

		// Both click listeners are replaced on every bind so a recycled row acts on its current
		// invite.
		v.btn_accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				progress.show();
				// Code 2 is sent for accept here and 1 for reject below; the rest of both handlers
				// is the same.
				AppData.challenge_accept(data.getUcId(), 2, new Callback<Result<String>>() {
					@Override
					public void success(Result<String> result, Response response) {
						// The dialog is dismissed before the result is checked so it closes on
						// both outcomes.
						progress.dismiss();
						if (result.isSuccess()) {
							UI.makeToast((Activity)mContext, "接受成功");
							// The row is removed by the position captured when it was last bound;
							// the modal dialog keeps other rows from changing the list meanwhile.
							mItems.remove(position);
							notifyDataSetChanged();
						} else {
							UI.makeToast((Activity)mContext, result.getErrorMsg());
						}
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						progress.dismiss();
						UI.error((Activity)mContext, retrofitError);
					}
				});
			}
		});

		v.btn_reject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				progress.show();
				AppData.challenge_accept(data.getUcId(), 1, new Callback<Result<String>>() {
					@Override
					public void success(Result<String> result, Response response) {
						progress.dismiss();
						if (result.isSuccess()) {
							UI.makeToast((Activity)mContext, "拒绝成功");
							mItems.remove(position);
							notifyDataSetChanged();
						} else {
							UI.makeToast((Activity)mContext, result.getErrorMsg());
						}
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						progress.dismiss();
						UI.error((Activity)mContext, retrofitError);
					}
				});
			}
		});

		return convertView;
	}

	static class ListItemView {
		public TextView tv_nickname;
		TextView challengeType;
		public ImageView iv_face;
		public LinearLayout btn_reject;
		public Button btn_accept;
	}
}
