package com.belsatec.weight.ui.nutritionist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.ui.base.BaseFragmentActivity;
import com.belsatec.weight.ui.nutritionist.fragment.NutritionistFragment;
import com.viewpagerindicator.TabPageIndicator;

/**
 * 营养师: all nutritionists and the user's own ones as two tabs.
 */
public class NutritionistActivity extends BaseFragmentActivity {
	private final String TAG = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screens_pager);
		((TextView) findViewById(R.id.title)).setText(R.string.screens_nutritionist_title);
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final Fragment[] fragments = { new NutritionistFragment(NutritionistFragment.TYPE_ALL),
				new NutritionistFragment(NutritionistFragment.TYPE_MY) };
		final String[] titles = getResources().getStringArray(R.array.screens_nutritionist_tabs);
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
}
