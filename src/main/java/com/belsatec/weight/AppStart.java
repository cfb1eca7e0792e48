/*
 * Shows the launch screen: it clears old version data when needed, records the current version,
 * then plays a two-second fade. The fade's start callback calls AppData.updater and sets push
 * tags, and its end callback opens the home screen, so the splash lasts exactly as long as the
 * animation.
 */
package com.belsatec.weight;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AppStart extends BaseActivity implements Animation.AnimationListener {

	private final String TAG = getClass().getSimpleName();

	/**
	 * Success does nothing; a network failure is reported through UI.error against this activity.
	 */
	private Callback<User> callback = new Callback<User>() {

		@Override
		public void success(User user, Response response) {
		}

		@Override
		public void failure(RetrofitError retrofitError) {
			UI.error(AppStart.this, retrofitError);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppConfig.isStarted() && AppConfig.isNotUpdateFromV4()) {
			AppConfig.clearOldVerisonData();
		}
		AppConfig.setLastVersion();
		View view = View.inflate(this, R.layout.activity_app_start, null);
		setContentView(view);

		AlphaAnimation fadeIn = new AlphaAnimation(0.9f, 1.0f);
		fadeIn.setDuration(2000);
		view.startAnimation(fadeIn);
		// Attaching the listener after startAnimation still works because the animation begins on
		// the next frame draw, not inside startAnimation.
		fadeIn.setAnimationListener(this);
	}

	@Override
	public void onAnimationStart(Animation animation) {
		AppData.updater(null);
		AppConfig.setJPushTags(false);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		UI.startHome(this);
	}
}
