package com.belsatec.weight.ui.usercenter.friend;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.ui.base.BaseFragmentActivity;
import com.belsatec.weight.ui.usercenter.friend.fragment.FriendFragment;
import com.viewpagerindicator.TabPageIndicator;

/**
 * 关注/粉丝: the follows and the fans of the user in extra_obj1 as two tabs, opened on the tab
 * that extra_obj2 names (0 follows, 1 fans).
 */
public class FriendActivity extends BaseFragmentActivity {
	private final String TAG = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screens_pager);
		((TextView) findViewById(R.id.title)).setText(R.string.screens_friend_title);
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		int userId = getExtraObj1(Integer.class);
		final Fragment[] fragments = { new FriendFragment(userId, 0), new FriendFragment(userId, 1) };
		final String[] titles = getResources().getStringArray(R.array.screens_friend_tabs);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments[position];
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}

			@Override
			public int getCount() {
				return fragments.length;
			}
		});
		((TabPageIndicator) findViewById(R.id.indicator)).setViewPager(pager, getExtraObj2(Integer.class));
	}
}
