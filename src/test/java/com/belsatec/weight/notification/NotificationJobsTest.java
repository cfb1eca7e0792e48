/*
 * Drives the push and reminder receivers through real broadcasts on Robolectric's application.
 * Results are read from the shadow NotificationManager, the started-activity queue and AppData's
 * local database. push builds the intent JPushReceiver reads, and remind sends the explicit
 * broadcast the 20:00 alarm would send. weighed and walked seed local Weight and Sport records
 * dated some days back, and those dates decide which reminder appears. Tests sign in a fresh
 * account first, since with no current user the reminder posts nothing.
 */
package com.belsatec.weight.notification;

import static com.belsatec.weight.TestSupport.signedInUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Sport;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.model.result.Dynamic;
import com.belsatec.weight.ui.main.dynamic.DynamicDetailActivity;
import com.belsatec.weight.ui.message.SystemMsgActivity;
import com.belsatec.weight.ui.usercenter.MyMessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import cn.jpush.android.api.JPushInterface;

/**
 * N5 JPushReceiver and N6 WeightNotifiaction (pushes arrive as the JPush client's broadcasts), N8 the daily
 * 20:00 reminders of ViscosityReceiver, scheduled by AppContext.
 */
@RunWith(AppTestRunner.class)
public class NotificationJobsTest {

    /** Sends a JPush broadcast with the extras JPushReceiver reads, and lets it be delivered. */
    public static void push(String action, String type, String text, String extra) {
        Intent intent = new Intent(action);
        // A null type leaves EXTRA_CONTENT_TYPE unset, so the receiver sees no type at all.
        if (type != null)
            intent.putExtra(JPushInterface.EXTRA_CONTENT_TYPE, type);
        intent.putExtra(JPushInterface.EXTRA_MESSAGE, text).putExtra(JPushInterface.EXTRA_EXTRA, extra);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowNotificationManager notices() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static Intent opened() {
        // Consumes the next started intent, so null means no screen was opened since the last
        // call.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void customMessage_storedCountedNotified_andItsTapOpensTheSystemNotices() throws Exception {
        signedInUser("推送");
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "0", "新的公告", "{}");
        // Counted under the SYSTEM type, which content type "0" maps to.
        assertEquals(1, AppData.Db.getPushMsgCount(JPushReceiver.NType.SYSTEM));

        Notification shown = notices().getNotification(0); // id = the content type
        assertEquals("新的公告", shadowOf(shown).getContentText().toString());
        assertEquals(app().getString(R.string.app_name), shadowOf(shown).getContentTitle().toString());
        // Sending the content intent both clears the notification and opens the notices screen.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notices().getNotification(0));
        Intent screen = opened();
        assertEquals(SystemMsgActivity.class.getName(), screen.getComponent().getClassName());
        // The screen is started from outside an activity, so the intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "2", "", "{\"data\":\"5\"}"); // no text: stored, not shown
        // A null type counts every stored push: the announcement plus this one.
        assertEquals(2, AppData.Db.getPushMsgCount(null));
        assertNull(notices().getNotification(2));
    }

