/*
 * Loads one user's follows or fans through AppData.get_friend, page by page, into a list that can
 * be pulled both ways. Pulling down reloads page 1 and replaces the contents. Pulling up asks for
 * the page after the one stored in the list view's tag. The items list is shared with
 * FriendAdapter, so each load changes it in place and then calls notifyDataSetChanged.
 */
package com.belsatec.weight.ui.usercenter.friend.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.FriendAdapter;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.BasePageModel;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.base.BaseFragment;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The follows (type 0) or fans (type 1) of one user, paged. An empty list holds a single null,
 * which FriendAdapter shows as its placeholder row. A tap opens the user's space.
 */
public class FriendFragment extends BaseFragment implements
		PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
	private final String TAG = getClass().getSimpleName();
	private PullToRefreshListView listView;
	private FriendAdapter adapter;
	/**
	 * Survives view recreation: onCreateView loads only while this is empty, so returning to the
	 * tab reuses what was already loaded, the placeholder null included.
	 */
	private List<User> items = new ArrayList<User>();
	private int userId;
	private int type;

	public FriendFragment(int userId) {
		this(userId, 0);
	}

	public FriendFragment(int userId, int type) {
		this.userId = userId;
		this.type = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.screens_list, null);
		listView = (PullToRefreshListView) view.findViewById(R.id.listview);
		adapter = new FriendAdapter(getActivity(), items, false);
		listView.setAdapter(adapter);
		// BOTH enables pull-down and pull-up, which arrive as onPullDownToRefresh and
		// onPullUpToRefresh.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		// The tag holds the last loaded page.
		listView.setTag(1);
		if (items.isEmpty()) {
			load(1);
		}
		return view;
	}

	private void load(final int page) {
		AppData.get_friend(page, type, userId, new Callback<Result<BasePageModel<User>>>() {
			@Override
			public void success(Result<BasePageModel<User>> result, Response response) {
				// The pull indicator is stopped before any early return, so a refused load does
				// not leave it spinning.
				listView.onRefreshComplete();
				if (!result.isSuccess()) {
					// A 401 opens sign-in, which shows its own message; every other refusal gets a
					// toast.
					if (!UI.isCheckLoginInvalid(getActivity(), result))
						UI.makeToast(getActivity(), result.getErrorMsg());
					return;
				}
				if (page == 1)
					items.clear();
				items.addAll(result.getBody().getItems());
				// An empty later page leaves the tag alone, so the next pull-up asks for the same
				// page again; with tag 3 and an empty page 4 the tag stays 3.
				if (page == 1 || result.getBody().getItems().size() > 0)
					listView.setTag(page);
				// The null placeholder goes in only when nothing else is there; the next page-1
				// load clears it along with the rest.
				if (items.isEmpty())
					items.add(null);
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
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		load(1);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The tag is always an Integer, set in onCreateView or after a successful load, so
		// unboxing and adding one gives the next page number.
		load((Integer) listView.getTag() + 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the pull-to-refresh header row; the placeholder row has no user.
		User user = items.get(position - 1);
		if (user != null)
			UI.startSpace(getActivity(), user);
	}
}
