/*
 * Tests of the home screen's sport tab, with TestBand shadowing the band so that each test scripts
 * the bytes the band replies and reads back what the app wrote. taskStarted and sport seed the
 * server and the database. sportTab opens the tab and waits for the start-up user refresh, and
 * backToSportTab leaves and re-enters the tab so its view is rebuilt from current data. The tests
 * then check goals, hourly and daily chart bars, record lists, the daily goal list, sync errors,
 * and a full band sync with storage, slot conversion and upload. The controller is kept in a field
 * so that close can take the screen off the EventBus.
 */
package com.belsatec.weight.ui.main;

import static com.belsatec.weight.TestSupport.text;
import static com.belsatec.weight.TestBand.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestBand;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.LocalSport;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.Sport;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.model.result.User;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import me.wellevex.androidcharts.SportBarChart;

import me.wellevex.shadow.Constants;
import me.wellevex.shadow.Shadow;
import me.wellevex.shadow.model.DayPedoMeter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Sport tab (spec/jobs.md C1-C5, M3, M4, N3, N11): the band is TestBand, answering with the bytes given here. */
@RunWith(AppTestRunner.class)
@Config(shadows = TestBand.class)
public class SportTabJobsTest {

    /**
     * One day in milliseconds, used to shift the server clock.
     */
    private static final long DAY = 86400000L;
    private ActivityController<MainActivity> main;

    @Before
    public void newBand() {
        // Every test begins from TestBand.reset, before any band is scripted.
        TestBand.reset();
    }

