/*
 * Drives the family-account screens: the list, the form that creates a member, the form that
 * invites an existing account, switching into a member and back, and removing members. Members are
 * made directly through AppData for the signed-in account. The list is then opened and polled
 * until both its adapter and its laid-out children hold the expected count. Dialogs are answered
 * by pressing the latest one's positive button and idling the main looper, so their callbacks
 * finish before the next check. Some tests delete a member on the server behind the list's back,
 * to see the refusal the screen then shows.
 */
package com.belsatec.weight.ui.usercenter.family;

import static com.belsatec.weight.TestSupport.click;
import static com.belsatec.weight.TestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.FamilyAccount;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.main.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** K1-K6 family accounts: the list, switching to a member and back, creating, adding, removing. */
@RunWith(AppTestRunner.class)
public class FamilyJobsTest {

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the button's listener, so its result is
        // visible before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A member created on the server for the signed-in account; returns its phone. */
    private static String member(String nickname) {
        String phone = TestSupport.newPhone();
        Result<?> r = TestSupport.call(cb -> AppData.family_account_create(nickname, phone, "123456", 30, 160, 0, 0,
                "1990-01-01", 1, null, cb));
        // The server's error message becomes the assertion message, so a refused creation reports
        // why.
        assertTrue(r.getErrorMsg(), r.isSuccess());
        return phone;
    }

    /** The family list once it shows n accounts (0: the no-member view). */
    private static FamilyAccountActivity list(int n) {
        FamilyAccountActivity a = TestSupport.start(FamilyAccountActivity.class, null);
        return shows(a, n);
    }

    private static FamilyAccountActivity shows(FamilyAccountActivity a, int n) {
        ListView rows = a.findViewById(R.id.listview);
        // With n == 0 this waits for the no-member view. Otherwise both the adapter count and the
        // laid-out children must equal n, because row and nickname read rows by child index.
        TestSupport.waitFor(n + " family rows", () -> n == 0 ? a.findViewById(R.id.ll_no).getVisibility() == View.VISIBLE
                : rows.getAdapter().getCount() == n && rows.getChildCount() == n);
        return a;
    }

    private static View row(FamilyAccountActivity a, int i) {
        // getChildAt indexes visible children. These match adapter positions here because shows
        // has waited until every row is laid out.
        return ((ListView) a.findViewById(R.id.listview)).getChildAt(i);
    }

    private static String nickname(FamilyAccountActivity a, int i) {
        return ((TextView) row(a, i).findViewById(R.id.tv_nickname)).getText().toString();
    }

    /** Taps the row showing nickname, confirms the switch and waits for the home screen. */
    private static void switchTo(FamilyAccountActivity a, String nickname) {
        // Only the first two rows are searched, which covers the lists these tests build.
        for (int i = 0; i < 2; i++)
            if (nickname(a, i).equals(nickname)) {
                View front = row(a, i).findViewById(R.id.front);
                // messageBox performs the click and returns the dialog's message, which names the
                // member being switched to.
                assertEquals("确定切换到" + nickname + "?", TestSupport.messageBox(front::performClick));
                ok();
                TestSupport.awaitStarted(MainActivity.class);
                assertEquals(nickname, AppConfig.getCurrentUser().getNickname());
                return;
            }
        throw new AssertionError("no row " + nickname);
    }

    @Test
    public void createAMemberWithThePickersAndAPhoto() throws Exception {
        TestSupport.signedInUser("一家之主");
        FamilyAccountActivity family = list(0);
        family.findViewById(R.id.iv_add).performClick();
        CreateFamilyAccountActivity a = TestSupport.start(CreateFamilyAccountActivity.class,
                TestSupport.awaitStarted(CreateFamilyAccountActivity.class));
        String phone = TestSupport.newPhone();
        type(a, R.id.phone, phone);
        type(a, R.id.nickname, "小宝");
        type(a, R.id.password, "abc123");
        ((RadioButton) a.findViewById(R.id.sex_female)).setChecked(true);

        a.findViewById(R.id.birthday).performClick();
        DatePickerDialog birthday = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1988, birthday.getDatePicker().getYear());
        // The maximum date must be within one day (86400000 ms) of eighteen years before today.
        assertEquals(new Date().addYear(-18).getTimestamp(), birthday.getDatePicker().getMaxDate(), 86400000);
        // The month is zero-based in updateDate, so 5 gives June, shown as 2000-06-01.
        birthday.updateDate(2000, 5, 1);
        ok();
        assertEquals("2000-06-01", ((Button) a.findViewById(R.id.birthday)).getText().toString());

