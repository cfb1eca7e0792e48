/*
 * Robolectric tests of the sign-up screen: filling every field through its own picker dialog,
 * choosing and cropping a photo from the album or the camera, the order of its validation
 * messages, and opening the disclaimer. dialogOf clicks a field and returns the dialog it opened.
 * The photo steps feed results back through ShadowActivity, so the screen's chain of activity
 * results runs as it would with the system apps. The first test then signs in with the new account
 * and compares what the server stored, photo bytes included, with what was chosen. MediaScan
 * answers the media provider call that the camera path needs.
 */
package com.belsatec.weight.ui.login;

import static com.belsatec.weight.TestSupport.dialogOf;
import static com.belsatec.weight.TestSupport.ok;
import static com.belsatec.weight.TestSupport.text;
import static com.belsatec.weight.TestSupport.click;
import static com.belsatec.weight.TestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.common.CommonWebviewActivity;
import com.belsatec.weight.ui.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

/** A5 register with the pickers and a photo (a later cancelled pick keeps it), then sign in; A7 the disclaimer from sign-up. */
@RunWith(AppTestRunner.class)
public class SignUpJobsTest {

    @Test
    public void signUpWithThePickersAndAPhotoThenSignIn() throws Exception {
        TestSupport.start(LoginEntryActivity.class, null).findViewById(R.id.btn_signup).performClick();
        SignupActivity a = TestSupport.start(SignupActivity.class, TestSupport.awaitStarted(SignupActivity.class));
        String phone = TestSupport.newPhone();
        type(a, R.id.phone, phone);
        type(a, R.id.password, "abc123");
        type(a, R.id.nickname, "小新");
        ((RadioButton) a.findViewById(R.id.sex_female)).setChecked(true);

        DatePickerDialog birthday = (DatePickerDialog) dialogOf(a, R.id.birthday);
        // The birthday picker allows ages from 18 to 98 years. Each bound is checked to within one
        // day (86400000 ms), because the test's clock and the screen's are read at slightly
        // different moments.
        assertEquals(new Date().addYear(-18).getTimestamp(), birthday.getDatePicker().getMaxDate(), 86400000);
        assertEquals(new Date().addYear(-98).getTimestamp(), birthday.getDatePicker().getMinDate(), 86400000);
        // DatePicker months are zero-based, so month 4 is May and the button shows "1990-05-15".
        birthday.updateDate(1990, 4, 15);
        ok(birthday);
        assertEquals("1990-05-15", text(a, R.id.birthday));

        // Setting that picker to 5 gives a height of 175, shown on the button and later stored on
        // the account.
        AlertDialog height = dialogOf(a, R.id.height);
        ((NumberPicker) height.findViewById(R.id.np_signup_height_three)).setValue(5);
        ok(height);
        assertEquals(a.getString(R.string.my_height_format, 175), text(a, R.id.height));

        // Choosing list item 1 shows that entry of signup_works, and the account later stores work
        // 2, one more than the index.
        shadowOf(dialogOf(a, R.id.work)).clickOnItem(1);
        assertEquals(a.getResources().getStringArray(R.array.signup_works)[1], text(a, R.id.work));

        // the photo: album, then the system crop writes temp_zoom.jpg
        shadowOf(dialogOf(a, R.id.face)).clickOnItem(1);
        // Item 1 of the photo dialog is the album, which starts an ACTION_PICK for a result.
        ShadowActivity screen = shadowOf(a);
        Intent pick = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Returning a picked image makes the screen start the system crop on that same uri, with
        // an EXTRA_OUTPUT file to write into.
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = screen.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The test plays the crop app: it writes a 500 by 500 JPEG to that output file, and the
        // file's bytes are later compared with the uploaded photo.
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("crop", "true"));
        // the album once more, cancelled: the cropped photo stays the one sent
        shadowOf(dialogOf(a, R.id.face)).clickOnItem(1);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        ((CheckBox) a.findViewById(R.id.agree)).setChecked(true);
        // With the agreement box ticked, sign-up goes to the server. On success the screen shows a
        // toast, opens the sign-in screen and finishes itself.
        a.findViewById(R.id.signup).performClick();
        Intent next = TestSupport.awaitStarted(SigninActivity.class);
        assertEquals(a.getString(R.string.msg_signup_success), TestSupport.lastToast());
        assertTrue(a.isFinishing());

