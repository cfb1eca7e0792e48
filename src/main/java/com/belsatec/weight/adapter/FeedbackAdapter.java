/*
 * Displays a feedback conversation in which each entry is drawn with an admin layout or a user
 * layout, chosen by Feedback.isAdmin. Because the two layouts differ, each call inflates a new
 * view and ignores the recycled one, so no holder is ever read back from a tag. Only the content
 * text is bound, and the Feedback itself is attached to that text view as its tag.
 */
package com.belsatec.weight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.model.Feedback;

import java.util.List;

public class FeedbackAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private final String TAG = getClass().getSimpleName();

	private Context mContext; // 上下文
	private LayoutInflater listContainer; // 视图容器
	private List<Feedback> mItems;

	/**
	 * 实例化Adapter
	 * */
	public FeedbackAdapter(Context context, List<Feedback> data) {
		mContext = context;
		listContainer = LayoutInflater.from(mContext); // 创建视图容器并设置上下文
		mItems = data;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Feedback getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View recycledView, ViewGroup parent) {

		View view = null;

		// 管理员和用户的布局不同，每次都重新创建视图
		View convertView = null;

		Feedback fd = mItems.get(position);

		if (fd != null) {
			// 自定义视图
			ListItemView listItemView = null;
			// convertView is always null here, so this branch and the inflate below run on every
			// call.
			if (convertView == null) {
				listItemView = null;
			} else {
				listItemView = (ListItemView) convertView.getTag(); // 取出ListItemView
			}

			// 如果缓存convertView为空，则需要创建ListItemView
			if (convertView == null) {
				// 获取管理员回复布局的视图
				if (fd != null && fd.isAdmin()) {
					convertView = listContainer.inflate(
							R.layout.activity_feedback_listitem_admin, null);
				} else {
					// 获取用户反馈布局的视图
					convertView = listContainer.inflate(
							R.layout.activity_feedback_listitem_me, null);
				}

				listItemView = new ListItemView();
				// 获取控件对象

				listItemView.content = (TextView) convertView
						.findViewById(R.id.tv_feedback_listitem_content);

			}

			listItemView.content.setText(fd.getContent());

			// Storing the Feedback on the text view lets code that holds only that view recover
			// the entry.
			listItemView.content.setTag(fd);
			view = convertView;

		}
		return view;
	}

	static class ListItemView { // 自定义控件集合
		TextView content;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context;
	}

}
