/*
 * Collects a new family member's phone, password, nickname, sex, birthday, height, work and
 * optional avatar, then sends them with AppData.family_account_create. The birthday, height and
 * work pickers set the button text and the shared tempUser. Height and work also go into the
 * buttons' tags, which create_family_account reads back as integers. The avatar goes from camera
 * or gallery through the system crop action, and onActivityResult routes each step by request
 * code, leaving the cropped file in picture_zoom. After a successful create, a Family
 * UpdateUiEvent is posted so the list screen reloads, and this screen closes.
 */
package com.belsatec.weight.ui.usercenter.family;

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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.UpdateUiEvent;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.User;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.ImageUtils;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 创建家庭账号
 */
@SuppressLint("HandlerLeak")
public class CreateFamilyAccountActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
        View.OnClickListener {

    private final String TAG = getClass().getSimpleName();

    private ImageView iv_back;

    private ImageView face;

    private EditText phone;

    private EditText nickname;

    private EditText password;

    private RadioGroup sex;

    private Button birthday;

    private Button height;

    private Button work;

    private Button btn_create;

    private ProgressDialog progress;// 创建进度条

    /**
     * Bitmap decoded from the cropped file and shown in face; it is only for display, while the
     * upload uses picture_zoom.
     */
    Bitmap photo;

    /**
     * Cropped avatar file handed to family_account_create; it stays null until a crop returns
     * extras, so a create may be sent with no picture.
     */
    File picture_zoom;

    /**
     * 临时用户资料
     */
    private User tempUser = new User();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_create);

        initView();
        initData();
    }

    /**
     * 初始化界面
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
        btn_create = (Button) findViewById(R.id.btn_create);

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
                // Index 0 is the camera entry and index 1 the album entry; the item handler below
                // depends on this order.
                final CharSequence[] items = {
                        getString(R.string.pick_image_camera),
                        getString(R.string.pick_image_album)
                };
                AlertDialog imageDialog = new AlertDialog.Builder(CreateFamilyAccountActivity.this)
                        .setTitle(R.string.pick_image)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                if(item == 0){
                                    startPhotoCapture();
                                }
                                else{
                                    startPhotoPick();
                                }
                            }

                        }).create();
                imageDialog.show();
            }
        });

        // These four buttons share the activity's onClick, which dispatches on the view id.
        birthday.setOnClickListener(this);
        height.setOnClickListener(this);
        work.setOnClickListener(this);
        btn_create.setOnClickListener(this);

        // Not cancelable, so once shown it stays until the create callback dismisses it in success
        // or failure.
        progress = new ProgressDialog(this);
        progress.setMessage("正在创建账号...");
        progress.setCancelable(false);
    }

    /**
     * These defaults seed the pickers: the date dialog opens at this birthday and HeightDialog
     * splits 170 into the digits 1, 7 and 0. They do not fill the buttons' text or tags.
     */
    public void initData(){
        //初始化数据
        tempUser.setBirthday("1988-01-01");
        tempUser.setHeight(170);
    }

    /**
     * Checks the fields in a fixed order and stops at the first problem, showing its message and
     * focusing that field. Returns true once the request has been sent, not when it succeeds; the
     * server's answer arrives later in the callback.
     */
    public boolean create_family_account() {
        boolean result = false;
        // 校验
        if (StringUtils.isEmpty(phone.getText())) {
            UI.MsgBox.show(this, R.string.msg_signup_account_empty);
            phone.setFocusable(true);
            phone.requestFocus();
        }
        else if(phone.getText().length() != 11){
            //添加手机号位数判断
            UI.MsgBox.show(this, R.string.msg_signup_account_error);
            phone.setFocusable(true);
            phone.requestFocus();
        }
        else if (StringUtils.isEmpty(password.getText())) {
            UI.MsgBox.show(this, R.string.msg_signup_pwd_empty);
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
        } else {
            String nic = nickname.getText().toString();
            String mobile = phone.getText().toString();
            String pwd = password.getText().toString();
            String bir = birthday.getText().toString();
            // The female radio button maps to 0; any other checked button maps to 1.
            int sexx = sex.getCheckedRadioButtonId() == R.id.sex_female ? 0 : 1;
            // Height and work are read as Integer from the buttons' tags, which HeightDialog and
            // WorkDiaglog set together with the text.
            int hei = (Integer)height.getTag();
            // Weight is always sent as 0 from this screen.
            int wei = 0;
            // The age comes from onDateSet, which sets it from the picked birthday.
            int age = tempUser.getAge();
            int wor = (Integer)work.getTag();
            progress.show();
            AppData.family_account_create(nic, mobile, pwd, age, hei, wei, sexx, bir, wor,
                    picture_zoom, new Callback<Result<String>>() {
                        @Override
                        public void success(Result<String> result, Response response) {
                            if (progress != null) {
                                progress.dismiss();
                            }
                            // On a failed result the progress is still dismissed, but the screen
                            // stays open with the server's message so the user can edit and retry.
                            if (result.isSuccess()) {
                                UI.makeToast(CreateFamilyAccountActivity.this, "账号添加成功");
                                // This event makes FamilyAccountActivity reload its list after its
                                // own short delay.
                                EventBus.getDefault().post(new UpdateUiEvent(UpdateUiEvent.Page.Family));
                                finish();
                            } else {
                                UI.MsgBox.show(CreateFamilyAccountActivity.this, result.getErrorMsg());
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (progress != null) {
                                progress.dismiss();
                            }
                            UI.error(CreateFamilyAccountActivity.this, error);
                        }
                    });
            result = true;
        }
        return result;
    }


    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        int nowYear = Calendar.getInstance().get(Calendar.YEAR);// 这样就获得了当前的年
        // Full years: one less while this year's birthday is still to come.
        int age = nowYear - year;
        Calendar now = Calendar.getInstance();
        // The check packs month*100+day into one integer so that a single comparison orders both.
        // For example, today at month index 2 and day 15 gives 215, and a birthday at month index
        // 5 and day 20 gives 520. Since 215 < 520, one year is taken off.
        if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH) < monthOfYear * 100 + dayOfMonth)
            age--;
        tempUser.setAge(age);
        // 记得加1，从0开始的
        String time = new Date(year, monthOfYear + 1, dayOfMonth).getYyyyMMddDate();
        tempUser.setBirthday(time);
        // The button text is the formatted birthday, which create_family_account checks and sends.
        birthday.setText(time);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create:
                create_family_account();
                break;

            case R.id.birthday:
                // Opens at today unless tempUser has a birthday; initData seeds one, so the first
                // open shows that default.
                Date temp = new Date();
                Log.d(TAG, temp.getYyyyMMddDate());
                if (!StringUtils.isEmpty(tempUser.getBirthday())) {
                    temp = Date.valueOf(tempUser.getBirthday());
                }
                Log.d(TAG, temp.getYyyyMMddDate());
                // Date's month is read as 1-based here, so one is subtracted for the picker's
                // 0-based month, the reverse of onDateSet.
                DatePickerDialog dp = new DatePickerDialog(this, this, temp.getYear(),
                        temp.getMonth() - 1, temp.getDay());

                DatePicker picker = dp.getDatePicker();
                // Limits the pick to between 98 and 18 years before today.
                picker.setMaxDate(new Date().addYear(-18).getTimestamp());
                picker.setMinDate(new Date().addYear(-98).getTimestamp());
                dp.show();
                break;

            case R.id.height:
                new HeightDialog(this).show();
                break;

            case R.id.work:
                new WorkDiaglog(this).show();
                break;
        }
    }

    /**
     * Three digit wheels build a height number. The first is fixed at 1, the second runs from 4 to
     * 9 and the third from 0 to 9, giving 140 to 199. The confirm button and each wheel change
     * write the result to the height button's text and tag and to tempUser.
     */
    public class HeightDialog implements NumberPicker.OnValueChangeListener {
        private Context mContext;
        private NumberPicker mOne, mTwo, mThree;
        private AlertDialog mDialog;

        protected HeightDialog(Context context) {
            mContext = context;
            LayoutInflater inflater = LayoutInflater.from(mContext);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.view_height_choose,
                    null);
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle(R.string.signup_height);
            b.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int one = mOne.getValue();
                    int two = mTwo.getValue();
                    int three = mThree.getValue();
                    // Digits are joined as text and parsed back; for example 1, 7, 5 becomes
                    // "175", then 175.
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
            // Reloads the wheels from tempUser's height, replacing the defaults above: 170 gives
            // 170 % 1000 / 100 = 1, 170 % 100 / 10 = 7 and 170 % 10 = 0.
            mOne.setValue(tempUser.getHeight() % 1000 / 100);
            mTwo.setValue(tempUser.getHeight() % 100 / 10);
            mThree.setValue(tempUser.getHeight() % 10);
            mDialog = b.create();
        }

        public void show() {
            mDialog.show();
        }

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // The case for the first wheel falls through into default, so every wheel runs the
            // same update.
            int one = 0, two = 0, three = 0;
            switch (picker.getId()) {
                case R.id.np_signup_height_one:

                default:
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

    /**
     * Lists work names from signup_works. Choosing one reads the same index in
     * signup_works_values, so both arrays must share order and length. The parsed integer goes
     * into the work button's tag and tempUser while the name is shown.
     */
    public class WorkDiaglog implements DialogInterface.OnClickListener {
        private Context mContext;
        private AlertDialog mDialog;

        public WorkDiaglog(Context context) {
            mContext = context;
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
            String[] values = res.getStringArray(R.array.signup_works_values);
            work.setTag(Integer.valueOf(values[which]));
            work.setText(items[which]);
            tempUser.setWork(Integer.valueOf(values[which]));
        }
    }

    /**
     * Request codes match those sent by startPhotoCapture (601), startPhotoPick (602) and
     * startPhotoZoom (600). Camera and gallery results both go on to cropping, and only the crop
     * result changes the avatar. Any cancelled result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 601:
                    // The camera was told through EXTRA_OUTPUT to write temp.jpg, so the image is
                    // taken from that path rather than from data.
                    File picture = new File(ImageUtils.getJpegPathFromExternalFilesDir(this,
                            "temp.jpg"));
                    startPhotoZoom(Uri.fromFile(picture));
                    break;

                case 602:
                    if (data == null) {
                        return;
                    }
                    // The gallery hands back the chosen image's Uri in data.
                    startPhotoZoom(data.getData());
                    break;

                case 600:
                    // A finished crop replaces the file to upload; it is set again only when the
                    // crop returns extras. A cancel keeps both the photo shown and its file.
                    picture_zoom = null;
                    if (data == null) {
                        return;
                    }
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        picture_zoom = new File(ImageUtils.getJpegPathFromExternalFilesDir(this,
                                "temp_zoom.jpg"));
                        try {
                            // The crop was told to write temp_zoom.jpg, so the shown bitmap is
                            // decoded from that file.
                            photo = ImageUtils.getBitmapByUri(this,
                                    ImageUtils.getJpegUriFromExternalFilesDir(this, "temp_zoom.jpg"));
                            face.setImageBitmap(photo);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            // The base class only receives results that carry data.
            if (data != null) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void startPhotoCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定开启系统相机的Action
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(
                        ImageUtils.getJpegPathFromExternalFilesDir(this, "temp.jpg"))));
        startActivityForResult(intent, 601);
    }

    public void startPhotoPick() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 602);
    }

    /**
     * Asks the system crop action for a square 1:1 crop of 500x500, written to temp_zoom.jpg
     * instead of being returned as data. Its result comes back as request 600.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);

        Uri out = ImageUtils.getJpegUriFromExternalFilesDir(this, "temp_zoom.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, out);

        intent.putExtra("return-data", false);
        startActivityForResult(intent, 600);
    }
}
