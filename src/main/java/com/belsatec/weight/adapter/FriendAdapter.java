/*
 * Binds a list of users to follower rows that show an avatar and a nickname. setList swaps in a
 * new list and refreshes the display. A null first entry means there is nobody to show and is
 * drawn with a separate empty-state layout. Rows are reused through a ViewHolder tag; the holder
 * also looks up the content, followed and fans views, but only the avatar and name are filled.
 */
package com.belsatec.weight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.belsatec.weight.R;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;

public class FriendAdapter extends BaseAdapter {

	private Context context;
	private List<User> items = new ArrayList<User>();

	/**
	 * The given list is kept by reference, not copied, so later changes to it appear after
	 * notifyDataSetChanged.
	 */
	public FriendAdapter(Context context, List<User> items,boolean isSelect) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Replaces the whole list and asks attached views to redraw. The new list must be non-null,
	 * because getCount calls size on it.
	 */
	public void setList(List<User> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public User getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 列表为空时显示占位项
		if(position==0&&items.get(position)==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_my_fans_listitem_no_fans, null, false);
			return convertView;
		}
		ViewHolder view = null;
		if (convertView != null) {
			view = (ViewHolder) convertView.getTag();
		}
		if (convertView == null || view == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_my_fans_listitem, null, false);
			view = new ViewHolder();
			view.face = (RoundedImageView) convertView.findViewById(R.id.face);
			view.name = (TextView) convertView.findViewById(R.id.name);
			view.content = (TextView) convertView.findViewById(R.id.content);
			view.followed = (TextView) convertView.findViewById(R.id.followed);
			view.fans = (TextView) convertView.findViewById(R.id.fans);
			convertView.setTag(view);
		}
		
		User user = getItem(position);
		// The avatar is loaded from the User object itself, not from a photo string as in the
		// other adapters here.
		UI.displayFaceImage(view.face, user);
		view.name.setText(user.getNickname());

		return convertView;
	}

	static class ViewHolder  {
		RoundedImageView face; // 头像
		TextView name; // 名称
		TextView content;
		TextView followed; // 关注
		TextView fans; // 粉丝

	}

}
