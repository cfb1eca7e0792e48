/*
 * Lists push messages, each row showing the message text and a relative time derived from its
 * timestamp. Rows are inflated once and then reused through a ViewHolder stored as the view's tag.
 */
package com.belsatec.weight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.result.JpushMessage;
import com.belsatec.weight.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class JpushMessageAdapter extends BaseAdapter {

	private Context context;
	private List<JpushMessage> items = new ArrayList<JpushMessage>();

	/**
	 * Keeps the caller's list by reference, so the ArrayList created in the field declaration is
	 * always replaced here.
	 */
	public JpushMessageAdapter(Context context, List<JpushMessage> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public JpushMessage getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder view = null;
		if (convertView != null) {
			view = (ViewHolder) convertView.getTag();
		}
		// A recycled view without a ViewHolder tag is treated like no view at all and replaced
		// with a freshly inflated row.
		if (convertView == null || view == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.activity_system_msg_listitem, null, false);
			view = new ViewHolder();
			view.title = (TextView) convertView.findViewById(R.id.title);
			view.date = (TextView) convertView.findViewById(R.id.date);
			convertView.setTag(view);
		}
		JpushMessage systemMessage = getItem(position);
		view.title.setText(systemMessage.getMsg());

		// The timestamp is wrapped in the model Date, formatted as a full date-time string and
		// passed to StringUtils.friendly_time for the displayed text.
		view.date.setText(StringUtils.friendly_time(new Date(systemMessage
				.getTimestamp(), false).getYyyyMMdd_HHmmssDate()));

		return convertView;
	}

	static class ViewHolder {
		TextView title; // 消息内容
		TextView date; // 日期
		TextView content;
	}
}
