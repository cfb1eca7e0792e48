/*
 * Robolectric tests that drive the sign-in, forgotten-password and expired-login screens through
 * real clicks while the app talks to the StandInServer. registered creates an account through
 * AppData.signup and blocks until its callback fires, leaving nobody signed in. signIn fills the
 * two fields, clicks, and returns what click reports, so each validation message can be compared
 * in turn. After a successful sign-in the tests read the account, cookie and login marker back
 * from AppConfig, and read the local database through ActiveAndroid Select queries.
 */
package com.belsatec.weight.ui.login;

import static com.belsatec.weight.TestSupport.click;
import static com.belsatec.weight.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.activeandroid.query.Select;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.main.MainActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** A4 sign in, A6 reset a forgotten password, A8 sign in again after the login expired. */
@RunWith(AppTestRunner.class)
public class SignInJobsTest {

    /** An account on the server; nobody is signed in on the phone. */
    static String registered(String nickname, String password) {
        String phone = TestSupport.newPhone();
        AtomicReference<Object> done = new AtomicReference<>();
        // The callback puts its result into done, and waitFor polls until that is non-null, so
        // registered returns only after the server has answered.
        AppData.signup(nickname, phone, password, 30, 170, 0, 1, "1990-01-01", 1, "", "", null, TestSupport.callback(done));
        TestSupport.waitFor("sign-up", () -> done.get() != null);
        return phone;
    }

    /**
     * Each call retypes both fields, so a later call never inherits text from an earlier one. The
     * returned string is the message the click produced.
     */
    static String signIn(Activity a, String phone, String password) {
        type(a, R.id.phone, phone);
        type(a, R.id.password, password);
        return click(a, R.id.signin);
    }

