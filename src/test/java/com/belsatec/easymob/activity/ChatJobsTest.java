/*
 * Drives the chat screens end to end in Robolectric. Each test signs in a fresh user through
 * TestSupport and starts the home screen so it logs in to chat. chat() then delivers messages from
 * a nutritionist's chat id to the user's chat id, which is the MD5 hash of the user's phone.
 * received() waits for the new-message broadcasts those deliveries cause before anything is
 * asserted. texts() reads list rows so that a whole list compares as one string.
 */
package com.belsatec.easymob.activity;

import static com.belsatec.weight.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppStart;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Login;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.main.MainActivity;
import com.belsatec.weight.ui.message.MessageActivity;
import com.belsatec.weight.ui.nutritionist.NutritionistDetailActivity;
import com.belsatec.weight.ui.nutritionist.NutritionistJobsTest;
import com.belsatec.weight.utils.StringUtils;
import com.easemob.chat.EMChatManager;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** H5-H7, N4, N7: chat with a nutritionist through the EaseMob stand-in, the conversation list, the login, the notice. */
@RunWith(AppTestRunner.class)
public class ChatJobsTest {
    static final String WANG = StringUtils.getMd5Hash("13900000001"), CHEN = StringUtils.getMd5Hash("13900000003");

    /** The chat session is one for the JVM: end the one a former test left logged in. */
    @Before
    public void endFormerChatSession() {
        EMChatManager.getInstance().logout();
    }

    /** The home screen: it logs in to chat 1.5 s after start and turns new chat messages into badge and notice. */
    static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static TextView badge(MainActivity main) {
        // The unread badge is looked up in the decor view on every call, so a test always reads
        // its current text and visibility.
        return (TextView) main.getWindow().getDecorView().findViewById(R.id.msg_count);
    }

