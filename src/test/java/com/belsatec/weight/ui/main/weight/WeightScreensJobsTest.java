/*
 * Covers the screens reached from the weight tab: the record list with deletion, body composition,
 * the share card and its art per body type, and the list of cycle goals. Weights reach the server
 * through WeightSyncJobsTest.post and are mirrored locally by onServer; otherwise they are only
 * saved locally. Screens are opened by clicks on MainActivity, and TestSupport.startNext returns
 * the activity each click started. List rows are read from their adapters with cell. Deletion goes
 * through longPress and a dialog button.
 */
package com.belsatec.weight.ui.main.weight;

import static com.belsatec.weight.ui.main.WeightTabJobsTest.today;
import static com.belsatec.weight.ui.main.WeightTabJobsTest.weight;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.model.result.TargetTask;
import com.belsatec.weight.ui.main.MainActivity;
import com.belsatec.weight.ui.main.WeightSyncJobsTest;
import com.belsatec.weight.ui.main.WeightTabJobsTest;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Screens opened from the weight tab: B4 records, B5 body composition, B6 share card, B7 cycle goals. */
@RunWith(AppTestRunner.class)
public class WeightScreensJobsTest {

    /** A weight saved on the server and kept locally as a download would (server id, uploaded). */
    static Weight onServer(float kg, float fat, Date at) {
        String reply = WeightSyncJobsTest.post("/app/saveWeight.imybest",
                "weight=" + kg + "&bodyFat=" + fat + "&weightAt=" + at.getYyyyMMdd_HHmmssDate());
        Weight w = weight(kg, fat, at);
        // The regex keeps only the digits of the reply's "body" field, the server's id for the new
        // weight. The local row takes that id, so a later delete names the same record on both
        // sides. parseInt throws if the reply has no such field.
        w.setId(Integer.parseInt(reply.replaceAll(".*\"body\":\"(\\d+)\".*", "$1")));
        w.save();
        return w;
    }

