/*
 * Checks the three pages of the community ranking screen against the server: weight loss, step
 * count and days in a row with steps. Each test signs in as new users whose nicknames end in KEY.
 * It stores weights or daily steps locally, uploads them through AppData and waits for each
 * upload's callback. It then starts CommunityRankingActivity and reads the rows of one pager page.
 * WEEK and MONTH are computed once, so a test can place data just before or inside each period and
 * predict what the week and month rankings show. page, list, rows and row find a page and read its
 * rows straight from the list's adapter.
 */
package com.belsatec.weight.ui.main.community;

import static com.belsatec.weight.TestSupport.text;
import static com.belsatec.weight.TestSupport.callback;
import static com.belsatec.weight.TestSupport.signedInUser;
import static com.belsatec.weight.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Sport;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.usercenter.UserSpaceActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** F1-F3: the three rankings of CommunityRankingActivity, computed by the server from stored weights and steps. */
@RunWith(AppTestRunner.class)
public class RankingJobsTest {

    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Suffix added to every nickname in this class, a short base-36 string taken from the clock,
     * so that users left on the server by an earlier run are not matched by row().
     */
    private static final String KEY = Long.toString(System.nanoTime() % 100000, 36);
    /** Start of this week (Monday) and of this month, as the server counts its periods. */
    private static final long WEEK, MONTH;

    static {
        Calendar c = Calendar.getInstance();
        // Cut to local midnight first: MONTH is then midnight on the 1st, and WEEK counts back
        // from today's midnight.
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        long today = c.getTimeInMillis();
        c.set(Calendar.DAY_OF_MONTH, 1);
        MONTH = c.getTimeInMillis();
        c.setTimeInMillis(today);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (day + 5) % 7 is the number of days
        // since Monday: Monday 2 gives 0, Wednesday 4 gives 2, Sunday 1 gives 6.
        c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        WEEK = c.getTimeInMillis();
    }

