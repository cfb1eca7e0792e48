package com.belsatec.weight.ui.base;

import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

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
}
