/*
 * Adapter listing challengers, each row showing the nickname, completed-day count and face image
 * of a user, with views looked up once per inflated row and kept in its tag.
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
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.utils.UI;

import java.util.List;

public class ChallengerAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();

	private List<User> mItems;

	private LayoutInflater listContainer;
	private Context mContext;

	private int mResourceId;

	/**
	 * The list is kept by reference and the layout given by resource must contain challengerName,
	 * finishedDate and face.
	 */
	public ChallengerAdapter(Context context, List<User> data, int resource) {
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
	public User getItem(int position) {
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
			v.challengerName = (TextView) convertView.findViewById(R.id.challengerName);
			v.finishedDate = (TextView) convertView.findViewById(R.id.finishedDate);
			v.face = (ImageView) convertView.findViewById(R.id.face);
			convertView.setTag(v);
		} else {
			v = (ListItemView) convertView.getTag();
		}

		User user = mItems.get(position);

		v.challengerName.setText(user.getNickname());
		// %d needs an integral day count, e.g. 5 fills the template with 5; a non-integral value
		// would throw IllegalFormatConversionException.
		v.finishedDate.setText(String.format("已完成%d天", user.getCompleteDay()));
		// The face is loaded from the whole user object, unlike the invite list which passes a
		// photo value.
		UI.displayFaceImage(v.face, user);

		return convertView;
	}

	static class ListItemView {
		TextView challengerName;
		TextView finishedDate;
		public ImageView face;
	}
}
