/*
 * A signup screen that collects phone, password, nickname, sex, birthday, height, work and an
 * optional cropped face photo, checks them in a fixed order and sends them through AppData.signup.
 * Birthday, height and work are picked in dialogs that write both the button label and tempUser;
 * height and work also store their numeric value as the button tag, which reg() reads. The face
 * photo goes through camera (601) or album (602), then crop (600), and only a finished crop sets
 * picture_zoom for the upload. On success the screen closes and opens sign-in; on an error the
 * form stays open with a message.
 */
package com.belsatec.weight.ui.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.User;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.ImageUtils;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 注册
 */
@SuppressLint("HandlerLeak")
public class SignupActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener {
	/**
	 * Used only for the debug logs in the birthday branch of onClick.
	 */
	private final String TAG = getClass().getSimpleName();
	private ImageView face;
	private EditText phone, nickname, password;
	private RadioGroup sex;
	private Button birthday, height, work;
	private Button protocol, signup;
	private CheckBox agree;
	private ProgressDialog progress;
	private ImageView iv_back;

	/**
	 * Sent to AppData.signup as they are; nothing in this class reassigns them, so both go out as
	 * empty strings.
	 */
	private String weibo = "", taobao = "";

	// 临时保存用户信息
	private User tempUser = new User();

