package com.belsatec.weight.ui.challenge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.ui.base.BaseFragmentActivity;
import com.viewpagerindicator.TabPageIndicator;

/**
 * 挑战: running and ended challenges as two tabs, with buttons to create a challenge and to see
 * the invitations received.
 */
public class ChallengeActivity extends BaseFragmentActivity implements View.OnClickListener {
	private final String TAG = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screens_pager);
		((TextView) findViewById(R.id.title)).setText(R.string.screens_challenge_title);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.btn_create).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_create).setOnClickListener(this);
		findViewById(R.id.btn_invite).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_invite).setOnClickListener(this);
		final Fragment[] fragments = { new ChallengeListFragment(ChallengeListFragment.TYPE_RUNNING),
				new ChallengeListFragment(ChallengeListFragment.TYPE_OVER) };
		final String[] titles = getResources().getStringArray(R.array.screens_challenge_tabs);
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
		((TabPageIndicator) findViewById(R.id.indicator)).setViewPager(pager);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_create:
			startActivity(new Intent(this, ChallengeCreateActivity.class));
			break;
		case R.id.btn_invite:
			startActivity(new Intent(this, ChallengeInviteActivity.class));
			break;
		default:
			break;
		}
	}
}
