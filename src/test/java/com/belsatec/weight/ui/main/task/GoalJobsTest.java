/*
 * Drives the Goal tab of MainActivity through Robolectric with real clicks and synthetic ruler
 * drags, then checks two things: which child page the Goal fragment's tab host shows, and the
 * TargetTask the current user holds in AppConfig. Each test signs in a fresh user and stores
 * weights locally with weigh. It may create a plan directly with plan, then moves the shared
 * StandInServer clock with moveClock so a cycle ends. openGoalTab then starts the home screen,
 * waits for the refreshed task and opens the tab. openGoalTab sets mainCtl and main, which tab,
 * page and view read, so it must run before them. moved and weighings carry state between helper
 * calls within one test.
 */
package com.belsatec.weight.ui.main.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Goal;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.model.result.TargetTask;
import com.belsatec.weight.ui.main.MainActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import me.wellevex.widget.LostWeightSpeedRulerView;
import me.wellevex.widget.WeightRulerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * Jobs D1-D9 (spec/jobs.md): plans and tasks through the Goal tab of MainActivity, against the stand-in
 * server, whose clock is moved on to end cycles (and moved back afterwards). The account is 170 cm, male:
 * the rulers span 53..81 kg, too light is <= 53.5 kg.
 */
@RunWith(AppTestRunner.class)
public class GoalJobsTest {

    /**
     * 35 days in milliseconds: 35 × 86,400,000 = 3,024,000,000, which is past the int range, so
     * the long literal is needed. One shift by it is what the tests use to end the running cycle.
     */
    private static final long CYCLE = 35L * 86400000L;

    private ActivityController<MainActivity> mainCtl;
    private MainActivity main;
    /**
     * Total of every moveClock shift in the current test, so tearDown can move the shared server
     * clock back by exactly that much.
     */
    private long moved;
    /**
     * Counter added to each weight's timestamp so that weights stored in one test never share a
     * timestamp and the last one stored is the latest.
     */
    private int weighings;

    @After
    public void tearDown() {
        // JUnit runs this even after a failed test, so the clock is always restored. With no
        // shift, moved is 0 and the call moves nothing.
        StandInServer.shared().advanceClock(-moved);
        // mainCtl is null when no home screen was opened, or when a test has already destroyed it
        // itself, as closingHomeWhileTheMessageAppearsIsNoCrash does. The check avoids a second
        // destroy.
        if (mainCtl != null) mainCtl.pause().stop().destroy();
    }

    // ---- D1 + D2 (start) + D3
    @Test
    public void planStartedAfterPreparationBecomesTodaysTask() {
        TestSupport.signedInUser("goal-prep");
        weigh(80f);
        openGoalTab(null);
        // With no plan and no preparation, the side menu's task line shows the no-plan text and
        // the Goal tab opens on the plan page.
        assertEquals("未设置目标计划", text(main.findViewById(R.id.task_desc)));
        assertEquals("GoalSetPlan", tab());
        WeightRulerView ruler = (WeightRulerView) view(R.id.ruler);
        // getScrollXByKg gives the scroll offset of the 74 kg mark; drag scrolls there and the
        // ruler snaps to that mark.
        drag(ruler, ruler.getScrollXByKg(74));
        assertEquals(74, ruler.getmRulerWeight());
        LostWeightSpeedRulerView speed = (LostWeightSpeedRulerView) view(R.id.speed_ruler);
        drag(speed, speed.getWidth() * 4 / 5);                                   // speed 2 at 0, each step 2/5 of the width
        assertEquals(4, speed.getmSpeed());
        view(R.id.accept).performClick();

        // The preparation screen is built from the intent the plan page started, so any extras
        // that page put in reach it.
        ActivityController<GoalStartPreparationActivity> prep = next(GoalStartPreparationActivity.class);
        prep.get().findViewById(R.id.btn_start).performClick();
        close(prep);
        // After btn_start on the preparation screen, the plan exists only as a local preparation
        // in AppConfig; no task exists yet.
        Goal stored = AppConfig.getGoalPreparation();
        assertEquals(74, stored.getGoal_weight());
        assertEquals(4, stored.getGoal_length());
        assertNull("nothing is sent before the prepared plan is submitted", task());
        assertEquals("GoalPreparation", tab());
        // Reopening rebuilds the Goal pages, so the choice of page must come from the stored
        // preparation and not from fragments left over.
        reopenGoalTab();
        assertEquals("a stored preparation is shown again", "GoalPreparation", tab());

        view(R.id.btn_start).performClick();
        // Submission is asynchronous, so the test waits until the refreshed user carries a task.
        TestSupport.waitFor("plan submitted", () -> task() != null);
        assertEquals(string(R.string.msg_goal_success), TestSupport.lastToast());
        assertNull(AppConfig.getGoalPreparation());
        assertEquals("GoalDayTask", tab());
        // 80 → 74 kg is 6 kg at 4 kg per cycle, which rounds up to 2 cycles; the task is in cycle
        // 1 with cycleStatus 0.
        assertTask(task(), 2, 0, 1, 2, 74f, 4);
        assertEquals(80f, task().getStartWeight(), 0.01);
    }

