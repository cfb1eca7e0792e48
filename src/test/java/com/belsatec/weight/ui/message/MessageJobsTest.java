/*
 * Drives the message centre end to end under Robolectric. Each test signs a user in, feeds pushes
 * through push and chat messages through chat, and reads the unread badges through count. Screens
 * are started with start or startNext, and navigation is checked by the intent each tap would
 * launch, read from the shadow, not by a running target screen. MainActivity and MessageActivity
 * subscribe to the process-wide EventBus and are never destroyed here, so the test records the
 * screen now subscribed in registered, and the @After hook removes it. The @Before hook logs out
 * of the chat manager so no session carries into the next test.
 */
package com.belsatec.weight.ui.message;

import static com.belsatec.weight.TestSupport.chat;
import static com.belsatec.weight.TestSupport.signedInUser;
import static com.belsatec.weight.TestSupport.start;
import static com.belsatec.weight.TestSupport.startNext;
import static com.belsatec.weight.TestSupport.waitFor;
import static com.belsatec.weight.notification.NotificationJobsTest.push;
import static com.belsatec.weight.ui.usercenter.UserSpaceJobsTest.list;
import static com.belsatec.weight.ui.usercenter.UserSpaceJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatec.easymob.activity.ChatAllHistoryActivity;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.model.result.Dynamic;
import com.belsatec.weight.model.result.SystemMessage;
import com.belsatec.weight.notification.JPushReceiver;
import com.belsatec.weight.ui.common.CommonWebviewActivity;
import com.belsatec.weight.ui.login.SigninActivity;
import com.belsatec.weight.ui.main.MainActivity;
import com.belsatec.weight.ui.main.dynamic.DynamicDetailActivity;
import com.belsatec.weight.utils.StringUtils;
import com.easemob.chat.EMChatManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;
import de.greenrobot.event.EventBus;
import standin.StandInServer;

/** J1 the message centre and the side-menu badge, J2 system notices, J4 comment notifications. */
@RunWith(AppTestRunner.class)
public class MessageJobsTest {
    /**
     * The one screen the running test leaves subscribed on the default EventBus. It is reassigned
     * when a test hands the bus from one screen to the next, and it stays null in tests that start
     * no subscribing screen.
     */
    private Activity registered;

    @Before
    public void endFormerChatSession() {
        // The chat manager is one instance for the whole process, so a session left open by an
        // earlier test could deliver messages into this test's badges.
        EMChatManager.getInstance().logout();
    }

    /** The screens here are never destroyed: take the bus-registered one off the (static) bus. */
    @After
    public void unregister() {
        // The isRegistered guard covers tests that never set registered, or whose screen is no
        // longer on the bus, so cleanup has nothing to do for them.
        if (registered != null && EventBus.getDefault().isRegistered(registered))
            EventBus.getDefault().unregister(registered);
    }

