/*
 * Binds Weight measurements to rows inflated from a layout the caller passes in, showing eight
 * body values and a day/month/time header derived from each timestamp. Rows are recycled through a
 * ListItemView held in the view tag. A long press on a row is forwarded to the delete listener
 * given to the constructor. The row's position is stored as the view's id, so that listener can
 * read the position from the view it receives.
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
import com.belsatec.weight.model.Weight;

import java.util.List;

public class DailyWeightAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();
	private Context mContext;
	private LayoutInflater listContainer;
	private int mResourceId;
	private List<Weight> mItems;
	private View.OnClickListener mDeleteListener;

	public DailyWeightAdapter(Context context, List<Weight> data, int resource,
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
	public Weight getItem(int position) {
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

			holder.bmi = (TextView) convertView.findViewById(R.id.tv_daily_weight_listitem_bmi);
			holder.weight = (TextView) convertView.findViewById(R.id.tv_daily_weight_listitem_weight);
			holder.fat = (TextView) convertView.findViewById(R.id.tv_daily_weight_listitem_fat);
			holder.muscle = (TextView) convertView.findViewById(R.id.tv_daily_weight_listitem_muscle);
			holder.body_water = (TextView) convertView.findViewById(R.id.tv_daily_weight_listitem_body_water);
			holder.bone = (TextView) convertView.findViewById(R.id.tv_daily_weight_listitem_bone);
			holder.vfat = (TextView) convertView.findViewById(R.id.tv_daily_weight_listitem_vfat);
			holder.hot = (TextView) convertView.findViewById(R.id.tv_daily_weight_listitem_hot);

			convertView.setTag(holder);
		}
		Weight data = mItems.get(position);
		// Day and month are blanked first because a recycled row keeps the previous record's
		// labels, and the branches below do not always set them.
		holder.day.setText("");
		holder.month.setText("");
		// If building or reading the date throws, the trace is printed and the body values below
		// are still filled.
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
				Weight lastData = mItems.get(position - 1);
				Date lastWeightDate = new Date(lastData.getTimestamp(), true);
				if (sysncDate.getMonth() != lastWeightDate.getMonth()) {
					holder.month.setText(String.format("%02d月", sysncDate.getMonth()));
				}
			}
			// 小时
			holder.time.setText(sysncDate.getHHmmDate());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// BMI, weight, fat, muscle, water and bone get one decimal (62.47 shows as '62.5'); vfat
		// and hot are printed with String.valueOf and no formatting.
		holder.bmi.setText(String.format("%.1f", data.getBmi()));
		holder.weight.setText(String.format("%.1f", data.getWeight()));
		holder.fat.setText(String.format("%.1f", data.getBodyFat()));
		holder.muscle.setText(String.format("%.1f", data.getMuscle()));
		holder.body_water.setText(String.format("%.1f", data.getBodyWater()));
		holder.bone.setText(String.format("%.1f", data.getBone()));
		holder.vfat.setText(String.valueOf(data.getVfat()));
		holder.hot.setText(String.valueOf(data.getHot()));
		
		// The id is rewritten on every bind because a recycled row moves to a new position.
		convertView.setId(position);
		// A new listener is attached on each bind and calls mDeleteListener with no null check, so
		// a long press needs a non-null listener from the constructor.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mDeleteListener.onClick(v);
				// Returning false reports the long press as not consumed.
				return false;
			}
		});

		return convertView;
	}

	static class ListItemView { // 自定义控件集合
		TextView bmi;
		TextView weight;
		TextView fat;
		TextView muscle;
		TextView body_water;
		TextView bone;
		TextView vfat;
		TextView hot;
		TextView day;
		TextView month;
		TextView time;
	}
}