    // ---- D2 (skip) + D4
    @Test
    public void planStartedNowShowsServersTaskPage() throws Exception {
        TestSupport.signedInUser("goal-now");
        weigh(80f);
        openGoalTab(null);
        drag(view(R.id.ruler), ((WeightRulerView) view(R.id.ruler)).getScrollXByKg(75));
        view(R.id.accept).performClick();
        ActivityController<GoalStartPreparationActivity> prep = next(GoalStartPreparationActivity.class);
        prep.get().findViewById(R.id.btn_skip).performClick();
        TestSupport.waitFor("plan started", () -> prep.get().isFinishing());
        close(prep);
        assertNull(AppConfig.getGoalPreparation());
        // The speed ruler was never touched here, and the plan comes out at speed 3. 80 → 75 kg is
        // 5 kg, which at 3 kg per cycle gives 2 cycles.
        assertTask(task(), 2, 0, 1, 2, 75f, 3);
        assertEquals("GoalDayTask", tab());

        // The day-task page loads the server's task page in a WebView; the URL carries the user id
        // and the session cookie as authenticationId.
        String url = shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl();
        assertEquals(AppData.URLs.URL_API + "/usertask/index.imybest?userId=" + AppConfig.getCurrentUser().getUserId()
                + "&authenticationId=" + AppConfig.getCookie(), url);
        String page;
        // The shadow WebView only records the URL, so the same URL is fetched directly to check
        // what the server renders for this user and plan.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page, page.contains("goal-now") && page.contains("80.0kg → 75.0kg，每周期3kg") && page.contains("第1/2周期"));
    }

    // ---- D1 checks: no weight, too light, goal not below the current weight
    @Test
    public void planChecksWeightAndGoal() {
        TestSupport.signedInUser("goal-checks");
        // No weight is stored, so the goal label shows the weigh-first message and accepting is
        // refused with the same text.
        openGoalTab(null);
        assertEquals("请先称重再设置目标！", text(view(R.id.tv_goal_weight)));
        assertRefused("请先称重再设置目标！");

        // 53 kg is at or below the 53.5 kg limit, which gives the too-light message.
        weigh(53f);
        reopenGoalTab();
        assertEquals("您的体重过轻，为了个人健康，建议适当增重", text(view(R.id.tv_goal_weight)));
        assertRefused("您的体重过轻，为了个人健康，建议适当增重");

        weigh(80f);
        reopenGoalTab();
        assertTrue(text(view(R.id.tv_goal_weight)), text(view(R.id.tv_goal_weight)).contains("53 ～ 69"));
        // A goal of 80 kg equals the current weight, so it is not below it and is refused.
        drag(view(R.id.ruler), ((WeightRulerView) view(R.id.ruler)).getScrollXByKg(80));
        assertRefused("减肥体重不得高于当前体重");
    }

