/*
 * Shows a paged ranking list of RankWeight entries for either a week ("w") or a month ("m"),
 * chosen with two radio buttons. Pulling down or pressing a button loads page 1 for the current
 * date_type and replaces the list; pulling up appends the next page. The list view's tag keeps the
 * last page number, and because items is a field, a rebuilt view keeps its entries and page and
 * loads only when the list is empty.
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
import com.belsatec.weight.model.result.RankWeight;
import com.belsatec.weight.ui.base.BaseFragment;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * * 减重排行
 */
public class CommunityWeightRankingFragment extends BaseFragment implements OnRefreshListener2<ListView> {
	private final String TAG = getClass().getSimpleName();
	private PullToRefreshListView listView;
	private RankingAdapter adapter;
	private List<RankWeight> items = new ArrayList<RankWeight>();
	private RadioButton week;
	private RadioButton month;
	/**
	 * Sent with every request; the buttons change it and then reload from page 1.
	 */
	private String date_type = "w";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_community_weight_ranking, null);
		initView(view);
		initData();
		return view;
	}

	private void initView(View view) {
		// A view built again keeps the page that the kept items reach.
		Object page = listView == null ? 1 : listView.getTag();
		listView = (PullToRefreshListView) view.findViewById(R.id.listview);
		adapter = new RankingAdapter(getActivity(), items, AppData.RankType.WEIGHT, R.layout.fragment_community_ranking_listitem);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				listView.onRefreshComplete();
				return false;
			}
		});
		listView.setMode(Mode.BOTH);
		// When items were kept, this restores the page they reach, so the next pull-up continues
		// after it instead of starting from page 2.
		listView.setTag(page);

		week = (RadioButton) view.findViewById(R.id.week);
		month = (RadioButton) view.findViewById(R.id.month);
		week.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before the reload so the request uses the new range; the month button does
				// the same with "m".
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
		if (items.isEmpty()) {
			// Reset to week only for a first load; a rebuilt view that still has items keeps its
			// old range.
			date_type = "w";
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.onRefreshComplete();
					listView.setRefreshing();
					onPullDownToRefresh(listView);
				}
			}, 500);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The result replaces the list, so switching range never leaves rows from the old range.
		AppData.get_weight_ranking(date_type, 1, new Callback<Result<BasePageModel<RankWeight>>>() {

			@Override
			public void success(Result<BasePageModel<RankWeight>> result, Response response) {
				listView.onRefreshComplete();
				listView.setTag(1);
				items.clear();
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
		// The tag must hold an Integer. Example: tag 1 after a reload asks for page 2; an empty
		// page 2 leaves the tag at 1.
		final int page = (Integer) listView.getTag();
		AppData.get_weight_ranking(date_type, page + 1, new Callback<Result<BasePageModel<RankWeight>>>() {

			@Override
			public void success(Result<BasePageModel<RankWeight>> result, Response response) {
				listView.onRefreshComplete();
				// Moving the tag before appending makes no difference, as both happen in the same
				// callback.
				if (result.getBody().getItems().size() > 0) {
					listView.setTag(page + 1);
				}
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
}
