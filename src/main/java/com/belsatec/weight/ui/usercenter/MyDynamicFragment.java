/*
 * Shows one user's posts, a page at a time, in a pull-to-refresh list. The user id comes in
 * through the constructor, is kept in the fragment's arguments and is read again in onCreate. The
 * list's tag holds the last page loaded: pulling down (and the delayed first load) replaces the
 * list with page 1, and pulling up appends the next page. The fragment listens on EventBus for
 * UpdateUiEvent to reload, and posts HideUserCenterLayoutEvent when the list scrolls fast. Like
 * and delete clicks arrive through the adapter and find their item by the index stored in the
 * clicked view's tag.
 */
package com.belsatec.weight.ui.usercenter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.DynamicAdapter;
import com.belsatec.weight.bus.HideUserCenterLayoutEvent;
import com.belsatec.weight.bus.UpdateUiEvent;
import com.belsatec.weight.model.Like;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.BasePageModel;
import com.belsatec.weight.model.result.Dynamic;
import com.belsatec.weight.ui.base.BaseFragment;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 我的动态界面
 */
public class MyDynamicFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

	private final String TAG = getClass().getSimpleName();
	private PullToRefreshListView listView_my_dynamic;
	private DynamicAdapter adapter;
	private List<Dynamic> items = new ArrayList<Dynamic>();
	private int userid;

	/**
	 * The id is stored in the arguments bundle as well as the field, so that onCreate still finds
	 * it when the fragment is recreated through the no-argument constructor.
	 */
	public MyDynamicFragment(int userid) {
		this.userid = userid;
		Bundle args = new Bundle();
		args.putInt("userid", userid);
		setArguments(args);
	}

	/** For the system, which recreates the fragment with its saved arguments. */
	public MyDynamicFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments holding "userid"; getArguments() is dereferenced without a check.
		userid = getArguments().getInt("userid");
		// Registration lets EventBus deliver UpdateUiEvent to onEvent.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_community_dynamic, null);

		initView(v);
		initData();
		return v;
	}

	private void initView(View view) {
		listView_my_dynamic = (PullToRefreshListView) view
				.findViewById(R.id.listview);
		// Shown only after a page-1 load that returns no posts. The field is declared further
		// down, beside onItemClick.
		no_data = view.findViewById(R.id.no_data);

		adapter = new DynamicAdapter(getActivity(), items);
		// Both adapter callbacks read an item index from the clicked view's tag.
		adapter.setOnClickLikeListener(clickLiked); // 设置点赞回调。。
		
		adapter.setClickDelete(clickDelete);

		listView_my_dynamic.setTag(1);
		listView_my_dynamic.setMode(PullToRefreshBase.Mode.BOTH);
		listView_my_dynamic.setAdapter(adapter);
		listView_my_dynamic.setOnItemClickListener(this);
		listView_my_dynamic.setOnRefreshListener(this);
		listView_my_dynamic.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				listView_my_dynamic.onRefreshComplete();
				return false;
			}
		});
		// 对listview增加监听事件
		listView_my_dynamic
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					// Scroll state lives in this listener instance and persists between onScroll
					// calls.
					private int previousFirstVisibleItem = 0;
					private long previousEventTime = 0;
					private double speed = 0;

					@Override
					public void onScrollStateChanged(AbsListView listview,
							int scrollState) {
					}

					@Override
					public void onScroll(AbsListView listview,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// This runs only when the first visible row changes. Speed is 1000 divided
						// by the milliseconds since the previous change: 100 ms gives 10 rows/s.
						// On the first change previousEventTime is 0, so the speed comes out near
						// 0. Equal timestamps give Infinity, which counts as fast.
						if (previousFirstVisibleItem != firstVisibleItem) {
							long currTime = System.currentTimeMillis();
							long timeToScrollOneElement = currTime
									- previousEventTime;
							speed = ((double) 1 / timeToScrollOneElement) * 1000;

							Log.d("DBG", "Speed: " + speed + " elements/second");
							// A fast scroll toward later rows posts true and a fast scroll back
							// posts false; slower scrolls post nothing.
							if (firstVisibleItem > previousFirstVisibleItem
									&& speed > 8.0) {
								EventBus.getDefault().post(
										new HideUserCenterLayoutEvent(true));
							} else if ((firstVisibleItem < previousFirstVisibleItem)
									&& speed > 8.0) {
								EventBus.getDefault().post(
										new HideUserCenterLayoutEvent(false));
							}

							previousFirstVisibleItem = firstVisibleItem;
							previousEventTime = currTime;
						}
					}
				});
	}

	private void initData() {

		if (items.isEmpty()) {
			// After 500 ms, setRefreshing shows the refresh header and onPullDownToRefresh starts
			// the page-1 load. This runs only when nothing has been loaded yet.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					listView_my_dynamic.setRefreshing();
					onPullDownToRefresh(listView_my_dynamic);
				}
			}, 500);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private View no_data; // 数据为空

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The index is position minus one: the row before the first item is skipped. The null
		// check guards only null entries, not the range.
		if (items.get(position - 1) != null) {
			Dynamic dynamic = items.get(position - 1);
			UI.startDynamicDetail(getActivity(), dynamic);
		}

	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		AppData.get_user_dynamics(1, userid,
				new Callback<Result<BasePageModel<Dynamic>>>() {

					@Override
					public void success(
							Result<BasePageModel<Dynamic>> result,
							Response response) {
						// A server refusal ends the indicator, shows a toast and leaves the list
						// untouched.
						if (!result.isSuccess()) {
							listView_my_dynamic.onRefreshComplete();
							UI.makeToast(getActivity(), result.getErrorMsg());
							return;
						}
						List<Dynamic> blogs = result.getBody().getItems();
						listView_my_dynamic.onRefreshComplete();
						// After page 1 the tag goes back to 1, so the next pull-up asks for page
						// 2.
						listView_my_dynamic.setTag(1);

						items.clear();
						if (blogs != null) {
							items.addAll(blogs);
						}
						adapter.notifyDataSetChanged();

						// no_data is updated only here, after page-1 loads.
						if (blogs == null || blogs.size() == 0) {
							no_data.setVisibility(View.VISIBLE);
						} else {
							no_data.setVisibility(View.GONE);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						listView_my_dynamic.onRefreshComplete();
						UI.error(getActivity(), error); // 错误提示!
					}
				});
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The page is captured so the callback can compare it with the tag when the result
		// arrives.
		final int page = (Integer) listView_my_dynamic.getTag();
		AppData.get_user_dynamics(page + 1, userid,
				new Callback<Result<BasePageModel<Dynamic>>>() {

					@Override
					public void success(
							Result<BasePageModel<Dynamic>> result,
							Response response) {
						if (!result.isSuccess()) {
							listView_my_dynamic.onRefreshComplete();
							UI.makeToast(getActivity(), result.getErrorMsg());
							return;
						}
						List<Dynamic> blogs = result.getBody().getItems();

						listView_my_dynamic.onRefreshComplete();
						// A page without a list adds nothing. Any touch ends the refresh, so the
						// same page may be asked for twice; a page that an earlier pull-up already
						// added (the tag moved on) is dropped.
						if (blogs == null || (Integer) listView_my_dynamic.getTag() != page)
							return;
						items.addAll(blogs);

						// The tag moves forward only for a non-empty page, so a pull that returns
						// an empty page asks for the same page again next time. For example, tag 1
						// requests page 2, and a page of ten posts sets the tag to 2.
						if (blogs.size() > 0) {
							listView_my_dynamic.setTag(page + 1);
						}
						adapter.notifyDataSetChanged();
					}

					@Override
					public void failure(RetrofitError error) {
						listView_my_dynamic.onRefreshComplete();
						UI.error(getActivity(), error);
					}
				});
	}

	// 点击小心形的点赞事件
	private View.OnClickListener clickLiked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// This index comes straight from the view's tag and is used without the minus-one
			// offset that onItemClick applies.
			final int position = (Integer) v.getTag();
			int id = items.get(position).getPostId();
			// A post already liked, or written by the current user, shows msg_blog_like_plus and
			// sends no request.
			if (items.get(position).getIsLiked() == 1
					|| AppConfig.getCurrentUser().getUserId() == items.get(
							position).getCreaterId()) {
				UI.makeToast(getActivity(), R.string.msg_blog_like_plus);
			} else {
				AppData.put_dynamic_like(id, new Callback<Like>() {
					@Override
					public void failure(RetrofitError error) {
						UI.error(getActivity(), error);
					}

					@Override
					public void success(Like result, Response response) {
						// The like is applied locally, with isLiked set to 1 and the count raised
						// by one, so the toast that follows always picks msg_blog_like_plus.
						if (result.isSuccess()) {
							items.get(position).setIsLiked(1);
							items.get(position).setLikeCount(
									items.get(position).getLikeCount() + 1);
							adapter.notifyDataSetChanged();
							UI.makeToast(
									getActivity(),
									items.get(position).getIsLiked() == 1 ? R.string.msg_blog_like_plus
											: R.string.msg_blog_like_minus);
						} else {
							UI.makeToast(getActivity(),
									R.string.msg_blog_like_fail);
						}
					}
				});
			}
		}
	};
	
	/**
	 * 删除动态
	 */
	private View.OnClickListener clickDelete = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final int position = (Integer) v.getTag();
			// Deletion is keyed by getTopicId, while the like request uses getPostId.
			final int id = items.get(position).getTopicId();
			// The request is sent only when the positive button is pressed; the null argument sets
			// no listener for the other button.
			UI.MsgBox.show(getActivity(), "是否删除此条？",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppData.del_dynamic(id, new Callback<Result<String>>(){

								@Override
								public void failure(RetrofitError error) {
									UI.error(getActivity(), error);
								}

								@Override
								public void success(Result<String> result,
										Response response) {
									if(result.isSuccess()){
										// The row is removed locally only after the server reports
										// success.
										items.remove(position);
										adapter.notifyDataSetChanged();
									}else{
										UI.makeToast(getActivity(), R.string.msg_daily_weight_delete_fail);
									}
								}
							});
						}
					}, null);

		}
	};

	/**
	 * EventBus calls this by method name and parameter type. Only Page.Dynamic events reload, with
	 * the same 500 ms delayed page-1 refresh that initData uses.
	 */
	public void onEvent(UpdateUiEvent event) {
		if (event.getPage() == UpdateUiEvent.Page.Dynamic)
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					listView_my_dynamic.setRefreshing();
					onPullDownToRefresh(listView_my_dynamic);
				}
			}, 500);

	}

}