    // ---- D3 once the weight is gone (deleted after the plan was prepared): refused, the plan kept
    @Test
    public void preparedPlanWithoutAWeightIsRefused() {
        TestSupport.signedInUser("goal-no-weight");
        // The preparation is stored directly while the database holds no weight, as if the weight
        // had been deleted after the plan was prepared.
        AppConfig.setGoalPreparation(new Goal(74, 4, 0L));
        openGoalTab(null);
        assertEquals("GoalPreparation", tab());
        view(R.id.btn_start).performClick();
        assertEquals(string(R.string.msg_goal_fail), TestSupport.lastToast());
        assertNull(task());
        // After the refusal the preparation is still stored, so the user can weigh and start it
        // again.
        assertEquals(74, AppConfig.getGoalPreparation().getGoal_weight());
    }

    // ---- D5 (cycle finished) + D7
    @Test
    public void finishedCycleContinuesWithTheNext() {
        TestSupport.signedInUser("goal-next");
        weigh(80f);
        plan(72, 4);
        moveClock(CYCLE);
        // The home screen first shows the cached task, so the wait holds until the server's
        // cycleStatus 1 (cycle finished) arrives.
        openGoalTab(t -> t.getCycleStatus() == 1);
        assertEquals("GoalJump", tab());
        // After a finished cycle with cycles left, only update and continue are offered; new and
        // keep are gone.
        assertJump(string(R.string.goal_cycle_finished, 1), View.GONE, View.GONE, View.VISIBLE, View.VISIBLE);

        view(R.id.continue_task).performClick();
        ActivityController<ContinueTaskActivity> cont = next(ContinueTaskActivity.class);
        Activity c = cont.get();
        // The continue screen shows the cycle count and the remaining loss: 80.0 − 72.0 = 8.0.
        assertEquals("2", text(c.findViewById(R.id.tv_cycles)));
        assertEquals("80.0", text(c.findViewById(R.id.tv_current_weight)));
        assertEquals("72.0", text(c.findViewById(R.id.tv_goal_weight)));
        assertEquals("8.0", text(c.findViewById(R.id.tv_loss_weight)));
        c.findViewById(R.id.btn_start).performClick();
        TestSupport.waitFor("next cycle", () -> c.isFinishing());
        close(cont);
        assertEquals(string(R.string.msg_goal_success), TestSupport.lastToast());
        // Continuing moves the task to cycle 2 of 2 with the same goal and speed.
        assertTask(task(), 2, 0, 2, 2, 72f, 4);
        assertEquals("GoalDayTask", tab());
    }

    // ---- D5 (cycle finished) + D6 + D9 after the change
    @Test
    public void finishedCycleAdjustsThePlan() {
        TestSupport.signedInUser("goal-adjust");
        weigh(80f);
        plan(72, 4);
        moveClock(CYCLE);
        openGoalTab(t -> t.getCycleStatus() == 1);
        view(R.id.update_task).performClick();
        TestSupport.waitFor("update page", () -> "GoalUpdatePlan".equals(tab()));
        WeightRulerView ruler = (WeightRulerView) view(R.id.ruler);
        LostWeightSpeedRulerView speed = (LostWeightSpeedRulerView) view(R.id.speed_ruler);
        assertEquals("rulers start at the plan", 72, ruler.getmRulerWeight());
        assertEquals(4, speed.getmSpeed());

        // A newer weight is stored while the update page is open; the adjusted task starts from it
        // (79 kg), not from the plan's 80 kg.
        weigh(79f);
        drag(ruler, ruler.getScrollXByKg(76));
        // Scroll offset 0 is the speed ruler's start, which gives speed 2. 79 → 76 kg is 3 kg at 2
        // kg per cycle, so 2 cycles, starting again at cycle 1.
        drag(speed, 0);
        view(R.id.accept).performClick();
        // A task already exists, so the test waits for the new goal weight instead of for any
        // task.
        TestSupport.waitFor("plan adjusted", () -> task().getGoalWeight() == 76f);
        assertEquals(string(R.string.msg_goal_success), TestSupport.lastToast());
        assertTask(task(), 2, 0, 1, 2, 76f, 2);
        assertEquals("adjusted from the latest weight", 79f, task().getStartWeight(), 0.01);
        assertEquals("GoalDayTask", tab());
        assertEquals("76kg/2周期", text(main.findViewById(R.id.task_desc)));
    }

