/*
 * Shows a ranking list in which each row gives a number, an avatar, a nickname and a score whose
 * form depends on the rank type chosen at construction. The untyped list must hold Rank objects,
 * and for the weight, sport and keep types these must be RankWeight, RankSport or RankKeep,
 * because getView casts to them. Tapping a row builds a minimal User from the entry and opens that
 * user's space.
 */
package com.belsatec.weight.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.model.result.Rank;
import com.belsatec.weight.model.result.RankKeep;
import com.belsatec.weight.model.result.RankSport;
import com.belsatec.weight.model.result.RankWeight;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.utils.UI;

import java.util.List;

public class RankingAdapter extends BaseAdapter

{
	private final String TAG = getClass().getSimpleName();
	private Context mContext;

	private List mItems;

	private LayoutInflater listContainer;

	private int mResourceId;

	/**
	 * Selects which score layout getView uses; it is compared against the AppData.RankType
	 * constants.
	 */
	private int type;

	public RankingAdapter(Context context, List data, int type,
			int resource) {
		mContext = context;
		listContainer = LayoutInflater.from(mContext);
		mResourceId = resource;
		mItems = data;
		this.type = type;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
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
			convertView = listContainer.inflate(mResourceId, null);

			v = new ListItemView();

			v.no = (TextView) convertView.findViewById(R.id.tv_rank_listitem_no);
			v.face = (RoundedImageView) convertView
					.findViewById(R.id.iv_rank_listitem_face);
			v.nickname = (TextView) convertView
					.findViewById(R.id.tv_rank_listitem_nickname);
			v.lose_weight = (TextView) convertView
					.findViewById(R.id.tv_rank_listitem_lose_weight_signed);
			v.lose_weight_dot = (TextView) convertView
					.findViewById(R.id.tv_rank_listitem_lose_weight_decimal);

			convertView.setTag(v);
		} else {
			v = (ListItemView) convertView.getTag();
		}

		final Rank rank = (Rank) mItems.get(position);

		// Positions start at 0, so the first row shows "1".
		v.no.setText(String.format("%d", position + 1));
		v.nickname.setText(rank.getNickname());
		
		// 0: weight loss, 1: step count, 2: persisted days
		switch(type) {
		case AppData.RankType.WEIGHT:
			// Weight loss is split into a signed integer part in one view and a decimal part,
			// formatted by a string resource, in the other.
			RankWeight data = (RankWeight) mItems.get(position);
			v.lose_weight.setText(data.getLoseWeightSigned());
			v.lose_weight_dot.setText(String.format(mContext.getString(R.string.rank_weight_decimal_format),
					data.getLoseWeightDecimal()));
			break;
		case AppData.RankType.SPORT:
			RankSport sport = (RankSport) mItems.get(position);
			// For the sport and keep types the number goes in the main view, and the second view
			// holds a unit label from resources.
			v.lose_weight.setText(String.valueOf(sport.getStepCount()));
			v.lose_weight_dot.setText(R.string.rank_unit_sport);
			break;
		case AppData.RankType.KEEP:
			RankKeep keep = (RankKeep) mItems.get(position);
			v.lose_weight.setText(String.valueOf(keep.getPersist_days()));
			v.lose_weight_dot.setText(R.string.rank_unit_keep);
			break;
		}

		// A new listener is attached each time the row is bound and replaces the one from the
		// row's previous item, so a click refers to the rank currently shown.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				User user = new User();
				user.setUserId(rank.getUserId());
				user.setNickname(rank.getNickname());
				user.setPhoto(rank.getPhoto());
				// The cast requires the context passed to the constructor to be an Activity.
				UI.startSpace((Activity) mContext, user);
			}
		});
		
		UI.displayFaceImage(v.face, rank.getPhoto());
		
		return convertView;
	}

	static class ListItemView {
		TextView no;
		RoundedImageView face;
		TextView nickname;
		TextView lose_weight;
		TextView lose_weight_dot;
	}

}
