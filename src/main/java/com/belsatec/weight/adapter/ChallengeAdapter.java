/*
 * Adapter for a challenge list with live countdowns. addSencond takes 1000 ms off the pending
 * countdown of each not-started (status 0) or running (status 1) challenge and redraws; getView
 * turns the remaining milliseconds into seconds, moves a challenge to the next status when its
 * countdown reaches zero, and prints HH:MM:SS. Status changes therefore happen while rows are
 * drawn, so an item off screen keeps its status until it is bound again.
 */
package com.belsatec.weight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.model.result.Challenge;

import java.util.List;

public class ChallengeAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();

	private int seconds;

	private List<Challenge> mItems;

	private LayoutInflater listContainer;
	private Context mContext;

	private int mResourceId;

	public ChallengeAdapter(Context context, List<Challenge> data, int resource) {
		mContext = context;
		listContainer = LayoutInflater.from(mContext);
		mResourceId = resource;
		mItems = data;
	}

	public void addSencond(int sencond) {
		for (int i = 0; i < mItems.size(); i++) {
			Challenge item = mItems.get(i);
			if (item.getStatus() == 0) {
				// Only positive counts are decremented, but one below 1000 can still end negative,
				// e.g. 500 becomes -500; getView clamps that to zero.
				if (item.getFromStartTime() > 0)
					item.setFromStartTime(item.getFromStartTime() - 1000);
			} else if ((item.getStatus() == 1)) {
				if (item.getFromEndTime() > 0)
					item.setFromEndTime(item.getFromEndTime() - 1000);
			}

		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Challenge getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView v;
		if (convertView == null) {
			convertView = listContainer.inflate(mResourceId, null);
			v = new ListItemView();
			v.challengeName = (TextView) convertView.findViewById(R.id.challengeName);
			v.challengeType = (TextView) convertView.findViewById(R.id.challengeType);
			v.time = (TextView) convertView.findViewById(R.id.time);
			v.time_desc = (TextView) convertView.findViewById(R.id.time_desc);
			convertView.setTag(v);
		} else {
			v = (ListItemView) convertView.getTag();
		}

		Challenge data = mItems.get(position);

		v.challengeName.setText(data.getChallengeName());

		if (data.getStatus() == 0) {
			long secondsLeft = data.getFromStartTime() / 1000;
			// Clamping keeps the shown time from going negative; integer division means anything
			// under 1000 ms already counts as zero seconds.
			data.setNowSencond(secondsLeft < 0 ? 0 : secondsLeft);
			if(secondsLeft<=0) {
				data.setStatus(1);
				// Entering the running state starts the end countdown at the challenge length,
				// endTime minus beginTime; this draw still shows the start label and 00:00:00.
				data.setFromEndTime(data.getEndTime()-data.getBeginTime());
			}
			v.time_desc.setText("距挑战开始");
			v.time_desc.setBackgroundResource(R.drawable.challenge_bottom_corn);
			v.time.setBackgroundResource(R.drawable.challenge_top_corn);
		} else if (data.getStatus() == 1) {
			long secondsLeft = data.getFromEndTime() / 1000;
			data.setNowSencond(secondsLeft < 0 ? 0 : secondsLeft);
			if(secondsLeft<=0) {
				data.setStatus(2);
			}
			v.time_desc.setText("距挑战结束");
			v.time_desc.setBackgroundResource(R.drawable.challenge_bottom_run_corn);
			v.time.setBackgroundResource(R.drawable.challenge_run_top_corn);
		} else {
			v.time_desc.setText("已结束");
			v.time_desc.setBackgroundResource(R.drawable.challenge_bottom_close_corn);
			v.time.setBackgroundResource(R.drawable.challenge_close_top_corn);
			data.setNowSencond(0);
		}

		// Type text is written only for timeType 0; other types leave it blank.
		if (data.getTimeType() == 0) {
			v.challengeType.setText(String.format("连续完成%d日运动任务",data.getTimeValue()));
		} else {
			v.challengeType.setText("");
		}

		// E.g. 3725 seconds: 3725/3600 = 1 hour, (3725%3600)/60 = 2 minutes, 3725%60 = 5 seconds,
		// shown as 01:02:05.
		v.time.setText(String.format("%02d:%02d:%02d",
			(data.getNowSencond() / 3600),
			((data.getNowSencond() % 3600) / 60),
			(data.getNowSencond() % 60)));

		return convertView;
	}

	static class ListItemView {
		TextView challengeName;
		TextView challengeType;
		TextView time;
		TextView time_desc;
	}
}
