/*
 * Tests the settings screens end to end: profile editing with its pickers and photo, the password
 * change and its ordered checks, feedback with replies, the about page and version check, rating,
 * cache cleaning and the guide. open starts SettingActivity, taps a row found by the title string
 * id stored as its item id, waits for the intent that tap started and builds the target screen
 * from it. Each result is checked locally, in AppConfig and on screen, and remotely by calling
 * AppData against the shared server. Server state changed by one test is restored or kept per
 * user, so the tests do not depend on each other.
 */
package com.belsatec.weight.ui.setting;

import static com.belsatec.weight.TestSupport.click;
import static com.belsatec.weight.TestSupport.dialogOf;
import static com.belsatec.weight.TestSupport.ok;
import static com.belsatec.weight.TestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Feedback;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.common.CommonWebviewActivity;
import com.belsatec.weight.ui.main.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StandInServer;

/** L1-L8 settings: profile, password, feedback, about and version check, rating, cache, guide. */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {

    /** Opens the settings, taps the row with this title and starts the screen it opens. */
    private static <A extends Activity> A open(int title, Class<A> screen) {
        // The target is built from the intent that settings actually started, so it receives the
        // same extras a real tap would give it.
        tap(TestSupport.start(SettingActivity.class, null), title);
        return TestSupport.start(screen, TestSupport.awaitStarted(screen));
    }

    private static void tap(SettingActivity s, int title) {
        ListView list = s.findViewById(R.id.listview);
        // Every row whose item id equals the title id is clicked. Idling afterwards runs the work
        // the click posted, such as starting the next screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItemId(i) == title)
                list.performItemClick(list.getChildAt(i), i, title);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editTheProfileAndPhotoUpdatesTheStoredUserAndTheSideMenu() throws Exception {
        TestSupport.signedInUser("旧名字");
        AppConfig.setDownloaded(new Date());
        // Home is built first and kept alive so the test can check that saving updates its
        // side-menu nickname.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditProfileActivity a = open(R.string.setting_edit_account, EditProfileActivity.class);
        assertEquals("旧名字", ((EditText) a.findViewById(R.id.nickname)).getText().toString());
        assertEquals("1990-01-01", ((Button) a.findViewById(R.id.birthday)).getText().toString());
        assertTrue(((RadioButton) a.findViewById(R.id.sex_male)).isChecked());

        type(a, R.id.nickname, "新名字");
        ((RadioButton) a.findViewById(R.id.sex_female)).setChecked(true);
        DatePickerDialog birthday = (DatePickerDialog) dialogOf(a, R.id.birthday);
        assertEquals(1990, birthday.getDatePicker().getYear());
        // DatePicker months are 0-based, so (1985, 2, 10) is 10 March 1985, which the stored
        // birthday later reads as 1985-03-10.
        birthday.updateDate(1985, 2, 10);
        ok(birthday);
        // the picked birthday is kept in milliseconds: the picker opens at it again (and the age sent follows it)
        birthday = (DatePickerDialog) dialogOf(a, R.id.birthday);
        assertEquals(1985, birthday.getDatePicker().getYear());
        assertEquals(2, birthday.getDatePicker().getMonth());
        birthday.dismiss();

        AlertDialog height = dialogOf(a, R.id.height);
        // setValueInternal with true moves the picker's third column to 5 as if it were scrolled,
        // firing its listener. The button then shows the height as 175.
        ReflectionHelpers.callInstanceMethod(height.findViewById(R.id.np_signup_height_three), "setValueInternal",
                ClassParameter.from(int.class, 5), ClassParameter.from(boolean.class, true));
        ok(height);
        assertEquals(a.getString(R.string.my_height_format, 175), ((Button) a.findViewById(R.id.height)).getText().toString());
        // Item 2 of the work list is stored as work 3, one more than the list index.
        shadowOf(dialogOf(a, R.id.work)).clickOnItem(2);
        File photo = TestSupport.albumPhoto(a, R.id.face);

        a.findViewById(R.id.btn_submit).performClick();
        TestSupport.waitFor("saved", () -> a.getString(R.string.msg_edit_profile_success).equals(TestSupport.lastToast()));
        assertTrue(a.isFinishing());
        User user = AppConfig.getCurrentUser();
        assertEquals("新名字", user.getNickname());
        // Sex 0 is the female button checked above.
        assertEquals(0, user.getSex());
        assertEquals(175, user.getHeight());
        assertEquals(3, user.getWork());
        assertEquals("1985-03-10", new Date(user.getBirthday(), false).getYyyyMMddDate());
        // The bytes the server serves at the user's photo path equal the picked file, so the photo
        // was uploaded byte for byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), TestSupport.served(user.getPhoto()));
        // nickname is a private field of MainActivity and is read by reflection, on the home
        // screen built before editing.
        assertEquals("新名字", ((TextView) ReflectionHelpers.getField(home, "nickname")).getText().toString());

        // Fetching userinfo shows that the change reached the server, not only the local copy.
        Result<User> remote = TestSupport.call(AppData::userinfo);
        assertEquals("新名字", remote.getBody().getNickname());
        assertEquals(175, remote.getBody().getHeight());
    }

    @Test
    public void editProfileChecksAndARefusedSave() {
        TestSupport.signedInUser("检查");
        EditProfileActivity a = TestSupport.start(EditProfileActivity.class, null);
        type(a, R.id.nickname, "");
        // click is compared with the expected message, so each check is seen to fire on its own.
        assertEquals(a.getString(R.string.msg_signup_nickname_empty), click(a, R.id.btn_submit));
        type(a, R.id.nickname, "检查二");
        ((RadioGroup) a.findViewById(R.id.sex)).clearCheck();
        assertEquals(a.getString(R.string.msg_signup_sex_empty), click(a, R.id.btn_submit));
        ((RadioButton) a.findViewById(R.id.sex_male)).setChecked(true);
        // With sessions expired the save fails, the screen stays open and the stored user keeps
        // its old nickname.
        StandInServer.shared().expireSessions();
        assertEquals(a.getString(R.string.msg_edit_profile_fail), click(a, R.id.btn_submit));
        assertFalse(a.isFinishing());
        assertEquals("检查", AppConfig.getCurrentUser().getNickname());
    }

    @Test
    public void changeThePasswordAfterItsChecksInOrder() {
        String phone = TestSupport.signedInUser("改密码");
        EditPasswordActivity a = open(R.string.setting_edit_password, EditPasswordActivity.class);
        // The checks fire in a fixed order: empty old password, empty new one, new one too short,
        // empty confirmation, confirmation mismatch. Each is reached only after the one before it
        // is satisfied.
        assertEquals(a.getString(R.string.msg_edit_password_old_empty), click(a, R.id.btn_submit));
        type(a, R.id.old_password, "654321");
        assertEquals(a.getString(R.string.msg_edit_password_new_empty), click(a, R.id.btn_submit));
        // Five characters fail the length check, while the six of abc123 pass it.
        type(a, R.id.new_password, "abc12");
        assertEquals(a.getString(R.string.msg_signup_pwd_no_length), click(a, R.id.btn_submit));
        type(a, R.id.new_password, "abc123");
        assertEquals(a.getString(R.string.msg_edit_password_confirm_empty), click(a, R.id.btn_submit));
        type(a, R.id.confirm_password, "abc124");
        assertEquals(a.getString(R.string.msg_edit_password_confirm_not), click(a, R.id.btn_submit));
        type(a, R.id.confirm_password, "abc123");
        a.findViewById(R.id.btn_submit).performClick();
        // 654321 is not the current password, so the server refuses and the screen stays open.
        TestSupport.waitFor("refusal", () -> "原密码错误".equals(TestSupport.lastToast()));
        assertFalse(a.isFinishing());

        type(a, R.id.old_password, "123456");
        a.findViewById(R.id.btn_submit).performClick();
        TestSupport.waitFor("changed", () -> a.getString(R.string.msg_edit_password_success).equals(TestSupport.lastToast()));
        assertTrue(a.isFinishing());
        // The stored password becomes the new plain text, and the server accepts a fresh sign-in
        // with it.
        assertEquals("abc123", AppConfig.getCurrentUser().getPassword());
        Result<?> signin = TestSupport.call(cb -> AppData.signin(phone, "abc123", cb));
        assertTrue(signin.isSuccess());
    }

    private static ListAdapter feedback(FeedbackActivity a) {
        // The feedback list sits inside a pull-to-refresh view, and its adapter is unwrapped only
        // when a header wrapper is present.
        ListAdapter ad = ((ListView) ((PullToRefreshListView) a.findViewById(R.id.listview)).getRefreshableView()).getAdapter();
        return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
    }

    private static Feedback line(FeedbackActivity a, int i) {
        return (Feedback) feedback(a).getItem(i);
    }

    @Test
    public void sendFeedbackAndReadTheReply() {
        TestSupport.signedInUser("反馈");
        int userId = AppConfig.getCurrentUser().getUserId();
        FeedbackActivity a = open(R.string.setting_feedback, FeedbackActivity.class);
        // A user without feedback first sees two welcome lines, the second of them from the admin
        // side.
        TestSupport.waitFor("welcome lines", () -> feedback(a).getCount() == 2);
        assertEquals("你好，感谢使用十二篮体重管理！", line(a, 0).getContent());
        assertTrue(line(a, 1).isAdmin());

        // The tap view switches to the input child 1, and a successful send switches back to child
        // 0 and clears the box.
        a.findViewById(R.id.tap).performClick();
        ViewSwitcher switcher = a.findViewById(R.id.switcher);
        assertEquals(1, switcher.getDisplayedChild());
        assertEquals(a.getString(R.string.msg_feedback_content_empty), click(a, R.id.sure));
        type(a, R.id.content, "秤连不上蓝牙");
        a.findViewById(R.id.sure).performClick();
        TestSupport.waitFor("sent", () -> a.getString(R.string.msg_feedback_content_success).equals(TestSupport.lastToast()));
        assertEquals(0, switcher.getDisplayedChild());
        assertEquals("", ((EditText) a.findViewById(R.id.content)).getText().toString());
        // After sending, the list holds only the user's own line, so the two welcome lines are
        // gone.
        TestSupport.waitFor("own line", () -> feedback(a).getCount() == 1);
        assertEquals("秤连不上蓝牙", line(a, 0).getContent());
        assertFalse(line(a, 0).isAdmin());

        // The server adds an admin reply, and a manual refresh brings it in after the user's line.
        StandInServer.shared().replyFeedback(userId, "请先在设置里绑定秤");
        a.onRefresh(null);
        TestSupport.waitFor("reply", () -> feedback(a).getCount() == 2);
        assertEquals("请先在设置里绑定秤", line(a, 1).getContent());
        assertTrue(line(a, 1).isAdmin());
    }

    @Test
    public void aboutShowsTheVersionItsPagesAndChecksForANewOne() {
        StandInServer server = StandInServer.shared();
        TestSupport.signedInUser("关于");
        SettingActivity s = TestSupport.start(SettingActivity.class, null);
        ListView rows = s.findViewById(R.id.listview);
        // The fifth row's summary shows the version name with a v in front.
        assertEquals("v1.0", ((TextView) rows.getAdapter().getView(4, null, rows).findViewById(R.id.summary)).getText().toString());
        tap(s, R.string.setting_about);
        AboutActivity a = TestSupport.start(AboutActivity.class, TestSupport.awaitStarted(AboutActivity.class));
        assertEquals(a.getString(R.string.about_version, "1.0"), ((TextView) a.findViewById(R.id.about_version)).getText().toString());
        // Pages and ids are matched by index, and each button opens the web view at the API base
        // address plus its page path.
        String[] pages = {"/app/aboutBrand.imybest", "/app/aboutMission.imybest", "/app/aboutMall.imybest"};
        int[] ids = {R.id.about_brand, R.id.about_mission, R.id.about_mall};
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            assertEquals(AppData.URLs.URL_API + pages[i],
                    TestSupport.awaitStarted(CommonWebviewActivity.class).getStringExtra("extra_obj1"));
        }
        // While the server publishes version 1 there is nothing newer.
        assertEquals(a.getString(R.string.about_version_no_update), click(a, R.id.about_check_version));
        try {
            // Publishing version code 2 makes the check show its notes and offer the update with a
            // visible negative button. Accepting opens a VIEW intent on the APK address built from
            // the version name.
            server.publishVersion(2, "2.0", false, "体重曲线更清楚");
            assertEquals("体重曲线更清楚", click(a, R.id.about_check_version));
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.new_version), shadowOf(offer).getTitle().toString());
            assertEquals(View.VISIBLE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            ok(offer);
            Intent download = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals(AppData.URLs.URL_API + "/download/weight-2.0.apk", download.getDataString());
        } finally {
            // Version 1 is restored in finally because the server is shared by the whole run.
            server.publishVersion(1, "1.0", false, "十二篮体重管理 1.0");
        }
    }

    @Test
    public void rateTheAppCleanTheImageCacheAndOpenTheGuide() throws Exception {
        TestSupport.signedInUser("设置");
        SettingActivity s = TestSupport.start(SettingActivity.class, null);
        tap(s, R.string.setting_appstore);
        // The market intent is recorded although nothing in the test environment resolves it.
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.belsatec.weight", market.getDataString());
        // With checkActivities on, an unresolvable start throws, which the screen answers with a
        // toast. It is switched off again before the later starts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(s, R.string.setting_appstore);
        assertEquals("没有找到应用市场", TestSupport.lastToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        ImageLoader loader = ImageLoader.getInstance();
        String image = AppData.URLs.URL_API + "/upload/cached.jpg";
        // One image is put into both the disk and the memory cache, so cleaning can be seen to
        // empty both.
        loader.getDiskCache().save(image, new ByteArrayInputStream(new byte[]{1, 2, 3}), null);
        loader.getMemoryCache().put(image, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(loader.getDiskCache().get(image).exists());
        // The cleaning result is reported in a message box, whose text messageBox returns for the
        // tap.
        assertEquals("清除缓存成功！", TestSupport.messageBox(() -> tap(s, R.string.setting_clean_cache)));
        assertFalse(loader.getDiskCache().get(image).exists());
        assertTrue(loader.getMemoryCache().keys().isEmpty());

        tap(s, R.string.setting_new_guide);
        Intent guide = TestSupport.awaitStarted(CommonWebviewActivity.class);
        assertEquals(AppData.URLs.URL_API + "/app/guide.imybest", guide.getStringExtra("extra_obj1"));
        // The guide address must really be served as an HTML page.
        assertTrue(new String(TestSupport.served(guide.getStringExtra("extra_obj1")), "UTF-8").contains("<html"));
    }
}
