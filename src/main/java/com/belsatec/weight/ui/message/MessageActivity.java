/*
 * Message centre screen. setMsgCount gathers four unread counts: three from stored push rows by
 * type through AppData.Db, and one from the chat SDK. showCount writes each count to its badge.
 * This runs on every resume and on every JPushEvent or EasyMobEvent posted on the bus. The screen
 * registers for those events in onCreate, and BaseActivity unregisters it on destroy.
 */
package com.belsatec.weight.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.belsatec.easymob.activity.ChatAllHistoryActivity;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.EasyMobEvent;
import com.belsatec.weight.bus.JPushEvent;
import com.belsatec.weight.notification.JPushReceiver;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.ui.usercenter.MyMessageActivity;

import de.greenrobot.event.EventBus;

/**
 * 消息中心: one row each for announcements, comment messages, private messages and nutritionist
 * chats, each with its unread count (hidden at 0). Counts are redrawn on return and on new pushes
 * or chat messages.
 */
public class MessageActivity extends BaseActivity implements View.OnClickListener {
	private final String TAG = getClass().getSimpleName();
	private TextView count_system, count_dynamic, count_my_message, count_chat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screens_message);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.rl_system).setOnClickListener(this);
		findViewById(R.id.rl_dynamic).setOnClickListener(this);
		findViewById(R.id.rl_my_message).setOnClickListener(this);
		findViewById(R.id.rl_chat).setOnClickListener(this);
		count_system = (TextView) findViewById(R.id.count_system);
		count_dynamic = (TextView) findViewById(R.id.count_dynamic);
		count_my_message = (TextView) findViewById(R.id.count_my_message);
		count_chat = (TextView) findViewById(R.id.count_chat);
		// Registered last, after the badge views are found, because an event arriving earlier
		// would call setMsgCount with null views.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		setMsgCount();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.rl_system:
			startActivity(new Intent(this, SystemMsgActivity.class));
			break;
		case R.id.rl_dynamic:
			startActivity(new Intent(this, DynamicMsgActivity.class));
			break;
		case R.id.rl_my_message:
			startActivity(new Intent(this, MyMessageActivity.class));
			break;
		case R.id.rl_chat:
			startActivity(new Intent(this, ChatAllHistoryActivity.class));
			break;
		default:
			break;
		}
	}

	private void setMsgCount() {
		showCount(count_system, AppData.Db.getPushMsgCount(JPushReceiver.NType.SYSTEM));
		showCount(count_dynamic, AppData.Db.getPushMsgCount(JPushReceiver.NType.COMMENT));
		showCount(count_my_message, AppData.Db.getPushMsgCount(JPushReceiver.NType.USER_MSG));
		int easymob_msg_count = 0;
		try {
			// Stays 0 if the chat SDK throws, so the chat badge is hidden rather than the screen
			// failing.
			easymob_msg_count = EMChatManager.getInstance().getUnreadMsgsCount();
		} catch (Exception ex) {
		}
		showCount(count_chat, easymob_msg_count);
	}

	private void showCount(TextView view, int count) {
		view.setText(String.valueOf(count));
		// A count of 0 hides the badge with GONE, so it takes no space: 3 shows "3", while 0 shows
		// nothing.
		view.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Any push event triggers a full recount; the event's content is never read.
	 */
	public void onEvent(JPushEvent event) {
		setMsgCount();
	}

	public void onEvent(EasyMobEvent event) {
		setMsgCount();
	}
}
