/*
 * Shows a user's profile: the User returned by getExtraObj1, or AppConfig.getCurrentUser() when
 * that is null. Fields known locally are shown at once, then AppData.userinfo fetches the full
 * record, replaces currentUser and fills the counters and the follow button. Two tabs host
 * MyHistroyLineFragment and MyDynamicFragment for the same user id. The activity subscribes to
 * EventBus to reload on an UpdateUiEvent for the Profile page and to hide or show the chat and
 * follow buttons as a tab's list scrolls.
 */
package com.belsatec.weight.ui.usercenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.HideUserCenterLayoutEvent;
import com.belsatec.weight.bus.UpdateUiEvent;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.base.BaseFragment;
import com.belsatec.weight.ui.base.BaseFragmentActivity;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;
import com.viewpagerindicator.TabPageIndicator;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 用户个人空间主页<br>
 * 
 */
public class UserSpaceActivity extends BaseFragmentActivity {

	private final String TAG = getClass().getSimpleName();
	private ImageView iv_back;
	private FragmentPagerAdapter adapter;
	private TabPageIndicator indicator;
	private ViewPager pager;

	private RoundedImageView face;
	private TextView nickname, weight, fans, finished_goals, calorie, friends;
	private ImageView sex;
	private LinearLayout ll_fans, ll_friends, ll_btn;
	private Button btn_chat, btn_follow;

