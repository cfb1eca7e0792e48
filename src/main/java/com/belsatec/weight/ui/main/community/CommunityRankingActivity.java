package com.belsatec.weight.ui.main.community;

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
 * 排行榜: the weight-loss, step and persistence rankings as three tabs.
 */
public class CommunityRankingActivity extends BaseFragmentActivity {
	private final String TAG = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screens_pager);
		((TextView) findViewById(R.id.title)).setText(R.string.screens_ranking_title);
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final Fragment[] fragments = { new CommunityWeightRankingFragment(),
				new CommunitySportRankingFragment(), new CommunityKeepRankingFragment() };
		final String[] titles = getResources().getStringArray(R.array.screens_ranking_tabs);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// All three pages stay alive, so a tab keeps its list and its week/month choice.
		pager.setOffscreenPageLimit(fragments.length - 1);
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
}
