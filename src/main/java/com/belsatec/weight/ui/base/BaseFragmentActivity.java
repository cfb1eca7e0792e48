/*
 * Shared base for screens with fragments. It mirrors BaseActivity's session counting, bus cleanup
 * and extra access, and adds showPages, which builds a titled pager screen with tabs. Extras go
 * through BaseActivity.getExtraObj, so both bases read the same keys in the same way.
 */
package com.belsatec.weight.ui.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;

import de.greenrobot.event.EventBus;

/**
 * Base of the screens that host support fragments. Same extras and Umeng session counting as
 * BaseActivity.
 */
public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Screens register themselves on the bus and never unregister, so a closed screen is taken
	 * off here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
	}

	protected <T> T getExtraObj1(Class<T> clazz) {
		return BaseActivity.getExtraObj(getIntent().getExtras(), "extra_obj1", clazz);
	}

	protected <T> T getExtraObj2(Class<T> clazz) {
		return BaseActivity.getExtraObj(getIntent().getExtras(), "extra_obj2", clazz);
	}

	/**
	 * The tab screens (layout screens_pager): a title, a back arrow and one page per fragment
	 * under the tab titles of the array. Every page stays loaded.
	 */
	protected TabPageIndicator showPages(int title, int tabs, final Fragment... fragments) {
		// Replaces the whole content view, so it must run before the subclass looks up any other
		// view; extra buttons must be part of this layout.
		setContentView(R.layout.screens_pager);
		((TextView) findViewById(R.id.title)).setText(title);
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final String[] titles = getResources().getStringArray(tabs);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// Keeps every other page alive: 3 fragments give a limit of 2. With a single fragment the
		// limit is 0, which ViewPager raises to its minimum of 1.
		pager.setOffscreenPageLimit(fragments.length - 1);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments[position];
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// The tab array needs at least as many titles as there are fragments, or this
				// index runs past its end.
				return titles[position];
			}

			@Override
			public int getCount() {
				return fragments.length;
			}
		});
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		// Returned so the caller can attach listeners to the tabs.
		return indicator;
	}
}