	private LinearLayout ll_hide;
	private User currentUser;
	/**
	 * True when the profile shown has the current user's id; the chat and follow buttons then stay
	 * hidden.
	 */
	private boolean isViewMyself = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);
		initView();
		initData();
		// Registered after initView and initData, so the event handlers find the views already
		// bound.
		EventBus.getDefault().register(this);
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		face = (RoundedImageView) findViewById(R.id.face);
		nickname = (TextView) findViewById(R.id.nickname);
		sex = (ImageView) findViewById(R.id.sex);
		ll_hide = (LinearLayout) findViewById(R.id.ll_hide);
		ll_btn = (LinearLayout) findViewById(R.id.ll_btn);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new PageAdapter(getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		ll_fans = (LinearLayout) findViewById(R.id.ll_fans);
		ll_friends = (LinearLayout) findViewById(R.id.ll_friends);
		btn_chat = (Button) findViewById(R.id.btn_chat);
		btn_follow = (Button) findViewById(R.id.btn_follow);
		fans = (TextView) findViewById(R.id.fans);
		friends = (TextView) findViewById(R.id.friends);
		weight = (TextView) findViewById(R.id.weight);
		finished_goals = (TextView) findViewById(R.id.finished_goals);
		calorie = (TextView) findViewById(R.id.calorie);

		// Friends passes 0 and fans passes 1 as the last argument of UI.startFriend; both read
		// currentUser at click time, so after userinfo returns they use the server's record.
		ll_friends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UI.startFriend(UserSpaceActivity.this, currentUser.getUserId(), 0);
			}
		});
		ll_fans.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UI.startFriend(UserSpaceActivity.this, currentUser.getUserId(), 1);
			}
		});
		btn_chat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UI.startChat(UserSpaceActivity.this, currentUser);
			}
		});
		btn_follow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The action follows currentUser.isFollowed(): follow when false, unfollow when
				// true. On success the button text and the flag change together so the next click
				// does the opposite; a failed result or a network error leaves both as they were.
				if (!currentUser.isFollowed()) {
					AppData.follow(currentUser.getUserId(), new retrofit.Callback<Result<String>>() {
						@Override
						public void failure(RetrofitError error) {
							UI.error(UserSpaceActivity.this, error);
						}

						@Override
						public void success(Result<String> result, Response response) {
							if (result.isSuccess()) {
								btn_follow.setText(R.string.cancel_follow);
								currentUser.setFollowed(true);
								UI.makeToast(UserSpaceActivity.this, "关注成功");
							} else {
								UI.makeToast(UserSpaceActivity.this, result.getErrorMsg());
							}
						}
					});
				} else {
					AppData.unfollow(currentUser.getUserId(), new retrofit.Callback<Result<String>>() {

						@Override
						public void failure(RetrofitError error) {
							UI.error(UserSpaceActivity.this, error);
						}

						@Override
						public void success(Result<String> result, Response response) {
							if (result.isSuccess()) {
								btn_follow.setText(R.string.add_follow);
								currentUser.setFollowed(false);
								UI.makeToast(UserSpaceActivity.this, "取消关注成功");
							} else {
								UI.makeToast(UserSpaceActivity.this, result.getErrorMsg());
							}
						}
					});
				}
			}
		});
	}

	private void initData() {
		currentUser = getExtraObj1(User.class);
		if (currentUser == null) {
			currentUser = AppConfig.getCurrentUser();
		}
		nickname.setText(currentUser.getNickname());
		sex.setImageResource(currentUser.getSexResourceId());
		UI.displayFaceImage(face, currentUser);
		// The photo is captured when initData runs; an empty photo sets no click listener, and the
		// gallery gets the one photo as both array arguments.
		final String photo = currentUser.getPhoto();
		if (!StringUtils.isEmpty(photo)) {
			face.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String[] pics = new String[] { photo };
					UI.startCommGallery(UserSpaceActivity.this, pics, pics);
				}
			});
		}
		// Matching ids mark the page as the user's own and hide the button row, which the scroll
		// events then leave hidden.
		if (currentUser.getUserId() == AppConfig.getCurrentUser().getUserId()) {
			isViewMyself = true;
			findViewById(R.id.ll_btn).setVisibility(View.GONE);
		}

		// The counters and the follow text are filled only here, so until the reply arrives, or
		// after it fails, they show whatever the layout holds.
		AppData.userinfo(currentUser.getUserId(), new Callback<Result<User>>() {

			@Override
			public void success(Result<User> result, Response response) {
				if (result.isSuccess()) {
					// Replacing currentUser means later clicks and a later getItem use the
					// server's record, including its followed flag.
					currentUser = result.getBody();
					fans.setText(currentUser.getFansTotal() + "");
					friends.setText(currentUser.getFocusTotal() + "");
					weight.setText(currentUser.getTotalLostWeight() + "");
					finished_goals.setText(currentUser.getTatalCompletedDuty() + "");
					calorie.setText(currentUser.getTotalEnergy() + "");
					nickname.setText(currentUser.getNickname());
					sex.setImageResource(currentUser.getSexResourceId());
					btn_follow.setText(currentUser.isFollowed() ? R.string.cancel_follow : R.string.add_follow);
					UI.displayFaceImage(face, currentUser);
				} else {
					if (!UI.isCheckLoginInvalid(UserSpaceActivity.this, result)) {
						UI.makeToast(UserSpaceActivity.this, result.getErrorMsg());
					}
				}
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				UI.error(UserSpaceActivity.this, retrofitError);
			}
		});
	}

	/**
	 * Builds each tab's fragment once and keeps it, so getItem returns the same instance for a
	 * position; each fragment takes currentUser's id at the moment the pager first asks for it.
	 */
	class PageAdapter extends FragmentPagerAdapter {

		private final String[] titles = new String[] { "历程", "话题" };
		private MyDynamicFragment dynamic;
		private MyHistroyLineFragment histroyLine;

		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Only positions 0 and 1 occur, since getCount returns the number of titles; any other
			// position would return null.
			BaseFragment fragment = null;
			switch (position) {
			case 0:
				if (histroyLine == null) {
					histroyLine = new MyHistroyLineFragment(currentUser.getUserId());
				}
				fragment = histroyLine;
				break;
			case 1:
				if (dynamic == null) {
					dynamic = new MyDynamicFragment(currentUser.getUserId());
				}
				fragment = dynamic;
				break;
			default:
				break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}
	}

	/**
	 * Re-runs initData, which shows the local fields again and fetches the profile anew.
	 */
	public void onEvent(UpdateUiEvent event) {
		if (event.getPage() == UpdateUiEvent.Page.Profile) {
			initData();
		}
	}

	/**
	 * Ignored on the user's own page, so the button row hidden in initData is never shown there.
	 */
	public void onEvent(HideUserCenterLayoutEvent event) {
		if (!isViewMyself) {
			if (event.isHide()) {
				ll_btn.setVisibility(View.GONE);
			} else {
				ll_btn.setVisibility(View.VISIBLE);
			}
		}
	}

}