    static String cell(ListView list, int row, int id) {
        // getView with a null convertView builds a fresh row, so rows not on screen can be read as
        // well.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    static AlertDialog longPress(ListView list, int row) {
        // The list is laid out first. getChildAt counts only visible rows, so the adapter row is
        // shifted by the first visible position.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void recordListShowsBodyTypeAndDeletesOnServerAndLocally() {
        WeightTabJobsTest.user("记录");
        // Three weights: yesterday 7:00, yesterday 12:00 (gone) and today 0:00 (last). The list
        // puts the newest first, so last is row 0.
        onServer(72f, 23f, today(7, 0).addDay(-1));
        Weight gone = onServer(71.5f, 23f, today(12, 0).addDay(-1));
        Weight last = onServer(71f, 23f, today(0, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_desc).performClick();
        WeightDetailActivity detail = (WeightDetailActivity) TestSupport.startNext();

        assertEquals("偏胖型", ((TextView) detail.findViewById(R.id.body_type)).getText().toString());
        ListView list = detail.findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("71.0", cell(list, 0, R.id.tv_daily_weight_listitem_weight));
        assertEquals("今天", cell(list, 0, R.id.tv_daily_weight_listitem_day));
        // Earlier days are shown as a two-digit day of the month.
        assertEquals(String.format("%02d日", today(0, 0).addDay(-1).getDay()), cell(list, 1, R.id.tv_daily_weight_listitem_day));

        AlertDialog ask = longPress(list, 0);
        assertEquals("是否删除此体重数据？", shadowOf(ask).getMessage().toString());
        WeightTabJobsTest.press(ask, DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor("delete", () -> list.getAdapter().getCount() == 2);
        // A confirmed delete removes the row from the local table and from the server's list.
        assertEquals(0, new Select().from(Weight.class).where("id = ?", last.getId()).count());
        assertFalse(WeightSyncJobsTest.serverWeights().contains("\"weightId\":" + last.getId() + ","));

        // Deleted meanwhile on another phone: the server refuses, the row stays.
        WeightSyncJobsTest.post("/app/deleteWeight.imybest", "weightId=" + gone.getId());
        WeightTabJobsTest.press(longPress(list, 0), DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor("refusal", () -> "删除失败".equals(TestSupport.lastToast()));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, new Select().from(Weight.class).count());

        // B5: the body composition of the latest record.
        detail.findViewById(R.id.iv_info).performClick();
        BodyTypeDetailActivity body = (BodyTypeDetailActivity) TestSupport.startNext();
        // The latest remaining record is gone, from yesterday, so the title ends with yesterday's
        // date and the first row shows its 71.5 kg.
        assertTrue(body.getTitle().toString().endsWith("(" + today(0, 0).addDay(-1).getYyyyMMddDate() + ")"));
        ListView rows = body.findViewById(R.id.listview);
        assertEquals(8, rows.getAdapter().getCount());
        assertEquals(body.getString(R.string.title_weight, 71.5f), cell(rows, 0, R.id.type_title));
    }

    @Test
    public void shareCardShowsRoundedFiguresWithItsGifAndShares() {
        MainActivity main = WeightTabJobsTest.home("分享", weight(71f, 23f, today(0, 0)));
        main.findViewById(R.id.btn_share).performClick();
        WeightShareActivity share = (WeightShareActivity) TestSupport.startNext();
        // The share card rounds its figures to whole numbers: BMI 24.6 shows as 25, while 71 kg
        // and 23% fat show unchanged.
        assertEquals("25", ((TextView) share.findViewById(R.id.tv_share_bmi)).getText().toString());
        assertEquals("71", ((TextView) share.findViewById(R.id.tv_share_weight)).getText().toString());
        assertEquals("23", ((TextView) share.findViewById(R.id.tv_share_fat)).getText().toString());
        // The image view's private field current is read by reflection; the test needs it to be
        // non-null.
        assertNotNull(ReflectionHelpers.getField(share.findViewById(R.id.share_img), "current"));

        share.findViewById(R.id.btn_share_share).performClick();
        // Sharing opens a chooser that wraps a send intent carrying the share text and an image
        // stream.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(share.getString(R.string.share_share_msg_e), send.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(View.VISIBLE, share.findViewById(R.id.share_img).getVisibility());
    }

    @Test
    public void shareCardsOfTypesFAndGShowTheirOwnArt() {
        WeightTabJobsTest.user("分享FG");
        weight(71f, 15f, today(0, 0)).save();                                   // BMI 24.6, fat 15: type F
        WeightShareActivity f = TestSupport.start(WeightShareActivity.class, new Intent());
        // The drawable each image view shows is read from its private field mResource.
        assertEquals(R.drawable.andp_f, image(f, R.id.text_desc));
        // The second weight is saved later the same day, so it is the latest and decides the body
        // type.
        weight(85f, 25f, today(0, 1)).save();                                   // BMI 29.4, fat 25: type G
        WeightShareActivity g = TestSupport.start(WeightShareActivity.class, new Intent());
        assertEquals(R.drawable.andp_g, image(g, R.id.text_desc));
        assertEquals(R.drawable.share_g, image(g, R.id.temp_img));
    }

    private static int image(WeightShareActivity share, int id) {
        return ReflectionHelpers.getField(share.findViewById(id), "mResource");
    }

    @Test
    public void cycleGoalsCountEachCycleToItsLastDay() {
        WeightTabJobsTest.user("周期");
        weight(80f, 25f, today(7, 0).addDay(-1)).save();
        AtomicReference<Object> goal = new AtomicReference<>();
        // 80 → 70 kg at 4 kg per cycle is 10 kg over 3 cycles: 4, 4 and the remaining 2.
        AppData.put_goal(70, 4, TestSupport.callback(goal));
        TestSupport.waitFor("goal", () -> goal.get() != null);
        TargetTask task = AppConfig.getCurrentUser().getWeightTask();
        long day = 86400000L;
        weight(79.5f, 25f, new Date(task.getStartDay() + 3600000L, false)).save();
        // 34 days and 20 hours after the start is still day 35, the last day of the first 35-day
        // cycle, so this weight counts for cycle 1.
        weight(77f, 25f, new Date(task.getStartDay() + 34 * day + 20 * 3600000L, false)).save(); // last day of cycle 1

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("70.0", ((TextView) main.findViewById(R.id.goal_weight)).getText().toString());
        main.findViewById(R.id.rl_goal_weight).performClick();
        WeightMonthlyGoalActivity goals = (WeightMonthlyGoalActivity) TestSupport.startNext();
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) goals.findViewById(R.id.listview)).getRefreshableView();
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        int row = list.getHeaderViewsCount();
        // A cycle runs from its start day through start + 34, 35 days in all.
        Date start = new Date(task.getStartDay(), false), end = new Date(task.getStartDay(), false).addDay(34);
        assertEquals(String.format("%d月%d日 - %d月%d日", start.getMonth(), start.getDay(), end.getMonth(), end.getDay()),
                cell(list, row, R.id.date_time));
        assertEquals("目标4.0kg", cell(list, row, R.id.goal_lose_weight));
        // Progress runs from the first weight inside the cycle: (79.5 − 77) / 4 = 62.5%, shown as
        // 62%. Measured from the 80 kg taken before the start, it would be 75%.
        assertEquals("62%", cell(list, row, R.id.progress_text));
        // The second cycle has no weights yet, so it shows 0%.
        assertEquals("0%", cell(list, row + 1, R.id.progress_text));
        assertEquals("the last cycle takes what is left of 10 kg", "目标2.0kg", cell(list, row + 2, R.id.goal_lose_weight));
    }
}
