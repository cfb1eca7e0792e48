/*
 * Ranking screen built entirely by showPages: the title, the three tab titles and one fragment
 * instance per tab. Fragments follow the order of the tab array, so reordering one means
 * reordering the other.
 */
package com.belsatec.weight.ui.main.community;

import android.os.Bundle;

import com.belsatec.weight.R;
import com.belsatec.weight.ui.base.BaseFragmentActivity;

/**
 * 排行榜: the weight-loss, step and persistence rankings as three tabs.
 */
public class CommunityRankingActivity extends BaseFragmentActivity {
	private final String TAG = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All three pages stay alive, so a tab keeps its list and its week/month choice.
		showPages(R.string.screens_ranking_title, R.array.screens_ranking_tabs, new CommunityWeightRankingFragment(),
				new CommunitySportRankingFragment(), new CommunityKeepRankingFragment());
	}
}