    @Test
    public void twoCustomMessages_eachNotificationOpensItsOwn() throws Exception {
        signedInUser("两条推送");
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushReceiver.NType.SYSTEM, "新的公告", "{}");
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushReceiver.NType.USER_MSG, "新的留言", "{}");
        // The first notification keeps its own target even after a second one is posted under
        // another id.
        notices().getNotification(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SystemMsgActivity.class.getName(), opened().getComponent().getClassName());
        assertNull(notices().getNotification(0));
        // USER_MSG is posted under id 4, which stays after id 0 is opened and cleared.
        assertEquals("新的留言", shadowOf(notices().getNotification(4)).getContentText().toString());
    }

    @Test
    public void openedNotification_routedByType() {
        signedInUser("推送路由");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushReceiver.NType.USER_MSG, "留言", "{}");
        assertEquals(MyMessageActivity.class.getName(), opened().getComponent().getClassName());

        for (String type : new String[]{JPushReceiver.NType.COMMENT, JPushReceiver.NType.LIKE}) {
            push(JPushInterface.ACTION_NOTIFICATION_OPENED, type, "评论", "{\"data\":\"42\"}");
            Intent detail = opened();
            assertEquals(DynamicDetailActivity.class.getName(), detail.getComponent().getClassName());
            // The topic id comes from the "data" field of the extras JSON, "42", and reaches the
            // screen inside a Dynamic.
            assertEquals(42, ((Dynamic) detail.getSerializableExtra("extra_obj1")).getTopicId());
            assertEquals(Boolean.TRUE, detail.getSerializableExtra("extra_obj2"));
        }

        for (String type : new String[]{JPushReceiver.NType.FOLLOW, JPushReceiver.NType.TASK, JPushReceiver.NType.CHALLENGE,
                JPushReceiver.NType.DIETITIAN}) {
            push(JPushInterface.ACTION_NOTIFICATION_OPENED, type, "其他", "{}");
            // A null here also shows that no earlier routing left an intent in the queue.
            assertNull("type " + type + " opens nothing", opened());
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void weighed(float kg, int daysAgo) {
        // Goes back whole days from now and keeps the current time of day, and the record gets
        // both the day text and the seconds timestamp.
        Date day = new Date().addDay(-daysAgo);
        Weight w = new Weight();
        w.setWeight(kg);
        w.setWeightDate(day.getYyyyMMddDate());
        w.setTimestamp(day.getUnixTimestamp());
        w.save();
    }

    static void walked(int daysAgo) {
        Date day = new Date().addDay(-daysAgo);
        Sport s = new Sport();
        s.setSportDate(day.getYyyyMMddDate());
        s.setTimestamp(day.getUnixTimestamp());
        s.save();
    }

    /** Runs the reminder as the alarm would; returns the text posted under id, or null. */
    static String remind(int id) {
        // The explicit intent names ViscosityReceiver, so this does not depend on the alarm's own
        // PendingIntent.
        app().sendBroadcast(new Intent(app(), ViscosityReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = notices().getNotification(id);
        return n == null ? null : shadowOf(n).getContentText().toString();
    }

    @Test
    public void theAppSchedulesADailyAlarmAt20_thatRunsTheReminder() throws Exception {
        // AppContext registers this alarm when the application starts, so it exists before any
        // sign-in.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // Parsing only the day text gives today's midnight, and hour 20 then makes it 20:00 in
        // milliseconds.
        Date at = Date.valueOf(new Date().getYyyyMMddDate());
        at.setHour(20);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at.getTimestamp(), alarm.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        signedInUser("提醒");
        weighed(70f, 6);
        walked(6);
        // Firing the stored PendingIntent shows that the scheduled alarm reaches the reminder.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Both records are 6 days old, which yields msg1_1.
        assertEquals(app().getString(R.string.notification_msg1_1), shadowOf(notices().getNotification(0)).getContentText().toString());
    }

    @Test
    public void remindersByDaysSinceTheLastRecords_theLastLogin_andTheWeightLostSinceTheFirst() {
        // The receiver reuses one builder, whose build() gives the same Notification, which Robolectric
        // keeps as posted: so each case below leaves at most one reminder of the last kind posted.
        weighed(72f, 20);
        weighed(71f, 6);
        // Checked before sign-in: the weights exist, but nothing is posted.
        assertNull("no user signed in: no reminder", remind(0));

        signedInUser("黏度");
        assertEquals(app().getString(R.string.notification_msg1_2), remind(0)); // only weights, the last 6 days ago
        // 72 - 71 = 1 kg lost since the first weight.
        assertNull("1 kg lost: too little", remind(2));
        AppConfig.setLogged(new Date().addDay(-6));
        assertEquals(app().getString(R.string.notification_msg2_1), remind(1));
        // Reset to today so the login reminder does not interfere with the cases below.
        AppConfig.setLogged(new Date());

        weighed(65.5f, 5);
        // The last weight is now 5 days old, and the reminder needs more than 5.
        assertNull("5 days are not more than 5", remind(0));
        // 72 - 65.5 = 6.5 kg below the first weight.
        assertEquals(app().getString(R.string.notification_msg3_3), remind(2)); // 6.5 kg below the first weight
        walked(6);
        assertNull("a walk 6 days ago, a weight 5 days ago: not both", remind(0));
    }
}
