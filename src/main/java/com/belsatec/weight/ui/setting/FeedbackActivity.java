/*
 * Shows the user's feedback conversation in a pull-to-refresh list and lets them send new
 * feedback. The `ViewSwitcher` swaps between a tap button (child 0) and the text editor (child 1).
 * The first load, pulls in either direction, and a successful post all call `onRefresh`, which
 * replaces the whole `items` list with the server's answer. When the answer is empty, `onRefresh`
 * shows two built-in admin greetings instead.
 */
package com.belsatec.weight.ui.setting;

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
import com.belsatec.weight.adapter.FeedbackAdapter;
import com.belsatec.weight.model.Feedback;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.httpclient.util.DateUtil;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeedbackActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView> {

	private final String TAG = getClass().getSimpleName();
	private ImageView iv_back;

	private ViewSwitcher mSwitcher;
	private Button mTap;
	private EditText mContent;
	private Button mSure, mCancel;
	private PullToRefreshListView listView;
	private FeedbackAdapter adapter;
	/**
	 * Backing list shared with `FeedbackAdapter`. Only `onRefresh`'s success callback and
	 * `initData` change it, and each change is followed by `notifyDataSetChanged`.
	 */
	private List<Feedback> items = new ArrayList<Feedback>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		initView();
		initData();
	}

	private void initView() {
		iv_back = (ImageView)findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
		mTap = (Button) findViewById(R.id.tap);
		mContent = (EditText) findViewById(R.id.content);
		mSure = (Button) findViewById(R.id.sure);
		mCancel = (Button) findViewById(R.id.cancel);
		mTap.setOnClickListener(this);
		mSure.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		listView = (PullToRefreshListView) findViewById(R.id.listview);
		adapter = new FeedbackAdapter(this, items);
		listView.setTag(1);
		listView.setAdapter(adapter);
		// Both pull directions go to the same `onRefresh`, which reloads the full list and does
		// not page.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(this);
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch ends a pending refresh animation. Returning false lets the list still
				// handle the touch.
				listView.onRefreshComplete();
				return false;
			}
		});

	}

	private void initData() {
		// Starts from an empty list and fetches from the server. The adapter shows the empty list
		// until the callback fills it.
		items.clear();
		if(items.isEmpty()){
			onRefresh(null);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {

		// The input service is used to show the keyboard when the editor opens and to hide it on
		// cancel.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		switch (v.getId()) {
		case R.id.sure:
			String feedbackContents = mContent.getText().toString();
			if (StringUtils.isEmpty(feedbackContents)) {
				UI.MsgBox.show(this, R.string.msg_feedback_content_empty);
			} else {
				putFeedback(feedbackContents);
			}
			break;
		case R.id.tap:
			// Child 1 is the editor. Focus and the soft keyboard are moved to the text box.
			mSwitcher.setDisplayedChild(1);
			mContent.setFocusable(true);
			mContent.requestFocus();
			imm.showSoftInput(mContent, 0);
			break;
		case R.id.cancel:
			mSwitcher.setDisplayedChild(0);
			imm.hideSoftInputFromWindow(mContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			break;

		}

	}
	
	public void putFeedback(final String content){
		AppData.put_feedback(content,
				new Callback<Result>() {

					@Override
					public void success(final Result result, final Response response) {
						if (result.isSuccess()) {
							mContent.getText().clear();
							// Reuses the cancel branch to switch back to the tap button and hide
							// the keyboard.
							mCancel.performClick();
							UI.makeToast(FeedbackActivity.this, R.string.msg_feedback_content_success);
							Feedback feedback = new Feedback();
							feedback.setId(3);
							feedback.setAdmin(false);
							feedback.setContent(content);
							feedback.setFormatDate(DateUtil.formatDate(new Date(),"yyyy-MM-dd"));
							// Reloads from the server so the list includes the entry just posted.
							onRefresh(null);
						} else {
							UI.makeToast(FeedbackActivity.this, result.getErrorMsg());
						}
					}

					@Override
					public void failure(final RetrofitError retrofitError) {
						UI.error(FeedbackActivity.this, retrofitError);
					}
				});		
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		AppData.get_feedback(new Callback<Result<List<Feedback>>>() {

			@Override
			public void success(final Result<List<Feedback>> result,
					final Response response) {
				listView.onRefreshComplete();
				items.clear();
				// A null result, an error, a missing body or an empty body all fall through to the
				// two fixed admin greetings, so the list is never shown empty after a successful
				// call.
				if (result != null && result.isSuccess() && result.getBody() != null && result.getBody().size() > 0) {
					items.addAll(result.getBody());
				} else {
					Feedback feedback = new Feedback();
					feedback.setId(1);
					feedback.setAdmin(true);
					feedback.setContent("你好，感谢使用十二篮体重管理！");
					feedback.setFormatDate("2014-08-01");
					items.add(feedback);
					Feedback feedback1 = new Feedback();
					feedback1.setId(2);
					feedback1.setAdmin(true);
					feedback1.setContent("请把你的使用感受和建议告诉我们，我们将不断改建，感谢支持！");
					feedback1.setFormatDate("2014-08-02");
					items.add(feedback1);
				}
				adapter.notifyDataSetChanged();
				// The last row: the list counts the pull-to-refresh header before the items.
				listView.getRefreshableView().setSelection(items.size());
			}

			@Override
			public void failure(final RetrofitError retrofitError) {
				// Leaves `items` as they were and only stops the refresh animation.
				UI.error(FeedbackActivity.this, retrofitError);
				listView.onRefreshComplete();
				adapter.notifyDataSetChanged();
			}
		});
	}
}
