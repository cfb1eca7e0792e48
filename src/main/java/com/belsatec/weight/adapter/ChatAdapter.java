/*
 * Feeds a ListView with chat messages from a list held by reference, inflating one of two row
 * layouts per message according to its author value and filling in the avatar, the text and a
 * relative timestamp. getCount and getItem read that list directly, so changes to it show only
 * after the adapter is told the data changed. The inflater is built once from the constructor's
 * context; setContext later replaces only the stored field.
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
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.result.MessageContent;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import java.util.List;

public class ChatAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();
	private Context mContext;
	private LayoutInflater listContainer;
	private List<MessageContent> mItems;

	public ChatAdapter(Context context, List<MessageContent> data) {
		this.mContext = context;
		this.listContainer = LayoutInflater.from(mContext);
		this.mItems = data;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public MessageContent getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A null message returns null instead of a row view.
		MessageContent data = mItems.get(position);
		if (data == null) {
			return null;
		}
		ListItemView holder = null;
		// A recycled view is reused only when its tag holds a ListItemView; otherwise a fresh row
		// is inflated and its widgets are looked up again.
		if (convertView != null && data != null) {
			holder = (ListItemView) convertView.getTag();
		}
		if (convertView == null || holder == null) {
			// Author 0 selects the 'from' layout, and any other value selects the 'to' layout.
			if (data != null && data.getAuthor() == 0) {
				convertView = listContainer.inflate(R.layout.activity_chat_listitem_from, null);
			} else {
				convertView = listContainer.inflate(R.layout.activity_chat_listitem_to, null);
			}
			holder = new ListItemView();
			holder.face = (RoundedImageView) convertView.findViewById(R.id.iv_feedback_listitem_face);
			holder.content = (TextView) convertView.findViewById(R.id.tv_feedback_listitem_content);
			holder.date = (TextView) convertView.findViewById(R.id.tv_feedback_listitem_date);
		}
		holder.face.setTag(data);
		holder.content.setText(data.getContent());
		// The creation time is wrapped in the model Date and turned into its yyyyMMdd HHmmss form
		// before StringUtils.friendly_time renders the label.
		holder.date.setText(StringUtils.friendly_time(new Date((data.getCreateTime()), false).getYyyyMMdd_HHmmssDate()));
		// Author 1 shows the sender's photo; every other value, including 0, shows the accepter's
		// photo.
		if (data.getAuthor() == 1) {
			UI.displayFaceImage(holder.face, data.getSenderPhoto());
		} else {
			UI.displayFaceImage(holder.face, data.getAccepterPhoto());
		}
		return convertView;
	}

	static class ListItemView { 
		RoundedImageView face;
		TextView date;
		TextView content;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context mContext) {
		this.mContext = mContext;
	}

}
