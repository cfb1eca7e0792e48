/*
 * Lists received messages, each row showing the sender's name and avatar, the message text and a
 * relative creation time. Each row inflates the message layout once and keeps its views in a
 * ViewHolder stored as the view's tag, so later binds only set text and load the avatar image.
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

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

	private Context context;
	private List<MessageContent> items = new ArrayList<MessageContent>();

	/**
	 * Keeps the caller's list by reference. The list must be non-null, and changes to it show only
	 * after notifyDataSetChanged.
	 */
	public MessageAdapter(Context context, List<MessageContent> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MessageContent getItem(int position) {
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
		if (convertView == null || view == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_my_message_listitem, null, false);
			view = new ViewHolder();
			view.nickname = (TextView) convertView.findViewById(R.id.nickname);
			view.date = (TextView) convertView.findViewById(R.id.date);
			view.content = (TextView) convertView.findViewById(R.id.content);
			view.face=(RoundedImageView) convertView.findViewById(R.id.face);
			convertView.setTag(view);
		}
		MessageContent systemMessage=getItem(position);
		// The sender name comes from getFrom and the avatar below from getSenderPhoto, so both
		// describe the message's sender.
		view.nickname.setText(systemMessage.getFrom());
		
		// The creation time goes through the model Date's full date-time format before
		// friendly_time turns it into display text.
		view.date.setText(StringUtils.friendly_time(new Date(systemMessage.getCreateTime(), false).getYyyyMMdd_HHmmssDate()));
		view.content.setText(systemMessage.getContent());
		// The avatar is reloaded on every bind because a recycled row keeps showing the previous
		// sender's image until it is replaced.
		UI.displayFaceImage(view.face, systemMessage.getSenderPhoto());
		return convertView;
	}

	static class ViewHolder  {
		public TextView nickname; // 发送者昵称
		TextView date; // 日期
		TextView content; // 消息内容
		public RoundedImageView face;//头像
	}
}
