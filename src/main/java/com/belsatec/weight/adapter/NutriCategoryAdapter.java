/*
 * Shows nutrition categories as a plain list of titles in a row layout the caller chooses. Each
 * row inflates that layout once, keeps its title view in a ListItemView tag and only rewrites the
 * text when the row is reused.
 */
package com.belsatec.weight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.model.result.Category;

import java.util.List;

public class NutriCategoryAdapter extends BaseAdapter {

	private final String TAG = getClass().getSimpleName();

	private Context mContext; // 上下文
	private LayoutInflater listContainer; // 视图容器
	private int mResourceId;// 资源ID
	private List<Category> mItems;

	/**
	 * 实例化Adapter
	 * */
	public NutriCategoryAdapter(Context context, List<Category> data, int resource) {
		mContext = context;
		listContainer = LayoutInflater.from(mContext); // 创建视图容器并设置上下文
		mResourceId = resource;
		mItems = data;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Category getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 自定义视图
		ListItemView listItemView = null;
		// Any non-null convertView is assumed to carry the ListItemView tag that was set when it
		// was inflated here.
		if (convertView == null) {
			// 获取列表项布局的视图
			convertView = listContainer.inflate(mResourceId, null);
			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.title = (TextView) convertView.findViewById(R.id.title);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag(); // 取出ListItemView
		}

		Category category = mItems.get(position);

		// 设置文字
		listItemView.title.setText(category.getTitle());

		return convertView;
	}

	static class ListItemView { // 自定义控件集合
		TextView title;
	}

	/**
	 * The context is used only to build the inflater in the constructor, so replacing it later
	 * does not change how rows are inflated.
	 */
	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context;
	}

}
