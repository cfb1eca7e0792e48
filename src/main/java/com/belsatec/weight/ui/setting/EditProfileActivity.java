/*
 * Lets the signed-in user edit their profile and send it to the server. The nickname and sex are
 * read from the form on submit, while the birthday, height and job are written into the shared
 * `user` object as soon as each dialog picks them. A new face photo goes through camera or album,
 * then a crop, across `onActivityResult`, which leaves the cropped file in `picture_zoom`.
 * `submit` validates the form and calls `editProfile`, which uploads everything through
 * `AppData.profile` behind a progress dialog.
 */
package com.belsatec.weight.ui.setting;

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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.UpdateUiEvent;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.ImageUtils;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditProfileActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,View.OnClickListener {

	/**
	 * Request codes telling `onActivityResult` which of the three image steps (crop, camera,
	 * album) has returned.
	 */
	private static final int REQUEST_CODE_IMAGE_ZOOM = 600;
	private static final int REQUEST_CODE_IMAGE_CAMERA = 601;
	private static final int REQUEST_CODE_IMAGE_PICK = 602;

	private final String TAG = getClass().getSimpleName();
	private ImageView iv_back;
	private Button btn_submit;
	private ImageView face;
	private EditText nickname;
	private RadioGroup sex;
	private RadioButton sex_male, sex_female;
	private Button birthday, height;
	private Button work;
	Bitmap photo;
	/**
	 * Cropped face image to upload. It is cleared on every activity result and set only when a
	 * crop returns extras, so it is null unless the last result was a finished crop.
	 */
	File picture_zoom;
	/**
	 * Taken once when the activity is created. Every edit on this screen changes this object
	 * directly.
	 */
	private User user = AppConfig.getCurrentUser();
	private ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);

		initView();
		initData();
	}

	private void initView() {
		iv_back = (ImageView)findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		face = (ImageView) findViewById(R.id.face);
		nickname = (EditText) findViewById(R.id.nickname);
		sex = (RadioGroup) findViewById(R.id.sex);
		sex_male = (RadioButton) findViewById(R.id.sex_male);
		sex_female = (RadioButton) findViewById(R.id.sex_female);
		birthday = (Button) findViewById(R.id.birthday);
		height = (Button) findViewById(R.id.height);
		work = (Button) findViewById(R.id.work);

		face.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Item 0 is the camera and item 1 is the album, matching the `which` test below.
				CharSequence[] items = {
						getString(R.string.pick_image_camera),getString(R.string.pick_image_album)
				};
				new AlertDialog.Builder(EditProfileActivity.this)
					.setTitle(R.string.pick_image)
					.setItems(items,new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == 0){
								startPhotoCapture();
							}else{
								startPhotoPick();
							}
						}

					}).create().show();
			}
		});
		birthday.setOnClickListener(this);
		height.setOnClickListener(this);
		work.setOnClickListener(this);
		
		// Not cancelable, so the user cannot leave the spinner while the profile request is
		// running. It is dismissed only by the callbacks in `editProfile`.
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.msg_edit_profile_ing));
		progress.setCancelable(false);
		
		btn_submit = (Button)findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});

	}

	private void initData() {
		nickname.setText(user.getNickname());
		sex_male.setChecked(user.getSex() == 1);
		sex_female.setChecked(user.getSex() == 0);
		// The birthday button's text is what `editProfile` later sends as the birthday string, so
		// it must keep the yyyyMMdd format.
		birthday.setText(new Date(user.getBirthday(),false).getYyyyMMddDate());
		// The tags on the height and work buttons are what `submit` checks for null when
		// validating.
		height.setTag(user.getHeight());
		height.setText(String.format(getString(R.string.my_height_format), user.getHeight()));
		String [] items = getResources().getStringArray(R.array.signup_works);
		work.setTag(user.getWork());
		// The stored job code runs from 1 to 4, while the array index is zero-based. For example,
		// job 3 shows `items[2]`. Codes outside this range leave the button text unchanged.
		if(user.getWork() <= 4 && user.getWork() >= 1){
			work.setText(items[user.getWork() - 1]);
		}
		UI.displayFaceImage(face, user);
	}

	/**
	 * Checks the fields in a fixed order, and the first one that fails shows its message and takes
	 * focus. Only when all pass are the nickname and sex copied into `user` and the request sent.
	 * It returns whether the request was started.
	 */
	public boolean submit() {
		boolean valid = false;
		if (StringUtils.isEmpty(nickname.getText())){
			UI.MsgBox.show(this, R.string.msg_signup_nickname_empty);
			nickname.setFocusable(true);
			nickname.requestFocus();
		}else
		if (sex.getCheckedRadioButtonId() == -1){
			UI.MsgBox.show(this, R.string.msg_signup_sex_empty);
			sex.setFocusable(true);
			sex.requestFocus();
		} else
		if (height.getTag() == null){
			UI.MsgBox.show(this, R.string.msg_signup_height_empty);
			height.setFocusable(true);
			height.requestFocus();
		}  else
		if (work.getTag() == null){
			UI.MsgBox.show(this, R.string.msg_signup_work_empty);
			work.setFocusable(true);
			work.requestFocus();
		} else {
			String _nickname = nickname.getText().toString();
			// A checked female button gives 0, and anything else gives 1, the same codes that
			// `initData` reads.
			int _sex = sex_female.isChecked() ? 0 : 1;
			user.setNickname(_nickname);
			user.setSex(_sex);
			editProfile(user);
			valid = true;
		}

		return valid;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// `DatePicker` months start at 0, but `Date` takes months starting at 1, so August arrives
		// as 7 and is stored as 8.
		birthday.setText(new Date(year, monthOfYear + 1, dayOfMonth).getYyyyMMddDate());
		user.setBirthday(new Date(year, monthOfYear + 1, dayOfMonth).getTimestamp());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.birthday:
			// Defaults to today when the user has no birthday, meaning the stored birthday is 0.
			Date birthday = new Date();
			Log.d(TAG, birthday.getYyyyMMddDate());
			if(user.getBirthday() != 0){
				birthday = new Date(user.getBirthday(),false);
			}
			Log.d(TAG, birthday.getYyyyMMddDate());
			DatePickerDialog dateDialog = new DatePickerDialog(
					this, 
					this, 
					birthday.getYear(), 
					birthday.getMonth() - 1, 
					birthday.getDay());
			DatePicker datePicker = dateDialog.getDatePicker();
			 // Limits the choice to dates between 98 and 18 years ago, so the chosen age falls in
			 // that range.
			 datePicker.setMaxDate(new Date().addYear(-18).getTimestamp());
			 datePicker.setMinDate(new Date().addYear(-98).getTimestamp());
			 dateDialog.show();
			break;
		case R.id.height:
			HeightDialog heightDialog = new HeightDialog(this); 
			heightDialog.show();
			break;
		case R.id.work:
			WorkDiaglog workDialog = new WorkDiaglog(this); 
			workDialog.show();
			break;
		}
	}

	public void editProfile(User user){
		progress.show();
		// Sends the birthday as the button text instead of `user.getBirthday()`. `picture_zoom` is
		// null when no new face was cropped.
		AppData.profile(
				user.getNickname(),
				user.getHeight(),
				user.getAge(),
				user.getSex(),
				user.getMobile(),
				0.0F,
				birthday.getText().toString(),
				user.getWork(),
				picture_zoom, new Callback<Result<String>>() {
					@Override
					public void success(final Result<String> result, final Response response) {
						if (progress != null) {
							progress.dismiss();
						}
						if (result.isSuccess()) {
							UI.makeToast(EditProfileActivity.this, R.string.msg_edit_profile_success);
							// Tells other screens, through the event bus, to refresh their profile
							// view before this screen closes.
							EventBus.getDefault().post(new UpdateUiEvent(UpdateUiEvent.Page.Profile));
							finish();
						} else {
							UI.MsgBox.show(EditProfileActivity.this, R.string.msg_edit_profile_fail);
						}
					}

					@Override
					public void failure(final RetrofitError retrofitError) {
						if (progress != null) {
							progress.dismiss();
						}
						UI.error(EditProfileActivity.this, retrofitError);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared first, so a cancelled or unrelated result also drops a crop picked earlier.
		picture_zoom = null;
		if (resultCode != RESULT_CANCELED) {
			// The camera wrote its picture to temp.jpg, as `startPhotoCapture` asked, so this path
			// does not depend on `data`. The picture then goes on to the crop step.
			if (requestCode == REQUEST_CODE_IMAGE_CAMERA) {
				File picture = new File(ImageUtils.getJpegPathFromExternalFilesDir(this, "temp.jpg"));
				startPhotoZoom(Uri.fromFile(picture));
			}
			if (data != null) {
				if (requestCode == REQUEST_CODE_IMAGE_PICK)
					startPhotoZoom(data.getData());
				// The crop wrote temp_zoom.jpg, because `startPhotoZoom` asked for a file and not
				// a bitmap. The file is kept for upload and decoded only to preview it in `face`.
				if (requestCode == REQUEST_CODE_IMAGE_ZOOM) {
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
	}

	public void startPhotoCapture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera saves to temp.jpg, which onActivityResult expects.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ImageUtils.getJpegPathFromExternalFilesDir(this, "temp.jpg"))));
		startActivityForResult(intent, REQUEST_CODE_IMAGE_CAMERA);
	}

	public void startPhotoPick() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
		startActivityForResult(intent, REQUEST_CODE_IMAGE_PICK);
	}

	public void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a square 500×500 image written to temp_zoom.jpg, with
		// `return-data` set to false so the bitmap is not returned in the intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		Uri outUri = ImageUtils.getJpegUriFromExternalFilesDir(this, "temp_zoom.jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
		intent.putExtra("return-data", false);
		startActivityForResult(intent, REQUEST_CODE_IMAGE_ZOOM);
	}

	/**
	 * Height picker made of three digit wheels: hundreds fixed at 1, tens from 4 to 9 and units
	 * from 0 to 9, so the height spans 140 to 199. The confirm button has no listener and only
	 * closes the dialog.
	 */
	public class HeightDialog implements NumberPicker.OnValueChangeListener {

		private Context mContext;
		private AlertDialog mDialog;
		
		private NumberPicker mOne,mTwo,mThree;

		protected HeightDialog(Context context) {
			mContext = context;
			LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext)
					.inflate(R.layout.view_height_choose, null);

			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle(R.string.signup_height);
			b.setPositiveButton(R.string.sure, null);
			b.setView(layout);
			
			mOne = (NumberPicker)layout.findViewById(R.id.np_signup_height_one);
			mTwo = (NumberPicker)layout.findViewById(R.id.np_signup_height_two);
			mThree = (NumberPicker)layout.findViewById(R.id.np_signup_height_three);
			mOne.setMinValue(1);
			mOne.setMaxValue(1);
			mOne.setOnValueChangedListener(this);
			mTwo.setMinValue(4);
			mTwo.setMaxValue(9);
			mTwo.setOnValueChangedListener(this);
			mThree.setMinValue(0);
			mThree.setMaxValue(9);
			mThree.setOnValueChangedListener(this);
			
			// Splits the stored height into digits. For example, 172 gives 172 % 1000 / 100 = 1,
			// 172 % 100 / 10 = 7 and 172 % 10 = 2.
			mOne.setValue(user.getHeight() % 1000 / 100);
			mTwo.setValue(user.getHeight() % 100 / 10);
			mThree.setValue(user.getHeight() % 10);
			
			mDialog = b.create();
		}

		public void show() {
			mDialog.show();
		}

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			switch (picker.getId()) {
			default:
				int one = mOne.getValue();
				int two = mTwo.getValue();
				int three = mThree.getValue();
				String h = String.format("%d%d%d", one,two,three);
				height.setText(String.format(getString(R.string.my_height_format), Integer.valueOf(h)));
				user.setHeight(Integer.valueOf(h));
				break;
			}
		}

	}
	
	/**
	 * Job chooser. A tap maps the row index through `signup_works_values` to the job code saved in
	 * `user`, while `signup_works` gives the text shown.
	 */
	public class WorkDiaglog implements android.content.DialogInterface.OnClickListener {

		private Context mContext;
		private AlertDialog mDialog;

		public WorkDiaglog(Context context) {
			mContext = context;
			
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle(R.string.signup_work);
			b.setPositiveButton(R.string.sure, null);
			b.setItems(R.array.signup_works,this);
			mDialog = b.create();
		}

		public void show() {
			mDialog.show();
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Resources res = mContext.getResources();
			String[] items = res.getStringArray(R.array.signup_works);
			String[] values = res.getStringArray(R.array.signup_works_values);
			work.setText(items[which]);
			user.setWork(Integer.valueOf(values[which]));
		}
	}
}
