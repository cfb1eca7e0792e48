/*
 * Shows the settings screen: a list of options, a back button and a sign-out button. Each row gets
 * its icon and title from two parallel resource arrays in SettingAdapter. The row id is the
 * title's string resource id, so onItemClick switches on R.string constants to open other screens,
 * start sharing, or clear the image caches. Sign-out shows a progress dialog the user cannot
 * dismiss, calls AppData.signout, and goes to the home screen whether the request succeeds or
 * fails.
 */
package com.belsatec.weight.ui.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppContext;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private final String TAG = getClass().getSimpleName();
	private ListView listView;
	private Button signout;
	private SettingAdapter adapter; // 适配器
	/**
	 * Built once in initView and reused on every sign-out click; both sign-out callbacks dismiss
	 * it.
	 */
	private ProgressDialog progress;
	private ImageView iv_back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		// initView must run first, because initData attaches the adapter to the listView that
		// initView looks up.
		initView();
		initData();
	}

	private void initView() {
		signout = (Button) findViewById(R.id.signout);
		listView = (ListView) findViewById(R.id.listview);
		signout.setOnClickListener(this);
		listView.setOnItemClickListener(this);

		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.msg_logout_ing));
		progress.setCancelable(false);
		// 加载返回按钮
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void initData() {
		adapter = new SettingAdapter(this);
		listView.setAdapter(adapter);
	}

	/**
	 * 跳转到相应页面
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItemId returns the title's string resource id, so id equals the R.string constant of
		// the clicked row. Casting back to int loses nothing, because the id started as an int.
		switch ((int) id) {
		case R.string.setting_edit_account:
			UI.startEditProfile(this);
			break;
		case R.string.setting_edit_password:
			UI.startEditPassword(this);
			break;
		case R.string.setting_bind:
			UI.startBindedDevice(this);
			break;
		case R.string.setting_share:
			// The share text and an image decoded from R.drawable.start_bg are handed to
			// AppContext.openShare; both listener callbacks are empty, so the share result is not
			// reported here.
			AppContext.openShare(SettingActivity.this,
					this.getString(R.string.setting_share_msg), BitmapFactory
							.decodeResource(this.getResources(),
									R.drawable.start_bg),
					new SocializeListeners.SnsPostListener() {

						@Override
						public void onStart() {

						}

						@Override
						public void onComplete(SHARE_MEDIA platform, int eCode,
								SocializeEntity entity) {

						}

					});
			break;
		case R.string.setting_feedback:
			UI.startFeedback(this);
			break;
		case R.string.setting_about:
			UI.startAbout(this);
			break;
		case R.string.setting_appstore:
			UI.startAppMark(this);

			break;
		case R.string.setting_clean_cache:
			// 清除预览图片缓存
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cleanSdCardCache();
				}
			});

			break;
		case R.string.setting_disclaimer:
			UI.startSignupProtocol(this);
			break;
		case R.string.setting_new_guide:
			UI.startAppLerning(this);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signout:

			progress.show();
			// Both callbacks dismiss the dialog and go home; on failure the error is shown first.
			AppData.signout(new Callback<Result>() {
				@Override
				public void failure(RetrofitError error) {
					progress.dismiss();
					UI.error(SettingActivity.this, error);
					UI.startHome(SettingActivity.this);
				}

				@Override
				public void success(Result result, Response response) {
					progress.dismiss();
					UI.startHome(SettingActivity.this);
				}
			});

			break;
		default:
			break;
		}

	}

	// 清除图片缓存
	private void cleanSdCardCache() {
		// The memory cache is cleared before the disk cache. An exception from either call shows
		// the failure message, and a memory clear that already happened is not undone.
		try {
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
			UI.MsgBox.show(this, "清除缓存成功！");
		} catch (Exception e) {
			UI.MsgBox.show(this, "清除缓存失败！");
		}
	}

	/**
	 * 设置列表适配器
	 */
	class SettingAdapter extends BaseAdapter {
		/**
		 * icons and titles are parallel: index i gives row i its icon and its title. getCount uses
		 * icons.length, so both arrays must keep the same length and order.
		 */
		private int[] icons = { R.drawable.icn_setting_edit_profile,
				R.drawable.icn_setting_edit_password,
				R.drawable.icn_setting_binding, R.drawable.icn_setting_feedback,
				R.drawable.icn_setting_about, R.drawable.icn_setting_smile,
				R.drawable.icn_setting_clean,
				R.drawable.icn_setting_disclaimer,
				R.drawable.icn_setting_new_guide };
		private int[] titles = { R.string.setting_edit_account,
				R.string.setting_edit_password, R.string.setting_bind,
				R.string.setting_feedback, R.string.setting_about,
				R.string.setting_appstore, R.string.setting_clean_cache,
				R.string.setting_disclaimer, R.string.setting_new_guide };

		private Context context;

		public SettingAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return icons.length;
		}

		@Override
		public Object getItem(int position) {
			// Rows carry no item object; onItemClick relies on getItemId instead.
			return null;
		}

		@Override
		public long getItemId(int position) {

			// For example, position 0 yields R.string.setting_edit_account, which onItemClick
			// matches to open profile editing.
			return titles[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row view is inflated, and its child views cached in a ViewHolder tag, only
			// when there is no recycled view to reuse.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.activity_setting_listitem, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.summary = (TextView) convertView.findViewById(R.id.summary);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.icon.setImageResource(icons[position]);
			holder.icon.setTag(titles[position]);
			holder.title.setText(titles[position]);
			// Only the About row shows a summary, "v" followed by the package versionName. Every
			// other row hides it, because a recycled view may last have been the About row with
			// its summary visible.
			if (titles[position] == R.string.setting_about) {
				holder.summary.setVisibility(View.VISIBLE);
				holder.summary.setText(String.format("v%s", AppConfig
						.getPackageInfo().versionName));
			} else {
				holder.summary.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView icon;
			TextView title;
			TextView summary;
		}
	}
}
