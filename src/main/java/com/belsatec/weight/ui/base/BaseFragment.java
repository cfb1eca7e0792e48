/*
 * Shared base for support fragments. Umeng times each page from resume to pause under its simple
 * class name, and any bus registration is cleared on destroy. Two subclasses with the same simple
 * name would be counted as one page.
 */
package com.belsatec.weight.ui.base;

import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's fragments. Umeng counts each fragment as a page under its class name.
 */
public class BaseFragment extends Fragment {

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getSimpleName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
	}

	/**
	 * Some fragments register on the bus and never unregister, so a destroyed fragment is taken
	 * off here. One that already unregistered itself is left alone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
	}
}
