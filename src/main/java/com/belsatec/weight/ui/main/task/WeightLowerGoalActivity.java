/*
 * Shows a goal-reached screen that reveals a message about the weight lost one character at a
 * time, and lets the user share a screenshot of it. initData takes the lost weight from the
 * launching extra, starts a background thread that runs this activity's run method, and starts a
 * shake animation on the background image. run builds each frame on that thread and hands it to
 * runOnUiThread. onPause sets a flag that makes the remaining frames go out without delay. The
 * share button captures the window without the status bar and passes it with a fixed message to
 * AppContext.openShare.
 */
package com.belsatec.weight.ui.main.task;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatec.weight.AppContext;
import com.belsatec.weight.R;
import com.belsatec.weight.ui.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * 减肥目标达成
 */
public class WeightLowerGoalActivity extends BaseActivity implements
		View.OnClickListener, Runnable {

	private final String TAG = this.getClass().getSimpleName();

	TextView tv_ok;
	ImageView iv_weight_lower_goal_bg;
	TextView tv_weight_lower_goal_bg;
	Button btn_share;

	/**
	 * Filled in initData from the launching extra and formatted into the message in run.
	 */
	Float lossWeight;

	/**
	 * Set by onPause; once true, run stops sleeping between frames, so the rest of the reveal
	 * finishes at once.
	 */
	private boolean isPause = false;

	private String share_msg = "我正在使用#十二篮体重管理#减肥呢，大家都要加油哦！";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weight_lower_goal);

		initView();
		initData();
	}

	private void initView() {
		tv_ok = (TextView) findViewById(R.id.tv_ok);
		tv_ok.setOnClickListener(this);

		iv_weight_lower_goal_bg = (ImageView) findViewById(R.id.iv_weight_lower_goal_bg);
		btn_share = (Button) findViewById(R.id.btn_share);
		tv_weight_lower_goal_bg = (TextView) findViewById(R.id.tv_weight_lower_goal_bg);

		btn_share.setOnClickListener(this);
	}

	private void initData() {
		isPause = false;
		lossWeight = getExtraObj1(Float.class);
		new Thread(this).start();

		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.goal_pre_shake);
		iv_weight_lower_goal_bg.startAnimation(animation);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_ok:
			finish();
			break;
		case R.id.btn_share:
			MobclickAgent.onEvent(this, "weight_share");
			// The OK text is hidden while the screenshot is drawn so it stays out of the shared
			// image, then shown again after openShare returns.
			tv_ok.setVisibility(View.INVISIBLE);
			AppContext.openShare(this, share_msg, viewShot(), snsPostListener);
			tv_ok.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void run() {

		final String text = getResources().getString(R.string.weight_lower_goal,
				lossWeight);

		// The loop runs length + 1 frames. Frame i leaves the first i characters visible and
		// paints the rest transparent, so a 10-character message takes 11 frames, about 1.1 s at
		// 100 ms each, and ends fully visible.
		for (int i = 0; i <= text.length(); i++) {

			try {
				if (!isPause) {
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// A new builder is made for each frame because the UI thread shows it later while this
			// thread goes on to the next frame.
			final SpannableStringBuilder style = new SpannableStringBuilder(text);
			// 设置指定位置颜色
			style.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), i,
					text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tv_weight_lower_goal_bg.setText(style);
				}
			});
		}
	}

	@Override
	public void onPause() {

		isPause = true;
		super.onPause();
	}

	/**
	 * 截取当前窗口画面
	 */
	private Bitmap viewShot() {
		View view = WeightLowerGoalActivity.this.getWindow().getDecorView();
		view.postInvalidate();
		// 获取视图的缓存
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap cacheBmp = view.getDrawingCache();

		// 获取状态栏高度
		Rect frame = new Rect();
		WeightLowerGoalActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

		// The top of the visible display frame is taken as the status bar height, and that many
		// rows are cut from the top of the capture. On a 1080×1920 screen with a 75 px bar, the
		// shared image is 1080×1845.
		int statusBarHeight = frame.top;
		Log.i("TAG", "" + statusBarHeight);
		// 获取屏幕尺寸
		int width = WeightLowerGoalActivity.this.getWindowManager()
				.getDefaultDisplay().getWidth();
		// 获取屏幕长和高
		int height = WeightLowerGoalActivity.this.getWindowManager()
				.getDefaultDisplay().getHeight();
		// 去掉状态栏
		Bitmap b = Bitmap.createBitmap(cacheBmp, 0, statusBarHeight, width, height
				- statusBarHeight);
		view.destroyDrawingCache();
		return b;
	}

	/**
	 * Share callbacks; both are empty, so nothing happens when sharing starts or completes.
	 */
	private SocializeListeners.SnsPostListener snsPostListener = new SocializeListeners.SnsPostListener() {

		@Override
		public void onStart() {

		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode,
				SocializeEntity entity) {

		}
	};
}
