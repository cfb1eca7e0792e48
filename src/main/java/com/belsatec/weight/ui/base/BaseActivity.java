/*
 * Shared base for plain screens that adds three things to the lifecycle: Umeng session counting on
 * resume and pause, bus cleanup on destroy, and typed access to the intent extras. Subclasses must
 * call through to super in each lifecycle method they override, or the counting and cleanup are
 * skipped.
 */
package com.belsatec.weight.ui.base;

import android.app.Activity;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's plain screens. UI.start* hands arguments over as the intent extras
 * "extra_obj1".."extra_obj3"; getExtraObj1..3 read them back. Umeng counts each screen's
 * sessions.
 */
public class BaseActivity extends Activity {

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
		return getExtraObj(getIntent().getExtras(), "extra_obj1", clazz);
	}

	protected <T> T getExtraObj2(Class<T> clazz) {
		return getExtraObj(getIntent().getExtras(), "extra_obj2", clazz);
	}

	protected <T> T getExtraObj3(Class<T> clazz) {
		return getExtraObj(getIntent().getExtras(), "extra_obj3", clazz);
	}

	/**
	 * The extra under key as clazz, whether it was put as Serializable or Parcelable; null when
	 * there are no extras or no such key.
	 */
	static <T> T getExtraObj(Bundle extras, String key, Class<T> clazz) {
		// clazz.cast throws ClassCastException if the stored value is of another type. A missing
		// key gives null, which cast passes through unchanged.
		return extras == null ? null : clazz.cast(extras.get(key));
	}
}
