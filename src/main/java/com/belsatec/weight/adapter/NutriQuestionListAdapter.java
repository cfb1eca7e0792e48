/*
 * Adapts a list of Question records for a list view and shows only each question's title, in a row
 * inflated from the layout given to the constructor. Rows are recycled through a one-field holder
 * kept in the view's tag.
 */
package com.belsatec.weight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.model.result.Question;

import java.util.List;

public class NutriQuestionListAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();

	private Context mContext;

	private LayoutInflater listContainer;

	private List<Question> mItems;

	private int mResourceId;

	public NutriQuestionListAdapter(Context context, List<Question> data, int resource) {
		mContext = context;
		listContainer = LayoutInflater.from(mContext);
		mResourceId = resource;
		mItems = data;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Question getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView v;

		// Only new rows inflate the layout and look up the title view; recycled rows reuse the
		// holder stored in their tag.
		if (convertView == null) {
			convertView = listContainer.inflate(mResourceId, null);

			v = new ListItemView();
			v.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(v);
		} else {
			v = (ListItemView) convertView.getTag();
		}

		Question qa = mItems.get(position);

		v.title.setText(qa.getTitle());

		return convertView;
	}

	static class ListItemView {
		TextView title;
	}
}
