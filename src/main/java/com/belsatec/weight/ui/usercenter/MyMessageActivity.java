/*
 * Lists messages fetched page by page through AppData.get_my_msgs, reloading page 1 on pull-down
 * and appending the next page on pull-up, and opens a chat with a message's sender when its row is
 * tapped. The list view's tag holds the last page added and is the page counter both refresh
 * handlers share. Opening the screen also resets a stored push-message count and posts JPushEvent
 * so any registered subscriber can update what it shows.
 */
package com.belsatec.weight.ui.usercenter;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.easymob.activity.BaseActivity;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.MessageAdapter;
import com.belsatec.weight.bus.JPushEvent;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.BasePageModel;
import com.belsatec.weight.model.result.MessageContent;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 用户中心，消息界面
 * 
 */
public class MyMessageActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2 {

	private final String TAG = getClass().getSimpleName();
	private ImageView iv_back;
	private TextView title;
	private PullToRefreshListView listView;
	private MessageAdapter adapter;
	private List<MessageContent> items = new ArrayList<MessageContent>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_listview);
		initView();
		initData();
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		title = (TextView) findViewById(R.id.title);
		title.setText("我的留言");
		adapter = new MessageAdapter(this, items);
		listView.setTag(1);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		// Any touch on the list ends the refresh indicator; returning false still lets the list
		// scroll.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				listView.onRefreshComplete();
				return false;
			}
		});
	}

	/**
	 * Only an empty list starts the delayed first load, which shows the indicator after 500 ms and
	 * then loads page 1 by calling onPullDownToRefresh directly.
	 */
	private void initData() {
		if (items.isEmpty()) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					listView.setRefreshing();
					onPullDownToRefresh(listView);
				}
			}, 500);
		}
		// The count reset and the event run each time initData does, whether or not a load starts.
		AppData.Db.resetPushMsgCount("4");
		EventBus.getDefault().post(new JPushEvent(null));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions run one ahead of items, so position 1 maps to items index 0; a null entry
		// opens nothing, and the chat gets a User carrying only the sender's id.
		if (items.get(position - 1) != null) {
			MessageContent msg = items.get(position - 1);
			User user = new User();
			user.setUserId(msg.getSender());
			UI.startChat(this, user);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		AppData.get_my_msgs(1, new Callback<Result<BasePageModel<MessageContent>>>() {

			@Override
			public void success(Result<BasePageModel<MessageContent>> result, Response response) {
				// The indicator is ended before the result is checked, so it closes on both
				// outcomes; a failed result shows its message only when UI.isCheckLoginInvalid
				// returns false, and the rows stay as they were.
				listView.onRefreshComplete();
				if (!result.isSuccess()) {
					if (!UI.isCheckLoginInvalid(MyMessageActivity.this, result))
						UI.makeToast(MyMessageActivity.this, result.getErrorMsg());
					return;
				}
				// Success replaces every row with page 1 and resets the page counter, for example
				// from 5 back to 1.
				listView.setTag(1);
				items.clear();
				items.addAll(result.getBody().getItems());
				adapter.notifyDataSetChanged();
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				listView.onRefreshComplete();
				UI.error(MyMessageActivity.this, retrofitError);
			}
		});
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Tag 2 asks for page 3; a non-empty reply moves the tag to 3, while an empty reply keeps
		// 2 so the next pull-up asks for page 3 again.
		final int page = (Integer) listView.getTag();
		AppData.get_my_msgs(page + 1, new Callback<Result<BasePageModel<MessageContent>>>() {

			@Override
			public void success(Result<BasePageModel<MessageContent>> result, Response response) {
				listView.onRefreshComplete();
				if (!result.isSuccess()) {
					if (!UI.isCheckLoginInvalid(MyMessageActivity.this, result))
						UI.makeToast(MyMessageActivity.this, result.getErrorMsg());
					return;
				}
				// Any touch ends the refresh, so the same page may be asked for twice; a page that
				// an earlier pull-up already added (the tag moved on) is dropped.
				if ((Integer) listView.getTag() != page)
					return;
				items.addAll(result.getBody().getItems());
				if (result.getBody().getItems().size() > 0) {
					listView.setTag(page + 1);
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				listView.onRefreshComplete();
				UI.error(MyMessageActivity.this, retrofitError);
			}
		});
	}
}
