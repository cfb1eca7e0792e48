/*
 * Binds each WeightConversation to one row, reading the EMConversation for the last message and
 * the unread count and the matched Nutritionist, when there is one, for face and name.
 */
package com.belsatec.easymob.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.belsatec.easymob.db.WeightConversation;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.result.Nutritionist;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import java.util.List;

/**
 * 聊天记录列表: one row per conversation with the nutritionist's face and name (the chat user name
 * while no nutritionist is matched), the last message, its time and the unread count.
 */
public class ChatAllHistoryAdapter extends ArrayAdapter<WeightConversation> {

	public ChatAllHistoryAdapter(Context context, int resource, List<WeightConversation> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is always row_chat_history: one caller passes 1 as the resource.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_chat_history, parent, false);
		}
		// Both halves of a row come from one WeightConversation: the EMConversation gives the
		// message data, the possibly null Nutritionist the face and name.
		EMConversation em = getItem(position).getEm();
		Nutritionist nutritionist = getItem(position).getNutritionist();
		// The newest message supplies both the preview text and the time, which is read as epoch
		// milliseconds, formatted "yyyy-MM-dd HH:mm:ss" and passed to friendly_time.
		EMMessage last = em.getLastMessage();
		// With no matched nutritionist, null goes to displayFaceImage as the photo.
		UI.displayFaceImage((ImageView) convertView.findViewById(R.id.avatar),
				nutritionist == null ? null : nutritionist.getPhoto());
		((TextView) convertView.findViewById(R.id.name)).setText(
				nutritionist == null ? em.getUserName() : nutritionist.getName());
		((TextView) convertView.findViewById(R.id.message)).setText(last.getText());
		((TextView) convertView.findViewById(R.id.time)).setText(
				StringUtils.friendly_time(new Date(last.getMsgTime(), false).getYyyyMMdd_HHmmssDate()));
		TextView unread = (TextView) convertView.findViewById(R.id.unread_msg_number);
		unread.setText(String.valueOf(em.getUnreadMsgCount()));
		// The badge is hidden at zero: 3 unread shows "3", while 0 unread leaves no badge at all.
		unread.setVisibility(em.getUnreadMsgCount() == 0 ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
