/*
 * Lets the user search other users by nickname and open a chosen user's page, showing results in a
 * pull-to-refresh list that can load further pages. The search button and a pull down both fetch
 * page 1 through AppData.search_user and replace the list, while a pull up fetches the page after
 * the last one loaded and appends it. The activity and its adapter share one items list, so each
 * change to it is followed by notifyDataSetChanged. The list view's tag holds the number of the
 * last page loaded, starting at 1.
 */
package com.belsatec.weight.ui.usercenter.friend;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.makeramen.RoundedImageView;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.BasePageModel;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddFriendActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2 {

	private final String TAG = getClass().getSimpleName();

	private PullToRefreshListView listView;
	private SearchUserAdapter adapter;
	/**
	 * This same list instance is handed to the adapter; the activity changes it and the adapter
	 * only reads it.
	 */
	private List<User> items = new ArrayList<User>();
	private EditText ed_keyword;
	private ImageView iv_search;
	private String keyword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend);
		initView();
		initData();
	}

	private void initView() {
		iv_search = (ImageView)findViewById(R.id.iv_search);
		ed_keyword = (EditText) findViewById(R.id.keyword);
		findViewById(R.id.iv_back).setOnClickListener(this);
		iv_search.setOnClickListener(this);
		ed_keyword.setOnClickListener(this);
		 listView = (PullToRefreshListView)findViewById(R.id.listview);
		 adapter = new SearchUserAdapter(this,items);
		 // The tag stores the last page loaded as an Integer; onPullUpToRefresh unboxes it, so it
		 // must be set before any pull up can happen.
		 listView.setTag(1);
		 // BOTH enables pull down, which restarts at page 1, and pull up, which asks for the next
		 // page.
		 listView.setMode(PullToRefreshBase.Mode.BOTH);
		 listView.setAdapter(adapter);
		 listView.setOnItemClickListener(this);
		 listView.setOnRefreshListener(this);
		 // Any touch on the list ends a showing refresh indicator; returning false leaves the
		 // touch to the list for scrolling and item clicks.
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
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_search:
			// An empty box only shows a prompt and sends no request.
			if (!StringUtils.isEmpty(ed_keyword.getText())) {
				MobclickAgent.onEvent(this, "search_friend");
				// Tag 0 marks a new search in progress; a successful page 1 sets it back to 1,
				// while after a failure it stays 0, so the next pull up asks for page 1.
				listView.setTag(0);
				items.clear();
				adapter.notifyDataSetChanged();
				// The indicator is shown and the page-1 request is started directly from here,
				// after the old results have already been cleared.
				listView.setRefreshing();
				onPullDownToRefresh(listView);
			} else {
				UI.makeToast(this, "请输入昵称!");
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// With an empty keyword no request is sent and the list is just emptied, so old results
		// never stay under a blank box.
		if (!StringUtils.isEmpty(ed_keyword.getText())) {
			keyword = ed_keyword.getText().toString();
			AppData.search_user(1, keyword,new Callback<Result<BasePageModel<User>>>() {
				@Override
				public void success(Result<BasePageModel<User>> userRsp, Response response) {
					if (userRsp.isSuccess()) {
						List<User> users = userRsp.getBody().getItems();
						// A successful page 1 replaces the whole list and sets the tag to 1
						// whatever the count, so paging restarts from there.
						listView.onRefreshComplete();
						listView.setTag(1);
						items.clear();
						if (users != null) {
							items.addAll(users);
						}
						// A null item list and an empty one both count as no match and show the
						// not-found toast.
						if(users==null||users.size()==0){
							UI.makeToast(AddFriendActivity.this, R.string.user_not_found);
						}
						adapter.notifyDataSetChanged();
					}else{
						UI.isCheckLoginInvalid(AddFriendActivity.this, userRsp);
					}
				}
				@Override
				public void failure(RetrofitError error) {
					items.clear();
					listView.onRefreshComplete();	
					adapter.notifyDataSetChanged();
					UI.error(AddFriendActivity.this, error);
				}
			});
		} else {
			items.clear();
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();
		}
		
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		if (!StringUtils.isEmpty(ed_keyword.getText())) {
			keyword = ed_keyword.getText().toString();
			// Example: after page 1 the tag is 1, so this asks for page 2; if page 2 returns five
			// users they are appended and the tag becomes 2, but if it returns none the tag stays
			// 1 and the next pull up asks for page 2 again.
			final int page = (Integer)listView.getTag();
			AppData.search_user(page + 1, keyword,new Callback<Result<BasePageModel<User>>>() {
				@Override
				public void success(Result<BasePageModel<User>> userRsp, Response response) {
					if (userRsp.isSuccess()) {
						List<User> users = userRsp.getBody().getItems();
						listView.onRefreshComplete();
						if (users != null) {
							items.addAll(users);
						}
						if(users!=null&&users.size()>0){
							listView.setTag(page + 1);
						}
						adapter.notifyDataSetChanged();
					}else{
						UI.isCheckLoginInvalid(AddFriendActivity.this, userRsp);
					}
				}
				@Override
				public void failure(RetrofitError error) {
					items.clear();
					listView.onRefreshComplete();	
					adapter.notifyDataSetChanged();
					UI.error(AddFriendActivity.this, error);
				}
			});
		} else {
			items.clear();
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list reports positions one higher than the index in items, so one is subtracted
		// before the lookup.
		if (items.get(position-1) != null) {
			User user = items.get(position-1);
			UI.startSpace(this, user);
		}
	}

	/**
	 * Renders each User as a row with avatar, nickname and follow, fan and topic counts, reading
	 * the activity's list directly.
	 */
	public static class SearchUserAdapter extends BaseAdapter {
		private Context context;
		private List<User> items = new ArrayList<User>();
		public SearchUserAdapter(Context context,List<User> items) {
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
			// Reuses convertView when it carries a ViewHolder tag; otherwise a new row is inflated
			// and its child views are cached in a holder, so later binds skip findViewById.
			ViewHolder view = null;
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
				view.topics = (TextView) convertView.findViewById(R.id.topics);
				convertView.setTag(view);
			}
			User user = getItem(position);
			UI.displayFaceImage(view.face, user);
			view.name.setText(user.getNickname());
			// Counts go through String.valueOf because setText with a bare int would be taken as a
			// string resource id.
			view.followed.setText(String.valueOf(user.getFocusTotal()));
			view.fans.setText(String.valueOf(user.getFansTotal()));
			view.topics.setText(String.valueOf(user.getTopicsTotal()));
			return convertView;
		}
		static class ViewHolder {
			RoundedImageView face;
			TextView name;
			TextView content;
			TextView followed;
			TextView fans;
			TextView topics;
		}
	}
}
