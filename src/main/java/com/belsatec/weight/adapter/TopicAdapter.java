/*
 * Displays Topic records by their type name in rows inflated from the topic list item layout, and
 * recycles rows through a holder stored in each view's tag. The backing list can be swapped with
 * setList.
 */
package com.belsatec.weight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.model.result.Topic;

import java.util.List;

public class TopicAdapter extends BaseAdapter
{
	private final String TAG = getClass().getSimpleName();

	private Context mContext;

	private LayoutInflater listContainer;

	private List<Topic> mItems;
	
	public TopicAdapter(Context context, List<Topic> data) {
		mContext = context;
		listContainer = LayoutInflater.from(mContext);
		mItems = data;
	}
	
	/**
	 * Swaps the list reference and calls notifyDataSetChanged so the attached list view asks again
	 * for the count and the rows; without the notify the view would keep drawing the old data.
	 */
	public void setList(List<Topic> data) {
		mItems = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Topic getItem(int position) {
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
			convertView = listContainer.inflate(R.layout.listitem_topic, null);

			v = new ListItemView();

			v.title = (TextView) convertView
					.findViewById(R.id.title);

			convertView.setTag(v);
		} else {
			v = (ListItemView) convertView.getTag();
		}

		Topic topic = mItems.get(position);

		v.title.setText(topic.getTypeName());

		return convertView;
	}

	static class ListItemView {
		TextView title;
	}

}