    @Test
    public void signInFromTheEntryChecksTheFormThenOpensHome() {
        String phone = registered("小林", "secret1");
        TestSupport.start(LoginEntryActivity.class, null).findViewById(R.id.btn_signin).performClick();
        // The activity is started from the intent that the entry button fired, which keeps
        // whatever extras the entry screen put on it; opened this way, the back arrow stays
        // visible.
        SigninActivity a = TestSupport.start(SigninActivity.class, TestSupport.awaitStarted(SigninActivity.class));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_back).getVisibility());
        // The checks run in a fixed order: an empty account first, then a ten-digit number
        // rejected as malformed, then an empty password. Only a well-formed pair reaches the
        // server, which refuses the wrong password.
        assertEquals(a.getString(R.string.msg_login_account_empty), signIn(a, "", ""));
        assertEquals(a.getString(R.string.msg_login_account_error), signIn(a, "1390000000", "x"));
        assertEquals(a.getString(R.string.msg_login_pwd_empty), signIn(a, phone, ""));
        assertEquals(a.getString(R.string.msg_login_fail), signIn(a, phone, "wrong1"));
        // A failed attempt leaves no current user behind.
        assertNull(AppConfig.getCurrentUser());

        // Only the password is retyped; the phone field still holds the registered number from the
        // last attempt.
        type(a, R.id.password, "secret1");
        a.findViewById(R.id.signin).performClick();
        TestSupport.awaitStarted(MainActivity.class);
        assertEquals(a.getString(R.string.msg_login_success), TestSupport.lastToast());
        User user = AppConfig.getCurrentUser();
        assertEquals("小林", user.getNickname());
        assertEquals(phone, user.getUsername());
        assertEquals("secret1", user.getPassword());
        // The cookie and the login marker are filled only once the server has accepted the
        // account.
        assertFalse(AppConfig.getCookie().isEmpty());
        assertNotNull(AppConfig.getLogged());
    }

    @Test
    public void signingInAsAnotherAccountWipesTheFormerAccountsData() {
        // signedInUser leaves the first account signed in and returns its phone, so the weight row
        // and download marker below belong to that account.
        String first = TestSupport.signedInUser("甲");
        String second = registered("乙", "123456");
        Weight w = new Weight();
        w.setWeight(70);
        w.setWeightDate(new Date().getYyyyMMddDate());
        AppData.Db.addWeight(w);
        AppConfig.setDownloaded(new Date());

        SigninActivity a = TestSupport.start(SigninActivity.class, null);
        // The form opens prefilled with the signed-in account. Its password is reused for the
        // second account, which is why that account was registered with "123456".
        assertEquals(first, ((EditText) a.findViewById(R.id.phone)).getText().toString());
        assertEquals("123456", ((EditText) a.findViewById(R.id.password)).getText().toString());
        a.findViewById(R.id.signin).performClick();
        TestSupport.awaitStarted(MainActivity.class);
        // Signing in again as the same account keeps both the download marker and the one weight
        // row.
        assertNotNull("same account keeps its data", AppConfig.getDownloaded());
        assertEquals(1, new Select().from(Weight.class).count());

        // Only the phone changes, so the prefilled password now signs in the second account.
        // Switching accounts clears the marker and the stored weights.
        type(a, R.id.phone, second);
        a.findViewById(R.id.signin).performClick();
        TestSupport.awaitStarted(MainActivity.class);
        assertEquals("乙", AppConfig.getCurrentUser().getNickname());
        assertNull(AppConfig.getDownloaded());
        assertEquals(0, new Select().from(Weight.class).count());
    }

    @Test
    public void aForgottenPasswordIsResetWithTheServersCode() {
        String phone = registered("丙", "oldpw1");
        SigninActivity signin = TestSupport.start(SigninActivity.class, null);
        signin.findViewById(R.id.forget_password).performClick();
        ForgetPasswordActivity a = TestSupport.start(ForgetPasswordActivity.class, TestSupport.awaitStarted(ForgetPasswordActivity.class));
        Button getCode = a.findViewById(R.id.get_code);

        // get_code checks for an empty number, then a malformed one, then asks the server whether
        // the number has an account. Only a registered number gets a code sent.
        assertEquals(a.getString(R.string.msg_signup_account_empty), click(a, R.id.get_code));
        type(a, R.id.phone, "139");
        assertEquals(a.getString(R.string.msg_signup_account_error), click(a, R.id.get_code));
        type(a, R.id.phone, TestSupport.newPhone());
        assertEquals(a.getString(R.string.msg_forget_does_not_exist), click(a, R.id.get_code));
        type(a, R.id.phone, phone);
        assertEquals(a.getString(R.string.msg_forget_code_sended), click(a, R.id.get_code));
        assertFalse(getCode.isEnabled());
        // Either 60 or 59 seconds is accepted, since a tick may already have passed before the
        // text is read.
        assertTrue(getCode.getText().toString(), getCode.getText().toString().matches("(60|59)秒后重新获取"));
        // Advancing the paused main looper by 61 seconds runs the whole countdown, after which the
        // button is enabled again with its original label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(getCode.isEnabled());
        assertEquals(a.getString(R.string.get_verify_code), getCode.getText().toString());

        String code = StandInServer.shared().lastVerifyCode(phone);
        assertEquals(a.getString(R.string.msg_forget_code_empty), click(a, R.id.btn_next));
        type(a, R.id.code, "12");
        assertEquals(a.getString(R.string.msg_forget_code_error), click(a, R.id.btn_next));
        // Adding one modulo 10000 and padding to four digits always gives a different code of
        // valid form, e.g. "0417" becomes "0418" and "9999" becomes "0000". Only the server's
        // check can reject it.
        type(a, R.id.code, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        assertEquals(a.getString(R.string.msg_forget_code_verfi_error), click(a, R.id.btn_next));
        type(a, R.id.code, code);
        assertEquals(a.getString(R.string.msg_forget_new_password_empty), click(a, R.id.btn_next));
        // With the right code the first form is hidden and the second is shown.
        assertEquals(View.GONE, a.findViewById(R.id.form1).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.form2).getVisibility());

        // Submit checks for an empty password, then a five-character one as too short, then a
        // mismatched confirmation, before the server updates the password.
        assertEquals(a.getString(R.string.msg_forget_new_password_empty), click(a, R.id.btn_submit));
        type(a, R.id.new_password, "12345");
        assertEquals(a.getString(R.string.msg_forget_new_password_error), click(a, R.id.btn_submit));
        type(a, R.id.new_password, "newpw1");
        type(a, R.id.confirm_password, "newpw2");
        assertEquals(a.getString(R.string.msg_forget_confirm_password_error), click(a, R.id.btn_submit));
        type(a, R.id.confirm_password, "newpw1");
        assertEquals(a.getString(R.string.msg_forget_does_password_updated), click(a, R.id.btn_submit));
        // Confirming the success dialog and idling the looper finishes the reset screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        // On the same sign-in screen the old password is now refused and the new one is accepted.
        assertEquals(signin.getString(R.string.msg_login_fail), signIn(signin, phone, "oldpw1"));
        type(signin, R.id.password, "newpw1");
        signin.findViewById(R.id.signin).performClick();
        TestSupport.awaitStarted(MainActivity.class);
        assertEquals(phone, AppConfig.getCurrentUser().getUsername());
    }

    @Test
    public void anExpiredLoginReopensSignInWithoutAWayBack() {
        TestSupport.signedInUser("丁");
        // Replacing the cookie with a value the server never issued makes the home screen send the
        // user back to sign in.
        AppConfig.setCookie("expired-login");
        TestSupport.start(MainActivity.class, null);
        Intent intent = TestSupport.awaitStarted(SigninActivity.class);
        // extra_obj1 set to TRUE marks this kind of start; with it, the back arrow is hidden and a
        // back press does not finish the screen.
        assertEquals(Boolean.TRUE, intent.getSerializableExtra("extra_obj1"));
        SigninActivity a = TestSupport.start(SigninActivity.class, intent);
        assertEquals(View.GONE, a.findViewById(R.id.iv_back).getVisibility());
        a.onBackPressed();
        assertFalse(a.isFinishing());

        // The form is still prefilled, so one click signs in again and a new cookie replaces the
        // expired one.
        a.findViewById(R.id.signin).performClick();
        TestSupport.awaitStarted(MainActivity.class);
        assertNotEquals("expired-login", AppConfig.getCookie());
    }
}
