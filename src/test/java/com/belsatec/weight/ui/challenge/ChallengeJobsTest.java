/*
 * Runs the challenge screens end to end against a shared server, switching the signed-in account
 * between fresh users who play creator and invitees. Each test creates accounts and has one follow
 * the others. It then makes a challenge through the UI or through AppData.put_challenge and checks
 * the lists, invitations, participants and VS screens that follow. Screens are started by hand
 * from the intents the app queues, and results are handed back with receiveResult. Lists are
 * pull-to-refresh ListViews whose header takes position 0, so rows are counted without headers and
 * fetched from position 1.
 */
package com.belsatec.weight.ui.challenge;

import static com.belsatec.weight.TestSupport.text;
import static com.belsatec.weight.TestSupport.lastToast;
import static com.belsatec.weight.TestSupport.messageBox;
import static com.belsatec.weight.TestSupport.signedInUser;
import static com.belsatec.weight.TestSupport.start;
import static com.belsatec.weight.TestSupport.startNext;
import static com.belsatec.weight.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Result;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** G1-G6: challenges between friends, through ChallengeActivity and the screens it leads to. */
@RunWith(AppTestRunner.class)
public class ChallengeJobsTest {

    /**
     * A base-36 suffix from the clock keeps nicknames distinct across runs against the same
     * long-lived server.
     */
    private static final String KEY = Long.toString(System.nanoTime() % 100000, 36);
    /**
     * One day in milliseconds, used to move the server clock.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void createAChallengeWithPickedFriendsAndSeeItsCountdown() {
        signedInUser("G2a" + KEY);
        // me() reads the account just signed in, so each id is taken right after its sign-up.
        int a = me();
        signedInUser("G2b" + KEY);
        int b = me();
        signedInUser("G2c" + KEY);
        // The third account stays signed in and follows the first two, which makes them pickable
        // friends.
        follow(a);
        follow(b);

        ChallengeActivity home = start(ChallengeActivity.class, new Intent());
        // Page 0 holds running challenges and page 1 ended ones; both exist after setup because
        // the pager attaches its fragments.
        Fragment running = page(home, 0), over = page(home, 1);
        // With no challenges yet, the running page shows its step view and the ended page its
        // empty view.
        waitFor("empty lists", () -> shown(running, R.id.step) && shown(over, R.id.no_history_data));
        home.findViewById(R.id.btn_create).performClick();
        ChallengeCreateActivity create = (ChallengeCreateActivity) startNext();
        // Validation runs in order: the name first, then the friends.
        assertEquals("名称不能为空", messageBox(() -> create.findViewById(R.id.btn_create).performClick()));
        ((EditText) create.findViewById(R.id.challengeName)).setText("G2 walk");
        assertEquals("必须选择好友", messageBox(() -> create.findViewById(R.id.btn_create).performClick()));

        create.findViewById(R.id.challenger).performClick();
        IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
        // The friend picker is started for a result with request code 605.
        assertEquals(605, pick.requestCode);
        SelectFriendActivity select = start(SelectFriendActivity.class, pick.intent);
        ListView friends = list(select.findViewById(R.id.listview));
        // Only the two followed accounts are offered.
        waitFor("friends to pick", () -> rows(friends) == 2);
        select.findViewById(R.id.title_btn_right).performClick();
        assertEquals("未选择", lastToast());
        for (int i = 1; i <= 2; i++) ((CheckBox) row(friends, i).findViewById(R.id.ischecked)).setChecked(true);
        select.findViewById(R.id.title_btn_right).performClick();
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // The picked ids come back comma-joined in list order.
        assertEquals(a + "," + b, shadowOf(select).getResultIntent().getStringExtra("data"));
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("已选择2位朋友", text(create, R.id.challenger));

        create.findViewById(R.id.startTime).performClick();                   // the start: tomorrow at the earliest
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(tomorrow(), date.getDatePicker().getMinDate());
        Calendar today = Calendar.getInstance();
        // Today is below the picker's minimum, and the shown start is still tomorrow.
        date.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        TestSupport.ok(date);
        assertEquals(new Date(tomorrow(), false).getYyyyMMddDate(), text(create, R.id.startTime));

        create.findViewById(R.id.btn_create).performClick();
        // Creation goes to the server, and the screen finishes in the reply's callback.
        waitFor("challenge created", create::isFinishing);
        assertEquals("邀请成功", lastToast());
        // The running page of the still-open home screen reloads and lists the new challenge.
        ListView list = list(running.getView().findViewById(R.id.listview));
        waitFor("the new challenge listed", () -> rows(list) == 1);
        View row = row(list, 1);
        assertEquals("G2 walk", text(row, R.id.challengeName));
        // The default type spans 7 days.
        assertEquals("连续完成7日运动任务", text(row, R.id.challengeType));
        assertEquals("距挑战开始", text(row, R.id.time_desc));
        // It starts tomorrow at 0:00; the clock counts down the seconds left, once a second.
        String first = text(row, R.id.time);
        long left = (tomorrow() - System.currentTimeMillis()) / 1000;
        // Allows 5 s between the screen's reading of the clock and this one.
        assertTrue(first + " vs " + left + " s", Math.abs(seconds(first) - left) <= 5);
        waitFor("a tick", () -> !text(row(list, 1), R.id.time).equals(first));
        // Ticks count down, so the later value must be smaller.
        assertTrue(seconds(text(row(list, 1), R.id.time)) < seconds(first));
    }

    @Test
    public void invitedFriendsRejectOrAcceptThenSeeParticipantsAndVs() {
        String pa = signedInUser("G6a" + KEY);
        int a = me();
        String pb = signedInUser("G6b" + KEY);
        int b = me();
        String c = "G6c" + KEY;
        signedInUser(c);
        follow(a);
        follow(b);
        long begin = new Date().addDay(1).getTimestamp();
        // Arguments are the name, time type 0, 3 days, a start tomorrow, invitees "a,b" and the
        // invitation text; the creator c is the account signed in.
        assertTrue(TestSupport.<Result<?>>call(cb -> AppData.put_challenge("G6 run", 0, 3, begin, a + "," + b, "邀请", cb)).isSuccess());

        // b rejects from the invitations list.
        signIn(pb);
        ChallengeInviteActivity invites = start(ChallengeInviteActivity.class, new Intent());
        ListView list = list(invites.findViewById(R.id.listview));
        waitFor("b's invitation", () -> rows(list) == 1);
        assertEquals(c, text(row(list, 1), R.id.tv_nickname));
        assertEquals("连续完成3日运动任务", text(row(list, 1), R.id.challengeType));
        row(list, 1).findViewById(R.id.btn_reject).performClick();
        // The rejected invitation leaves b's list at once.
        waitFor("rejected", () -> rows(list) == 0);
        assertEquals("拒绝成功", lastToast());

        // a opens the invitation and accepts it; a second answer is refused by the server.
        signIn(pa);
        invites = start(ChallengeInviteActivity.class, new Intent());
        ListView list2 = list(invites.findViewById(R.id.listview));
        waitFor("a's invitation", () -> rows(list2) == 1);
        // Clicking position 1 opens the first row's details.
        list2.performItemClick(row(list2, 1), 1, 1);
        Intent descIntent = shadowOf(invites).getNextStartedActivity();
        ChallengeInviteDescActivity desc = start(ChallengeInviteDescActivity.class, descIntent);
        assertEquals(c + "邀请您加入他的邀请组", text(desc, R.id.item_msg));
        assertEquals("开始时间：" + new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(begin)), text(desc, R.id.item_time));
        assertEquals("连续完成3日运动任务", text(desc, R.id.item_name));
        ViewGroup faces = desc.findViewById(R.id.ll_face_list1);
        assertEquals(c, ((TextView) ((ViewGroup) faces.getChildAt(0)).getChildAt(1)).getText().toString());
        // The second group holds the faces of those who joined, and only the creator is there so
        // far.
        assertEquals("only the creator has joined", 0, ((ViewGroup) faces.getChildAt(1)).getChildCount());
        desc.findViewById(R.id.btn_js).performClick();
        waitFor("accepted", desc::isFinishing);
        assertEquals("接受成功", lastToast());
        // The same intent reopens the already answered invitation, to show the server's refusal.
        ChallengeInviteDescActivity again = start(ChallengeInviteDescActivity.class, descIntent);
        again.findViewById(R.id.btn_jj).performClick();
        waitFor("refusal", () -> "邀请不存在或已处理".equals(lastToast()));
        // On refusal the screen stays open.
        assertFalse(again.isFinishing());

        // a's running challenge, its participants (b is not one) and the VS with the creator.
        ChallengeActivity home = start(ChallengeActivity.class, new Intent());
        ListView running = list(page(home, 0).getView().findViewById(R.id.listview));
        waitFor("a's challenge", () -> rows(running) == 1);
        running.performItemClick(row(running, 1), 1, 1);
        ChallengeDetailActivity detail = (ChallengeDetailActivity) startNext();
        assertEquals("G6 run", text(detail, R.id.title));
        ListView people = list(detail.findViewById(R.id.listview));
        // The participants are c as creator and a, who accepted; b, who rejected, is absent.
        waitFor("participants", () -> rows(people) == 2);
        assertEquals(c, text(row(people, 1), R.id.challengerName));
        assertEquals("G6a" + KEY, text(row(people, 2), R.id.challengerName));
        assertEquals("已完成0天", text(row(people, 2), R.id.finishedDate));
        people.performItemClick(row(people, 2), 2, 2);
        assertNull("own row opens nothing", shadowOf(detail).getNextStartedActivity());
        people.performItemClick(row(people, 1), 1, 1);
        ChallengeVsActivity vs = (ChallengeVsActivity) startNext();
        assertEquals("连续完成3日运动任务", text(vs, R.id.title));
        // Waits on the name because the comparison loads after the screen opens.
        waitFor("the comparison", () -> c.equals(text(vs, R.id.challenger_name_s)));
        assertEquals("G6a" + KEY, text(vs, R.id.challenger_name_f));
        assertEquals("0天", text(vs, R.id.challenger_finish_s));
        assertEquals("0天", text(vs, R.id.challenger_unfinish_f));
    }

    @Test
    public void aReusedInvitationRowShowsOnlyItsOwnChallengeType() {
        String pa = signedInUser("G6x" + KEY);
        int a = me();
        signedInUser("G6y" + KEY);
        follow(a);
        long begin = new Date().addDay(1).getTimestamp();
        // timeType 0 and 1 give two invitations, each to a alone.
        for (int type = 0; type < 2; type++) {
            int timeType = type;
            assertTrue(TestSupport.<Result<?>>call(cb -> AppData.put_challenge("G6 type " + timeType, timeType, 5, begin, "" + a, "邀请", cb)).isSuccess());
        }
        signIn(pa);
        ListView list = list(start(ChallengeInviteActivity.class, new Intent()).findViewById(R.id.listview));
        waitFor("both invitations", () -> rows(list) == 2);
        View reused = row(list, 1);
        assertEquals("连续完成5日运动任务", text(reused, R.id.challengeType));
        // Rebinding the same row to the timeType-1 invitation must clear the text left by the
        // first binding, because that type shows no text.
        assertEquals("", text(list.getAdapter().getView(2, reused, list), R.id.challengeType));
    }

    @Test
    public void aChallengePastItsEndIsListedAsEndedAlsoAfterTurning() {
        signedInUser("G1a" + KEY);
        int a = me();
        signedInUser("G1c" + KEY);
        follow(a);
        assertTrue(TestSupport.<Result<?>>call(cb -> AppData.put_challenge("G1 done", 0, 1, new Date().addDay(1).getTimestamp(), "" + a, "邀请", cb)).isSuccess());
        // Moves the server clock three days ahead, past the one-day challenge's end; the finally
        // block moves it back so later tests see normal time.
        StandInServer.shared().advanceClock(3 * DAY);
        try {
            // The controller is kept so the same screen can be recreated later.
            ActivityController<ChallengeActivity> shown = Robolectric.buildActivity(ChallengeActivity.class, new Intent()).setup();
            ChallengeActivity home = shown.get();
            Fragment running = page(home, 0);
            ListView over = list(page(home, 1).getView().findViewById(R.id.listview));
            // The running page must show its empty state, since the ended challenge is listed only
            // on page 1.
            waitFor("the ended challenge", () -> rows(over) == 1 && shown(running, R.id.step));
            assertEquals("G1 done", text(row(over, 1), R.id.challengeName));
            assertEquals("已结束", text(row(over, 1), R.id.time_desc));
            assertEquals("00:00:00", text(row(over, 1), R.id.time));
            // turned: the system rebuilds both pages, each with its own tab
            ChallengeActivity turned = shown.recreate().get();
            ListView overTurned = list(page(turned, 1).getView().findViewById(R.id.listview));
            waitFor("the ended challenge after turning", () -> rows(overTurned) == 1 && shown(page(turned, 0), R.id.step));
            assertEquals("G1 done", text(row(overTurned, 1), R.id.challengeName));
        } finally {
            StandInServer.shared().advanceClock(-3 * DAY);
        }
    }

    private static int me() {
        // Throws NullPointerException if no account is signed in.
        return AppConfig.getCurrentUser().getUserId();
    }

    private static void follow(int userId) {
        Result<?> r = TestSupport.call(cb -> AppData.follow(userId, cb));
        assertTrue(r.getErrorMsg(), r.isSuccess());
    }

    /** Signs an existing account in again through AppData.signin. */
    private static void signIn(String phone) {
        // Passes the raw callback and judges success by the current user's mobile, with the reply
        // as the failure message.
        Object r = TestSupport.call(cb -> AppData.signin(phone, "123456", cb));
        assertTrue(String.valueOf(r), phone.equals(AppConfig.getCurrentUser().getMobile()));
    }

    private static Fragment page(ChallengeActivity home, int i) {
        // FragmentPagerAdapter tags its pages "android:switcher:" + pager id + ":" + position, so
        // a page is found without touching the adapter.
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
    }

    private static boolean shown(Fragment f, int id) {
        return f.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static ListView list(View pullToRefresh) {
        // The pull-to-refresh wrapper holds the actual ListView inside it.
        return ((PullToRefreshListView) pullToRefresh).getRefreshableView();
    }

    private static int rows(ListView lv) {
        // The adapter count includes header and footer views, so they are subtracted.
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** A row as the list's adapter binds it; position counts the pull-to-refresh header, so the first row is 1. */
    private static View row(ListView lv, int position) {
        // A fresh view is bound on every call (convertView is null), so values are read as the
        // adapter sets them now, not from the screen.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static long seconds(String hhmmss) {
        String[] p = hhmmss.split(":");
        // For example, "01:02:03" gives 3600 + 120 + 3 = 3723.
        return Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2]);
    }

    private static long tomorrow() {
        Calendar c = Calendar.getInstance();
        // Midnight today in the default zone, then one day ahead; Calendar rolls over month and
        // year ends.
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, 1);
        return c.getTimeInMillis();
    }
}
