/*
 * Shows family members, each row giving the member's total lost weight, completed goals and
 * energy, plus a delete button. A null first entry stands for an empty family and is drawn with a
 * separate placeholder layout instead of a member row. Member rows are reused through a
 * ListItemView tag. Each delete button carries its row position as a tag, so the single
 * caller-supplied listener can read which row was tapped.
 */
package com.belsatec.weight.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.model.result.FamilyAccount;
import com.belsatec.weight.utils.UI;

import java.util.List;

public class FamilyAccountAdapter extends BaseAdapter {

	private final String TAG = getClass().getSimpleName();

	private Context mContext; // 上下文
	/**
	 * Shared click handler for every row's delete button. When it is null, no handler is attached.
	 */
	private View.OnClickListener mDeleteListener;
	private LayoutInflater listContainer; // 视图容器
	private int mResourceId;// 资源ID
	private List<FamilyAccount> mItems;

	/**
	 * 实例化Adapter
	 * */
	public FamilyAccountAdapter(Context context, List<FamilyAccount> data,
			int resource, View.OnClickListener deleteListener) {
		mContext = context;
		listContainer = LayoutInflater.from(mContext); // 创建视图容器并设置上下文
		mResourceId = resource;
		mItems = data;
		mDeleteListener = deleteListener;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public FamilyAccount getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 没有家庭成员时显示空列表项
		if (position == 0 && mItems.get(position) == null) {
			Log.e(TAG, "paole");
			convertView = listContainer.inflate(
					R.layout.activity_family_account_listitem_no, null);
			return convertView;
		}
		// 自定义视图
		ListItemView listItemView = null;
		if (convertView == null) {
			listItemView = null;
		} else {
			listItemView = (ListItemView) convertView.getTag(); // 取出ListItemView
		}

		// 如果缓存convertView为空，则需要创建ListItemView
		if (convertView == null || listItemView == null) {
			// 获取列表项布局的视图
			convertView = listContainer.inflate(mResourceId, null);
			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.face = (ImageView) convertView
					.findViewById(R.id.iv_face);
			listItemView.nickname = (TextView) convertView
					.findViewById(R.id.tv_nickname);
			listItemView.lose_weight = (TextView) convertView
					.findViewById(R.id.tv_lose_weight);
			listItemView.finished_goals = (TextView) convertView
					.findViewById(R.id.tv_finished_goals);
			listItemView.calorie = (TextView) convertView
					.findViewById(R.id.tv_calorie);
			listItemView.delete = (Button) convertView
					.findViewById(R.id.btn_delete);

			// 设置控件集到convertView
			convertView.setTag(listItemView);
		}

		FamilyAccount familyAccount = mItems.get(position);

		if (mDeleteListener != null) {
			// The position tag is rewritten on every bind because a recycled button still holds
			// the index of the row it showed before.
			listItemView.delete.setTag(position);
			listItemView.delete.setOnClickListener(mDeleteListener);
		}

		listItemView.nickname.setText(familyAccount.getNickname());
		// Totals go through String.valueOf, so they appear in Java's default number text with no
		// units or rounding.
		listItemView.lose_weight.setText(String.valueOf(familyAccount
				.getTotalLostWeight()));
		listItemView.finished_goals.setText(String.valueOf(familyAccount
				.getTatalCompletedDuty()));
		listItemView.calorie.setText(String.valueOf(familyAccount
				.getTotalEnergy()));

		// 用户头像
		UI.displayFaceImage(listItemView.face, familyAccount.getPhoto());

		return convertView;
	}

	static class ListItemView { // 自定义控件集合
		ImageView face;
		TextView nickname;
		TextView lose_weight;
		TextView finished_goals;
		TextView calorie;
		Button delete;
	}

}
