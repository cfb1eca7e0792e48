/*
 * Runs the process-wide setup once in onCreate and publishes the instance through a static field
 * for code without a Context. The instance is stored before any library init, so anything those
 * calls start that reaches getInstance(), such as AppConfig's preferences, finds it. openShare is
 * a static helper that any screen can call with its own Activity.
 */
package com.belsatec.weight;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import com.activeandroid.ActiveAndroid;
import com.belsatec.weight.notification.ViscosityReceiver;
import com.easemob.chat.EMChat;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import cn.jpush.android.api.JPushInterface;

/**
 * The application. Sets up, once per process, everything the screens use: the local tables, the
 * REST adapter, the image loader, push, chat and the daily 20:00 reminder.
 */
public class AppContext extends Application {

	private static AppContext instance;

	/**
	 * The running application, for code that has no Context of its own (AppConfig's
	 * preferences). Set in onCreate.
	 */
	public static AppContext getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first: every AppConfig call goes through getInstance(), which returns null
		// until this line runs.
		instance = this;
		// The ActiveAndroid database is opened before AppData.init and the other services, so
		// model tables such as LocalSport are ready by then.
		ActiveAndroid.initialize(this);
		AppData.init();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		JPushInterface.init(this);
		EMChat.getInstance().init(this);
		ViscosityReceiver.start(this);
	}

	/**
	 * Opens the share panel with the text and the image (a screenshot or the start picture).
	 * The listener hears when sharing starts and ends.
	 */
	public static void openShare(Activity activity, String text, Bitmap image, SocializeListeners.SnsPostListener listener) {
		// A controller is fetched on each call, and content and image are set on it before
		// openShare, so the panel opens with them.
		UMSocialService controller = UMServiceFactory.getUMSocialService("com.umeng.share");
		controller.setShareContent(text);
		controller.setShareImage(image);
		controller.openShare(activity, listener);
	}
}
