/*
 * Shows daily step goals as rows with a date label, the target step count, and a progress bar plus
 * percentage text computed from steps walked against the target. Rows are recycled through a
 * ListItemView stored as the view tag, and every bind overwrites all four widgets from the
 * SportDailyTask at that position.
 */
package com.belsatec.weight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.model.result.SportDailyTask;

import java.util.List;

import me.wellevex.widget.TextProgressBar;

public class DailySportGoalAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();
	private Context mContext;
	private LayoutInflater listContainer;
	private List<SportDailyTask> mItems;

	public DailySportGoalAdapter(Context context, List<SportDailyTask> data) {
		this.mContext = context;
		this.listContainer = LayoutInflater.from(mContext);
		this.mItems = data;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public SportDailyTask getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ListItemView holder = null;
		if (convertView != null) {
			holder = (ListItemView) convertView.getTag();
		}
		if (convertView == null || holder == null) {
			convertView = listContainer.inflate(R.layout.activity_sport_daily_goal_listitem, null);
			holder = new ListItemView();
			holder.date_time = (TextView) convertView.findViewById(R.id.date_time);
			holder.goal_progressbar = (TextProgressBar) convertView.findViewById(R.id.goal_progressbar);
			holder.goal_step = (TextView) convertView.findViewById(R.id.goal_step);
			holder.progress_text = (TextView) convertView.findViewById(R.id.progress_text);

			convertView.setTag(holder);
		}
		SportDailyTask data = mItems.get(position);
		// The label is cleared first so that a recycled row shows nothing if the date check below
		// throws.
		holder.date_time.setText("");
		try {
			// 日期
			if (data.getDate().isToday()) {
				holder.date_time.setText("今天");
			} else {
				// The month is space-padded and the day zero-padded, so March 5 renders as '
				// 3月05日'.
				String day = String.format("%2d月", data.getDate().getMonth());// 月
				day += String.format("%02d日", data.getDate().getDay());// 日
				holder.date_time.setText(day);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The target goes into the goal label as an integer, e.g. 8000 gives '目标8000步'.
		holder.goal_step.setText(String.format("目标%d步", data.getTargetStep()));
		// Integer percentage, truncated: 4999 of 10000 gives 49. Beating the goal exceeds 100
		// (12000 of 10000 gives 120), and a target of 0 gives 0.
		int progress = data.getTargetStep() == 0 ? 0 : data.getSportStep() * 100 / data.getTargetStep();
		holder.progress_text.setText(progress + "%");
		holder.goal_progressbar.setProgress(progress);
		// The percentage text view is handed to the bar through setProgressText after both have
		// been set to the same value.
		holder.goal_progressbar.setProgressText(holder.progress_text);

		return convertView;
	}

	static class ListItemView { // 自定义控件集合
		TextView date_time;
		TextProgressBar goal_progressbar;
		TextView goal_step;
		TextView progress_text;
	}
}
