/*
 * Exercises the private-message screens against the server the tests use. A writer opens another
 * user's space and sends through the chat panel; the receiver then signs in, sees the unread push
 * count cleared, and opens the thread from the received list. Further tests page older messages
 * with a simulated pull-down, and check that an expired session on either refresh of the received
 * list opens sign-in. signedInUser leaves the last user it makes signed in, so each test makes the
 * receiver first and the writer last. The list helpers and the bus cleanup are shared with
 * UserSpaceJobsTest.
 */
package com.belsatec.weight.ui.usercenter;

import static com.belsatec.weight.TestSupport.awaitStarted;
import static com.belsatec.weight.TestSupport.call;
import static com.belsatec.weight.TestSupport.lastToast;
import static com.belsatec.weight.TestSupport.signedInUser;
import static com.belsatec.weight.TestSupport.start;
import static com.belsatec.weight.TestSupport.startNext;
import static com.belsatec.weight.TestSupport.waitFor;
import static com.belsatec.weight.ui.usercenter.UserSpaceJobsTest.list;
import static com.belsatec.weight.ui.usercenter.UserSpaceJobsTest.openSpace;
import static com.belsatec.weight.ui.usercenter.UserSpaceJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.JpushMessage;
import com.belsatec.weight.model.result.MessageContent;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.login.SigninActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** I8 private messages with a user, J3 the received ones. */
@RunWith(AppTestRunner.class)
public class PrivateMessageJobsTest {

    /**
     * Spaces opened through openSpace stay registered on the static EventBus. Unregistering them
     * after each test keeps them from reacting to later tests' events.
     */
    @After
    public void offTheBus() {
        UserSpaceJobsTest.spacesOffTheBus();
    }

    @Test
    public void leaveAMessageOnAUsersSpace_andTheUserReadsAndAnswersIt() {
        // The returned phone is kept so that B can sign in again later with the fixed password
        // 123456.
        String phoneB = signedInUser("收信人");
        User b = AppConfig.getCurrentUser();
        signedInUser("写信人");
        User a = AppConfig.getCurrentUser();

        UserSpaceActivity space = openSpace(b);
        space.findViewById(R.id.btn_chat).performClick();
        ChatActivity chat = (ChatActivity) startNext();
        ListView words = list(chat.getWindow().getDecorView());
        ViewSwitcher switcher = chat.findViewById(R.id.switcher);

        // Tapping shows child 1 of the switcher, the input panel. A successful send returns it to
        // child 0, as checked below.
        chat.findViewById(R.id.tap).performClick();
        assertEquals(1, switcher.getDisplayedChild());
        chat.findViewById(R.id.sure).performClick(); // nothing written
        assertEquals(chat.getString(R.string.msg_chat_content_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) chat.findViewById(R.id.content)).setText("你好，一起减重吧");
        chat.findViewById(R.id.sure).performClick();
        // Sending completes later, so the test polls for the row before reading its content, the
        // cleared input and the switcher.
        waitFor("the sent message listed", () -> rows(words).getCount() == 1);
        assertEquals("你好，一起减重吧", ((MessageContent) rows(words).getItem(0)).getContent());
        assertEquals("", ((EditText) chat.findViewById(R.id.content)).getText().toString());
        assertEquals(0, switcher.getDisplayedChild());

        // J3: B signs in, has an unread user-message push, and opens the received messages
        call(cb -> AppData.signin(phoneB, "123456", cb));
        assertEquals(b.getUserId(), AppConfig.getCurrentUser().getUserId());
        JpushMessage push = new JpushMessage();
        // The push is saved locally with the same type that getPushMsgCount counts. This lets the
        // test see that opening the inbox resets the count from 1 to 0.
        push.setType("4");
        push.setMsg("写信人给你留言了");
        push.save();
        assertEquals(1, AppData.Db.getPushMsgCount("4"));
        MyMessageActivity inbox = start(MyMessageActivity.class, new Intent());
        assertEquals(0, AppData.Db.getPushMsgCount("4"));
        ListView received = list(inbox.getWindow().getDecorView());
        waitFor("received messages", () -> rows(received).getCount() == 1);
        assertEquals(a.getUserId(), ((MessageContent) rows(received).getItem(0)).getSender());
        // Position 1 is the first data row, because the pull-to-refresh list holds a header at
        // position 0.
        received.performItemClick(null, 1, 0);
        ChatActivity answer = (ChatActivity) startNext();
        ListView thread = list(answer.getWindow().getDecorView());
        waitFor("the thread with the writer", () -> rows(thread).getCount() == 1);
        assertTrue(rows(thread).getView(0, null, thread) != null);

        // a message to oneself is refused by the server: its message is shown
        ChatActivity self = start(ChatActivity.class, new Intent().putExtra("extra_obj1", b));
        ((EditText) self.findViewById(R.id.content)).setText("自言自语");
        self.findViewById(R.id.sure).performClick();
        waitFor("the refusal", () -> "不能给自己留言".equals(lastToast()));
    }