    @Test
    public void weightLossRankingByWeekAndMonthOpensTheUsersSpace() {
        // A weighed 100 kg before both periods, 97.5 kg just before the later period and 95 kg now.
        String a = "F1a" + KEY, b = "F1b" + KEY;
        signedInUser(a);
        int aId = AppConfig.getCurrentUser().getUserId();
        // One day before the earlier start, so this weight lies before both periods; the next one
        // lies an hour before the later start, so it falls inside the earlier period only.
        weigh(100f, Math.min(WEEK, MONTH) - DAY);
        weigh(97.5f, Math.max(WEEK, MONTH) - 3600000);
        weigh(95f, System.currentTimeMillis());
        uploadWeights();
        signedInUser(b);
        weigh(98.4f, Math.min(WEEK, MONTH) - DAY);
        weigh(98f, System.currentTimeMillis());
        uploadWeights();

        CommunityRankingActivity screen = TestSupport.start(CommunityRankingActivity.class, new Intent());
        Fragment f = page(screen, 0);
        // The test expects each period's loss to run from the last weight before that period
        // starts. The period that starts later sees 97.5 to 95, a loss of 2.5 shown with integer
        // part 2. The other period sees 100 to 95, shown as 5. When WEEK equals MONTH, both show
        // 2.
        String week = WEEK >= MONTH ? "2" : "5", month = MONTH >= WEEK ? "2" : "5";
        waitFor("week ranking", () -> row(f, a) != null && text(row(f, a), R.id.tv_rank_listitem_lose_weight_signed).equals(week));
        // The decimal part follows: .5 for the 2.5 kg loss and .0 for the 5 kg loss. B lost 98.4 -
        // 98 = 0.4 in either period.
        assertEquals(week.equals("2") ? ".5公斤" : ".0公斤", text(row(f, a), R.id.tv_rank_listitem_lose_weight_decimal));
        assertEquals(".4公斤", text(row(f, b), R.id.tv_rank_listitem_lose_weight_decimal));
        assertTrue("bigger loss ranks first", Integer.parseInt(text(row(f, a), R.id.tv_rank_listitem_no))
                < Integer.parseInt(text(row(f, b), R.id.tv_rank_listitem_no)));

        // Switching to month reloads the list; when the two periods differ, the wait ends only
        // once A's row shows the month value instead of the week one.
        f.getView().findViewById(R.id.month).performClick();
        waitFor("month ranking", () -> text(row(f, a), R.id.tv_rank_listitem_lose_weight_signed).equals(month));

        // The click on the row view built by row() must open UserSpaceActivity with A's User as
        // extra_obj1.
        row(f, a).performClick();
        Intent space = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserSpaceActivity.class.getName(), space.getComponent().getClassName());
        User user = (User) space.getSerializableExtra("extra_obj1");
        assertEquals(aId, user.getUserId());
        assertEquals(a, user.getNickname());
    }

    @Test
    public void stepRankingByDayWeekMonthAndPaging() {
        // S walked today and on the day before the later period starts; ten others walked less, today only.
        String s = "F2s" + KEY;
        signedInUser(s);
        // The second pair dates 5000 steps to the day before the later period starts. For example,
        // with the later start on Monday 00:00 and now Wednesday 10:00, 2.4 days have passed; that
        // floors to 2, plus 1 gives 3 days ago, which is Sunday.
        walk(900000, 0, 5000, (System.currentTimeMillis() - Math.max(WEEK, MONTH)) / DAY + 1);
        for (int i = 0; i < 10; i++) {
            signedInUser("F2p" + i + KEY);
            // 800000 to 800009 steps today, all below S, so S ranks 1 and F2p0, with the fewest,
            // ranks 11th.
            walk(800000 + i, 0);
        }

        CommunityRankingActivity screen = TestSupport.start(CommunityRankingActivity.class, new Intent());
        Fragment f = page(screen, 1);
        waitFor("day ranking", () -> row(f, s) != null);
        assertEquals("1", text(row(f, s), R.id.tv_rank_listitem_no));
        assertEquals("900000", text(row(f, s), R.id.tv_rank_listitem_lose_weight_signed));
        assertEquals("步", text(row(f, s), R.id.tv_rank_listitem_lose_weight_decimal));
        // rows() leaves out the pull-to-refresh header and footer, so this counts only ranked
        // entries.
        assertEquals("a page holds ten rows", 10, rows(f));
        assertNull("the lowest of the eleven is on page 2", row(f, "F2p0" + KEY));

        ((CommunitySportRankingFragment) f).onPullUpToRefresh(null);
        // The next page is appended to the list, and F2p0 keeps its overall rank of 11.
        waitFor("page 2", () -> row(f, "F2p0" + KEY) != null);
        assertEquals("11", text(row(f, "F2p0" + KEY), R.id.tv_rank_listitem_no));

        f.getView().findViewById(R.id.week).performClick();
        // Only the period that starts earlier includes the 5000-step day. If MONTH > WEEK, the
        // week total is 905000 and the month total 900000; otherwise it is the other way round.
        // When the two are equal, both totals are 900000.
        String week = String.valueOf(MONTH > WEEK ? 905000 : 900000);
        // rows(f) == 10 also waits for the page-2 row from the day ranking to disappear, so the
        // list has been reloaded from page 1.
        waitFor("week ranking", () -> rows(f) == 10 && text(row(f, s), R.id.tv_rank_listitem_lose_weight_signed).equals(week));
        f.getView().findViewById(R.id.month).performClick();
        String month = String.valueOf(WEEK > MONTH ? 905000 : 900000);
        waitFor("month ranking", () -> text(row(f, s), R.id.tv_rank_listitem_lose_weight_signed).equals(month));
    }

    @Test
    public void persistenceRankingCountsDaysInARow() {
        // K has steps on the 40 days up to today; L on the 40 days but the 31st (a rest day breaks the run).
        String k = "F3k" + KEY, l = "F3l" + KEY;
        // Pairs of (10000 steps, i days ago) for i = 0..39: an unbroken run of 40 days ending
        // today.
        long[] days = new long[80];
        for (int i = 0; i < 40; i++) {
            days[2 * i] = 10000;
            days[2 * i + 1] = i;
        }
        signedInUser(k);
        walk(days);
        // Index 60 is the step count of pair i = 30, so L stores 0 steps 30 days ago, and L's run
        // ending today covers i = 0..29, which is 30 days.
        days[60] = 0;
        signedInUser(l);
        walk(days);

        CommunityRankingActivity screen = TestSupport.start(CommunityRankingActivity.class, new Intent());
        Fragment f = page(screen, 2);
        waitFor("persistence ranking", () -> row(f, k) != null && row(f, l) != null);
        assertEquals("40", text(row(f, k), R.id.tv_rank_listitem_lose_weight_signed));
        assertEquals("天", text(row(f, k), R.id.tv_rank_listitem_lose_weight_decimal));
        assertEquals("30", text(row(f, l), R.id.tv_rank_listitem_lose_weight_signed));
        assertTrue("the longer run ranks first", Integer.parseInt(text(row(f, k), R.id.tv_rank_listitem_no))
                < Integer.parseInt(text(row(f, l), R.id.tv_rank_listitem_no)));
    }

    /** Stores a weight of the signed-in user in the local table, as the scale would. */
    private static void weigh(float kg, long time) {
        Weight w = new Weight();
        w.setWeight(kg);
        // Weight timestamps are in seconds, converted from the millisecond times the tests
        // compute.
        w.setTimestamp(time / 1000);
        w.save();
    }

    private static void uploadWeights() {
        AtomicReference<Object> done = new AtomicReference<>();
        AppData.upload_weights(callback(done));
        // The callback's value only ends the wait; whether the upload succeeded is not checked.
        waitFor("weights uploaded", () -> done.get() != null);
    }

    /** Stores daily step counts (steps, days before today pairs) for the signed-in user and uploads them. */
    private static void walk(long... stepsAndDaysAgo) {
        // Reads the arguments two at a time; an odd count fails on the missing days-ago value.
        for (int i = 0; i < stepsAndDaysAgo.length; i += 2) {
            Sport sport = new Sport();
            sport.setStepCount((int) stepsAndDaysAgo[i]);
            // The sport date is today minus the given number of days, while the record's timestamp
            // is always now.
            sport.setSportDate(new Date().addDay((int) -stepsAndDaysAgo[i + 1]).getYyyyMMddDate());
            sport.setTimestamp(System.currentTimeMillis() / 1000);
            sport.save();
        }
        AtomicReference<Object> done = new AtomicReference<>();
        AppData.upload_sports(callback(done));
        waitFor("steps uploaded", () -> done.get() != null);
    }

    private static Fragment page(CommunityRankingActivity screen, int i) {
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>; the tests
        // use 0 for weight, 1 for steps and 2 for persistence.
        Fragment f = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
        assertNotNull("ranking page " + i, f);
        return f;
    }

    private static ListView list(Fragment f) {
        return ((PullToRefreshListView) f.getView().findViewById(R.id.listview)).getRefreshableView();
    }

    private static int rows(Fragment f) {
        ListView lv = list(f);
        // The ListView's adapter also counts the pull-to-refresh header and footer views, so they
        // are subtracted.
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** The row of a nickname, bound by the list's own adapter, or null. */
    private static View row(Fragment f, String nickname) {
        ListView lv = list(f);
        ListAdapter a = lv.getAdapter();
        // Walks only the positions between headers and footers. Calling getView with no recycled
        // view builds every row, including rows off screen.
        for (int i = lv.getHeaderViewsCount(); i < a.getCount() - lv.getFooterViewsCount(); i++) {
            View v = a.getView(i, null, lv);
            if (nickname.equals(text(v, R.id.tv_rank_listitem_nickname))) return v;
        }
        return null;
    }

}