    // ---- D5 (failed) + D1 with a task: the new plan is sent at once
    @Test
    public void failedPlanStartsANewOneAtOnce() {
        TestSupport.signedInUser("goal-failed");
        weigh(80f);
        plan(77, 4);
        moveClock(CYCLE);
        // The goal of 77 kg is never reached, so after one cycle the task ends with status 3 and
        // isAchieveTarget false.
        openGoalTab(t -> t.getStatus() == 3);
        assertFalse(task().isAchieveTarget());
        assertEquals("目标计划已结束", text(main.findViewById(R.id.task_desc)));
        assertEquals("GoalJump", tab());
        // A failed plan offers only a new plan: keep is hidden but keeps its space (INVISIBLE),
        // and update and continue are gone.
        assertJump(string(R.string.goal_lose), View.VISIBLE, View.INVISIBLE, View.GONE, View.GONE);

        view(R.id.new_task).performClick();
        TestSupport.waitFor("plan page", () -> "GoalSetPlan".equals(tab()));
        drag(view(R.id.ruler), ((WeightRulerView) view(R.id.ruler)).getScrollXByKg(74));
        view(R.id.accept).performClick();
        // With a task already present, accepting sends the plan at once and no preparation screen
        // is started (checked by the next line).
        TestSupport.waitFor("new plan", () -> task().getStatus() == 2);
        assertTrue("no preparation screen", nextIntent(GoalStartPreparationActivity.class) == null);
        // The speed was left untouched again (3); 80 → 74 kg is 6 kg, exactly 2 cycles.
        assertTask(task(), 2, 0, 1, 2, 74f, 3);
        assertEquals("GoalDayTask", tab());
        assertEquals("74kg/2周期", text(main.findViewById(R.id.task_desc)));
    }