    @Test
    public void olderMessagesLoadWhenPullingDownFromTheTopOfTheThread() {
        signedInUser("老留言收信");
        User b = AppConfig.getCurrentUser();
        signedInUser("老留言写信");
        // Twenty-five messages are more than the 20 rows the chat loads first, which leaves 5 for
        // the older page.
        for (int i = 0; i < 25; i++) {
            String text = "第" + i + "条";
            assertTrue(((Result<?>) call(cb -> AppData.put_user_msg(b.getUserId(), text, cb))).isSuccess());
        }
        ChatActivity chat = start(ChatActivity.class, new Intent().putExtra("extra_obj1", b));
        ListView words = list(chat.getWindow().getDecorView());
        waitFor("the newest page", () -> rows(words).getCount() == 20);
        // Scrolls to the top and waits until the first visible position is 0 or 1 (the header or
        // the first row) before sending the gesture.
        words.setSelection(0);
        waitFor("the top of the thread", () -> words.getChildCount() > 0 && words.getFirstVisiblePosition() <= 1);

        View pull = chat.findViewById(R.id.listview);
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 30, 40, 700};
        // Sends one event more than there are y values. At i = 0 it sends DOWN at y 10. At i = 1,
        // 2 and 3 it sends MOVEs to 30, 40 and 700. At i = 4 it sends UP, reusing y 700 through
        // Math.min. Each event is 20 ms after the one before.
        for (int i = 0; i <= ys.length; i++)
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == ys.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 50, ys[Math.min(i, ys.length - 1)], 0));
        waitFor("the older messages", () -> rows(words).getCount() == 25);
        // Once the older page is in, row 0 holds the oldest message, 第0条, so older rows are placed
        // above the newer ones.
        assertEquals("第0条", ((MessageContent) rows(words).getItem(0)).getContent());
    }

    @Test
    public void receivedMessages_anExpiredLoginOnPullUpOrPullDownOpensSignIn() {
        String phoneB = signedInUser("过期收信");
        User b = AppConfig.getCurrentUser();
        signedInUser("过期写信");
        assertTrue(((Result<?>) call(cb -> AppData.put_user_msg(b.getUserId(), "在吗", cb))).isSuccess());
        call(cb -> AppData.signin(phoneB, "123456", cb));
        MyMessageActivity inbox = start(MyMessageActivity.class, new Intent());
        ListView received = list(inbox.getWindow().getDecorView());
        waitFor("received messages", () -> rows(received).getCount() == 1);

        // Expiring every session makes the inbox's next request fail as a lapsed login, on either
        // refresh direction.
        StandInServer.shared().expireSessions();
        inbox.onPullUpToRefresh(null);
        awaitStarted(SigninActivity.class);
        inbox.onPullDownToRefresh(null);
        awaitStarted(SigninActivity.class);
        // Neither failed refresh clears what was already listed: the single row loaded earlier is
        // still there.
        assertEquals(1, rows(received).getCount());
    }
}
