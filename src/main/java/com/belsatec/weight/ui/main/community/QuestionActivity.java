/*
 * Lists question categories fetched in one unpaged request and opens the question list for the
 * category that is tapped. A pull, or a delayed call made once the screen is created, fetches the
 * whole list again and replaces it. The back image closes the activity.
 */
package com.belsatec.weight.ui.main.community;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.NutriCategoryAdapter;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Category;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class QuestionActivity extends BaseActivity implements OnItemClickListener, OnRefreshListener<ListView> {
	private final String TAG = getClass().getSimpleName();

	private PullToRefreshListView listView;
	private NutriCategoryAdapter adapter;
	/**
	 * Shared with the adapter, so clearing and refilling it followed by notifyDataSetChanged
	 * updates the rows.
	 */
	private List<Category> items = new ArrayList<Category>();
	private ImageView iv_back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_question);
		initView();
		initData();
	}

	private void initView() {
		// 加载ListView
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		adapter = new NutriCategoryAdapter(this, items, R.layout.fragment_question_listitem);
		listView.setTag(1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		// Any touch ends a showing refresh indicator; returning false leaves the list's normal
		// touch handling in place.
		listView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				listView.onRefreshComplete();
				return false;
			}
		});
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initData() {
		// items is still empty when onCreate calls this, so the load is scheduled 500 ms later on
		// the main thread.
		if (items.isEmpty()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.setRefreshing();
					onRefresh(listView);
				}
			}, 500);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The offset of one accounts for the header row that the pull-to-refresh list puts ahead
		// of the items, so position 1 maps to items.get(0).
		Category category = items.get(position - 1);
		Log.i(TAG, category.toString());
		UI.startQuestionList(this, category);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// No page argument: every refresh brings back the full category list.
		AppData.get_category(new Callback<Result<List<Category>>>() {

			@Override
			public void success(Result<List<Category>> result, Response response) {
				listView.onRefreshComplete();
				items.clear();
				// The body is the list itself, so it replaces all entries at once.
				items.addAll(result.getBody());
				adapter.notifyDataSetChanged();
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				listView.onRefreshComplete();
				// Uses the activity as context for the error shown to the user; the old entries
				// stay listed.
				UI.error(QuestionActivity.this, retrofitError);
			}
		});
	}
}