        SigninActivity signin = TestSupport.start(SigninActivity.class, next);
        type(signin, R.id.phone, phone);
        type(signin, R.id.password, "abc123");
        signin.findViewById(R.id.signin).performClick();
        TestSupport.awaitStarted(MainActivity.class);
        User user = AppConfig.getCurrentUser();
        assertEquals("小新", user.getNickname());
        // The female button is stored as sex 0.
        assertEquals(0, user.getSex());
        assertEquals(175, user.getHeight());
        assertEquals(2, user.getWork());
        assertEquals("1990-05-15", new Date(user.getBirthday(), false).getYyyyMMddDate());
        // The photo URL returned for the account serves exactly the cropped file's bytes, so the
        // upload sent it unchanged.
        try (InputStream in = new URL(user.getPhoto()).openStream()) {
            assertArrayEquals(Files.readAllBytes(cropped.toPath()), in.readAllBytes());
        }
    }

    /** The system media provider's scan_file, which the framework calls for a camera intent's file output. */
    public static class MediaScan extends android.content.ContentProvider {
        /**
         * Whatever method is called, the answer carries EXTRA_STREAM set to one fixed media uri.
         * The other operations return null or 0, since the camera test only needs this call to
         * succeed.
         */
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aCameraPhotoGoesToTheCropAsWell() {
        // The provider must be registered under MediaStore.AUTHORITY before the screen starts, so
        // the framework's call for the camera's file output reaches MediaScan.
        org.robolectric.Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        SignupActivity a = TestSupport.start(SignupActivity.class, null);
        // Item 0 is the camera. Its result carries no data, because the photo goes to a file the
        // screen chose.
        shadowOf(dialogOf(a, R.id.face)).clickOnItem(0);
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop then works on that file, temp.jpg, rather than on a media uri.
        assertTrue(crop.getData().getPath().endsWith("/temp.jpg"));
    }

    @Test
    public void signUpChecksEveryFieldInOrder() {
        // Each click reports the first rule still broken, so filling one field at a time walks
        // through the messages in order.
        SignupActivity a = TestSupport.start(SignupActivity.class, null);
        assertEquals(a.getString(R.string.msg_signup_account_empty), click(a, R.id.signup));
        // Seven digits are rejected as malformed. A five-character password gets the length
        // message, and six characters pass.
        type(a, R.id.phone, "1390000");
        assertEquals(a.getString(R.string.msg_signup_account_error), click(a, R.id.signup));
        type(a, R.id.phone, TestSupport.newPhone());
        assertEquals(a.getString(R.string.msg_signup_pwd_empty), click(a, R.id.signup));
        type(a, R.id.password, "12345");
        assertEquals(a.getString(R.string.msg_signup_pwd_no_length), click(a, R.id.signup));
        type(a, R.id.password, "123456");
        assertEquals(a.getString(R.string.msg_signup_nickname_empty), click(a, R.id.signup));
        type(a, R.id.nickname, "小白");
        assertEquals(a.getString(R.string.msg_signup_sex_empty), click(a, R.id.signup));
        ((RadioButton) a.findViewById(R.id.sex_male)).setChecked(true);
        // Setting the button texts directly is enough for these checks to pass, without opening
        // the pickers.
        assertEquals(a.getString(R.string.msg_signup_age_empty), click(a, R.id.signup));
        ((Button) a.findViewById(R.id.birthday)).setText("1990-01-01");
        assertEquals(a.getString(R.string.msg_signup_height_empty), click(a, R.id.signup));
        ((Button) a.findViewById(R.id.height)).setText("170");
        assertEquals(a.getString(R.string.msg_signup_work_empty), click(a, R.id.signup));
        ((Button) a.findViewById(R.id.work)).setText("久坐办公");
        // With every field filled but the agreement box unticked, sign-up still stops.
        assertEquals(a.getString(R.string.msg_signup_please_agree), click(a, R.id.signup));
    }

    @Test
    public void theDisclaimerOpensFromSignUp() throws Exception {
        SignupActivity a = TestSupport.start(SignupActivity.class, null);
        // The protocol link opens CommonWebviewActivity with the disclaimer URL, built from
        // AppData.URLs.URL_API, under extra_obj1.
        a.findViewById(R.id.protocol).performClick();
        Intent page = TestSupport.awaitStarted(CommonWebviewActivity.class);
        String url = page.getStringExtra("extra_obj1");
        assertEquals(AppData.URLs.URL_API + "/disclaimer.imybest", url);
        CommonWebviewActivity web = TestSupport.start(CommonWebviewActivity.class, page);
        // The web view loads that same URL, and the server answers it with an HTML page.
        assertEquals(url, shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<html"));
        }
    }
}
