/*
 * Shows one challenge passed in as an extra: its name, a live countdown, and a pull-to-refresh
 * list of participants fetched from the server. A Timer sends an empty message every second to a
 * Handler created on the activity's thread. The Handler moves the challenge through status 0
 * (counting down to the start), 1 (counting down to the end) and 2 (ended), changing the remaining
 * times stored on the Challenge object itself. Tapping a participant other than the current user
 * opens a head-to-head view against that user.
 */
package com.belsatec.weight.ui.challenge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.ChallengerAdapter;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Challenge;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChallengeDetailActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener {
	private final String TAG = getClass().getSimpleName();

	private PullToRefreshListView listView;

	private ChallengerAdapter adapter;

	private ImageView iv_back;
	private TextView title;
	private TextView time;
	private TextView time_desc;
	private Challenge challenge;

	private List<User> items = new ArrayList<User>();
	private Timer timer;


	/**
	 * Receives the timer ticks on the activity's thread, so views can be updated here. Each tick
	 * subtracts 1000 ms from whichever remaining time is active, and only while that time is above
	 * zero.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (challenge.getStatus() == 0) {
				if (challenge.getFromStartTime() > 0) {
					challenge
							.setFromStartTime(challenge.getFromStartTime() - 1000);
				}

			} else if (challenge.getStatus() == 1) {
				if (challenge.getFromEndTime() > 0) {
					challenge.setFromEndTime(challenge.getFromEndTime() - 1000);
				}

			}
			
			
			// When the start countdown reaches zero, the status becomes 1 and the end countdown is
			// set to the whole duration (endTime minus beginTime), so later ticks count that down.
			if (challenge.getStatus() == 0) {
				long count = challenge.getFromStartTime() / 1000;
				// Negative remainders are shown as 0.
				challenge.setNowSencond(count<0?0: count);
				if (count<=0){
					challenge.setStatus(1);
					challenge.setFromEndTime(challenge.getEndTime()-challenge.getBeginTime());
				}
				time_desc.setText("距挑战开始");
			} else if (challenge.getStatus() == 1) {
				long count = challenge.getFromEndTime() / 1000;
				challenge.setNowSencond(count<0?0: count);
				if (count<=0){
					challenge.setStatus(2);
				}
				
				time_desc.setText("距挑战结束");
			} else {// /2结束
				time_desc.setText("已结束");
				challenge.setNowSencond(0);
			}
			// Formats the seconds as hours:minutes:seconds, e.g. 3725 s gives 01:02:05; hours are
			// not capped, so longer spans show values such as 50:00:00.
			time.setText(String.format("%02d:%02d:%02d", challenge.getNowSencond() / 3600,
					 (challenge.getNowSencond() %3600) / 60,  challenge.getNowSencond() % 60));
		}
	};

	private TimerTask timerTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_challenge_detail);
		initView();
		initData();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		time = (TextView) findViewById(R.id.time);
		time_desc = (TextView) findViewById(R.id.time_desc);

		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (PullToRefreshListView) findViewById(R.id.listview);
		adapter = new ChallengerAdapter(this, items,
				R.layout.activity_challenger_listitem);
		listView.setAdapter(adapter);
		// 设置刷新监听器（在监听器中执行刷新）
		listView.setOnRefreshListener(this);

		// Any touch ends a refresh indicator that is still showing; returning false lets the list
		// handle the touch as usual.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				listView.onRefreshComplete();
				return false;
			}
		});

		// 设置ListView item被点击的监听器
		listView.setOnItemClickListener(this);
	}

	private void initData() {
		challenge = getExtraObj1(Challenge.class);

		// items starts empty here, so the first load runs 500 ms later: setRefreshing shows the
		// indicator and onRefresh is called directly to fetch.
		if (items.isEmpty()) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					listView.onRefreshComplete();
					// 自动执行刷新事件
					listView.setRefreshing();
					onRefresh(listView);
				}
			}, 500);

		}
		
		timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		};
		timer = new Timer();
		// The first tick fires at once, then one every 1000 ms, matching the 1000 ms subtracted
		// per tick.
		timer.schedule(timerTask, 0, 1000);

		title.setText(challenge.getChallengeName());
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {

		// On success the whole list is replaced by the response body; on failure the current
		// entries stay.
		AppData.get_challenge(challenge.getUcId(),
				new Callback<Result<List<User>>>() {

					@Override
					public void success(Result<List<User>> result,
							Response response) {
						listView.onRefreshComplete();
						items.clear();
						items.addAll(result.getBody());
						adapter.notifyDataSetChanged();
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						listView.onRefreshComplete();
						UI.error(ChallengeDetailActivity.this, retrofitError);
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		super.onDestroy();
		// Cancelling the timer stops ticks from reaching the handler after the activity is gone.
		if (timer != null) {
			timer.cancel();
			timer=null;
		}
		if (timerTask != null){
			timerTask=null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions are offset by one from items, so position 1 maps to items[0].
		if (items.get(position - 1) != null) {
			User user = items.get(position - 1);
			// Compares user ids so the current user cannot open a comparison against themselves.
			if (user.getUserId() != AppConfig.getCurrentUser().getUserId()) {
				UI.startChallengeVs(this,challenge,user);
			}
		}
	}


}
