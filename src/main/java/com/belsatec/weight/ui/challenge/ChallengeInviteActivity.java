/*
 * List screen for challenge invitations, with a single loading path. onResume and pull-to-refresh
 * both call onRefresh, and AppData.challenge_invite answers through a Retrofit callback. The
 * adapter holds the same items list object, so the callback updates that list in place and only
 * notifies the adapter. The refresh spinner is stopped on both success and failure.
 */
package com.belsatec.weight.ui.challenge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.ChallengeInviteAdapter;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.ChallengeInvite;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 挑战邀请: the invitations received. Each row accepts or rejects in place; a tap opens the
 * invitation's detail. The list reloads on every return to this screen.
 */
public class ChallengeInviteActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener {
	private final String TAG = getClass().getSimpleName();
	private PullToRefreshListView listView;
	private ChallengeInviteAdapter adapter;
	/**
	 * Shared with the adapter by reference. It must never be reassigned, or the adapter would keep
	 * showing the old list.
	 */
	private List<ChallengeInvite> items = new ArrayList<ChallengeInvite>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_listview);
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title)).setText(R.string.screens_challenge_invite);
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		adapter = new ChallengeInviteAdapter(this, items);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Called by hand, so the list loads without a pull gesture. Placing it in onResume rather
		// than onCreate covers both the first show and every return.
		onRefresh(listView);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		AppData.challenge_invite(new Callback<Result<List<ChallengeInvite>>>() {
			@Override
			public void success(Result<List<ChallengeInvite>> result, Response response) {
				// Stopped before the result is checked, so the spinner ends even when the server
				// reports an error.
				listView.onRefreshComplete();
				if (result.isSuccess()) {
					// Clearing and refilling keeps the list object the adapter holds. A failed
					// result leaves the old rows in place.
					items.clear();
					items.addAll(result.getBody());
					adapter.notifyDataSetChanged();
				} else {
					UI.makeToast(ChallengeInviteActivity.this, result.getErrorMsg());
				}
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				listView.onRefreshComplete();
				UI.error(ChallengeInviteActivity.this, retrofitError);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the pull-to-refresh header row.
		startActivity(new Intent(this, ChallengeInviteDescActivity.class)
				.putExtra("extra_obj1", items.get(position - 1)));
	}
}
