/*
 * Central helpers for feedback and navigation. Toasts and message boxes accept a null activity and
 * then show nothing, so network callbacks can call them after a fragment has left its screen.
 * Every screen change goes through the private start, which puts up to three values into extras
 * and opens the class. The argument order of each start* method is what the target screen reads
 * back. Avatar helpers resolve server paths and fall back to a default face through the image
 * loader.
 */
package com.belsatec.weight.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Goal;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.model.result.Attachment;
import com.belsatec.weight.model.result.Category;
import com.belsatec.weight.model.result.Challenge;
import com.belsatec.weight.model.result.Comment;
import com.belsatec.weight.model.result.Dynamic;
import com.belsatec.weight.model.result.GroupTopic;
import com.belsatec.weight.model.result.Nutritionist;
import com.belsatec.weight.model.result.Question;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.challenge.ChallengeActivity;
import com.belsatec.weight.ui.challenge.ChallengeDetailActivity;
import com.belsatec.weight.ui.challenge.ChallengeVsActivity;
import com.belsatec.weight.ui.common.CommonWebviewActivity;
import com.belsatec.weight.ui.common.GalleryActivity;
import com.belsatec.weight.ui.login.ForgetPasswordActivity;
import com.belsatec.weight.ui.login.LoginEntryActivity;
import com.belsatec.weight.ui.login.SigninActivity;
import com.belsatec.weight.ui.main.MainActivity;
import com.belsatec.weight.ui.main.community.CommunityRankingActivity;
import com.belsatec.weight.ui.main.community.QuestionActivity;
import com.belsatec.weight.ui.main.community.QuestionDetailActivity;
import com.belsatec.weight.ui.main.community.QuestionListActivity;
import com.belsatec.weight.ui.main.dynamic.AddCommentDynamicActivity;
import com.belsatec.weight.ui.main.dynamic.AddDynamicActivity;
import com.belsatec.weight.ui.main.dynamic.CommunityDynamicActivity;
import com.belsatec.weight.ui.main.dynamic.DynamicDetailActivity;
import com.belsatec.weight.ui.main.sport.SportDailyGoalActivity;
import com.belsatec.weight.ui.main.sport.SportRecordActivity;
import com.belsatec.weight.ui.main.task.ContinueTaskActivity;
import com.belsatec.weight.ui.main.task.GoalStartPreparationActivity;
import com.belsatec.weight.ui.main.task.WeightLowerGoalActivity;
import com.belsatec.weight.ui.main.weight.BodyTypeDetailActivity;
import com.belsatec.weight.ui.main.weight.WeightDetailActivity;
import com.belsatec.weight.ui.main.weight.WeightMonthlyGoalActivity;
import com.belsatec.weight.ui.main.weight.WeightShareActivity;
import com.belsatec.weight.ui.message.MessageActivity;
import com.belsatec.weight.ui.nutritionist.NutritionistActivity;
import com.belsatec.weight.ui.nutritionist.NutritionistDetailActivity;
import com.belsatec.weight.ui.setting.AboutActivity;
import com.belsatec.weight.ui.setting.BindedDeviceActivity;
import com.belsatec.weight.ui.setting.BindingActivity;
import com.belsatec.weight.ui.setting.EditPasswordActivity;
import com.belsatec.weight.ui.setting.EditProfileActivity;
import com.belsatec.weight.ui.setting.FeedbackActivity;
import com.belsatec.weight.ui.setting.SettingActivity;
import com.belsatec.weight.ui.usercenter.ChatActivity;
import com.belsatec.weight.ui.usercenter.UserSpaceActivity;
import com.belsatec.weight.ui.usercenter.family.CreateFamilyAccountActivity;
import com.belsatec.weight.ui.usercenter.family.FamilyAccountActivity;
import com.belsatec.weight.ui.usercenter.friend.AddFriendActivity;
import com.belsatec.weight.ui.usercenter.friend.FriendActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.List;

import me.wellevex.shadow.Shadow;
import retrofit.RetrofitError;

/**
 * UI helpers: messages, dialogs, avatars, the photo picker, and every screen change. A start*
 * method hands its arguments to the new screen as the extras "extra_obj1".."extra_obj3", which the
 * base screens read back with getExtraObj1..3.
 */