    /**
     * Reads a badge the way a user sees it: the text of a visible TextView, or "" when the view is
     * hidden, whatever stale text it still holds. For example, a badge showing 2 gives "2", and a
     * GONE or INVISIBLE badge gives "".
     */
    static String count(Activity a, int id) {
        TextView v = a.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    @Test
    public void sideMenuBadge_sumsUnreadPushesAndChatMessages_andOpensTheMessageCentre() {
        String phone = signedInUser("角标");
        MainActivity main = start(MainActivity.class, new Intent());
        registered = main;
        // A fresh user has no unread items, so the side-menu badge starts hidden.
        assertEquals("", count(main, R.id.msg_count));
        // One LIKE push raises the badge to 1 at once, while the screen is running.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushReceiver.NType.LIKE, "有人赞了你", "{\"data\":\"1\"}");
        assertEquals("1", count(main, R.id.msg_count));
        // Chat ids are MD5 hashes of phone numbers, so sender and receiver are passed hashed. The
        // chat arrives asynchronously, hence the poll until the badge sums push and chat to 2.
        chat(StringUtils.getMd5Hash("13900000001"), StringUtils.getMd5Hash(phone), "记得喝水");
        waitFor("push + chat on the badge", () -> "2".equals(count(main, R.id.msg_count)));

        main.findViewById(R.id.btn_msg).performClick();
        MessageActivity centre = (MessageActivity) startNext();
        // MainActivity is unsubscribed by hand, because it is never destroyed and registered can
        // hold only one screen for the @After cleanup.
        EventBus.getDefault().unregister(main);
        registered = centre;
        // The LIKE push does not count as a system notice, while the chat row carries the one
        // unread message.
        assertEquals("", count(centre, R.id.count_system));
        assertEquals("1", count(centre, R.id.count_chat));
        // Tapping the chat row only records an intent, and its component names the chat history
        // screen.
        centre.findViewById(R.id.rl_chat).performClick();
        assertEquals(ChatAllHistoryActivity.class.getName(),
                shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commentNotifications_countedListedMarkedReadAndOpenThePost() {
        signedInUser("评论通知");
        MessageActivity centre = start(MessageActivity.class, new Intent());
        registered = centre;
        // A COMMENT push whose data field carries topic 7. The centre is already open and updates
        // its comment badge without restarting.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushReceiver.NType.COMMENT, "有人评论了你", "{\"data\":\"7\"}");
        assertEquals("1", count(centre, R.id.count_dynamic));

        // Tapping the comment row starts the comment list, and the centre, still alive behind it,
        // is expected to clear its badge.
        centre.findViewById(R.id.rl_dynamic).performClick();
        DynamicMsgActivity comments = (DynamicMsgActivity) startNext();
        assertEquals("", count(centre, R.id.count_dynamic)); // marked read, the centre heard of it
        ListView rows = list(comments.getWindow().getDecorView());
        assertEquals(1, rows(rows).getCount());
        // The click goes to position 1 while the wrapped adapter holds a single row, so list
        // positions run one ahead of adapter rows.
        rows.performItemClick(null, 1, 0);
        Intent detail = shadowOf(comments).getNextStartedActivity();
        assertEquals(DynamicDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The post detail receives a Dynamic whose topic id is the 7 from the push's data field.
        assertEquals(7, ((Dynamic) detail.getSerializableExtra("extra_obj1")).getTopicId());

        // all read: the list still shows the stored comment notifications
        assertEquals(1, rows(list(start(DynamicMsgActivity.class, new Intent()).getWindow().getDecorView())).getCount());
    }

    @Test
    public void systemNotices_fromTheServer_markedRead_openedAsAPage() {
        signedInUser("公告");
        int me = AppConfig.getCurrentUser().getUserId();
        // The notice must exist on the server, because the notice list fetches it from there. The
        // SYSTEM push only raises the locally stored unread count.
        StandInServer.shared().notice(me, "体重秤升级", "新版本已发布");
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushReceiver.NType.SYSTEM, "体重秤升级", "{}");
        MessageActivity centre = start(MessageActivity.class, new Intent());
        registered = centre;
        // The centre starts after the push and still shows 1, so it reads the stored count when it
        // starts.
        assertEquals("1", count(centre, R.id.count_system));

        centre.findViewById(R.id.rl_system).performClick();
        SystemMsgActivity notices = (SystemMsgActivity) startNext();
        // Opening the notice list zeroes the stored SYSTEM count in the database, not only the
        // badge.
        assertEquals(0, AppData.Db.getPushMsgCount(JPushReceiver.NType.SYSTEM));
        assertEquals("", count(centre, R.id.count_system));
        ListView rows = list(notices.getWindow().getDecorView());
        // Notices come from the server asynchronously, so the list is polled until rows appear.
        waitFor("the notices", () -> rows(rows).getCount() > 0);
        SystemMessage first = (SystemMessage) rows(rows).getItem(0);
        assertEquals("体重秤升级", first.getMsgTitle());
        rows.performItemClick(null, 1, 0);
        Intent page = shadowOf(notices).getNextStartedActivity();
        assertEquals(CommonWebviewActivity.class.getName(), page.getComponent().getClassName());
        // The web page is the server's detail address with the notice's lwId appended, passed as
        // the extra_obj1 value.
        assertEquals(AppData.URLs.URL_API + "/app/myMessagesDetailed.imybest?lwId=" + first.getLwId(),
                page.getSerializableExtra("extra_obj1"));
    }

    @Test
    public void aCommentNotificationWithoutATopic_opensNothingFromTheNoticeOrTheList() throws Exception {
        signedInUser("无话题");
        // The data is empty JSON, so this comment notification carries no topic id.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushReceiver.NType.COMMENT, "有人评论了你", "{}");
        Application app = RuntimeEnvironment.getApplication();
        // Fires the content intent of notification id 1 as if the user tapped it. Idling the main
        // looper then lets any resulting start happen before the check that none did.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The notification is still stored and listed, and clicking its row starts nothing either.
        DynamicMsgActivity comments = start(DynamicMsgActivity.class, new Intent());
        ListView rows = list(comments.getWindow().getDecorView());
        assertEquals(1, rows(rows).getCount());
        rows.performItemClick(null, 1, 0);
        assertNull(shadowOf(comments).getNextStartedActivity());
    }

    @Test
    public void systemNotices_aPageAskedForTwiceIsAddedOnce_andAnExpiredLoginOpensSignIn() {
        signedInUser("公告翻页");
        int me = AppConfig.getCurrentUser().getUserId();
        // Twenty-five notices make pages of 10, 10 and 5, so two page loads give exactly 20 rows.
        for (int i = 0; i < 25; i++)
            StandInServer.shared().notice(me, "公告" + i, "内容");
        SystemMsgActivity notices = start(SystemMsgActivity.class, new Intent());
        ListView rows = list(notices.getWindow().getDecorView());
        waitFor("page 1", () -> rows(rows).getCount() == 10);
        // a touch ends the first pull-up's refresh, so the user can pull up again before it answers
        notices.onPullUpToRefresh(null);
        notices.onPullUpToRefresh(null);
        // Page 2 is requested twice. The test first waits for at least 20 rows, then drain lets
        // the late second reply land before asserting exactly 20. This shows the duplicate page is
        // not appended.
        waitFor("page 2", () -> rows(rows).getCount() >= 20);
        TestSupport.drain();
        assertEquals(20, rows(rows).getCount());

        // With sessions expired, the next request fails as signed out. A pull-down then opens
        // sign-in and leaves the 20 loaded rows in place.
        StandInServer.shared().expireSessions();
        notices.onPullDownToRefresh(null);
        TestSupport.awaitStarted(SigninActivity.class);
        assertEquals(20, rows(rows).getCount());
    }
}