	/**
	 * Bitmap loaded from the last finished crop and shown in face.
	 */
	Bitmap photo;
	/**
	 * Null until a crop result arrives, so a signup without a photo passes null to AppData.signup.
	 */
	File picture_zoom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		initView();
		initData();
	}

	/**
	 * 初始化数据
	 */
	public void initData() {
		// The birthday seeds the date picker's starting day and the height of 170 seeds the three
		// digit pickers in HeightDialog.
		tempUser.setBirthday("1988-01-01");
		tempUser.setHeight(170);
	}

	/**
	 * 初始化界面UI
	 */
	public void initView() {
		face = (ImageView) findViewById(R.id.face);
		phone = (EditText) findViewById(R.id.phone);
		nickname = (EditText) findViewById(R.id.nickname);
		password = (EditText) findViewById(R.id.password);
		sex = (RadioGroup) findViewById(R.id.sex);
		birthday = (Button) findViewById(R.id.birthday);
		height = (Button) findViewById(R.id.height);
		work = (Button) findViewById(R.id.work);
		agree = (CheckBox) findViewById(R.id.agree);
		protocol = (Button) findViewById(R.id.protocol);
		signup = (Button) findViewById(R.id.signup);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		face.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The item index picks the action: 0 is the camera entry and any other index is
				// the album.
				final CharSequence[] items = { getString(R.string.pick_image_camera), getString(R.string.pick_image_album) };
				new AlertDialog.Builder(SignupActivity.this).setTitle(R.string.pick_image).setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) { // pick
						if (item == 0) {
							startPhotoCapture();
						} else {
							startPhotoPick();
						}
					}
				}).create().show();
			}
		});
		birthday.setOnClickListener(this);
		height.setOnClickListener(this);
		work.setOnClickListener(this);
		protocol.setOnClickListener(this);
		signup.setOnClickListener(this);
		// Not cancelable, so it stays up until one of the signup callbacks dismisses it.
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.msg_signup_ing));
		progress.setCancelable(false);
	}

	/**
	 * 验证数据并提交注册
	 * 
	 * @return 数据有效并已提交时为 true
	 */
	public boolean reg() {
		// Checks run in order and the first failure shows its message, focuses that field and
		// returns false; for example, a 7-character phone fails the length-11 check before the
		// password is looked at. True means the request was sent, not that it succeeded, since the
		// result arrives later in the callback.
		boolean state = false;
		if (StringUtils.isEmpty(phone.getText())) {
			UI.MsgBox.show(this, R.string.msg_signup_account_empty);
			phone.setFocusable(true);
			phone.requestFocus();
		} else if (phone.getText().length() != 11) {
			UI.MsgBox.show(this, R.string.msg_signup_account_error);
			phone.setFocusable(true);
			phone.requestFocus();
		} else if (StringUtils.isEmpty(password.getText())) {
			UI.MsgBox.show(this, R.string.msg_signup_pwd_empty);
			password.setFocusable(true);
			password.requestFocus();
		} else if (password.getText().length() < 6) {
			UI.MsgBox.show(this, R.string.msg_signup_pwd_no_length);
			password.setFocusable(true);
			password.requestFocus();
		} else if (StringUtils.isEmpty(nickname.getText())) {
			UI.MsgBox.show(this, R.string.msg_signup_nickname_empty);
			nickname.setFocusable(true);
			nickname.requestFocus();
		} else if (sex.getCheckedRadioButtonId() == -1) {
			UI.MsgBox.show(this, R.string.msg_signup_sex_empty);
			sex.setFocusable(true);
			sex.requestFocus();
		} else if (StringUtils.isEmpty(birthday.getText().toString())) {
			UI.MsgBox.show(this, R.string.msg_signup_age_empty);
			birthday.setFocusable(true);
			birthday.requestFocus();
		} else if (StringUtils.isEmpty(height.getText().toString())) {
			UI.MsgBox.show(this, R.string.msg_signup_height_empty);
			height.setFocusable(true);
			height.requestFocus();
		} else if (StringUtils.isEmpty(work.getText().toString())) {
			UI.MsgBox.show(this, R.string.msg_signup_work_empty);
			work.setFocusable(true);
			work.requestFocus();
		} else if (!agree.isChecked()) {
			UI.MsgBox.show(this, R.string.msg_signup_please_agree);
			agree.setFocusable(true);
			agree.requestFocus();
		} else {
			String nick = nickname.getText().toString();
			String ph = phone.getText().toString();
			String pwd = password.getText().toString();
			String bir = birthday.getText().toString();
			// The female button gives 0 and any other checked button gives 1.
			int sexValue = sex.getCheckedRadioButtonId() == R.id.sex_female ? 0 : 1;
			// Height and work tags are Integers set only by HeightDialog and WorkDiaglog.
			int heightValue = (Integer) height.getTag();
			// Weight is always sent as 0.
			int weight = 0;
			// Age comes from onDateSet, which computes it when a birthday is chosen.
			int age = tempUser.getAge();
			int workValue = (Integer) work.getTag();
			progress.show();
			AppData.signup(nick, ph, pwd, age, heightValue, weight, sexValue, bir, workValue, taobao, weibo, picture_zoom, new Callback<Result<String>>() {

				@Override
				public void success(Result<String> result, Response response) {
					if (progress != null) {
						progress.dismiss();
					}
					// The screen is finished before sign-in starts, so back from sign-in does not
					// return to this form.
					if (result.isSuccess()) {
						UI.makeToast(SignupActivity.this, R.string.msg_signup_success);
						SignupActivity.this.finish();
						UI.startSignin(SignupActivity.this);
					} else {
						// A server-side rejection shows the server's message and leaves the form
						// filled in.
						UI.MsgBox.show(SignupActivity.this, result.getErrorMsg());
					}
				}

				@Override
				public void failure(RetrofitError error) {
					if (progress != null) {
						progress.dismiss();
					}
					UI.error(SignupActivity.this, error);
				}
			});

			state = true;
		}
		return state;
	}

	@Override
	public void onDateSet(DatePicker view, int y, int m, int d) {
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Full years: one less while this year's birthday is still to come.
		int age = year - y;
		// The DatePicker month is zero-based like Calendar.MONTH, so month*100+day compares the
		// two days of the year directly. Example: today is month 2 day 5 (205) and the birthday is
		// month 5 day 10 (510); 205 < 510, so age becomes year - y - 1.
		if (c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH) < m * 100 + d)
			age--;
		tempUser.setAge(age);
		// Date takes a one-based month, hence m + 1; the birthday case in onClick subtracts 1
		// again when opening the picker.
		String date = new Date(y, m + 1, d).getYyyyMMddDate();
		tempUser.setBirthday(date);
		birthday.setText(date);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.birthday: {
			// 显示选择出生年月
			Date d = new Date();
			Log.d(TAG, d.getYyyyMMddDate());
			// Reopening the picker starts from the last chosen birthday, or the default set in
			// initData.
			if (!StringUtils.isEmpty(tempUser.getBirthday())) {
				d = Date.valueOf(tempUser.getBirthday());
			}
			Log.d(TAG, d.getYyyyMMddDate());
			DatePickerDialog dialog = new DatePickerDialog(this, this, d.getYear(), d.getMonth() - 1, d.getDay());
			DatePicker dp = dialog.getDatePicker();
			// Only dates from 98 to 18 years before today can be picked, which limits ages to that
			// range.
			dp.setMaxDate(new Date().addYear(-18).getTimestamp());
			dp.setMinDate(new Date().addYear(-98).getTimestamp());
			dialog.show();
			break;
		}
		case R.id.height: {
			// 显示选择身高
			new HeightDialog(this).show();
			break;
		}
		case R.id.work: {
			// 显示选择行业
			new WorkDiaglog(this).show();
			break;
		}
		case R.id.protocol: {
			// 显示服务协议
			UI.startSignupProtocol(this);
			break;
		}
		case R.id.signup: {
			// 注册
			reg();
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Set only when a crop (request 600) completes, together with the face it shows; a
		// cancelled or unfinished pick keeps the photo chosen before.
		if (resultCode != RESULT_CANCELED) {
			// The camera writes to temp.jpg through EXTRA_OUTPUT, so this case is handled before
			// the null check on data.
			if (requestCode == 601) { // photocapture
				File temp = new File(ImageUtils.getJpegPathFromExternalFilesDir(this, "temp.jpg"));
				startPhotoZoom(Uri.fromFile(temp));
			}

			// Album and crop results need the returned intent; without it nothing more happens.
			if (data == null) {
				return;
			}
			if (requestCode == 602) // photoalbum
			{
				startPhotoZoom(data.getData());
			}
			// The crop wrote its image to temp_zoom.jpg (return-data is false), so the bitmap is
			// read from that file, not from the extras.
			if (requestCode == 600) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					picture_zoom = new File(ImageUtils.getJpegPathFromExternalFilesDir(this, "temp_zoom.jpg"));
					try {
						photo = ImageUtils.getBitmapByUri(this, ImageUtils.getJpegUriFromExternalFilesDir(this, "temp_zoom.jpg"));
						face.setImageBitmap(photo);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void startPhotoCapture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The full-size photo goes to temp.jpg, which the 601 result then passes to cropping.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ImageUtils.getJpegPathFromExternalFilesDir(this, "temp.jpg"))));
		startActivityForResult(intent, 601);
	}

	public void startPhotoPick() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		// The chosen image's URI comes back in the result intent under request 602.
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, 602);
	}

	/**
	 * Requests a square 500 by 500 crop written to temp_zoom.jpg and returns under request 600.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		Uri uritempFile = ImageUtils.getJpegUriFromExternalFilesDir(this, "temp_zoom.jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
		intent.putExtra("return-data", false);
		startActivityForResult(intent, 600);
	}

	/**
	 * 身高选择的对话框
	 */
	public class HeightDialog implements NumberPicker.OnValueChangeListener {
		private Context mContext;
		private NumberPicker mOne, mTwo, mThree;
		private AlertDialog mDialog;

		/**
		 * Three single-digit pickers give hundreds, tens and units; hundreds is fixed at 1, tens
		 * runs 4 to 9 and units 0 to 9, so heights from 140 to 199 can be picked.
		 */
		protected HeightDialog(Context context) {
			mContext = context;
			LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.view_height_choose, null);
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle(R.string.signup_height);
			b.setPositiveButton(R.string.sure, new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming writes the current digits again, so pressing sure without
					// touching a picker still sets the tag, label and tempUser height.
					int one, two, three;
					one = mOne.getValue();
					two = mTwo.getValue();
					three = mThree.getValue();
					// Digits are joined as text, then parsed: 1, 7 and 5 give "175" and the height
					// 175.
					String h = String.format("%d%d%d", one, two, three);
					height.setTag(Integer.valueOf(h));
					height.setText(getString(R.string.my_height_format, Integer.valueOf(h)));
					tempUser.setHeight(Integer.valueOf(h));
					dialog.dismiss();
				}
			});
			b.setView(layout);

			mOne = (NumberPicker) layout.findViewById(R.id.np_signup_height_one);
			mTwo = (NumberPicker) layout.findViewById(R.id.np_signup_height_two);
			mThree = (NumberPicker) layout.findViewById(R.id.np_signup_height_three);

			mOne.setValue(1);
			mOne.setMinValue(1);
			mOne.setMaxValue(1);
			mOne.setOnValueChangedListener(this);

			mTwo.setValue(6);
			mTwo.setMinValue(4);
			mTwo.setMaxValue(9);
			mTwo.setOnValueChangedListener(this);

			mThree.setValue(5);
			mThree.setMinValue(0);
			mThree.setMaxValue(9);
			mThree.setOnValueChangedListener(this);

			// These values replace the defaults set above. For the default 170: 170 % 1000 / 100 =
			// 1, 170 % 100 / 10 = 7, 170 % 10 = 0.
			mOne.setValue(tempUser.getHeight() % 1000 / 100);
			mTwo.setValue(tempUser.getHeight() % 100 / 10);
			mThree.setValue(tempUser.getHeight() % 10);

			mDialog = b.create();
		}

		public void show() {
			mDialog.show();
		}

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int val) {
			switch (picker.getId()) {
			default: {
				int one, two, three;
				one = mOne.getValue();
				two = mTwo.getValue();
				three = mThree.getValue();
				String h = String.format("%d%d%d", one, two, three);
				height.setTag(Integer.valueOf(h));
				height.setText(getString(R.string.my_height_format, Integer.valueOf(h)));
				tempUser.setHeight(Integer.valueOf(h));
				break;
			}
			}
		}
	}

	/**
	 * 行业选择的对话框
	 */
	public class WorkDiaglog implements DialogInterface.OnClickListener {
		private Context mContext;
		private AlertDialog mDialog;

		public WorkDiaglog(Context context) {
			mContext = context;
			// The positive button has no listener and only closes the dialog; the choice is made
			// by tapping an item.
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle(R.string.signup_work);
			b.setPositiveButton(R.string.sure, null);
			b.setItems(R.array.signup_works, this);
			mDialog = b.create();
		}

		public void show() {
			mDialog.show();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Resources res = mContext.getResources();
			String[] items = res.getStringArray(R.array.signup_works);
			// The two arrays are parallel: the tapped index gives the label from signup_works and
			// the number, parsed from signup_works_values, stored as the tag and in tempUser.
			String[] values = res.getStringArray(R.array.signup_works_values);
			work.setTag(Integer.valueOf(values[which]));
			work.setText(items[which]);
			tempUser.setWork(Integer.valueOf(values[which]));
		}
	}
}
