/*
 * Shows a paged ranking list of RankKeep entries: pulling down loads page 1 and replaces the list,
 * and pulling up asks for the next page and appends it. The number of the last page loaded is kept
 * in the list view's tag. Because items is a field, it outlives a rebuilt view, and the first load
 * is started only when it is empty.
 */
package com.belsatec.weight.ui.main.community;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.RankingAdapter;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.BasePageModel;
import com.belsatec.weight.model.result.RankKeep;
import com.belsatec.weight.ui.base.BaseFragment;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * * 坚持排行
 */
public class CommunityKeepRankingFragment extends BaseFragment implements OnRefreshListener2<ListView> {
	private final String TAG = getClass().getSimpleName();
	private PullToRefreshListView listView;
	private RankingAdapter adapter;
	/**
	 * Outlives each view; every new adapter is built around this same list, so entries already
	 * loaded show again at once.
	 */
	private List<RankKeep> items = new ArrayList<RankKeep>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_community_keep_ranking, null);
		initView(view);
		initData();

		return view;
	}

	private void initView(View view) {
		// A view built again keeps the page that the kept items reach.
		Object page = listView == null ? 1 : listView.getTag();
		listView = (PullToRefreshListView) view.findViewById(R.id.listview);
		adapter = new RankingAdapter(getActivity(), items, AppData.RankType.KEEP, R.layout.fragment_community_ranking_listitem);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setMode(Mode.BOTH);
		// Any touch ends a showing refresh indicator; returning false lets the list handle the
		// touch as usual.
		listView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				listView.onRefreshComplete();
				return false;
			}
		});
		listView.setTag(page);
		// The request for page 1 comes from the delayed runnable in initData, or from a pull.
		listView.setRefreshing();
	}

	private void initData() {
		// The first load happens only when nothing is listed yet. After 500 ms the indicator is
		// reset, shown again, and onPullDownToRefresh loads page 1.
		if (items.isEmpty()) {
			// A Handler made on the main thread posts the runnable back to it, giving the view 500
			// ms to settle before the indicator is reset.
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
		// The page number is fixed at 1 whatever the tag holds, so a pull-down always starts over.
		AppData.get_keep_ranking(1, new Callback<Result<BasePageModel<RankKeep>>>() {

			@Override
			public void success(Result<BasePageModel<RankKeep>> result, Response response) {
				listView.onRefreshComplete();
				items.clear();
				// Resets paging, so the next pull-up asks for page 2.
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
		// The tag must hold an Integer for this cast. Example: with tag 3, page 4 is requested; if
		// it returns no items the tag stays 3, and the next pull-up asks for page 4 again.
		final int page = (Integer) listView.getTag();
		AppData.get_keep_ranking(page + 1, new Callback<Result<BasePageModel<RankKeep>>>() {

			@Override
			public void success(Result<BasePageModel<RankKeep>> result, Response response) {
				listView.onRefreshComplete();
				items.addAll(result.getBody().getItems());
				// Moves on only when the page had entries, so an empty last page does not push the
				// counter past the end.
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
