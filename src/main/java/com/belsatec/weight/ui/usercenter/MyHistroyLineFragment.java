/*
 * Shows one user's history lines as a paged list that pulls down to reload page 1 and pulls up to
 * append the next page. The list view's tag holds the number of the last page added: initView and
 * every successful pull-down set it to 1, and a pull-up that gets rows raises it by one. The items
 * list backs the adapter, so each load changes it and then notifies the adapter. Scrolling fast
 * enough posts HideUserCenterLayoutEvent so the hosting screen can hide or show its buttons.
 */
package com.belsatec.weight.ui.usercenter;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.MyHistroyLineAdapter;
import com.belsatec.weight.bus.HideUserCenterLayoutEvent;
import com.belsatec.weight.bus.UpdateUiEvent;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.BasePageModel;
import com.belsatec.weight.model.result.HistoryLine;
import com.belsatec.weight.ui.base.BaseFragment;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 个人分享历程<br>
 * 
 */
public class MyHistroyLineFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener2<ListView> {

	private final String TAG = getClass().getSimpleName();

	private PullToRefreshListView listView;
	private MyHistroyLineAdapter adapter;
	private List<HistoryLine> items = new ArrayList<HistoryLine>();
	private View no_data;

	private int userid;

	/**
	 * Stores userid in the field and also in the arguments Bundle, so onCreate reads the same
	 * value back however the fragment was built.
	 */
	public MyHistroyLineFragment(int userid) {
		this.userid = userid;
		Bundle args = new Bundle();
		args.putInt("userid", userid);
		setArguments(args);
	}

	/** For the system, which recreates the fragment with its saved arguments. */
	public MyHistroyLineFragment() {
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Overwrites the field from the arguments, which are the only source of userid after the
		// no-argument constructor runs.
		userid = getArguments().getInt("userid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_community_dynamic, null);
		initView(v);
		initData();
		return v;
	}

	private void initView(View view) {
		listView = (PullToRefreshListView) view.findViewById(R.id.listview);
		no_data = view.findViewById(R.id.no_data);
		adapter = new MyHistroyLineAdapter(getActivity(), items);
		// Page 1 is the starting point for paging, so the first pull-up asks for page 2.
		listView.setTag(1);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		// Touching the list ends any showing refresh indicator; returning false leaves the touch
		// to the list so it still scrolls.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				listView.onRefreshComplete();
				return false;
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int previousFirstVisibleItem = 0;
			private long previousEventTime = 0;
			private double speed = 0;

			public void onScrollStateChanged(AbsListView listview, int scrollState) {
			}

			// Speed is rows per second, measured only when the first visible row changes: 1000
			// divided by the milliseconds since the last change. A change 100 ms after the
			// previous one gives 10, which is over 8 and posts hide when scrolling down or show
			// when scrolling up; 125 ms gives exactly 8 and posts nothing. The first change is
			// timed from 0 and gives a speed near zero, while two changes in the same millisecond
			// divide by zero and give Infinity, which counts as fast.
			public void onScroll(AbsListView listview, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (previousFirstVisibleItem != firstVisibleItem) {
					long currTime = System.currentTimeMillis();
					long timeToScrollOneElement = currTime - previousEventTime;
					speed = ((double) 1 / timeToScrollOneElement) * 1000;
					Log.d("DBG", "Speed: " + speed + " elements/second");
					if (firstVisibleItem > previousFirstVisibleItem && speed > 8) {
						EventBus.getDefault().post(new HideUserCenterLayoutEvent(true));
					} else if (firstVisibleItem < previousFirstVisibleItem && speed > 8) {
						EventBus.getDefault().post(new HideUserCenterLayoutEvent(false));
					}

					previousFirstVisibleItem = firstVisibleItem;
					previousEventTime = currTime;
				}
			}
		});
	}

	private void initData() {
		// Only an empty list starts a load; items outlive the view, so a recreated view keeps its
		// rows. After 500 ms setRefreshing shows the indicator (this library version calls no
		// listener for it) and onPullDownToRefresh loads page 1.
		if (items.isEmpty()) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					listView.setRefreshing();
					onPullDownToRefresh(listView);
				}
			}, 500);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		AppData.get_history_lines(1, userid, new Callback<Result<BasePageModel<HistoryLine>>>() {

			@Override
			public void success(Result<BasePageModel<HistoryLine>> result, Response response) {
				// A failed result ends the indicator and shows the server's message, leaving the
				// current rows untouched.
				if (!result.isSuccess()) {
					listView.onRefreshComplete();
					UI.makeToast(getActivity(), result.getErrorMsg());
					return;
				}
				List<HistoryLine> lists = result.getBody().getItems();
				listView.onRefreshComplete();
				listView.setTag(1);
				items.clear();
				if (lists != null) {
					items.addAll(lists);
				}
				adapter.notifyDataSetChanged();
				// A null or empty page leaves the list empty and shows the no-data view instead.
				if (lists == null || lists.size() == 0) {
					no_data.setVisibility(View.VISIBLE);
				} else {
					no_data.setVisibility(View.GONE);
				}
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				listView.onRefreshComplete();
				UI.error(getActivity(), retrofitError);
			}
		});
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The next page is the tag plus one, so tag 3 asks for page 4; the tag is captured now so
		// the reply can be checked against it.
		final int page = (Integer) listView.getTag();
		AppData.get_history_lines(page + 1, userid, new Callback<Result<BasePageModel<HistoryLine>>>() {

			@Override
			public void success(Result<BasePageModel<HistoryLine>> result, Response response) {
				if (!result.isSuccess()) {
					listView.onRefreshComplete();
					UI.makeToast(getActivity(), result.getErrorMsg());
					return;
				}
				List<HistoryLine> lists = result.getBody().getItems();
				listView.onRefreshComplete();
				// A page without a list adds nothing, as on pull-down. Any touch ends the refresh,
				// so the same page may be asked for twice; a page that an earlier pull-up already
				// added (the tag moved on) is dropped.
				if (lists == null || (Integer) listView.getTag() != page)
					return;
				items.addAll(lists);
				// An empty page leaves the tag as it is, so the next pull-up asks for the same
				// page again.
				if (lists.size() > 0) {
					listView.setTag(page + 1);
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				listView.onRefreshComplete();
				UI.error(getActivity(), retrofitError);
			}
		});
	}

	/**
	 * For the Dynamic page only the refresh indicator is shown after 500 ms; unlike initData, this
	 * does not call onPullDownToRefresh.
	 */
	public void onEvent(UpdateUiEvent event) {
		if (event.getPage() == UpdateUiEvent.Page.Dynamic) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					listView.setRefreshing();
				}
			}, 500);
		}
	}

}
