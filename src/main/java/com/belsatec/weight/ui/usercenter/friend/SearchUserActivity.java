/*
 * Shows users in a pull-to-refresh list whose contents follow a SearchView. Submitting a query
 * stores it and, if the list is empty, shows the refresh indicator after a short delay; any text
 * change or closing the search empties the list. The activity and its adapter share one items
 * list, and each change to it is followed by notifyDataSetChanged. Tapping a row opens that user's
 * page, and the list's tag holds a page number starting at 1.
 */
package com.belsatec.weight.ui.usercenter.friend;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.makeramen.RoundedImageView;
import com.belsatec.weight.R;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;

public class SearchUserActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	private final String TAG = getClass().getSimpleName();

	private PullToRefreshListView listView;
	private MyFollowAdapter adapter;
	/**
	 * The adapter receives this same list instance, so clearing it here empties the shown rows
	 * once the adapter is notified.
	 */
	private List<User> items = new ArrayList<User>();
	private String keyword = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_user);
		initView();
		initData();
	}

	private void initView() {
		 listView = (PullToRefreshListView)findViewById(R.id.listview);
		 adapter = new MyFollowAdapter(this,items);
		 // The page number is stored as an Integer tag and unboxed in onPullUpToRefresh, so it
		 // must be set before any pull up.
		 listView.setTag(1);
		 listView.setMode(PullToRefreshBase.Mode.BOTH);
		 listView.setAdapter(adapter);
		 listView.setOnItemClickListener(this);
		 listView.setOnRefreshListener(this);
		 // Any touch ends a showing refresh indicator; returning false still lets the list scroll
		 // and handle item clicks.
		 listView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					listView.onRefreshComplete();
					return false;
				}
			});
	}

	private void initData() {
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list reports positions one higher than the index in items, so one is subtracted
		// before the lookup.
		UI.startSpace(this, items.get(position-1));
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		final int page = (Integer)listView.getTag();
		
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		keyword = query;
		// The indicator is shown only when the list is empty; the Handler is bound to the looper
		// of the thread running this callback, and the runnable fires after 500 ms.
		if (items.isEmpty()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.setRefreshing();
				}
			}, 500);
		}
		UI.hideSoftInput(this);
		// Returning false lets the SearchView carry out its default handling of the submit.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Each text change clears the results, so rows are never left on screen for a query other
		// than the one being typed.
		items.clear();
		listView.onRefreshComplete();
		adapter.notifyDataSetChanged();
		return false;
	}

	@Override
	public boolean onClose() {
		items.clear();
		listView.onRefreshComplete();
		adapter.notifyDataSetChanged();
		// Returning false lets the SearchView apply its default close handling after the list is
		// emptied.
		return false;
	}

	/**
	 * Binds the same row layout as AddFriendActivity's adapter but fills only the nickname and the
	 * follow and fan counts, reading the activity's list directly.
	 */
	public static class MyFollowAdapter extends BaseAdapter {
		private Context context;
		private List<User> items = new ArrayList<User>();
		public MyFollowAdapter(Context context,List<User> items) {
			this.context = context;
			this.items = items;
		}
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public User getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder view = null;
			// Reuses convertView when it carries a ViewHolder tag; otherwise a new row is inflated
			// and its child views are cached in a holder for later binds.
			if (convertView != null) {
				view = (ViewHolder) convertView.getTag();
			}
			if (convertView == null || view == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.activity_search_user_listitem, null);
				view = new ViewHolder();
				view.face = (RoundedImageView) convertView.findViewById(R.id.face);
				view.name = (TextView) convertView.findViewById(R.id.name);
				view.content = (TextView) convertView.findViewById(R.id.content);
				view.followed = (TextView) convertView.findViewById(R.id.followed);
				view.fans = (TextView) convertView.findViewById(R.id.fans);
				convertView.setTag(view);
			}
			User fuser = getItem(position);
			view.name.setText(fuser.getNickname());
			// Counts go through String.valueOf because setText with a bare int would be taken as a
			// string resource id.
			view.followed.setText(String.valueOf(fuser.getFocusTotal()));
			view.fans.setText(String.valueOf(fuser.getFansTotal()));
			return convertView;
		}
		static class ViewHolder {
			RoundedImageView face;
			TextView name;
			TextView content;
			TextView followed;
			TextView fans;
		}
	}
}
