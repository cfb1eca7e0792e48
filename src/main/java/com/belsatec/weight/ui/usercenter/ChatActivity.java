/*
 * Shows the message thread with one user, passed in as an extra, and lets the viewer reply. The
 * list's tag holds the number of the oldest page loaded so far. Pulling from the start prepends
 * the next page; pulling from the end, the first load and each successful send replace the list
 * with page 1. After every load the list is sorted by the text of each message's createTime. A
 * ViewSwitcher swaps child 0 (the tap button) for child 1 (the text box with send and cancel).
 */
package com.belsatec.weight.ui.usercenter;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.ChatAdapter;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.MessageContent;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 用户交流窗口
 *
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {
	private final String TAG = getClass().getSimpleName();
	private PullToRefreshListView listView;
	private ChatAdapter adapter;
	private User user;
	private List<MessageContent> items = new ArrayList<MessageContent>();
	private EditText content; // 回复内容
	private Button tap; // 点击按钮
	private Button sure;
	private Button cancel;
	private ViewSwitcher switcher; // 页面逻辑切换器
	private ImageView iv_back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		initView();
		initData();
	}

	private void initView() {
		// Every request uses this user's id, so the extra must be present.
		user = getExtraObj1(User.class);
		switcher = (ViewSwitcher) findViewById(R.id.switcher);
		tap = (Button) findViewById(R.id.tap);
		content = (EditText) findViewById(R.id.content);
		sure = (Button) findViewById(R.id.sure);
		cancel = (Button) findViewById(R.id.cancel);
		// 增加返回按钮监听器
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tap.setOnClickListener(this);
		sure.setOnClickListener(this);
		cancel.setOnClickListener(this);
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		// Starts at page 1. onPullUpToRefresh resets it to 1 and onPullDownToRefresh moves it
		// forward.
		listView.setTag(1);
		adapter = new ChatAdapter(this, items);
		listView.setAdapter(adapter);
		// Pulling from the end reloads page 1 through onPullUpToRefresh; pulling from the start
		// loads the next older page through onPullDownToRefresh.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(this);
		// Any touch ends the refresh indicator. Returning false leaves the touch for the list to
		// handle as usual.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				listView.onRefreshComplete();
				return false;
			}
		});
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initData() {

		// items is always empty on creation, so page 1 is always loaded here; the refresh-view
		// argument is not used.
		if (items.isEmpty()) {
			onPullUpToRefresh(null);
		}

	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (v.getId()) {
		case R.id.tap:
			// Child 1 holds the text box. It is made focusable and given focus before
			// showSoftInput, which needs a focused view to attach the keyboard to.
			switcher.setDisplayedChild(1);
			content.setFocusable(true);
			content.requestFocus();
			imm.showSoftInput(content, 0); // 显示软键盘
			break;
		case R.id.sure:
			String content_text = content.getText().toString();
			// Empty input shows a message and returns without sending anything.
			if (StringUtils.isEmpty(content_text)) {
				UI.MsgBox.show(this, R.string.msg_chat_content_empty);
				return;
			}
			putMsg(content_text);
			break;
		case R.id.cancel:
			switcher.setDisplayedChild(0);
			imm.hideSoftInputFromWindow(content.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS); // 软键盘隐藏
			break;
		default:
			break;
		}
	}

	// 发送留言
	public void putMsg(String content_text) {

		AppData.put_user_msg(user.getUserId(), content_text,
				new Callback<Result<String>>() {
					@Override
					public void failure(RetrofitError error) {
						UI.error(ChatActivity.this, error);
					}

					@Override
					public void success(Result<String> result, Response response) {
						// After a send succeeds, the text is cleared, cancel is clicked to switch
						// back to child 0 and hide the keyboard, and page 1 is reloaded so the new
						// message appears. A refusal from the server shows its error message
						// instead.
						if (result.isSuccess()) {
							// 提交成功清空留言文本框
							content.getText().clear();
							cancel.performClick();

							onPullUpToRefresh(null);

						} else {
							UI.makeToast(ChatActivity.this, result.getErrorMsg());
						}
					}
				});
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The page is captured before the request so the success callback can tell whether the tag
		// has changed while it waited.
		final int page = (Integer) listView.getTag();

		final int id = user.getUserId();
		AppData.get_user_msgs(page + 1, id,
				new Callback<Result<List<MessageContent>>>() {
					@Override
					public void failure(RetrofitError error) {
						listView.onRefreshComplete();
						UI.error(ChatActivity.this, error);
					}

					@Override
					public void success(Result<List<MessageContent>> result,
							Response response) {
						if (result.isSuccess()) {
							listView.onRefreshComplete();
							// Any touch ends the refresh, so the same page may be asked for twice;
							// a page that an earlier pull already added (the tag moved on) is dropped.
							if ((Integer) listView.getTag() != page)
								return;
							// Older messages go in front and the whole list is sorted again. The
							// tag moves forward only for a non-empty page. For example, with tag 2
							// this asks for page 3: five results set the tag to 3, while none
							// leave it at 2.
							items.addAll(0, result.getBody());
							if (result.getBody().size() > 0) {
								listView.setTag(page + 1);
							}
							// Ascending order by the string form of createTime, compared character
							// by character.
							Collections.sort(items,
									new Comparator<MessageContent>() {
										@Override
										public int compare(MessageContent lhs,
												MessageContent rhs) {
											return String
													.valueOf(lhs.getCreateTime())
													.compareTo(
															String
																	.valueOf(rhs.getCreateTime()));
										}
									});
							adapter.notifyDataSetChanged();
						}
					}
				});
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

		int id = user.getUserId();
		// A server refusal leaves the list and the refresh indicator as they were; a failure ends
		// the indicator.
		AppData.get_user_msgs(1, id,
				new Callback<Result<List<MessageContent>>>() {
					@Override
					public void failure(RetrofitError error) {
						UI.error(ChatActivity.this, error);
						listView.onRefreshComplete();
						adapter.notifyDataSetChanged();
					}

					@Override
					public void success(Result<List<MessageContent>> result,
							Response response) {
						if (result.isSuccess()) {
							// Page 1 replaces everything, so the tag goes back to 1 and the next
							// pull from the start asks for page 2.
							listView.setTag(1);
							listView.onRefreshComplete();
							items.clear();
							items.addAll(result.getBody());
							Collections.sort(items,
									new Comparator<MessageContent>() {
										@Override
										public int compare(MessageContent lhs,
												MessageContent rhs) {
											return String
													.valueOf(lhs.getCreateTime())
													.compareTo(
															String
																	.valueOf(rhs.getCreateTime()));
										}
									});
							listView.getRefreshableView().setSelection(
									listView.getRefreshableView().getBottom());
							adapter.notifyDataSetChanged();
						}
					}
				});
	}

}