public class UI {

	/**
	 * Short toast from a string resource; nothing is shown without an activity.
	 */
	public static void makeToast(Activity activity, int resId) {
		if (activity != null)
			Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
	}

	public static void makeToast(Activity activity, String msg) {
		if (activity != null)
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Tells the user a request failed. error is null when AppData gives up without a network
	 * error; activity is null once a fragment has left its screen, and then nothing is shown.
	 */
	public static void error(Activity activity, RetrofitError error) {
		// The stack trace is printed for any real error before the message is chosen.
		if (error != null)
			error.printStackTrace();
		// Example: a 500 reply gives 服务器出错(500); a null error or any other kind gets the generic
		// text.
		if (error != null && error.getKind() == RetrofitError.Kind.NETWORK)
			makeToast(activity, "网络连接失败，请检查网络");
		else if (error != null && error.getKind() == RetrofitError.Kind.HTTP)
			makeToast(activity, "服务器出错(" + error.getResponse().getStatus() + ")");
		else
			makeToast(activity, "数据加载失败");
	}

	/**
	 * Code 401 means the login is no longer valid: the sign-in screen opens without its back
	 * arrow and true comes back. Any other failure gives false and is left to the caller.
	 */
	public static boolean isCheckLoginInvalid(Activity activity, Result<?> result) {
		// A null result does not count as an expired login, so the caller still handles it.
		if (result == null || result.getCode() != 401)
			return false;
		// Without an activity nothing is shown or opened, yet true still comes back so the caller
		// skips its own message.
		if (activity != null) {
			if (!StringUtils.isEmpty(result.getErrorMsg()))
				makeToast(activity, result.getErrorMsg());
			// The flag travels as extra_obj1; startSignin passes null there instead and gets the
			// normal screen.
			start(activity, SigninActivity.class, Boolean.TRUE, null, null);
		}
		return true;
	}

	/**
	 * Message boxes. Every show returns the dialog it opened (null without an activity). A null
	 * listener still gives its button, which then just closes the box.
	 */
	public static class MsgBox {

		public static AlertDialog show(Activity activity, int msgResId) {
			// The resource is resolved only after the null check, because getString needs the
			// activity.
			return activity == null ? null : show(activity, activity.getString(msgResId));
		}

		public static AlertDialog show(Activity activity, String msg) {
			return show(activity, msg, null);
		}

		public static AlertDialog show(Activity activity, String msg, DialogInterface.OnClickListener ok) {
			if (activity == null)
				return null;
			return new AlertDialog.Builder(activity).setMessage(msg)
					.setPositiveButton(R.string.sure, ok).show();
		}

		/**
		 * Confirm box: OK runs ok, Cancel runs cancel.
		 */
		public static AlertDialog show(Activity activity, String msg, DialogInterface.OnClickListener ok,
				DialogInterface.OnClickListener cancel) {
			return activity == null ? null : show(activity, msg, activity.getString(R.string.sure), ok, cancel);
		}

		/**
		 * Confirm box whose OK button is labelled okText.
		 */
		public static AlertDialog show(Activity activity, String msg, String okText,
				DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
			if (activity == null)
				return null;
			return new AlertDialog.Builder(activity).setMessage(msg)
					.setPositiveButton(okText, ok)
					.setNegativeButton(R.string.cancel, cancel).show();
		}
	}

	/**
	 * Shows an avatar. A relative path is taken from the file server; an empty one shows the
	 * default avatar.
	 */
	public static void displayFaceImage(ImageView view, String photoUrl) {
		displayFaceImage(view, photoUrl, R.drawable.default_avatar);
	}

	/**
	 * Shows a user's avatar, or the user's default face when there is no photo.
	 * User.getPhoto() puts the host before the stored path, so a user without a photo gives "",
	 * or for an empty or "null" path the bare host or the host and "null".
	 */
	public static void displayFaceImage(ImageView view, User user) {
		if (user == null) {
			view.setImageResource(R.drawable.default_avatar);
			return;
		}
		String photo = user.getPhoto();
		// Both forms are a bare prefix with no file, so they count as no photo and the default
		// face shows instead of a failed load.
		if (photo != null && (photo.equals(AppData.URLs.URL_API) || photo.equals(AppData.URLs.URL_API + "null")))
			photo = null;
		// The user's own default face takes the place of the generic avatar.
		displayFaceImage(view, photo, user.getDefaultFace());
	}

	private static void displayFaceImage(ImageView view, String photoUrl, int defaultFace) {
		if (StringUtils.isEmpty(photoUrl)) {
			// Cancelling first keeps a load still running for a reused view from replacing the
			// default image afterwards.
			ImageLoader.getInstance().cancelDisplayTask(view);
			view.setImageResource(defaultFace);
			return;
		}
		// Example: "a/b.jpg" becomes URL_FILE + "a/b.jpg"; an http or https URL is used as given.
		if (!photoUrl.startsWith("http"))
			photoUrl = AppData.URLs.URL_FILE + photoUrl;
		// The default face covers loading, empty and failed states, and results are cached in
		// memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultFace).showImageForEmptyUri(defaultFace).showImageOnFail(defaultFace)
				.cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(photoUrl, view, options);
	}

	public static void focus(EditText editText) {
		focus(editText, false);
	}

	/**
	 * Puts the cursor in the field; with selectAll its text is selected, so typing replaces a
	 * wrong entry.
	 */
	public static void focus(EditText editText, boolean selectAll) {
		// Making the field focusable in touch mode lets requestFocus take effect even on a field
		// that was not focusable before.
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		if (selectAll)
			editText.selectAll();
	}

	public static void hideSoftInput(Activity activity) {
		// The decor view's token covers the whole window, so the keyboard hides whichever field
		// holds focus.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static void sendBroadcast(Activity activity, String action) {
		activity.sendBroadcast(new Intent(action));
	}

	/**
	 * Asks camera or album. The camera (request 601) writes to fileName in the external files
	 * dir (ImageUtils.getJpegUriFromExternalFilesDir); the album (request 602) answers with the
	 * picked image's Uri.
	 */
	public static void pickPhoto(final Activity activity, final String fileName) {
		// Item order fixes the indices the click handler tests: 0 is the camera, anything else the
		// album.
		final CharSequence[] items = {
				activity.getString(R.string.pick_image_camera),
				activity.getString(R.string.pick_image_album)
		};
		new AlertDialog.Builder(activity)
				.setTitle(R.string.pick_image)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes its shot to this file, so the caller finds the
							// result under fileName rather than in the returned data.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageUtils.getJpegUriFromExternalFilesDir(activity, fileName));
							// 601 and 602 must match the request codes the calling screen checks
							// in onActivityResult.
							activity.startActivityForResult(intent, 601);
						} else {
							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							activity.startActivityForResult(intent, 602);
						}
					}
				}).create().show();
	}

	/**
	 * Opens the dialer with the nutritionist's number filled in.
	 */
	public static void callPhone(Activity activity, Nutritionist nutritionist) {
		// ACTION_DIAL only fills in the number; the user places the call, so no call permission is
		// needed.
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + nutritionist.getPhone())));
	}

	/**
	 * After login, logout or an account switch: the home screen, or the login entry when no user
	 * is stored, as a fresh task, so Back does not return to the old screens.
	 */
	public static void startHome(Activity activity) {
		// The target depends on the user stored at the moment of the call.
		Intent intent = new Intent(activity, AppConfig.getCurrentUser() != null ? MainActivity.class : LoginEntryActivity.class);
		// CLEAR_TASK works only together with NEW_TASK; with both, the back stack is emptied
		// before the new screen appears.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}

	public static void startSignin(Activity activity) {
		start(activity, SigninActivity.class, null, null, null);
	}

	public static void startForgetPassword(Activity activity) {
		start(activity, ForgetPasswordActivity.class, null, null, null);
	}

	/**
	 * 服务协议 / 免责声明
	 */
	public static void startSignupProtocol(Activity activity) {
		startCommonWebview(activity, AppData.URLs.PROTOCOL);
	}

	/**
	 * 新手指南
	 */
	public static void startAppLerning(Activity activity) {
		// The path is added straight onto the API host, so it keeps its leading slash.
		startCommonWebview(activity, AppData.URLs.URL_API + "/app/guide.imybest");
	}

	public static void startAboutBrand(Activity activity) {
		startCommonWebview(activity, AppData.URLs.URL_API + "/app/aboutBrand.imybest");
	}

	public static void startAboutMission(Activity activity) {
		startCommonWebview(activity, AppData.URLs.URL_API + "/app/aboutMission.imybest");
	}

	public static void startAboutMall(Activity activity) {
		startCommonWebview(activity, AppData.URLs.URL_API + "/app/aboutMall.imybest");
	}

	public static void startCommonWebview(Activity activity, String url) {
		start(activity, CommonWebviewActivity.class, url, null, null);
	}

	public static void startSportDailyGoal(Activity activity) {
		start(activity, SportDailyGoalActivity.class, null, null, null);
	}

	/**
	 * A null goalSteps adds no extra_obj1.
	 */
	public static void startSportRecord(Activity activity, Integer goalSteps) {
		start(activity, SportRecordActivity.class, goalSteps, null, null);
	}

	public static void startBinding(Activity activity, Shadow.Device device) {
		start(activity, BindingActivity.class, device, null, null);
	}

	public static void startWeightMonthlyGoal(Activity activity) {
		start(activity, WeightMonthlyGoalActivity.class, null, null, null);
	}

	public static void startWeightShare(Activity activity) {
		start(activity, WeightShareActivity.class, null, null, null);
	}

	public static void startWeightDetail(Activity activity) {
		start(activity, WeightDetailActivity.class, null, null, null);
	}

	/**
	 * lossWeight is boxed to Float, which is Serializable, so it goes in as a serializable extra.
	 */
	public static void startWeightLowerGoal(Activity activity, float lossWeight) {
		start(activity, WeightLowerGoalActivity.class, lossWeight, null, null);
	}

	public static void startBodyTypeDetail(Activity activity, Weight weight) {
		start(activity, BodyTypeDetailActivity.class, weight, null, null);
	}

	public static void startContinueTask(Activity activity) {
		start(activity, ContinueTaskActivity.class, null, null, null);
	}

	public static void startGoalStartPreparation(Activity activity, Goal goal) {
		start(activity, GoalStartPreparationActivity.class, goal, null, null);
	}

	/**
	 * A user's space; null shows the logged-in user's own.
	 */
	public static void startSpace(Activity activity, User user) {
		start(activity, UserSpaceActivity.class, user, null, null);
	}

	/**
	 * type 0: the users userId follows, 1: userId's fans.
	 */
	public static void startFriend(Activity activity, int userId, int type) {
		// Both ints are boxed to Integer and become extra_obj1 and extra_obj2, the order
		// FriendActivity reads them in.
		start(activity, FriendActivity.class, userId, type, null);
	}

	public static void startChat(Activity activity, User user) {
		start(activity, ChatActivity.class, user, null, null);
	}

	public static void startAddFriend(Activity activity) {
		start(activity, AddFriendActivity.class, null, null, null);
	}

	public static void startFamilyAccount(Activity activity) {
		start(activity, FamilyAccountActivity.class, null, null, null);
	}

	public static void startAddFamilyAccount(Activity activity) {
		start(activity, CreateFamilyAccountActivity.class, null, null, null);
	}

	public static void startNutritionist(Activity activity) {
		start(activity, NutritionistActivity.class, null, null, null);
	}

	public static void startNutritionistDetail(Activity activity, Nutritionist nutritionist) {
		start(activity, NutritionistDetailActivity.class, nutritionist, null, null);
	}

	/**
	 * Chat with a nutritionist through EaseMob.
	 */
	public static void startEasyMobChat(Activity activity, User user) {
		// Same User extra as startChat, but the ChatActivity from the easymob package.
		start(activity, com.belsatec.easymob.activity.ChatActivity.class, user, null, null);
	}

	public static void startMessage(Activity activity) {
		start(activity, MessageActivity.class, null, null, null);
	}

	public static void startRanking(Activity activity) {
		start(activity, CommunityRankingActivity.class, null, null, null);
	}

	public static void startQuestion(Activity activity) {
		start(activity, QuestionActivity.class, null, null, null);
	}

	public static void startQuestionList(Activity activity, Category category) {
		start(activity, QuestionListActivity.class, category, null, null);
	}

	public static void startQuestionDetail(Activity activity, Question question) {
		start(activity, QuestionDetailActivity.class, question, null, null);
	}

	/**
	 * The posts of a topic; null gives the friends' posts.
	 */
	public static void startDynamic(Activity activity, GroupTopic topic) {
		start(activity, CommunityDynamicActivity.class, topic, null, null);
	}

	public static void startDynamicDetail(Activity activity, Dynamic dynamic) {
		start(activity, DynamicDetailActivity.class, dynamic, null, null);
	}

	public static void startAddDynamic(Activity activity, GroupTopic topic) {
		start(activity, AddDynamicActivity.class, topic, null, null);
	}

	/**
	 * Comment on a post; with a comment, the new one replies to it.
	 */
	public static void startDynamicComment(Activity activity, Dynamic dynamic, Comment comment) {
		// A null comment adds no extra_obj2.
		start(activity, AddCommentDynamicActivity.class, dynamic, comment, null);
	}

	/**
	 * All images of a post, from its attachments' file paths on the server.
	 */
	public static void startGallery(Activity activity, Dynamic dynamic) {
		List<Attachment> attachments = dynamic.getAttachment();
		String[] images = new String[attachments.size()];
		for (int i = 0; i < images.length; i++) {
			images[i] = AppData.URLs.URL_API + attachments.get(i).getFilePath();
		}
		// The same array is passed as thumbnails and as full images, so the gallery loads the full
		// files in both places.
		startCommGallery(activity, images, images);
	}

	public static void startCommGallery(Activity activity, String[] thumbImages, String[] bigImages) {
		// String arrays are Serializable, so both travel as serializable extras.
		start(activity, GalleryActivity.class, thumbImages, bigImages, null);
	}

	public static void startChallenge(Activity activity) {
		start(activity, ChallengeActivity.class, null, null, null);
	}

	public static void startChallengeDetail(Activity activity, Challenge challenge) {
		start(activity, ChallengeDetailActivity.class, challenge, null, null);
	}

	public static void startChallengeVs(Activity activity, Challenge challenge, User user) {
		// The challenge is extra_obj1 and the user extra_obj2.
		start(activity, ChallengeVsActivity.class, challenge, user, null);
	}

	public static void startSetting(Activity activity) {
		start(activity, SettingActivity.class, null, null, null);
	}

	public static void startEditProfile(Activity activity) {
		start(activity, EditProfileActivity.class, null, null, null);
	}

	public static void startEditPassword(Activity activity) {
		start(activity, EditPasswordActivity.class, null, null, null);
	}

	public static void startBindedDevice(Activity activity) {
		start(activity, BindedDeviceActivity.class, null, null, null);
	}

	public static void startFeedback(Activity activity) {
		start(activity, FeedbackActivity.class, null, null, null);
	}

	public static void startAbout(Activity activity) {
		start(activity, AboutActivity.class, null, null, null);
	}

	/**
	 * Rates the app in the installed market.
	 */
	public static void startAppMark(Activity activity) {
		try {
			// market: is handled by whichever store app is installed; with none,
			// ActivityNotFoundException is caught and a toast shows instead.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		} catch (ActivityNotFoundException e) {
			makeToast(activity, "没有找到应用市场");
		}
	}

	/**
	 * Opens cls with the non-null objects as "extra_obj1".."extra_obj3".
	 */
	private static void start(Activity activity, Class<?> cls, Object obj1, Object obj2, Object obj3) {
		// Null objects add no extra, so the screen finds the key missing rather than holding null.
		Intent intent = new Intent(activity, cls);
		putExtra(intent, "extra_obj1", obj1);
		putExtra(intent, "extra_obj2", obj2);
		putExtra(intent, "extra_obj3", obj3);
		activity.startActivity(intent);
	}

	/**
	 * A value that is neither Parcelable nor Serializable is not added at all.
	 */
	private static void putExtra(Intent intent, String key, Object obj) {
		// Parcelable first: Weight, Goal and Shadow.Device can only be read back that way.
		if (obj instanceof Parcelable)
			intent.putExtra(key, (Parcelable) obj);
		else if (obj instanceof Serializable)
			intent.putExtra(key, (Serializable) obj);
	}
}
