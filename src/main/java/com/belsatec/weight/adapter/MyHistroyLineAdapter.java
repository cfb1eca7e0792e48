/*
 * Lists past periods of weight history. Each row shows the date range, the absolute weight change
 * with a lighter or heavier label and an arrow icon, and the calorie total. Rows are inflated
 * once, and later binds reuse the views kept in the ListItemView tag.
 */
package com.belsatec.weight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.result.HistoryLine;

import java.util.List;

public class MyHistroyLineAdapter extends BaseAdapter {

	private final String TAG = getClass().getSimpleName();

	private Context context;
	private LayoutInflater listContainer; // 视图容器
	private List<HistoryLine> items;

	public MyHistroyLineAdapter(Context context, List<HistoryLine> data) {
		this.context = context;
		listContainer = LayoutInflater.from(this.context); // 创建视图容器并设置上下文
		this.items = data;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public HistoryLine getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 自定义视图
		ListItemView listItemView;
		// Only a null convertView triggers inflation. Any recycled view is assumed to carry the
		// ListItemView tag set here when it was inflated.
		if (convertView == null) {
			// 获取列表项布局的视图
			convertView = listContainer.inflate(
					R.layout.fragment_my_histroyline_listitem, null);
			listItemView = new ListItemView();
			
			listItemView.tv_histroyline_date = (TextView) convertView.
					findViewById(R.id.tv_histroyline_date);
			listItemView.tv_lose_weight =  (TextView) convertView.
					findViewById(R.id.tv_lose_weight);
			listItemView.tv_lose_weight_label = (TextView) convertView.
					findViewById(R.id.tv_lose_weight_label);
			listItemView.tv_calorie = (TextView) convertView.
					findViewById(R.id.tv_calorie);
			listItemView.iv_lose_weight = (ImageView) convertView.
					findViewById(R.id.iv_lose_weight);    
			
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag(); // 取出ListItemView
		}
		
		HistoryLine data = getItem(position); 
		// Each end date is formatted by the model Date, its dashes are turned into dots and the
		// two are joined with "-". If the formatted dates were 03-01 and 03-07, the label would
		// read 03.01-03.07.
		listItemView.tv_histroyline_date.setText(new Date(data.getStartDate(), false).getMMddDate().replace("-", ".") + "-" + 
		    new Date(data.getEndDate(), false).getMMddDate().replace("-", "."));
		// The number drops its sign, and the label and icon carry the direction instead: -1.26
		// shows as 1.3, and 0.04 shows as 0.0.
		listItemView.tv_lose_weight.setText(String.format("%1$.1f", Math.abs(data.getTotalLostweight())));
		// The calorie total is appended to an empty string, which gives Java's default text for
		// the value.
		listItemView.tv_calorie.setText(data.getTotalCalorie() + "");
		// A change of zero or less counts as lighter than last week and gets the down arrow.
		// Anything above zero counts as heavier and gets the up arrow.
		listItemView.tv_lose_weight_label.setText(data.getTotalLostweight() <= 0 ? "体重比上周轻" : "体重比上周重");
	    listItemView.iv_lose_weight.setImageResource(data.getTotalLostweight() <=0 ? 
	    		R.drawable.icn_weight_down : R.drawable.icn_weight_up);

		return convertView;
	}

	static class ListItemView {
		TextView tv_histroyline_date;
		TextView tv_lose_weight;
		TextView tv_lose_weight_label;
		TextView tv_calorie;
		ImageView iv_lose_weight;
	}

}