        a.findViewById(R.id.height).performClick();
        AlertDialog height = ShadowAlertDialog.getLatestAlertDialog();
        // The second height picker starts at 7. Setting the third to 2 gives the 172 cm checked
        // after signing in as the member.
        assertEquals(7, ((NumberPicker) height.findViewById(R.id.np_signup_height_two)).getValue());
        ((NumberPicker) height.findViewById(R.id.np_signup_height_three)).setValue(2);
        ok();
        a.findViewById(R.id.work).performClick();
        // Item 2 of the work list corresponds to entry 2 of signup_works_values, which the
        // member's stored work is compared with below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        File photo = TestSupport.albumPhoto(a, R.id.face);

        a.findViewById(R.id.btn_create).performClick();
        TestSupport.waitFor("created", () -> "账号添加成功".equals(TestSupport.lastToast()));
        assertTrue(a.isFinishing());
        shows(family, 1);
        assertEquals("小宝", nickname(family, 0));

        // Signing in as the new member reads back what the server stored, so every field chosen in
        // the form can be checked.
        TestSupport.call(cb -> AppData.signin(phone, "abc123", cb));
        User user = AppConfig.getCurrentUser();
        assertEquals("小宝", user.getNickname());
        assertEquals(0, user.getSex());
        assertEquals(172, user.getHeight());
        assertEquals(Integer.parseInt(a.getResources().getStringArray(R.array.signup_works_values)[2]), user.getWork());
        assertEquals("2000-06-01", new Date(user.getBirthday(), false).getYyyyMMddDate());
        // The photo the server serves for the member must match the bytes of the album photo
        // picked in the form.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), TestSupport.served(user.getPhoto()));
    }

    @Test
    public void createChecksEveryFieldInOrderAndShowsTheServersRefusal() {
        String taken = TestSupport.signedInUser("家长");
        CreateFamilyAccountActivity a = TestSupport.start(CreateFamilyAccountActivity.class, null);
        // click returns the message the tap brings up. Each step fills only the field just
        // reported, so the next check in the order is reached.
        assertEquals(a.getString(R.string.msg_signup_account_empty), click(a, R.id.btn_create));
        // A seven-digit number is refused as a malformed account before the password is looked at.
        type(a, R.id.phone, "1391234");
        assertEquals(a.getString(R.string.msg_signup_account_error), click(a, R.id.btn_create));
        // The signed-in user's own phone is well formed, so every local check passes and only the
        // server refuses it at the end.
        type(a, R.id.phone, taken);
        assertEquals(a.getString(R.string.msg_signup_pwd_empty), click(a, R.id.btn_create));
        type(a, R.id.password, "1");
        assertEquals(a.getString(R.string.msg_signup_nickname_empty), click(a, R.id.btn_create));
        type(a, R.id.nickname, "重名");
        assertEquals(a.getString(R.string.msg_signup_sex_empty), click(a, R.id.btn_create));
        ((RadioButton) a.findViewById(R.id.sex_male)).setChecked(true);
        assertEquals(a.getString(R.string.msg_signup_age_empty), click(a, R.id.btn_create));
        ((Button) a.findViewById(R.id.birthday)).setText("1990-01-01");
        assertEquals(a.getString(R.string.msg_signup_height_empty), click(a, R.id.btn_create));
        // Setting the tag alongside the label fills each field without opening its picker.
        a.findViewById(R.id.height).setTag(170);
        ((Button) a.findViewById(R.id.height)).setText("170cm");
        assertEquals(a.getString(R.string.msg_signup_work_empty), click(a, R.id.btn_create));
        a.findViewById(R.id.work).setTag(1);
        ((Button) a.findViewById(R.id.work)).setText("久坐办公");
        // With every field filled, the message is the server's refusal of an already registered
        // phone, and the form stays open.
        assertEquals("该手机号已注册", click(a, R.id.btn_create));
        assertFalse(a.isFinishing());
    }

    @Test
    public void switchToAMemberSeeOnlyTheMainAccountAndSwitchBack() {
        TestSupport.signedInUser("爸爸");
        int mainId = AppConfig.getCurrentUser().getUserId();
        member("大儿子");
        member("小女儿");
        switchTo(list(2), "大儿子");
        // While switched to the member, the main account's id stays stored as the family main user
        // id.
        assertEquals(mainId, AppConfig.getFamilyMainUserId());

        // Seen from the member, the list holds a single row, the main account.
        FamilyAccountActivity asMember = list(1);
        assertEquals("爸爸", nickname(asMember, 0));
        switchTo(asMember, "爸爸");
        assertEquals(mainId, AppConfig.getCurrentUser().getUserId());
        // Back on the main account, both members are listed again.
        list(2);
    }

    @Test
    public void inviteAnExistingAccountAfterItsChecks() {
        String grandma = TestSupport.signedInUser("外婆");
        TestSupport.signedInUser("妈妈");
        FamilyAccountActivity family = list(0);
        family.findViewById(R.id.btn_invite).performClick();
        InviteFamilyAccountActivity a = TestSupport.start(InviteFamilyAccountActivity.class,
                TestSupport.awaitStarted(InviteFamilyAccountActivity.class));
        assertEquals("账号不能为空", click(a, R.id.btn_create));
        type(a, R.id.phone, "139");
        assertEquals("账号不正确", click(a, R.id.btn_create));
        type(a, R.id.phone, grandma);
        assertEquals("密码不能为空", click(a, R.id.btn_create));
        type(a, R.id.password, "654321");
        // The right phone with a wrong password gets past the local checks and is refused by the
        // server.
        assertEquals("密码错误", click(a, R.id.btn_create));
        type(a, R.id.password, "123456");
        a.findViewById(R.id.btn_create).performClick();
        TestSupport.waitFor("added", () -> "创建成功".equals(TestSupport.lastToast()));
        assertTrue(a.isFinishing());
        shows(family, 1);
        assertEquals("外婆", nickname(family, 0));
    }

    @Test
    public void removeAMemberAndShowTheRefusalOfOneAlreadyGone() {
        TestSupport.signedInUser("奶奶");
        member("孙子");
        member("孙女");
        FamilyAccountActivity family = list(2);
        // The member at adapter position 0 is deleted on the server while its row stays on screen.
        int goneId = ((FamilyAccount) ((ListView) family.findViewById(R.id.listview)).getAdapter().getItem(0)).getUserId();
        TestSupport.call(cb -> AppData.family_account_delete(goneId, cb));

        assertEquals("是否删除此家庭账号？", TestSupport.messageBox(row(family, 0).findViewById(R.id.btn_delete)::performClick));
        ok();
        // Deleting that row again is refused, and the list keeps both rows.
        TestSupport.waitFor("refusal", () -> "该账号不是您的家庭成员".equals(TestSupport.lastToast()));
        assertEquals(2, ((ListView) family.findViewById(R.id.listview)).getAdapter().getCount());

        String kept = nickname(family, 0);
        TestSupport.messageBox(row(family, 1).findViewById(R.id.btn_delete)::performClick);
        ok();
        TestSupport.waitFor("row removed", () -> ((ListView) family.findViewById(R.id.listview)).getAdapter().getCount() == 1);
        // This reads straight from the server: after both removals no member remains. The list
        // still shows the first row, whose delete was refused because it was already gone.
        List<?> left = TestSupport.<Result<List<?>>>call(AppData::get_family_account).getBody();
        assertEquals(0, left.size());
        assertEquals(kept, ((FamilyAccount) ((ListView) family.findViewById(R.id.listview)).getAdapter().getItem(0)).getNickname());
    }

    @Test
    public void aRefusedSwitchStaysOnTheListAndSaysWhy() {
        TestSupport.signedInUser("外公");
        int mainId = AppConfig.getCurrentUser().getUserId();
        member("表哥");
        FamilyAccountActivity family = list(1);
        int goneId = ((FamilyAccount) ((ListView) family.findViewById(R.id.listview)).getAdapter().getItem(0)).getUserId();
        TestSupport.call(cb -> AppData.family_account_delete(goneId, cb));

        // The first tap shows the switch confirmation. The second messageBox presses ok and
        // returns the refusal that follows.
        TestSupport.messageBox(row(family, 0).findViewById(R.id.front)::performClick);
        assertEquals("该账号不是您的家庭成员", TestSupport.messageBox(FamilyJobsTest::ok));
        // No activity is started, and the current user is still the main account.
        assertNull(shadowOf(family).getNextStartedActivity());
        assertEquals(mainId, AppConfig.getCurrentUser().getUserId());
    }
}