    // ---- D5: home closed while the message is still being revealed
    @Test
    public void closingHomeWhileTheMessageAppearsIsNoCrash() throws InterruptedException {
        TestSupport.signedInUser("goal-close");
        weigh(80f);
        plan(77, 4);
        moveClock(CYCLE);
        // Threads are listed before the tab opens, so the thread that GoalJumpFragment starts to
        // reveal its message can be told apart as new.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        openGoalTab(t -> t.getStatus() == 3);
        assertEquals("GoalJump", tab());
        // The reveal thread is the new one with a GoalJumpFragment frame on its stack. It must
        // still be running here, or findFirst().get() throws and the test fails.
        Thread reveal = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().equals(GoalJumpFragment.class.getName()))).findFirst().get();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // An exception in that thread would not reach the test thread, so the handler records it
        // for the assertion below.
        reveal.setUncaughtExceptionHandler((t, e) -> crash.set(e));
        // The home screen is destroyed while the reveal is still running; mainCtl is cleared so
        // tearDown does not destroy it again.
        mainCtl.pause().stop().destroy();
        mainCtl = null;
        // Waiting for the thread to end means any exception it throws has been recorded before the
        // check.
        reveal.join();
        assertNull(crash.get());
    }

    // ---- D5 (achieved, kept) + D8
    @Test
    public void achievedPlanSwitchesToKeepingWeight() {
        TestSupport.signedInUser("goal-keep");
        weigh(80f);
        plan(77, 4);
        // 76.5 kg is below the 77 kg goal. It is stored as not uploaded and then sent with
        // upload_weights, so the server knows it before the cycle ends.
        weigh(76.5f, 0);
        AtomicReference<Object> up = new AtomicReference<>();
        AppData.upload_weights(TestSupport.callback(up));
        TestSupport.waitFor("upload", () -> up.get() != null);
        moveClock(CYCLE);
        openGoalTab(t -> t.getStatus() == 3);
        assertTrue(task().isAchieveTarget());
        assertJump(string(R.string.goal_completed), View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);

        view(R.id.keep_task).performClick();
        TestSupport.waitFor("keep task", () -> task().isKeepTask());
        assertEquals(string(R.string.msg_goal_success), TestSupport.lastToast());
        // The keep task has one cycle, speed 0 and the latest weight, 76.5 kg, as its goal.
        assertTask(task(), 2, 0, 1, 1, 76.5f, 0);
        assertEquals("GoalDayTask", tab());

        // The second shift makes moved twice CYCLE, which tearDown undoes in one step. Pause and
        // resume make the home screen refresh the user.
        moveClock(CYCLE);
        mainCtl.pause().resume();
        TestSupport.waitFor("refresh", () -> task().getStatus() == 3);
        reopenGoalTab();
        assertEquals("GoalJump", tab());
        assertJump(string(R.string.goal_keep), View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
    }

    // ---- D9
    @Test
    public void sideMenuShowsPlanProgress() {
        TestSupport.signedInUser("goal-menu");
        weigh(80f);
        plan(72, 4);
        weigh(76f);
        openGoalTab(null);
        assertEquals("GoalDayTask", tab());
        assertEquals("72kg/2周期", text(main.findViewById(R.id.task_desc)));
        // 76 kg on the way from 80 to 72 is 4 of 8 kg lost, so the progress bar shows 50.
        assertEquals(50, ((ProgressBar) main.findViewById(R.id.task_progress)).getProgress());
    }

    // ---- helpers

    /**
     * A weight as the scale stores it, already uploaded: the Weight tab uploads pending ones and gives them the
     * upload time, which would make two weighed in one test tie as the latest.
     */
    private void weigh(float kg) {
        weigh(kg, 1);
    }

    private void weigh(float kg, int uploaded) {
        Weight w = new Weight();
        w.setUploaded(uploaded);
        w.setWeight(kg);
        // The timestamp starts 600 units of the Date timestamp before now, and the counter pushes
        // each later weight one unit further, keeping the order of storing.
        w.setTimestamp(new Date().getUnixTimestamp() - 600 + ++weighings);
        w.setWeightDate(new Date().getYyyyMMddDate());
        AppData.Db.addWeight(w);
    }

    /**
     * Creates a plan through AppData directly, without the Goal pages, waits for the callback and
     * fails the test if the server did not succeed.
     */
    private void plan(int goal, int speed) {
        AtomicReference<Object> done = new AtomicReference<>();
        AppData.put_goal(goal, speed, TestSupport.callback(done));
        TestSupport.waitFor("plan", () -> done.get() != null);
        assertTrue(String.valueOf(done.get()), ((Result<?>) done.get()).isSuccess());
    }

    private void moveClock(long ms) {
        StandInServer.shared().advanceClock(ms);
        moved += ms;
    }

    /**
     * The task of the signed-in user as last refreshed; null while the user has no plan.
     */
    private static TargetTask task() {
        return AppConfig.getCurrentUser().getWeightTask();
    }

    private static void assertTask(TargetTask t, int status, int cycleStatus, int cycle, int cycles, float goal, int speed) {
        assertEquals("status", status, t.getStatus());
        assertEquals("cycleStatus", cycleStatus, t.getCycleStatus());
        assertEquals("currentCycle", cycle, t.getCurrentCycle());
        assertEquals("taskCycles", cycles, t.getTaskCycles());
        assertEquals("goalWeight", goal, t.getGoalWeight(), 0.01);
        assertEquals("speed", speed, t.getSpeed());
    }

    /** Starts the home screen, waits for its refresh of the user until the task passes (null: no wait), opens Goal. */
    private void openGoalTab(Predicate<TargetTask> refreshed) {
        // setup() takes the activity through create, start and resume, which starts its refresh of
        // the user.
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainCtl.get();
        if (refreshed != null) TestSupport.waitFor("user refresh", () -> task() != null && refreshed.test(task()));
        main.findViewById(R.id.tab_goal).performClick();
        // page() is non-null only once the Goal fragment and its current child page both have
        // views.
        TestSupport.waitFor("Goal tab", () -> page() != null);
    }

    /** Leaves the Goal tab for the Weight tab and comes back: the Goal pages are made anew. */
    private void reopenGoalTab() {
        main.findViewById(R.id.tab_weight).performClick();
        // Leaving the tab keeps the Goal fragment but drops its view. Waiting for that ensures the
        // pages are really rebuilt on return.
        TestSupport.waitFor("Weight tab", () -> main.getSupportFragmentManager().findFragmentByTag("Goal").getView() == null);
        main.findViewById(R.id.tab_goal).performClick();
        TestSupport.waitFor("Goal tab", () -> page() != null);
    }

    private String tab() {
        Fragment goal = main.getSupportFragmentManager().findFragmentByTag("Goal");
        // The current tab tag names the child page, e.g. "GoalSetPlan" or "GoalDayTask"; page()
        // looks children up by this tag.
        return ((FragmentTabHost) goal.getView().findViewById(android.R.id.tabhost)).getCurrentTabTag();
    }

    private Fragment page() {
        Fragment goal = main.getSupportFragmentManager().findFragmentByTag("Goal");
        if (goal == null || goal.getView() == null) return null;
        Fragment page = goal.getChildFragmentManager().findFragmentByTag(tab());
        return page == null || page.getView() == null ? null : page;
    }

    private View view(int id) {
        // Pages switch asynchronously after clicks, so each lookup first waits for the current
        // page to exist.
        TestSupport.waitFor("page " + tab(), () -> page() != null);
        return page().getView().findViewById(id);
    }

    /**
     * A finger drags a ruler until it is scrolled to x, holds still and lifts; the ruler then snaps to the
     * nearest mark.
     */
    private static void drag(View ruler, int x) {
        // Pending main-thread work runs first, so the ruler is laid out and its width and height
        // are not zero.
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        float fx = ruler.getWidth() / 2f, fy = ruler.getHeight() / 2f;
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fx, fy, 0));
        // The finger moves opposite to the scroll: to raise scrollX it goes left. The first move
        // goes one pixel past the touch slop in that direction.
        fx -= Math.signum(x - ruler.getScrollX()) * (ViewConfiguration.get(ruler.getContext()).getScaledTouchSlop() + 1);
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, fx, fy, 0)); // past the slop: the drag starts
        // The remaining distance is taken after the slop move. Ten steps, 20 ms apart, each cover
        // a tenth of it; for dx = 300 the finger moves 30 px per step.
        int dx = x - ruler.getScrollX();
        for (int i = 1; i <= 10; i++)
            ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, fx - dx * i / 10f, fy, 0));
        // The finger rests 700 ms at the end before lifting, so the lift carries no speed and the
        // ruler does not fling past x.
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, fx - dx, fy, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, fx - dx, fy, 0));
        // Two seconds of main-looper time let the snap to the nearest mark finish before the
        // caller reads the ruler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void assertRefused(String msg) {
        view(R.id.accept).performClick();
        // Refusals appear as an alert dialog whose message is compared. The dialog is dismissed so
        // it does not stay over the page.
        assertEquals(msg, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // A refusal must not start the preparation screen or create a task.
        assertTrue(nextIntent(GoalStartPreparationActivity.class) == null);
        assertNull(task());
    }

    private void assertJump(String msg, int newTask, int keepTask, int updateTask, int continueTask) {
        // The message appears gradually, so the test waits for the full text before checking the
        // buttons.
        TestSupport.waitFor("message", () -> msg.equals(text(view(R.id.tv_goal_msg))));
        assertEquals("new_task", newTask, view(R.id.new_task).getVisibility());
        assertEquals("keep_task", keepTask, view(R.id.keep_task).getVisibility());
        assertEquals("update_task", updateTask, view(R.id.update_task).getVisibility());
        assertEquals("continue_task", continueTask, view(R.id.continue_task).getVisibility());
    }

    /** The next started intent for cls, dropping others (the Bluetooth prompt), or null. */
    private static Intent nextIntent(Class<?> cls) {
        Intent i;
        do {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName())));
        return i;
    }

    private static <A extends Activity> ActivityController<A> next(Class<A> cls) {
        Intent i = nextIntent(cls);
        assertTrue(cls.getSimpleName() + " not started", i != null);
        // Building from the found intent passes its extras on to the new activity.
        return Robolectric.buildActivity(cls, i).setup();
    }

    /** The screen closes itself; the system then destroys it. */
    private static void close(ActivityController<?> c) {
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        TestSupport.waitFor("closed", () -> true);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String string(int id, Object... args) {
        // Formats the resource with the given args, e.g. goal_cycle_finished with 1 for the first
        // cycle.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
