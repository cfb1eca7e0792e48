/*
 * Checks MainActivity's weight tab: the latest figures and their change since the previous
 * weighing, the guide shown when there is no data, the dialog for each scale reading, the
 * goal-reached screen, and the day/week/month/season chart. Each test signs a user in through user
 * or home, stores Weight rows built with weight and today, and only then starts the activity, so
 * the first load sees them. read sends the broadcast the app listens for and returns the resulting
 * dialog, and press confirms or dismisses it. Both idle the main looper so that handlers have run
 * before anything is asserted.
 */
package com.belsatec.weight.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.ui.common.CommonWebviewActivity;
import com.belsatec.weight.ui.main.task.WeightLowerGoalActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The weight tab: B1 figures, B2 messages (scale broadcasts), B3 chart, B8 goal reached, B9 guide. */
@RunWith(AppTestRunner.class)
public class WeightTabJobsTest {

    /** A signed-in user whose history is already downloaded, with Bluetooth on. */
    public static void user(String nickname) {
        TestSupport.signedInUser(nickname);
        // A non-null download stamp skips the first-start download, so the tests see only the rows
        // they store.
        AppConfig.setDownloaded(new Date());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Such a user with these weights stored; then the home screen (weight tab). */
    public static MainActivity home(String nickname, Weight... stored) {
        user(nickname);
        // Rows are saved before the activity is built, so its first load shows them.
        for (Weight w : stored)
            w.save();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A stored, uploaded weight measured at the given time (BMI for 170 cm). */
    public static Weight weight(float kg, float fat, Date at) {
        Weight w = new Weight();
        w.setWeight(kg);
        w.setBodyFat(fat);
        // 2.89 is 1.7 squared; for example, 70.3 kg gives a BMI of 24.3.
        w.setBmi(kg / 2.89f);
        w.setTimestamp(at.getUnixTimestamp());
        w.setWeightDate(at.getYyyyMMddDate());
        // These rows are marked as uploaded so they never count as pending uploads, which read
        // waits to drain.
        w.setUploaded(1);
        return w;
    }

    /**
     * Starts from today's date string, sets only the hour and minute, and lets callers shift the
     * day with addDay.
     */
    public static Date today(int hour, int minute) {
        Date d = Date.valueOf(new Date().getYyyyMMddDate());
        d.setHour(hour);
        d.setMinute(minute);
        return d;
    }

    /** What TimeService broadcasts for a weight frame of kg (fat 21.3 %, ...). */
    static AlertDialog read(MainActivity main, float kg) {
        // One step on the scale after another: the last reading is uploaded (which re-stamps it
        // with the time in seconds) and a second has passed.
        TestSupport.waitFor("uploads", () -> AppData.Db.getNeedUploadWeightList().isEmpty());
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test.
            throw new AssertionError(e);
        }
        // The weight enters the frame as kg times ten, rounded, in four hex digits: 68 kg becomes
        // 680, written as 02a8. The rest of the frame is fixed.
        main.sendBroadcast(new Intent("ACTION_READ_DATA")
                .putExtra("readMessage", String.format("cf000000%04x00d51d01f5080226" + "0672", Math.round(kg * 10))));
        // This runs the receiver and the dialog creation queued on the main looper before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns whichever dialog is newest, which may be an earlier one that is still open.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button (its click runs on the main looper). */
    public static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling lets the click handler finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(MainActivity main, int id) {
        // The id must name a TextView, or the cast throws.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void tabShowsLatestFiguresAndChangeSincePreviousWeighIn() {
        // Yesterday's weighing is 71.0/25.0 and today's is 70.3/25.5, so 70.3 is the latest.
        MainActivity main = home("体重", weight(71.0f, 25.0f, today(7, 0).addDay(-1)), weight(70.3f, 25.5f, today(0, 0)));
        assertEquals("70.3", text(main, R.id.weight));
        // 70.3 / 2.89 = 24.33, shown to one decimal; vfat shows the body fat, 25.5.
        assertEquals("24.3", text(main, R.id.bmi));
        assertEquals("25.5", text(main, R.id.vfat));
        // 71.0 − 70.3 = 0.7 with a down icon, and 25.5 − 25.0 = 0.5 with an up icon; the gaps are
        // shown unsigned, with the icon giving the direction.
        assertEquals("0.7", text(main, R.id.weight_gap));
        assertEquals("0.5", text(main, R.id.vfat_gap));
        TextView gap = main.findViewById(R.id.weight_gap), fatGap = main.findViewById(R.id.vfat_gap);
        assertEquals(R.drawable.icn_weight_down, shadowOf(gap.getCompoundDrawables()[1]).getCreatedFromResId());
        assertEquals(R.drawable.icn_weight_up, shadowOf(fatGap.getCompoundDrawables()[1]).getCreatedFromResId());
        assertEquals("尚未设置目标体重", text(main, R.id.goal_weight));
        assertEquals(View.GONE, main.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void withoutDataTheGuideButtonOpensTheGuideOnce() {
        MainActivity main = home("新人");
        // With no weights stored, the description button only shows a toast.
        main.findViewById(R.id.ll_desc).performClick();
        assertEquals("暂无体重数据，请先称重！", TestSupport.lastToast());
        View noData = main.findViewById(R.id.no_data);
        assertEquals(View.VISIBLE, noData.getVisibility());
        // Opening the guide hides the no-data button, and that choice outlasts the activity, as
        // the second MainActivity shows.
        noData.performClick();
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(CommonWebviewActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(AppData.URLs.URL_API + "/app/guide.imybest", guide.getSerializableExtra("extra_obj1"));
        assertEquals(View.GONE, noData.getVisibility());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void readingMessageFollowsTheSizeOfChangeAndOnlyOkStoresIt() {
        MainActivity main = home("称重", weight(70f, 20f, today(7, 0).addDay(-1)));
        // Each row holds a reading in kg, the expected message, and the change the message is
        // formatted with. Against the stored 70 kg, a change of 5 gets the plain message and a
        // change of 6 gets the big one.
        Object[][] cases = {{64f, R.string.msg_hw_weight_big_minus, 6f}, {65f, R.string.msg_hw_weight_minus, 5f},
                {70f, R.string.msg_hw_weight_no_change, 0f}, {75f, R.string.msg_hw_weight_plus, 5f},
                {76f, R.string.msg_hw_weight_big_plus, 6f}};
        for (Object[] c : cases) {
            AlertDialog d = read(main, (Float) c[0]);
            assertEquals(main.getString((Integer) c[1], c[2]), shadowOf(d).getMessage().toString());
            // The negative button dismisses without storing, so one row is left after the loop.
            press(d, DialogInterface.BUTTON_NEGATIVE);
        }
        assertEquals(1, new Select().from(Weight.class).count());

        AlertDialog open = read(main, 68f);
        assertSame(open, read(main, 60f)); // a reading while one awaits confirmation is dropped
        // Confirming stores 68 as the newest row for the current user, and the tab shows the 2.0
        // drop from 70.
        press(open, DialogInterface.BUTTON_POSITIVE);
        assertEquals(68f, AppData.Db.getWeight(0).getWeight(), 0.01f);
        assertEquals(AppConfig.getCurrentUser().getUserId(), AppData.Db.getWeight(0).getUserId());
        assertEquals("68.0", text(main, R.id.weight));
        assertEquals("2.0", text(main, R.id.weight_gap));
    }

    @Test
    public void reachingTheGoalOpensTheGoalScreenOncePerTask() {
        MainActivity main = home("目标", weight(70f, 20f, today(7, 0).addDay(-1)));
        AtomicReference<Object> goal = new AtomicReference<>();
        // Sets a goal of 65 kg on the server; the callback fills goal when the server answers.
        AppData.put_goal(65, 2, TestSupport.callback(goal));
        TestSupport.waitFor("goal", () -> goal.get() != null);
        // Clears any activity started while the goal was being set, so later checks see only
        // launches caused by readings.
        shadowOf(main).getNextStartedActivity();

        // 66 is still above the 65 goal, so nothing opens.
        press(read(main, 66f), DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(main).getNextStartedActivity());
        // 64.5 reaches the goal, and the screen receives 5.5, which is the 70 kg start minus 64.5.
        press(read(main, 64.5f), DialogInterface.BUTTON_POSITIVE);
        Intent reached = shadowOf(main).getNextStartedActivity();
        assertEquals(WeightLowerGoalActivity.class.getName(), reached.getComponent().getClassName());
        assertEquals(5.5f, (Float) reached.getSerializableExtra("extra_obj1"), 0.01f);
        // A further reading under the goal opens nothing, because the screen opens only once per
        // task.
        press(read(main, 64f), DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(main).getNextStartedActivity());

        WeightLowerGoalActivity screen = Robolectric.buildActivity(WeightLowerGoalActivity.class, reached).setup().get();
        String said = screen.getString(R.string.weight_lower_goal, 5.5f);
        TextView typed = screen.findViewById(R.id.tv_weight_lower_goal_bg);
        // The message is typed out over time, so the test waits until it is complete.
        TestSupport.waitFor("typewriter", () -> typed.getText().toString().equals(said));
        screen.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Sharing goes through a chooser that wraps the send intent carrying the text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("我正在使用#十二篮体重管理#减肥呢，大家都要加油哦！", send.getStringExtra(Intent.EXTRA_TEXT));
        screen.findViewById(R.id.tv_ok).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void chartShowsDayWeekMonthSeasonAndRefusesTheFuture() {
        // Two weighings are made today, at 08:30 and 09:30, and a third nine days after the start
        // of the month four months back.
        MainActivity main = home("图表", weight(70f, 20f, today(8, 30)), weight(72f, 22f, today(9, 30)),
                weight(66f, 18f, Date.valueOf(new Date().getYyyyMMDate()).addMonth(-4).addDay(9)));
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("Weight");
        // The chart series is read from the fragment's field by reflection; the day view has one
        // slot per hour.
        List<Float> weights = ReflectionHelpers.getField(tab, "datas_weight");
        assertEquals(24, weights.size());
        // 08:30 falls in slot 8 and 09:30 in slot 9; a sum of 142 shows that no other slot holds a
        // value.
        assertEquals(70f, weights.get(8), 0.01f);
        assertEquals(72f, weights.get(9), 0.01f);
        assertEquals(142f, sum(weights), 0.01f);
        TextView label = main.findViewById(R.id.date);
        String day = label.getText().toString();
        // Stepping past today is refused with a toast, and the date label stays as it was.
        main.findViewById(R.id.next).performClick();
        assertEquals("不能选择今天以后的日期", TestSupport.lastToast());
        assertEquals(day, label.getText().toString());
        main.findViewById(R.id.prev).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Yesterday has no weighings, so every slot is zero.
        assertEquals(0f, sum(ReflectionHelpers.getField(tab, "datas_weight")), 0.01f);

        main.findViewById(R.id.week).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        weights = ReflectionHelpers.getField(tab, "datas_weight");
        // There are seven day slots with today last, at index 6; the sum of 72 shows the other
        // days are empty.
        assertEquals(7, weights.size());
        assertEquals(72f, weights.get(6), 0.01f); // the latest of the day
        assertEquals(72f, sum(weights), 0.01f);

        main.findViewById(R.id.month).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The month view still holds only today's 72, because the older weighing lies months
        // outside it.
        assertEquals(72f, sum(ReflectionHelpers.getField(tab, "datas_weight")), 0.01f);

        main.findViewById(R.id.season).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The season view has three month slots with the current month last. Its 71 and 21 are the
        // means of today's 70 and 72 and of 20 and 22, unlike the week view, which takes the
        // latest.
        assertEquals(Arrays.asList(0f, 0f, 71f), ReflectionHelpers.getField(tab, "datas_weight"));
        assertEquals(Arrays.asList(0f, 0f, 21f), ReflectionHelpers.getField(tab, "datas_fat"));
        // Stepping back three months puts the weighing from four months back in the middle slot.
        main.findViewById(R.id.prev).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(0f, 66f, 0f), ReflectionHelpers.getField(tab, "datas_weight"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void chartBarsKeepAnEighthOfTheirSlotOnADenseScreen() {
        MainActivity main = home("密屏", weight(70f, 20f, today(8, 30)));
        View chart = main.findViewById(R.id.chart);
        // Drawing onto a bitmap makes the chart compute its bars and fill mWeightBarRect.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        float slot = (chart.getWidth() - 60 * main.getResources().getDisplayMetrics().density) / 24; // 30dp each side, 24 hours
        RectF bar = ReflectionHelpers.getField(chart, "mWeightBarRect"); // the last bar drawn
        // At xhdpi the density is 2, so the margins take 120 px before the width is split into 24
        // slots, and the bar is one eighth of a slot.
        assertEquals(slot / 8, bar.width(), 0.01f);
    }

    static float sum(List<Float> values) {
        // Adds up a series, used to show that only the expected slots carry values.
        float s = 0;
        for (float v : values)
            s += v;
        return s;
    }
}