    /**
     * Waits until this many new-message broadcasts have been sent in this test (the chat session,
     * one per JVM, keeps a former test's unread messages until the new login).
     */
    static void received(int count) {
        // Counts every broadcast whose action starts with the chat's new-message prefix. The count
        // is cumulative, so the second delivery in a test is awaited with received(2), not
        // received(1) again.
        waitFor(count + " chat messages", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().startsWith("easemob.newmsg.")).count() == count);
    }

    /** The texts of the rows of a list. */
    static String texts(ListView list, int textId) {
        // Each row comes from getView(i, null, list), a new row per call, and each text is
        // followed by ';'. An empty list gives an empty string and two rows give "a;b;".
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText()).append(';');
        return out.toString();
    }

    @Test
    public void newMessageAfterLoginShowsBadgeAndANoticeThatOpensTheApp() {
        String phone = signedInUser("营养师通知");
        MainActivity main = home();
        // One message from the first nutritionist to the user. The badge must then read 1 and be
        // visible, and exactly one notice must be posted.
        chat(WANG, StringUtils.getMd5Hash(phone), "今天记得称重");
        received(1);
        assertEquals("1", badge(main).getText().toString());
        assertEquals(View.VISIBLE, badge(main).getVisibility());
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notices = shadowOf(manager).getAllNotifications();
        assertEquals(1, notices.size());
        assertEquals("营养师发来新的消息", shadowOf(notices.get(0)).getContentText().toString());
        // PendingIntent.send throws a checked exception, so it is rethrown as an assertion failure
        // rather than declared by the test.
        try {
            notices.get(0).contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The notice leads back through the splash activity, not straight to the chat.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("tapping the notice opens nothing", opened);
        assertEquals(AppStart.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void chatLoginAfterAFamilySwitchUsesTheStoredMd5() {
        // The member signs up first and the parent second, so the parent is the current user when
        // the member is added and switched to.
        String member = signedInUser("家庭成员聊天");
        signedInUser("家长聊天");
        Result<String> added = call(cb -> AppData.family_account_create_find(member, "123456", cb));
        Result<Login> switched = call(cb -> AppData.familySwitch(Long.parseLong(added.getBody()), cb));
        assertTrue(switched.isSuccess());
        // After the switch only the stored MD5 is left, so the chat login that home() starts must
        // use it. A message addressed to the member's hash arriving proves it did.
        assertNull("no plain password after the switch", AppConfig.getCurrentUser().getPassword());
        MainActivity main = home();
        chat(CHEN, StringUtils.getMd5Hash(member), "欢迎");
        received(1);
        assertEquals("1", badge(main).getText().toString());
    }

    @Test
    public void chatSendsATextAndShowsTheAnswer() {
        String phone = signedInUser("营养师聊天");
        home();
        // Delivered before the chat opens, so this message stays unread until ChatActivity shows
        // it.
        chat(WANG, StringUtils.getMd5Hash(phone), "您好，有什么可以帮您？");
        received(1);
        NutritionistDetailActivity detail = NutritionistJobsTest.detail(NutritionistJobsTest.named("王静"));
        // Opens the chat with the intent chatWhenLoaded returns from that nutritionist's detail
        // page, as a tap there would.
        ChatActivity chat = start(ChatActivity.class, NutritionistJobsTest.chatWhenLoaded(detail));
        assertEquals("王静", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        assertEquals("read on opening", 0, EMChatManager.getInstance().getUnreadMsgsCount());
        EditText content = (EditText) chat.findViewById(R.id.content);
        content.setText("我想减重5公斤");
        chat.findViewById(R.id.btn_send).performClick();
        ListView list = (ListView) chat.findViewById(R.id.list);
        // Sending completes asynchronously: the list grows from the one greeting row to two, and
        // the edit field is emptied.
        waitFor("the sent text", () -> list.getAdapter().getCount() == 2);
        assertEquals("", content.getText().toString());
        chat(WANG, StringUtils.getMd5Hash(phone), "先从晚餐减量开始");
        // The answer arrives while the chat is open, so it appears as a third row and is never
        // counted as unread.
        waitFor("the answer", () -> list.getAdapter().getCount() == 3);
        assertEquals("您好，有什么可以帮您？;我想减重5公斤;先从晚餐减量开始;", texts(list, R.id.tv_feedback_listitem_content));
        assertEquals("the answer is read while the chat is open", 0, EMChatManager.getInstance().getUnreadMsgsCount());
    }

    @Test
    public void conversationListMatchesNutritionistsByChatIdNewestFirst() {
        String phone = signedInUser("营养师会话");
        MainActivity main = home();
        chat(WANG, StringUtils.getMd5Hash(phone), "早上好");
        received(1);
        // The second nutritionist writes later, so that conversation must come first in the list.
        chat(CHEN, StringUtils.getMd5Hash(phone), "下午好");
        received(2);
        main.getWindow().getDecorView().findViewById(R.id.btn_msg).performClick();
        // startNext() follows the activity the click started; the history is reached from the
        // message center's chat row.
        MessageActivity messages = (MessageActivity) startNext();
        messages.findViewById(R.id.rl_chat).performClick();
        ChatAllHistoryActivity history = (ChatAllHistoryActivity) startNext();
        ListView list = (ListView) history.findViewById(R.id.list);
        // Rows show the nutritionist's name, matched by chat id, rather than the id itself. The
        // name is waited for instead of being read at once.
        waitFor("the nutritionists of the conversations", () -> "陈慧;王静;".equals(texts(list, R.id.name)));
        assertEquals("下午好;早上好;", texts(list, R.id.message));
        // Each conversation holds one unread message.
        assertEquals("1;1;", texts(list, R.id.unread_msg_number));
        // Row 0 is the newest conversation, and its click must carry that nutritionist as a User
        // extra.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(history).getNextStartedActivity();
        User user = (User) open.getSerializableExtra("extra_obj1");
        assertEquals("陈慧", user.getNickname());
        ChatActivity chat = start(ChatActivity.class, open);
        assertEquals("下午好;", texts((ListView) chat.findViewById(R.id.list), R.id.tv_feedback_listitem_content));
        // Opening one chat marks only its own message read, so the other conversation keeps its 1
        // unread.
        assertEquals(1, EMChatManager.getInstance().getUnreadMsgsCount());
    }

    @Test
    public void conversationListKeepsUnmatchedChatIdsAndRefusesChattingWithYourself() {
        String phone = signedInUser("自己聊天");
        // stranger is the chat id of a new phone number that no nutritionist has; me is the user's
        // own id.
        String me = StringUtils.getMd5Hash(phone), stranger = StringUtils.getMd5Hash(newPhone());
        home();
        chat(WANG, me, "你好");
        received(1);
        chat(stranger, me, "在吗");
        received(2);
        // A message from the user to the user makes a conversation with oneself.
        chat(me, me, "备忘");
        received(3);
        ChatAllHistoryActivity history = start(ChatAllHistoryActivity.class, null);
        ListView list = (ListView) history.findViewById(R.id.list);
        // Waits until the oldest row carries a nutritionist's name instead of its chat id, so
        // matching has finished.
        waitFor("the matched list", () -> texts(list, R.id.name).endsWith("王静;"));
        // Newest first: the self conversation, then the stranger's bare chat id, then the matched
        // nutritionist. Unmatched ids stay in the list as ids.
        assertEquals(me + ";" + stranger + ";王静;", texts(list, R.id.name));
        list.performItemClick(null, 0, 0);
        // Tapping one's own conversation shows a toast.
        assertEquals("不能和自己聊天", lastToast());
        list.performItemClick(null, 1, 1);
        // The stranger's row starts no activity, since no nutritionist matches it.
        assertNull("no nutritionist to chat with", shadowOf(history).getNextStartedActivity());
    }

    @Test
    public void conversationListShowsANewConversationWhileOpenAndLeavesTheBusOnClosing() {
        String me = StringUtils.getMd5Hash(signedInUser("新会话"));
        home();
        chat(WANG, me, "早上好");
        received(1);
        // Kept as a controller so the screen can be taken through pause, stop and destroy at the
        // end.
        ActivityController<ChatAllHistoryActivity> shown = Robolectric.buildActivity(ChatAllHistoryActivity.class).setup();
        ListView list = (ListView) shown.get().findViewById(R.id.list);
        waitFor("the first conversation", () -> "王静;".equals(texts(list, R.id.name)));
        chat(CHEN, me, "下午好");
        received(2);
        // The open list updates itself when a new message comes, putting the new conversation on
        // top without being reopened.
        waitFor("the new conversation on top", () -> "陈慧;王静;".equals(texts(list, R.id.name)));
        shown.pause().stop().destroy();
        // Destroying the screen must unregister it from the default EventBus, so the bus no longer
        // holds the finished activity.
        assertFalse(EventBus.getDefault().isRegistered(shown.get()));
    }
}
