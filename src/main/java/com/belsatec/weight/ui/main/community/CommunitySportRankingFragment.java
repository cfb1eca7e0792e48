/*
 * Shows a paged ranking list of RankSport entries that can be limited to a day, week or month.
 * Each radio button sets date_type to "d", "w" or "m" and reloads page 1, and both kinds of pull
 * send the current date_type with the request. Pulling down replaces the list from page 1, pulling
 * up appends the next page, and the list view's tag keeps the last page number. Unlike the other
 * ranking screens, every new view goes back to the day range and loads again, even when items were
 * kept.
 */
package com.belsatec.weight.ui.main.community;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.RankingAdapter;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.BasePageModel;
import com.belsatec.weight.model.result.RankSport;
import com.belsatec.weight.ui.base.BaseFragment;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * * 运动排行
 */
public class CommunitySportRankingFragment extends BaseFragment implements OnRefreshListener2<ListView> {
	private final String TAG = getClass().getSimpleName();
	private PullToRefreshListView listView;
	private RankingAdapter adapter;
	private List<RankSport> items = new ArrayList<RankSport>();
	private RadioButton day;
	private RadioButton week;
	private RadioButton month;
	/**
	 * Read when a request is made, so a change applies to the next pull or button press.
	 */
	private String date_type = "d";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_community_sport_ranking, null);
		initView(view);
		initData();
		return view;
	}

	private void initView(View view) {
		listView = (PullToRefreshListView) view.findViewById(R.id.listview);
		adapter = new RankingAdapter(getActivity(), items, AppData.RankType.SPORT, R.layout.fragment_community_ranking_listitem);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setMode(Mode.BOTH);
		listView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				listView.onRefreshComplete();
				return false;
			}
		});
		// Set to 1 on every build, which agrees with initData always reloading page 1.
		listView.setTag(1);

		day = (RadioButton) view.findViewById(R.id.day);
		week = (RadioButton) view.findViewById(R.id.week);
		month = (RadioButton) view.findViewById(R.id.month);
		day.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The type is set before the reload, so onPullDownToRefresh sends the new range;
				// week and month work the same way.
				date_type = "d";
				listView.setRefreshing();
				onPullDownToRefresh(listView);
			}
		});
		week.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				date_type = "w";
				listView.setRefreshing();
				onPullDownToRefresh(listView);
			}
		});
		month.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				date_type = "m";
				listView.setRefreshing();
				onPullDownToRefresh(listView);
			}
		});
	}

	private void initData() {
		// Goes back to "d" on each view creation, whatever range was picked before.
		date_type = "d";
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.onRefreshComplete();
				listView.setRefreshing();
				onPullDownToRefresh(listView);
			}
		}, 500);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Always page 1 for the chosen range; success clears earlier entries, so rows from two
		// ranges are never mixed.
		AppData.get_sport_ranking(date_type, 1, new Callback<Result<BasePageModel<RankSport>>>() {

			@Override
			public void success(Result<BasePageModel<RankSport>> result, Response response) {
				listView.onRefreshComplete();
				items.clear();
				// Paging starts again, so the next pull-up asks for page 2 of the same range.
				listView.setTag(1);
				items.addAll(result.getBody().getItems());
				adapter.notifyDataSetChanged();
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
		// Example: date_type "w" with tag 2 asks for page 3 of the week ranking; the tag becomes 3
		// only if that page has entries.
		final int page = (Integer) listView.getTag();
		AppData.get_sport_ranking(date_type, page + 1, new Callback<Result<BasePageModel<RankSport>>>() {

			@Override
			public void success(Result<BasePageModel<RankSport>> result, Response response) {
				listView.onRefreshComplete();
				items.addAll(result.getBody().getItems());
				if (result.getBody().getItems().size() > 0) {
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
}
