/*
 * Adapter for choosing friends to invite to a challenge. Check state lives in selecteds, a list
 * parallel to items by position; selectedIds only seeds it when initSelect runs, and getSelect
 * joins the user ids of checked rows with commas. isSelect swaps each row's add button for a
 * checkbox, and a null first item shows a no-fans placeholder row.
 */
package com.belsatec.weight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.belsatec.weight.R;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;

/**
 * 挑战 邀请好友 粉丝列表集合 数据适配器
 */
public class ChallengeFriendAdapter extends BaseAdapter {
	private Context context;
	private List<User> items = new ArrayList<User>();
	private List<Boolean> selecteds = new ArrayList<Boolean>();
	private List<Integer> selectedIds = new ArrayList<Integer>();

	private boolean isSelect;

	/**
	 * @param items  好友集合
	 * @param context 上下文
	 * @param isSelect 是否是已选择
	 */
	public ChallengeFriendAdapter(Context context, List<User> items, boolean isSelect) {
		this.context = context;
		this.items = items;
		this.isSelect = isSelect;
		// Run here with selectedIds still empty, so every row starts unchecked.
		initSelect();
	}

	public void initSelect() {
		selecteds = new ArrayList<Boolean>();
		for(int i = 0;i < items.size(); i++) {
			if(items.get(i) != null && selectedIds.contains(items.get(i).getUserId()))
				selecteds.add(true);
			else
				selecteds.add(false);
		}
	}

	/**
	 * Only stores the ids; initSelect or setList must run afterwards for them to change any check
	 * state.
	 */
	public void setSelect(List<Integer> selectedIds) {
		this.selectedIds = selectedIds;
	}

	/**
	 * Pieces must be plain integers with no spaces, since Integer.valueOf throws
	 * NumberFormatException otherwise; null or empty gives an empty list. E.g. "3,7" with users 7
	 * and 5 and a later initSelect checks only user 7.
	 */
	public void setSelect(String selectedIds) {
		List<Integer> idslist = new ArrayList<Integer>();
		if(!StringUtils.isEmpty(selectedIds)) {
			String[] ids = selectedIds.split(",");
			for(int i = 0;i < ids.length; i++)
				idslist.add(Integer.valueOf(ids[i]));
		}
		setSelect(idslist);
	}

	/**
	 * Null items start unchecked and the placeholder row has no checkbox, so getUserId is not
	 * reached for them; the leading comma is cut, e.g. ",7,9" becomes "7,9", and nothing checked
	 * gives an empty string.
	 */
	public String getSelect() {
		String select = "";
		for(int i = 0;i < items.size(); i++) {
			if(selecteds.get(i))
				select += "," + items.get(i).getUserId();
		}
		if(!select.equals(""))
			select = select.substring(1);
		return select;
	}

	public void setList(List<User> items) {
		this.items = items;
		initSelect();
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
		ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = null;
		}
		if (position == 0 && items.get(position) == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_my_fans_listitem_no_fans, null);
		} else {
			// A recycled placeholder row has no holder tag, so a real row must then be inflated
			// afresh.
			if (convertView == null || holder == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.fragment_challenge_friend_listitem, null);
				holder = new ViewHolder();

				holder.face = (RoundedImageView) convertView.findViewById(R.id.face);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.followed = (TextView) convertView.findViewById(R.id.followed);
				holder.fans = (TextView) convertView.findViewById(R.id.fans);
				holder.btn_add = (ImageButton) convertView.findViewById(R.id.btn_add);
				holder.ischecked = (CheckBox) convertView.findViewById(R.id.ischecked);

				convertView.setTag(holder);
			}

			User item = getItem(position);

			UI.displayFaceImage(holder.face, item);

			holder.name.setText(item.getNickname());

			if(isSelect) {
				holder.btn_add.setVisibility(View.GONE);
				holder.ischecked.setVisibility(View.VISIBLE);
			} else {
				holder.btn_add.setVisibility(View.VISIBLE);
				holder.ischecked.setVisibility(View.GONE);
			}

			// The new listener is attached before setChecked so the call writes this row's state
			// back to its own slot; the other order would let a recycled row's old listener copy
			// this value into the previous position.
			holder.ischecked.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					selecteds.set(position, isChecked);
				}
			});
			holder.ischecked.setChecked(selecteds.get(position));

		}

		return convertView;
	}

	static class ViewHolder {
		RoundedImageView face;
		TextView name;
		TextView content;
		TextView followed;
		TextView fans;
		ImageButton btn_add;
		CheckBox ischecked;
	}
}
