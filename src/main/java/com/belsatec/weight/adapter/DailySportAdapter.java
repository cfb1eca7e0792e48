/*
 * Binds a list of Sport records to rows inflated from a layout the caller passes in, showing step
 * count, calories and a day/month/time header built from each record's timestamp. Rows are
 * recycled through a ListItemView kept in the view tag. The month label depends on the previous
 * entry in the list, so the list order decides where month headings appear. The delete listener
 * passed in is only stored.
 */
package com.belsatec.weight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Sport;

import java.util.List;

public class DailySportAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();
	private Context mContext;
	private LayoutInflater listContainer;
	private int mResourceId;
	private List<Sport> mItems;
	private View.OnClickListener mDeleteListener;

	public DailySportAdapter(Context context, List<Sport> data, int resource,
			View.OnClickListener mDeleteListener) {
		this.mContext = context;
		this.listContainer = LayoutInflater.from(mContext);
		this.mResourceId = resource;
		this.mItems = data;
		this.mDeleteListener = mDeleteListener;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Sport getItem(int position) {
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
			convertView = listContainer.inflate(mResourceId, null);
			holder = new ListItemView();
			holder.day = (TextView) convertView.findViewById(R.id.tv_daily_weight_listitem_day);
			holder.month = (TextView) convertView.findViewById(R.id.tv_daily_weight_listitem_month);
			holder.time = (TextView) convertView.findViewById(R.id.tv_daily_weight_listitem_time);

			holder.step = (TextView) convertView.findViewById(R.id.step);
			holder.calorie = (TextView) convertView.findViewById(R.id.calorie);

			convertView.setTag(holder);
		}
		Sport data = mItems.get(position);
		// Day and month are blanked first because a recycled row still holds the previous record's
		// labels, and the branches below do not always set them.
		holder.day.setText("");
		holder.month.setText("");
		// If building or reading the date throws, the trace is printed and the row keeps whatever
		// labels were set so far; steps and calories below are still filled.
		try {
			Date sysncDate = new Date(data.getTimestamp(), true);
			// 日期
			if (sysncDate.isToday()) {
				holder.day.setText("今天");
			} else {
				holder.day.setText(String.format("%02d日", sysncDate.getDay()));
			}
			// 月
			if (position == 0) {
				holder.month.setText(String.format("%02d月", sysncDate.getMonth()));
			} else if (position < mItems.size()) {
				Sport lastData = mItems.get(position - 1);
				Date lastSportDate = new Date(lastData.getTimestamp(), true);
				if (sysncDate.getMonth() != lastSportDate.getMonth()) {
					holder.month.setText(String.format("%02d月", sysncDate.getMonth()));
				}
			}
			// 小时
			holder.time.setText(sysncDate.getHHmmDate());
		} catch (Exception e) {
			e.printStackTrace();
		}

		holder.step.setText(String.valueOf(data.getStepCount()));
		// Calories get one decimal, e.g. 12.34 shows as '12.3'.
		holder.calorie.setText(String.format("%.1f", data.getCalorieCount()));

		return convertView;
	}

	static class ListItemView { // 自定义控件集合
		TextView step;
		TextView calorie;
		
		TextView day;
		TextView month;
		TextView time;
	}
}