    @After
    public void close() {
        // a live screen stays on the (static) EventBus and would answer later tests' events
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /** Home on the sport tab, once the start-up user refresh is back (so its download cannot overlap a sync). */
    private MainActivity sportTab() {
        User user = AppConfig.getCurrentUser();
        // -1 is a marker: the wait below ends once the start-up refresh has written any other sync
        // time.
        user.setLastSyncAt(-1);
        AppConfig.setCurrentUser(user);
        main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        // This local main is the activity, and it hides the controller field.
        MainActivity main = this.main.get();
        main.findViewById(R.id.tab_sport).performClick();
        TestSupport.waitFor("user refresh", () -> AppConfig.getCurrentUser().getLastSyncAt() != -1);
        return main;
    }

    private static String alertText() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static String dialogText() {
        // The cast assumes the latest dialog is a ProgressDialog, as it is during a sync.
        return String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    /** A weight-loss task (keep-weight plan) that the server started daysAgo days ago. */
    static void taskStarted(int daysAgo) {
        // A stored weight of 70 comes first. keep_goal is then sent while the server clock is
        // moved back daysAgo days, so the task's start is dated then.
        Weight weight = new Weight();
        weight.setWeight(70);
        weight.setTimestamp(new Date().getUnixTimestamp());
        AppData.Db.addWeight(weight);
        StandInServer.shared().advanceClock(-daysAgo * DAY);
        try {
            AtomicReference<Object> done = new AtomicReference<>();
            AppData.keep_goal(TestSupport.callback(done));
            TestSupport.waitFor("task", () -> done.get() != null);
        } finally {
            StandInServer.shared().advanceClock(daysAgo * DAY);
        }
    }

    /** A stored Sport row of daysAgo, synced syncedDaysAgo, with five-minute slots given as slot, steps, slot, steps... */
    static void sport(int daysAgo, int syncedDaysAgo, int steps, int... slotSteps) {
        // The 288 slots are the five-minute steps of a day, 24 × 12. For example, sport(0, 0, 650,
        // 97, 300) puts 300 steps in slot 97, which is 08:05.
        String[] slots = new String[288];
        Arrays.fill(slots, "0");
        for (int i = 0; i < slotSteps.length; i += 2) {
            slots[slotSteps[i]] = String.valueOf(slotSteps[i + 1]);
        }
        Sport s = new Sport();
        s.setSportDate(new Date().addDay(-daysAgo).getYyyyMMddDate());
        s.setStepCount(steps);
        // Calories are steps / 20, so 650 gives 32.5. The same slot string serves for steps,
        // calories and distance.
        s.setCalorieCount(steps / 20f);
        s.setStepDetail(String.join(",", slots));
        s.setCalorieDetail(String.join(",", slots));
        s.setDistanceDetail(String.join(",", slots));
        // The timestamp is the sync day, which can differ from the sport day. The row is marked as
        // already uploaded.
        s.setTimestamp(new Date().addDay(-syncedDaysAgo).getUnixTimestamp());
        s.setUploaded(1);
        s.save();
    }

    /** Leaves the sport tab and comes back (its view is made again); the text of a view there. */
    private static String backToSportTab(MainActivity main, int id) {
        // Switching tabs rebuilds the sport view, and idling lets it load before the text is read.
        main.findViewById(R.id.tab_weight).performClick();
        main.findViewById(R.id.tab_sport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text(main.getWindow().getDecorView(), id);
    }

    @Test
    public void todaysStepsAgainstTheGoalOf8000InTheFirstWeekThen10000() {
        TestSupport.signedInUser("goal");
        MainActivity main = sportTab();
        // With no task on the server there is no step goal.
        assertEquals("未设置目标", text(main.getWindow().getDecorView(), R.id.goal_step));
        taskStarted(0);
        assertEquals("8000", backToSportTab(main, R.id.goal_step));
        // With a task started 8 days ago the goal is 10000, past the 8000 of the first week.
        taskStarted(8);
        DayPedoMeter day = new DayPedoMeter();
        day.setLength(12);
        day.setSteps(9999);
        day.setCalorie(420.5f);
        // The day record of 9999 steps and 420.5 kcal shows as today's steps and calories. At
        // 10000 steps the goal is met, and the goal text becomes the completion message.
        AppData.Db.addDaySport(day);
        assertEquals("10000", backToSportTab(main, R.id.goal_step));
        assertEquals("9999", text(main.getWindow().getDecorView(), R.id.step));
        assertEquals("约消耗 420.5 千卡", text(main.getWindow().getDecorView(), R.id.calorie));
        day.setSteps(10000);
        AppData.Db.addDaySport(day);
        assertEquals(main.getString(R.string.hsi_goal_complete), backToSportTab(main, R.id.goal_step));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void chartShowsStepsByHourAndByDayAndStopsAtToday() {
        TestSupport.signedInUser("chart");
        // Today's slots 97, 98 and 100 fall in hour 8 (slots 96 to 107), giving 300 + 200 + 100 =
        // 600. Slot 150 is in hour 12 (slots 144 to 155), giving 50.
        sport(0, 0, 650, 97, 300, 98, 200, 100, 100, 150, 50);
        sport(1, 0, 6000);
        sport(3, 3, 4000);
        MainActivity main = sportTab();
        SportBarChart chart = (SportBarChart) main.findViewById(R.id.chart);
        // day: 24 bars of 12 five-minute slots each
        List<Float> steps = (List<Float>) ReflectionHelpers.getField(chart, "datas_step");
        assertEquals(24, steps.size());
        assertEquals(600f, steps.get(8), 0);
        assertEquals(50f, steps.get(12), 0);
        // week: one bar per day, the last seven days
        main.findViewById(R.id.week).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        steps = (List<Float>) ReflectionHelpers.getField(chart, "datas_step");
        // The seven days run from six days ago to today: 4000 three days ago, 6000 yesterday, 650
        // today, and 0 for the rest.
        assertEquals(Arrays.asList(0f, 0f, 0f, 4000f, 0f, 6000f, 650f), steps);
        // Stepping past today to a later period is refused with a toast.
        main.findViewById(R.id.next).performClick();
        assertEquals("不能选择今天以后的日期", TestSupport.lastToast());
    }

    @Test
    public void recordsOfTheLast100DaysWithTheGoal() {
        TestSupport.signedInUser("records");
        taskStarted(0);
        sport(0, 0, 650);
        sport(3, 3, 4000);
        sport(1, 0, 6000);      // synced on another day than its own: not a record
        sport(120, 120, 7000);  // older than 100 days
        MainActivity main = sportTab();
        main.findViewById(R.id.ll_step).performClick();
        Activity records = TestSupport.startNext();
        // The records screen shows the task's goal, 8000 for a task started today.
        assertEquals("8000", text(records.getWindow().getDecorView(), R.id.task_steps));
        ListView list = (ListView) records.findViewById(R.id.lv_daily_sport);
        // Only today and three days ago are listed: yesterday's row was synced on another day, and
        // the 120-day-old row is out of range.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("今天", text(first, R.id.tv_daily_weight_listitem_day));
        assertEquals("650", text(first, R.id.step));
        View second = list.getAdapter().getView(1, null, list);
        // Days other than today show the day of the month in two digits, e.g. "05日".
        assertEquals(String.format("%02d日", new Date().addDay(-3).getDay()), text(second, R.id.tv_daily_weight_listitem_day));
        assertEquals("4000", text(second, R.id.step));
    }

    @Test
    public void dailyGoalListFromTheTaskStartNewestFirst() {
        TestSupport.signedInUser("daily goal");
        taskStarted(8);
        sport(0, 0, 650);
        MainActivity main = sportTab();
        main.findViewById(R.id.rl_goal).performClick();
        Activity goals = TestSupport.startNext();
        PullToRefreshListView list = (PullToRefreshListView) goals.findViewById(R.id.listview);
        ListAdapter rows = list.getRefreshableView().getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list.getRefreshableView());
            // Only rows that carry a goal_step are counted; other rows in the list are skipped.
            if (row.findViewById(R.id.goal_step) != null) {
                lines.add(text(row, R.id.date_time) + " " + text(row, R.id.goal_step));
            }
        }
        // A task started 8 days ago gives 9 days, today included, listed newest first.
        assertEquals(9, lines.size());
        assertEquals("今天 目标10000步", lines.get(0));
        assertTrue(lines.get(1).endsWith("目标10000步"));
        // Row i is i days ago, so it is 8 − i days after the start. Rows 0 and 1 (days 8 and 7)
        // get 10000, while rows 2 to 8 (days 6 to 0) still get 8000.
        assertTrue(lines.get(2).endsWith("目标8000步"));
        assertTrue(lines.get(8).endsWith("目标8000步"));
    }

    @Test
    public void syncAsksForBluetoothAndTellsWhenNoBandIsFoundOrAReadFails() {
        TestSupport.signedInUser("sync errors");
        BluetoothDevice band = TestBand.band("C0:FF:EE:00:00:06", "Shado-6666");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = sportTab();
        main.findViewById(R.id.btn_sync).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Other requests for results may come first, so the loop skips ahead to the one with
        // request code 255.
        while (request.requestCode != 255) {
            request = shadowOf(main).getNextStartedActivityForResult();
        }
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Refusing gives the Bluetooth warning toast; accepting with the adapter on asks the user
        // to tap sync again.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.msg_hw_bluetooth_warning), TestSupport.lastToast());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("蓝牙已开启，请点击同步！", TestSupport.lastToast());

        // no band seen within the 20 s scan
        main.findViewById(R.id.btn_sync).performClick();
        // Idling 21 seconds lets the 20-second scan end without finding a band and show the
        // not-found alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("搜索不到手环。搜索过程,请点亮手环。", alertText());

        // a bound, configured band whose day record cannot be read
        AppConfig.setShadowDevice(new Shadow.Device(band));
        // With a stored device and a synchronized configuration, an empty reply for the daily
        // characteristic makes the read fail once the band is seen.
        AppConfig.setConfigurationSynchronized(true);
        TestBand.reply(Constants.BAND_CHARACTERISTIC_DAILY, new byte[0]);
        main.findViewById(R.id.btn_sync).performClick();
        TestBand.advertise(band);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("同步出现错误，请重试。可以重新打开蓝牙或重新打开应用，再尝试。", alertText());
    }

    @Test
    public void homeClosedRightAfterOpeningTheTabLeavesNoChartLoadToRun() {
        TestSupport.signedInUser("closed");
        main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        main.get().findViewById(R.id.tab_sport).performClick();
        // The pending fragment transaction runs so the tab exists, and then the screen is
        // destroyed before its chart data loads. Idling afterwards must run no leftover load, and
        // the test passes if nothing throws.
        main.get().getSupportFragmentManager().executePendingTransactions();   // the tab, its chart data not loaded yet
        main.pause().stop().destroy();
        main = null;
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A five-minute record of the band (day and month zero-based, year after 2000), or its end mark. */
    private static byte[] fiveMinutes(Date day, int hour, int minute, int steps) {
        // The end mark is a fixed record. A real record also carries steps / 2 and steps / 5, e.g.
        // 150 and 60 for 300 steps.
        return day == null ? bytes(1, 0, 4, -1, 1, 255, 1, 0, 4, 0, 1, 0) : bytes(1, 0, 1, minute, 1, hour,
                1, day.getDay() - 1, 1, day.getMonth() - 1, 1, day.getYear() - 2000, 1, 0, 2, steps, 2, steps / 2, 1, steps / 5);
    }

    private static byte[] clock(Date t) {
        // The fields are the year minus 2000, the zero-based month and day, then the hour, minute
        // and second.
        return bytes(1, t.getYear() - 2000, 1, t.getMonth() - 1, 1, t.getDay() - 1, 1, t.getHour(), 1, t.getMinute(), 1, t.getSecond());
    }

    @Test
    public void syncReadsTheBandStoresConvertsAndUploads() throws InterruptedException {
        TestSupport.signedInUser("band sync");
        BluetoothDevice band = TestBand.band("C0:FF:EE:00:00:01", "Shado-2580");
        AppConfig.setShadowDevice(new Shadow.Device(band));
        Date today = new Date();
        Date yesterday = new Date().addDay(-1);
        // yesterday's day record (the band dates it by the day after), today's running total; five-minute records
        // (08:12 is kept as 08:10), the end mark; the band clock five minutes slow
        TestBand.reply(Constants.BAND_CHARACTERISTIC_DAILY, bytes(1, 0, 1, today.getDay() - 1, 1, today.getMonth() - 1,
                1, today.getYear() - 2000, 4, 6000, 4, 45000, 4, 2500), bytes(4, 1234, 4, 9000, 4, 560));
        TestBand.reply(Constants.BAND_CHARACTERISTIC_SPORT, fiveMinutes(yesterday, 23, 55, 150), fiveMinutes(today, 8, 5, 300),
                fiveMinutes(today, 8, 12, 200), fiveMinutes(null, 0, 0, 0));
        // The band clock is 300 seconds behind, so the sync writes the date once and reports the
        // correction.
        TestBand.reply(Constants.BAND_CHARACTERISTIC_DATE, clock(new Date(today.getUnixTimestamp() - 300, true)));

        MainActivity main = sportTab();
        main.findViewById(R.id.btn_sync).performClick();
        assertEquals("开始搜索手环，请保持手环点亮状态。", dialogText());
        TestBand.advertise(band);
        // Waits until yesterday's and today's rows are both uploaded.
        TestSupport.waitFor("upload", () -> new Select().from(Sport.class).where("_uploaded=?", 1).count() == 2);

        // personal data (height 170, no weight yet: 100, sex 1, age, goal 10000) written; clock corrected
        assertEquals(String.format("[AA6401%02X1027]", AppConfig.getCurrentUser().getAge()),
                TestBand.written(Constants.BAND_CHARACTERISTIC_USER).toString());
        assertEquals(1, TestBand.written(Constants.BAND_CHARACTERISTIC_DATE).size());
        assertEquals("重新校正手环时间", dialogText());
        assertEquals("1234", ((TextView) main.findViewById(R.id.step)).getText().toString());
        // N3: per-day rows of 288 slots, totals = max(day record, slot sum), uploaded with the server's ids
        assertEquals(0, new Select().from(LocalSport.class).where("_converted=?", 0).count());
        Sport t = AppData.Db.getSport(today.getYyyyMMddDate());
        // 08:05 is slot 8 × 12 + 1 = 97, and 08:12 falls into 08:10, which is slot 98.
        assertEquals("300,200", String.join(",", Arrays.copyOfRange(t.getStepDetail().split(","), 97, 99)));
        assertEquals(288, t.getStepDetail().split(",").length);
        // Today's total is max(1234, 300 + 200) = 1234.
        assertEquals(1234, t.getStepCount());
        Sport y = AppData.Db.getSport(yesterday.getYyyyMMddDate());
        // 23:55 is slot 23 × 12 + 11 = 287, and yesterday's total is max(6000, 150) = 6000.
        assertEquals("150", y.getStepDetail().split(",")[287]);
        assertEquals(6000, y.getStepCount());
        assertTrue(y.getId() > 0 && t.getId() > 0 && y.getId() != t.getId());

        // a moment later (a day's rows are told apart by their second), still connected: read at once, no second
        // personal-data write, a right clock left alone; today's row corrected from the day record, same server id
        Thread.sleep(1100);
        TestBand.reply(Constants.BAND_CHARACTERISTIC_DAILY, bytes(4, 1500, 4, 11000, 4, 700));
        TestBand.reply(Constants.BAND_CHARACTERISTIC_SPORT, fiveMinutes(null, 0, 0, 0));
        TestBand.reply(Constants.BAND_CHARACTERISTIC_DATE, clock(new Date()));
        main.findViewById(R.id.btn_sync).performClick();
        // Because the band is still connected, the second sync reads at once instead of searching.
        assertEquals("开始读取数据", dialogText());
        TestSupport.waitFor("second upload", () -> AppData.Db.getSport(today.getYyyyMMddDate()).getStepCount() == 1500
                && AppData.Db.getSport(today.getYyyyMMddDate()).getUploaded() == 1);
        assertEquals("1500", ((TextView) main.findViewById(R.id.step)).getText().toString());
        assertEquals(1, TestBand.written(Constants.BAND_CHARACTERISTIC_USER).size());
        assertEquals(1, TestBand.written(Constants.BAND_CHARACTERISTIC_DATE).size());
        // The corrected row keeps the server id it got on the first upload.
        assertEquals(t.getId(), AppData.Db.getSport(today.getYyyyMMddDate()).getId());
        // nothing left to upload: the upload still answers
        assertTrue(TestSupport.<Result<?>>call(cb -> AppData.upload_sports(cb)).isSuccess());
    }
}
