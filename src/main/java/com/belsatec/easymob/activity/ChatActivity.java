/*
 * Opens a chat only when the intent carries a User and closes at once otherwise. onCreate derives
 * the peer id from the user name, takes that EMConversation, builds the adapter over its messages
 * and only then registers on EventBus. onResume and each EasyMobEvent both go through refresh.
 * Sending hands the text to EMChatManager with a callback that empties the input on success and
 * toasts the error text on failure. The registration made in onCreate is undone in onDestroy.
 */
package com.belsatec.easymob.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.makeramen.RoundedImageView;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.EasyMobEvent;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

/**
 * 营养师聊天: the conversation with the user in extra_obj1 (chat id = MD5 of the username), oldest
 * first, with an input and a send button. It redraws and marks the conversation read on every new
 * message (EasyMobEvent).
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {
	private final String TAG = getClass().getSimpleName();
	private User user;
	/**
	 * Chat id of the other side: the key for getConversation and sendTextMessage, and the value
	 * each message's sender is compared with to tell received from sent.
	 */
	private String peer;
	private EMConversation conversation;
	private ArrayAdapter<EMMessage> adapter;
	private EditText content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = (User) getIntent().getSerializableExtra("extra_obj1");
		// NutritionistDetailActivity can open the chat before it knows the chat user.
		if (user == null) {
			finish();
			return;
		}
		setContentView(R.layout.screens_chat);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(user.getNickname());
		content = (EditText) findViewById(R.id.content);
		// Same MD5-of-username rule as AppConfig.getEasyMobUser, so an account's own chat id and
		// the id used to reach it are derived alike.
		peer = StringUtils.getMd5Hash(user.getUsername());
		// Must be set before the adapter is built, since the MessageAdapter constructor reads this
		// conversation's message list.
		conversation = EMChatManager.getInstance().getConversation(peer);
		adapter = new MessageAdapter();
		((ListView) findViewById(R.id.list)).setAdapter(adapter);
		// Registered last, so an EasyMobEvent cannot reach refresh before conversation and adapter
		// exist.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// refresh dereferences conversation, so it runs only once onCreate has set it.
		if (conversation != null)
			refresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When onCreate finished early for a missing user it never registered, so this check keeps
		// onDestroy from unregistering a subscriber the bus does not know.
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
	}

	public void onEvent(EasyMobEvent event) {
		refresh();
	}

	/**
	 * Zeroes the unread count first, so lists that read getUnreadMsgCount, such as
	 * ChatAllHistoryAdapter's badge, see the chat as read; then redraws the list from the
	 * adapter's data.
	 */
	private void refresh() {
		conversation.resetUnreadMsgCount();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_send:
			String text = content.getText().toString();
			// Empty input shows a message box and returns without calling the chat service.
			if (StringUtils.isEmpty(text)) {
				UI.MsgBox.show(this, R.string.msg_chat_content_empty);
				return;
			}
			EMChatManager.getInstance().sendTextMessage(peer, text, new EMCallBack() {
				@Override
				public void onSuccess() {
					// Only a confirmed send empties the input; on failure the typed text stays in
					// place, so it can be sent again.
					content.getText().clear();
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onError(int code, String message) {
					UI.makeToast(ChatActivity.this, message);
				}

				@Override
				public void onProgress(int progress, String status) {
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * Received messages use the "from" row with the nutritionist's face, sent ones the "to" row
	 * with the user's own.
	 */
	private class MessageAdapter extends ArrayAdapter<EMMessage> {
		MessageAdapter() {
			super(ChatActivity.this, 0, conversation.getAllMessages());
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Example: a message whose getFrom() equals peer gets type 0 and the "from" layout;
			// one sent by this account has another sender and gets type 1.
			return peer.equals(getItem(position).getFrom()) ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean received = getItemViewType(position) == 0;
			// With two view types the list recycles views per type, so a reused convertView
			// already has the right layout and only a null one needs inflating.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(received
						? R.layout.activity_chat_listitem_from : R.layout.activity_chat_listitem_to, parent, false);
			}
			// The face comes from the chat user for type 0 and from the logged-in user otherwise;
			// the time takes getMsgTime as epoch milliseconds (unix false), formats it as
			// "yyyy-MM-dd HH:mm:ss" and hands that to friendly_time.
			EMMessage message = getItem(position);
			UI.displayFaceImage((RoundedImageView) convertView.findViewById(R.id.iv_feedback_listitem_face),
					received ? user : AppConfig.getCurrentUser());
			((TextView) convertView.findViewById(R.id.tv_feedback_listitem_content)).setText(message.getText());
			((TextView) convertView.findViewById(R.id.tv_feedback_listitem_date)).setText(
					StringUtils.friendly_time(new Date(message.getMsgTime(), false).getYyyyMMdd_HHmmssDate()));
			return convertView;
		}
	}
}
