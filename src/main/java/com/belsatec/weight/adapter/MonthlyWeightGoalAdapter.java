/*
 * Shows weight goal periods. Each row gives the date range, the target in kilograms and a
 * percentage of progress toward that target. The percentage is computed here and written both to a
 * label and to a TextProgressBar, and the label is also handed to the bar. Rows are reused through
 * a ListItemView tag.
 */
package com.belsatec.weight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.model.result.WeightDailyTask;

import java.util.List;

import me.wellevex.widget.TextProgressBar;

public class MonthlyWeightGoalAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private final String TAG = getClass().getSimpleName();

	private Context mContext; // 上下文
	private LayoutInflater listContainer; // 视图容器
	private List<WeightDailyTask> mItems;

	/**
	 * 实例化Adapter
	 * */
	public MonthlyWeightGoalAdapter(Context context, List<WeightDailyTask> data) {
		mContext = context;
		listContainer = LayoutInflater.from(mContext); // 创建视图容器并设置上下文
		mItems = data;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public WeightDailyTask getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		View convertView = view;

		// 自定义视图
		ListItemView listItemView = null;
		if (convertView != null) {
			listItemView = (ListItemView) convertView.getTag(); // 取出ListItemView
		}

		// 如果缓存convertView为空，则需要创建ListItemView
		if (convertView == null || listItemView == null) {
			// 获取月度目标列表项布局的视图
			convertView = listContainer.inflate(
					R.layout.activity_weight_monthly_goal_listitem, null);

			listItemView = new ListItemView();
			// 获取控件对象

			listItemView.date_time = (TextView) convertView
					.findViewById(R.id.date_time);
			listItemView.goal_progressbar = (TextProgressBar) convertView
					.findViewById(R.id.goal_progressbar);
			listItemView.goal_lose_weight = (TextView) convertView
					.findViewById(R.id.goal_lose_weight);
			listItemView.progress_text = (TextView) convertView
					.findViewById(R.id.progress_text);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		}

		WeightDailyTask weightDailyTask = mItems.get(position);

		// 设置文字和图片
		listItemView.goal_lose_weight.setText(String.format("目标%.1fkg", weightDailyTask.getTargetWeight()));
		// progress = sportWeight × 100 / targetWeight, truncated toward zero by the int cast: 1.5
		// of a 2.0 target gives 75, and 0.49 of 3.0 gives 16. Nothing caps the value, so 3.0 of
		// 2.0 gives 150. A zero target with a positive sport weight divides to infinity, which the
		// cast turns into Integer.MAX_VALUE.
		int progress = 0;
		// A zero or negative sport weight skips the division and leaves progress at 0.
		if(weightDailyTask.getSportWeight() > 0.0f){
			progress = (int) ( (weightDailyTask.getSportWeight() * 100) / Float.valueOf(weightDailyTask.getTargetWeight()));
		}
		listItemView.progress_text.setText(progress + "%");
		listItemView.goal_progressbar.setProgress(progress);
		// Passes the percentage label to the bar as its progress text view.
		listItemView.goal_progressbar.setProgressText(listItemView.progress_text);

		// Builds the range from the month and day of the start and end dates. Start month 3 day 1
		// with end month 3 day 31 gives 3月1日 - 3月31日.
		listItemView.date_time.setText(String.format(
				"%1$d月%2$d日 - %3$d月%4$d日",
				weightDailyTask.getStartDate().getMonth(), weightDailyTask
						.getStartDate().getDay(), weightDailyTask.getEndDate()
						.getMonth(), weightDailyTask.getEndDate().getDay()));

		return convertView;
	}

	static class ListItemView { // 自定义控件集合
		TextView date_time;
		TextView goal_lose_weight;
		TextView progress_text;
		TextProgressBar goal_progressbar;
	}

}
